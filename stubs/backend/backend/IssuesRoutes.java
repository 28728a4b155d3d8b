package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Pg;
import backend.BackendServer.Reply;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Issues, expenses, reports and the tax report.
 *
 * Each PG keeps its issues and expenses as plain records (id -> IssueDto / ExpenseDto as a map) in
 * the tables "issues/{pgId}" and "expenses/{pgId}", and receipt images in "receipts/{pgId}"
 * (expense id -> JPEG bytes). Other areas read them through the package-level API:
 * openIssues(s, pg), expenses(s, pg, from, to) and expenseTotal(s, pg, from, to); csv(rows)
 * writes a report.
 */
final class IssuesRoutes {

    /** What the expense form offers (its type and recurrence must be one of these). */
    static final List<String> EXPENSE_TYPES = List.of("Rent", "Electricity", "Water", "Groceries",
            "Salaries", "Maintenance", "Internet", "Others");
    static final List<String> RECURRENCES = List.of("One time", "Daily", "Weekly", "Monthly", "Yearly");

    static void register(BackendServer s) {
        s.user("GET", "/rest/{pgId}/issue/{status}/list", c -> {
            need(c, "View issue");
            boolean open = switch (c.var("status")) {
                case "open" -> true;
                case "closed" -> false;
                default -> throw fail(404, "No such issue status");
            };
            return issues(s, c.pg).values().stream().filter(i -> open == "open".equals(i.get("status"))).toList();
        });

        s.user("POST", "/rest/{pgId}/issue", c -> {
            need(c, "Add issue");
            Map<String, Object> dto = c.json();
            for (String field : List.of("title", "type", "description"))
                if (Json.str(dto, field).isBlank()) throw fail(400, "The issue " + field + " is missing");
            Map<String, Object> issue = new LinkedHashMap<>();
            long id = s.nextId();
            issue.put("id", id);
            issue.put("title", Json.str(dto, "title").trim());
            issue.put("type", Json.str(dto, "type"));
            issue.put("description", Json.str(dto, "description").trim());
            issue.put("createdBy", c.user.name());
            issue.put("createdOn", LocalDate.now().format(PgRoutes.DATE));
            issue.put("status", "open");
            issues(s, c.pg).put(String.valueOf(id), issue);
            return issue;
        });

        s.user("GET", "/rest/{pgId}/issue/{issueId}", c -> {
            need(c, "View issue");
            return issue(s, c);
        });

        s.user("PATCH", "/rest/{pgId}/issue/{issueId}/{action}", c -> {
            need(c, "Edit issue");
            String status = switch (c.var("action")) {
                case "resolve" -> "resolved";
                case "invalidate" -> "invalidated";
                default -> throw fail(404, "No such issue action");
            };
            Map<String, Object> issue = issue(s, c);
            String comments = Json.str(c.json(), "comments").trim();
            if (comments.isEmpty()) throw fail(400, "A comment is needed to close the issue");
            if (!"open".equals(issue.get("status"))) throw fail(409, "The issue is already closed");
            issue.put("status", status);
            issue.put("comments", comments);
            issue.put("closedBy", c.user.name());
            issue.put("closedOn", LocalDate.now().format(PgRoutes.DATE));
            return null;
        });

        s.user("GET", "/rest/{pgId}/expense/typesAndRecurrences", c ->
                Map.of("expenseTypes", EXPENSE_TYPES, "recurrences", RECURRENCES));

        s.user("GET", "/rest/{pgId}/expense", c -> {
            need(c, "View expense");
            return expenses(s, c.pg, date(c.param("from")), date(c.param("to")));
        });

        s.user("POST", "/rest/{pgId}/expense", c -> {
            need(c, "Add expense");
            long id = s.nextId();
            Map<String, Object> expense = new LinkedHashMap<>();
            expense.put("id", id);
            expense.put("createdBy", c.user.name());
            fillExpense(expense, c.json());
            expenses(s, c.pg).put(String.valueOf(id), expense);
            return expense;
        });

        s.user("PUT", "/rest/{pgId}/expense", c -> {
            need(c, "Edit expense");
            Map<String, Object> dto = c.json();
            fillExpense(expense(s, c.pg, Json.str(dto, "id")), dto);
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/expense/{expenseId}", c -> {
            need(c, "Edit expense");
            expense(s, c.pg, c.var("expenseId"));
            expenses(s, c.pg).remove(c.var("expenseId"));
            receipts(s, c.pg).remove(c.var("expenseId"));
            return null;
        });

        s.user("POST", "/rest/{pgId}/expense/{expenseId}", c -> {
            need(c, "Edit expense");
            expense(s, c.pg, c.var("expenseId"));
            receipts(s, c.pg).put(c.var("expenseId"), c.part("file"));
            return null;
        });

        s.user("GET", "/rest/{pgId}/expense/{expenseId}/document", c -> {
            need(c, "View expense");
            expense(s, c.pg, c.var("expenseId"));
            Object file = receipts(s, c.pg).get(c.var("expenseId"));
            if (file == null) throw fail(404, "This expense has no receipt");
            return new Reply(200, Map.of("Content-Type", "image/jpeg"), file);
        });

        s.user("DELETE", "/rest/{pgId}/expense/{expenseId}/document", c -> {
            need(c, "Edit expense");
            expense(s, c.pg, c.var("expenseId"));
            if (receipts(s, c.pg).remove(c.var("expenseId")) == null) throw fail(404, "This expense has no receipt");
            return null;
        });

        // Reports as CSV files (ReportsFragment downloads them); the other reports come with the
        // data of their areas (inmates, payments, check-outs, bookings, ...).
        s.user("GET", "/rest/{pgId}/reports/{name}", c -> {
            need(c, "View reports");
            List<List<Object>> rows = new ArrayList<>();
            switch (c.var("name")) {
                case "expense" -> {
                    rows.add(List.of("Date", "Expense type", "Recurrence", "Amount", "Comments", "Created by"));
                    for (Map<String, Object> e : expenses(s, c.pg, date(c.param("from")), date(c.param("to"))))
                        rows.add(List.of(e.get("date"), e.get("expenseType"), e.get("recurrence"), e.get("amount"),
                                e.get("comments"), e.get("createdBy")));
                }
                default -> throw fail(404, "No such report");
            }
            return new Reply(200, Map.of("Content-Type", "text/csv; charset=utf-8"), csv(rows));
        });
    }

    /** CSV text (RFC 4180 quoting) as UTF-8 bytes. */
    static byte[] csv(List<List<Object>> rows) {
        StringBuilder b = new StringBuilder();
        for (List<Object> row : rows) {
            String sep = "";
            for (Object cell : row) {
                String v = String.valueOf(cell);
                b.append(sep).append(v.matches("(?s).*[,\"\r\n].*") ? '"' + v.replace("\"", "\"\"") + '"' : v);
                sep = ",";
            }
            b.append("\r\n");
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    // For other areas (dashboard, reports) ------------------------------------------------------

    /** The PG's open issues. */
    static List<Map<String, Object>> openIssues(BackendServer s, Pg pg) {
        return issues(s, pg).values().stream().filter(i -> "open".equals(i.get("status"))).toList();
    }

    /** The PG's expenses dated from..to (both included), by date. */
    static List<Map<String, Object>> expenses(BackendServer s, Pg pg, LocalDate from, LocalDate to) {
        return expenses(s, pg).values().stream()
                .filter(e -> !date(e).isBefore(from) && !date(e).isAfter(to))
                .sorted(Comparator.comparing(IssuesRoutes::date)).toList();
    }

    /** The sum of the amounts of the PG's expenses dated from..to. */
    static double expenseTotal(BackendServer s, Pg pg, LocalDate from, LocalDate to) {
        return expenses(s, pg, from, to).stream().mapToDouble(e -> (Double) e.get("amount")).sum();
    }

    // --------------------------------------------------------------------------------------------


    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> issues(BackendServer s, Pg pg) {
        return (Map<String, Map<String, Object>>) (Map<String, ?>) s.table("issues/" + pg.uuid);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> expenses(BackendServer s, Pg pg) {
        return (Map<String, Map<String, Object>>) (Map<String, ?>) s.table("expenses/" + pg.uuid);
    }

    private static Map<String, Object> receipts(BackendServer s, Pg pg) {
        return s.table("receipts/" + pg.uuid);
    }

    private static Map<String, Object> issue(BackendServer s, Call c) {
        Map<String, Object> issue = issues(s, c.pg).get(c.var("issueId"));
        if (issue == null) throw fail(404, "No such issue");
        return issue;
    }

    private static Map<String, Object> expense(BackendServer s, Pg pg, String id) {
        Map<String, Object> expense = expenses(s, pg).get(id);
        if (expense == null) throw fail(404, "No such expense");
        return expense;
    }

    /** Checks an ExpenseDto as sent and writes its fields into the record. */
    private static void fillExpense(Map<String, Object> expense, Map<String, Object> dto) {
        if (!EXPENSE_TYPES.contains(Json.str(dto, "expenseType"))) throw fail(400, "The expense type is missing or unknown");
        if (!(dto.get("amount") instanceof Number amount) || amount.doubleValue() <= 0)
            throw fail(400, "The amount is missing");
        LocalDate date = date(Json.str(dto, "date"));
        if (!RECURRENCES.contains(Json.str(dto, "recurrence"))) throw fail(400, "The recurrence is missing or unknown");
        expense.put("expenseType", dto.get("expenseType"));
        expense.put("amount", amount.doubleValue());
        expense.put("date", date.format(PgRoutes.DATE));
        expense.put("recurrence", dto.get("recurrence"));
        expense.put("comments", Json.str(dto, "comments").trim());
    }

    private static LocalDate date(Map<String, Object> expense) {
        return LocalDate.parse((String) expense.get("date"), PgRoutes.DATE);
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text, PgRoutes.DATE);
        } catch (DateTimeParseException e) {
            throw fail(400, "A date (dd-MM-yyyy) is missing or malformed");
        }
    }
}
