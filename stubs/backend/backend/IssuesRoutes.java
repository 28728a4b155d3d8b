/*
 * Registers the routes for a PG's issues, expenses, expense receipts, CSV reports and GST tax
 * report, keeping issues, expenses, receipts and sent messages in server tables named after the
 * PG's uuid. An issue is created open and closed once, as resolved or invalidated, with a comment
 * that must not be empty. fillExpense checks and writes an expense both when it is added and when
 * it is edited. Reports are built as rows of cells that csv joins into CRLF-ended UTF-8 text. The
 * tax routes take the payments list, leave out the advance, and take the GST out of each amount
 * paid as amount × percent / (100 + percent), so Rs. 1180 paid at 18% holds Rs. 180 of tax.
 */
package backend;

import static backend.BackendServer.date;
import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Pg;
import backend.BackendServer.Reply;
import backend.Layout.Bed;
import backend.Tenancy.CheckIn;
import backend.Tenancy.Due;
import backend.Tenancy.Inmate;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Issues, expenses, reports and the tax report.
 *
 * Each PG keeps its issues and expenses as plain records (id -> IssueDto / ExpenseDto as a map) in
 * the tables "issues/{pgId}" and "expenses/{pgId}", and receipt images in "receipts/{pgId}"
 * (expense id -> JPEG bytes), and the SMS and WhatsApp messages sent to its tenants in
 * "messages/{pgId}" (Message). Other areas use them through the package-level API:
 * openIssues(s, pg), expenses(s, pg, from, to), expenseTotal(s, pg, from, to), and send(s, pg,
 * kind, inmate, text), which sends a message; csv(rows) writes a report. The reports and the tax
 * report are computed from the PG's layout, tenancy, payments (PaymentsRoutes), bookings and
 * expenses.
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

        // Reports as CSV files (ReportsFragment downloads them), each from the PG's data: inmate and
        // availability as they stand, the others over the range from..to.
        s.user("GET", "/rest/{pgId}/reports/{name}", c -> {
            need(c, "View reports");
            String name = c.var("name");
            boolean dated = List.of("payment", "checkout", "expense", "sms", "food", "booking", "payout").contains(name);
            LocalDate from = dated ? date(c.param("from")) : null, to = dated ? date(c.param("to")) : null;
            Tenancy t = c.pg.tenancy;
            List<List<Object>> rows = new ArrayList<>();
            switch (name) {
                case "inmate" -> {
                    rows.add(row("Name", "Mobile", "Bed", "Check-in date", "Rent", "Amount due"));
                    for (CheckIn in : t.checkIns)
                        if (in.checkoutDate == null)
                            rows.add(row(in.inmate.name(), in.inmate.mobile, in.bed.info(), in.dto.get("checkInDate"), in.dto.get("rent"),
                                    t.dues(in).stream().mapToDouble(Due::amountDue).sum()));
                }
                case "availability" -> {
                    rows.add(row("Block", "Floor", "Room", "Bed", "Sharing", "Status", "Inmate"));
                    for (Bed b : c.pg.layout.beds())
                        if (b.inService())
                            rows.add(row(b.room.floor.block.name, b.room.floor.name, b.room.number, b.number, b.room.sharing(), t.status(b), b.inmateName));
                }
                case "payment" -> {
                    rows.add(row("Payment", "Inmate", "Bed", "For", "To be paid", "Discount", "Paid", "Due", "Status", "Last paid on"));
                    for (Map<String, Object> p : PaymentsRoutes.list(c, t.dues))
                        rows.add(row(p.get("paymentId"), p.get("inmateName"), p.get("bedInfo"), p.get("description"), p.get("amountToBePaid"),
                                p.get("discount"), p.get("amountPaid"), p.get("amountDue"), p.get("status"), p.get("paymentDate")));
                }
                case "checkout" -> {
                    rows.add(row("Inmate", "Mobile", "Bed", "Check-in date", "Checkout date", "Amount due"));
                    for (CheckIn in : t.checkIns)
                        if (in.checkoutDate != null && within(in.checkoutDate, from, to))
                            rows.add(row(in.inmate.name(), in.inmate.mobile, in.bed.info(), in.dto.get("checkInDate"), in.checkoutDate,
                                    t.dues(in).stream().mapToDouble(Due::amountDue).sum()));
                }
                case "expense" -> {
                    rows.add(row("Date", "Expense type", "Recurrence", "Amount", "Comments", "Created by"));
                    for (Map<String, Object> e : expenses(s, c.pg, from, to))
                        rows.add(row(e.get("date"), e.get("expenseType"), e.get("recurrence"), e.get("amount"), e.get("comments"), e.get("createdBy")));
                }
                case "sms" -> {
                    rows.add(row("Date", "Inmate", "Mobile", "Message"));
                    for (Object o : s.table("messages/" + c.pg.uuid).values())
                        if (o instanceof Message m && m.kind().equals("SMS") && within(m.date(), from, to))
                            rows.add(row(m.date(), m.to().name(), m.to().mobile, m.text()));
                }
                case "food" -> {
                    // The food register by day. The tenants answer it from their own app, which is not
                    // here, so each tenant staying that day counts as "maybe" (as on the dashboard).
                    rows.add(row("Date", "Inmates", "Breakfast yes", "Breakfast no", "Breakfast maybe", "Lunch yes", "Lunch no",
                            "Lunch maybe", "Dinner yes", "Dinner no", "Dinner maybe"));
                    for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                        LocalDate d = day;
                        long n = t.checkIns.stream().filter(in -> !in.date.isAfter(d)
                                && (in.checkoutDate == null || !LocalDate.parse(in.checkoutDate, PgRoutes.DATE).isBefore(d))).count();
                        rows.add(row(d.format(PgRoutes.DATE), n, 0, 0, n, 0, 0, n, 0, 0, n));
                    }
                }
                case "booking" -> {
                    rows.add(row("Booked on", "Name", "Mobile", "Email", "Joining date", "Bed", "Booking amount", "Comments"));
                    for (Map<String, Object> b : c.pg.bookings.values())
                        if (within((String) b.get("bookingDate"), from, to))
                            rows.add(row(b.get("bookingDate"), b.get("name"), b.get("mobileNumber"), b.get("email"), b.get("joiningDate"),
                                    b.get("bedInfo"), b.get("bookingAmount"), b.get("comments")));
                }
                case "payout" -> {
                    // What reached the PG's account: the approved collections by any mode but cash.
                    rows.add(row("Date", "Inmate", "For", "Mode", "Bank", "Reference", "Amount"));
                    for (PaymentsRoutes.Collection k : PaymentsRoutes.collections(s, c.pg))
                        if (k.approved && !k.mode.equals("CASH") && within(k.date, from, to))
                            rows.add(row(k.date, k.due.checkIn.inmate.name(), PaymentsRoutes.description(k.due), k.mode, k.bank, k.refNo, k.amountPaid));
                }
                default -> throw fail(404, "No such report");
            }
            return new Reply(200, Map.of("Content-Type", "text/csv; charset=utf-8"), csv(rows));
        });

        // The tax report: the payments of the payments list (status paid or all, over from..to) of
        // one type, or of every type but the advance. The tax is the PG's GST in what was collected
        // (the amounts hold it, inclusive or added at check-in), unless the check-in opted out.
        s.user("GET", "/rest/{pgId}/tax/dashboard", c -> {
            need(c, "View Tax Info");
            return totals(taxed(c));
        });

        s.user("GET", "/rest/{pgId}/tax/invoices", c -> {
            need(c, "View Tax Info");
            List<Map<String, Object>> payments = taxed(c);
            List<String> lines = new ArrayList<>(List.of("Tax invoices, " + Json.str(c.pg.dto, "name"), c.param("from") + " to "
                    + c.param("to") + ", " + c.param("status") + " payments, " + c.param("paymentType"), ""));
            for (Map<String, Object> p : payments)
                lines.add("Invoice " + p.get("paymentId") + ": " + p.get("inmateName") + " (" + p.get("bedInfo") + "), " + p.get("description")
                        + ", paid Rs. " + PaymentsRoutes.money((Double) p.get("amountPaid")) + ", GST Rs. " + PaymentsRoutes.money(tax(p)));
            Map<String, Object> totals = totals(payments);
            lines.addAll(List.of("", "Payments: " + payments.size(), "Gross collected: Rs. " + PaymentsRoutes.money((Double) totals.get("grossCollected")),
                    "Net collected: Rs. " + PaymentsRoutes.money((Double) totals.get("netCollected")),
                    "Tax to be paid: Rs. " + PaymentsRoutes.money((Double) totals.get("taxToBePaid")),
                    "Expenses: Rs. " + PaymentsRoutes.money(expenseTotal(s, c.pg, date(c.param("from")), date(c.param("to"))))));
            return new Reply(200, Map.of("Content-Type", "application/pdf"), PaymentsRoutes.pdf(lines));
        });
    }

    /** A message sent for the PG to a tenant (the SMS report lists the SMS). */
    record Message(String date, String kind, Inmate to, String text) {}

    /** Sends an SMS or WhatsApp message (kind) to a tenant: the log stands in for it, and the PG keeps it. */
    static void send(BackendServer s, Pg pg, String kind, Inmate to, String text) {
        s.log(kind + " to " + to.mobile + ": " + text);
        s.table("messages/" + pg.uuid).put(String.valueOf(s.nextId()), new Message(LocalDate.now().format(PgRoutes.DATE), kind, to, text));
    }

    /** CSV text (RFC 4180 quoting) as UTF-8 bytes. */
    static byte[] csv(List<List<Object>> rows) {
        StringBuilder b = new StringBuilder();
        for (List<Object> row : rows) {
            String sep = "";
            for (Object cell : row) {
                String v = cell == null ? "" : String.valueOf(cell);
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
                .filter(e -> !dateOf(e).isBefore(from) && !dateOf(e).isAfter(to))
                .sorted(Comparator.comparing(IssuesRoutes::dateOf)).toList();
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

    /** A CSV row; a cell may be null (empty). */
    private static List<Object> row(Object... cells) {
        return Arrays.asList(cells);
    }

    private static boolean within(String date, LocalDate from, LocalDate to) {
        LocalDate d = LocalDate.parse(date, PgRoutes.DATE);
        return !d.isBefore(from) && !d.isAfter(to);
    }

    /** The payments of the tax report's status, range and payment type (a PaymentType label, or "All"). */
    private static List<Map<String, Object>> taxed(Call c) {
        date(c.param("from"));
        date(c.param("to"));
        c.param("status");
        String label = c.param("paymentType");
        String type = label.equals("Other Additional Charges") ? "ADDITIONAL_OTHER" : label.toUpperCase().replace(' ', '_');
        return PaymentsRoutes.list(c, c.pg.tenancy.dues).stream().filter(p -> !"ADVANCE".equals(p.get("paymentType"))
                && (label.equals("All") || type.equals(p.get("paymentType")))).toList();
    }

    /** The GST in what was collected of a payment. */
    private static double tax(Map<String, Object> p) {
        double percent = ((Number) p.get("gstPercent")).doubleValue();
        boolean taxed = Boolean.TRUE.equals(p.get("gstEnabled")) && !Boolean.TRUE.equals(p.get("doNotCollectTax"));
        return taxed ? (Double) p.get("amountPaid") * percent / (100 + percent) : 0;
    }

    /** TaxModel: the number of payments, what was collected, less its tax, and the tax. */
    private static Map<String, Object> totals(List<Map<String, Object>> payments) {
        double gross = payments.stream().mapToDouble(p -> (Double) p.get("amountPaid")).sum();
        double tax = payments.stream().mapToDouble(IssuesRoutes::tax).sum();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("payments", payments.size());
        m.put("grossCollected", Math.round(gross * 100) / 100.0);
        m.put("netCollected", Math.round((gross - tax) * 100) / 100.0);
        m.put("taxToBePaid", Math.round(tax * 100) / 100.0);
        return m;
    }

    private static LocalDate dateOf(Map<String, Object> expense) {
        return LocalDate.parse((String) expense.get("date"), PgRoutes.DATE);
    }
}
