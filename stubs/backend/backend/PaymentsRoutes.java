package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Pg;
import backend.BackendServer.Reply;
import backend.Tenancy.CheckIn;
import backend.Tenancy.Due;
import backend.Tenancy.Inmate;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Payments: collections against the dues that check-ins raise (Tenancy), their approval, receipts,
 * rent-due reminders, and the legacy collection calls of PgApiClient (parameters glued onto the
 * path with '&', answers in the envelope {error_code, message, data}).
 *
 * A collection (table "collections") is one amount collected against one due, with its discount,
 * mode, reference and date. Cash is applied to the due at once; a collection by any other mode
 * (through a bank) waits for approval, and is applied when approved. A legacy collection is spread
 * over the tenant's open dues, oldest first, and gets a receipt (table "receipts").
 */
final class PaymentsRoutes {

    static final class Collection {
        String pg, mode, refNo, bank, date;
        Due due;
        double amountPaid, discount;
        boolean approved;
    }

    static void register(BackendServer s) {
        s.user("GET", "/rest/{pgId}/payment", c -> {
            need(c, "View payments");
            return list(c, c.pg.tenancy.dues);
        });

        s.user("GET", "/rest/{pgId}/inmate/{inmateId}/payments", c -> {
            need(c, "View payments");
            Inmate inmate = c.pg.tenancy.inmate(c.var("inmateId"));
            return list(c, c.pg.tenancy.dues.stream().filter(d -> d.checkIn.inmate == inmate).toList());
        });

        s.user("GET", "/rest/{pgId}/payment/{id}", c -> {
            need(c, "Collect payments");
            return dto(c.pg, due(c, c.var("id")));
        });

        s.user("PUT", "/rest/{pgId}/payment", c -> {
            need(c, "Collect payments");
            Map<String, Object> payment = Json.obj(c.json(), "payment");
            Due due = due(c, Json.str(payment, "paymentId"));
            List<?> extras = c.json().get("additionalAmounts") instanceof List<?> l ? l : List.of();
            if (!extras.isEmpty() && !due.paymentType.equals("RENT")) throw fail(400, "Additional amounts go with rent only");
            for (Object o : extras) {
                Map<String, Object> extra = Json.obj(o);
                if (Json.str(extra, "paymentType").isEmpty()) throw fail(400, "The type of an additional amount is missing");
                if (Json.num(extra, "amountToBePaid") <= 0 || Json.num(extra, "amountPaid") < 0
                        || Json.num(extra, "amountPaid") > Json.num(extra, "amountToBePaid"))
                    throw fail(400, "The additional amount for " + extra.get("paymentType") + " is not valid");
            }
            String mode = Json.str(payment, "paymentMode");
            if (mode.isEmpty()) throw fail(400, "The payment mode is missing");
            Collection made = collect(s, c, due, Json.num(payment, "amountPaid"), Json.num(payment, "discount"), mode, payment);
            for (Object o : extras) {
                Map<String, Object> extra = Json.obj(o);
                Due added = c.pg.tenancy.due(s.nextId(), due.checkIn, Json.str(extra, "paymentType"), LocalDate.parse(due.month, PgRoutes.DATE),
                        LocalDate.parse(due.toMonth, PgRoutes.DATE), Json.num(extra, "amountToBePaid"), 0);
                if (Json.num(extra, "amountPaid") > 0) collect(s, c, added, Json.num(extra, "amountPaid"), 0, mode, payment);
            }
            s.log("Collected Rs. " + made.amountPaid + " against payment " + due.paymentId + (made.approved ? "" : ", waiting for approval"));
            return null;
        });

        s.user("GET", "/rest/{pgId}/payment/{id}/history", c -> {
            need(c, "View payments");
            Due due = due(c, c.var("id"));
            List<Map<String, Object>> rows = new ArrayList<>();
            List<Collection> applied = collections(s, c.pg).stream().filter(k -> k.due == due && k.approved).toList();
            // What was paid at check-in has no collection of its own.
            double atCheckIn = due.amountPaid - applied.stream().mapToDouble(k -> k.amountPaid).sum();
            if (atCheckIn > 0) rows.add(row(due, atCheckIn, String.valueOf(due.checkIn.dto.get("checkInDate"))));
            applied.forEach(k -> rows.add(row(due, k.amountPaid, k.date)));
            return rows;
        });

        s.user("GET", "/rest/{pgId}/payment/{id}/downloadReceipt", c -> {
            need(c, "View payments");
            Due due = due(c, c.var("id"));
            if (due.amountPaid <= 0) throw fail(404, "Nothing has been paid towards this payment yet");
            return new Reply(200, Map.of("Content-Type", "application/pdf"), pdf(List.of(
                    "Receipt " + due.paymentId, Json.str(c.pg.dto, "name"), "",
                    "Received from: " + due.checkIn.inmate.name() + " (" + due.checkIn.bed.info() + ")",
                    "Towards: " + description(due), "Amount to be paid: Rs. " + money(due.amountToBePaid),
                    "Discount: Rs. " + money(due.discount), "Amount paid: Rs. " + money(due.amountPaid),
                    "Balance due: Rs. " + money(due.amountDue()), "Last paid on: " + due.paymentDate)));
        });

        s.user("GET", "/rest/{pgId}/payment/reminder/{type}", c -> {
            need(c, "Send rent due reminders");
            String kind = switch (c.var("type")) {
                case "sms" -> "sms";
                case "whatsApp" -> "whatsapp";
                default -> throw fail(404, "No such reminder");
            };
            String label = kind.equals("sms") ? "SMS" : "WhatsApp";
            Map<CheckIn, Double> owed = new LinkedHashMap<>();
            c.pg.tenancy.dues.stream().filter(d -> d.checkIn.checkoutDate == null && d.amountDue() > 0)
                    .forEach(d -> owed.merge(d.checkIn, d.amountDue(), Double::sum));
            long left = c.pg.credits.get(kind);
            if (owed.size() > left)
                throw new ApiError(403, left == 0 ? "You have no " + label + " credits left. Buy credits to send rent due reminders."
                        : owed.size() + " reminders need " + owed.size() + " " + label + " credits, and " + left + " are left.",
                        (kind.equals("sms") ? "E20000" : "E30000") + (left == 0 ? 1 : 2), null);
            owed.forEach((in, due) -> IssuesRoutes.send(s, c.pg, label, in.inmate, "Reminder from " + Json.str(c.pg.dto, "name")
                    + ": Rs. " + money(due) + " is due. Please pay at the earliest."));
            c.pg.credits.merge(kind, (long) -owed.size(), Long::sum);
            return null;
        });

        s.user("GET", "/rest/{pgId}/payment/pendingApproval", c -> {
            need(c, "Approve payments");
            return collections(s, c.pg).stream().filter(k -> !k.approved).map(k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("paymentId", k.due.paymentId);
                m.put("inmateUuid", k.due.checkIn.inmate.uuid);
                m.put("name", k.due.checkIn.inmate.name());
                m.put("amount", k.amountPaid);
                m.put("paymentDate", k.date);
                m.put("month", k.due.month);
                m.put("bank", k.bank.isEmpty() ? k.mode : k.bank);
                m.put("referenceNumber", k.refNo);
                m.put("paymentType", k.due.paymentType);
                return m;
            }).toList();
        });

        s.user("PATCH", "/rest/{pgId}/payment/{id}", c -> {
            need(c, "Approve payments");
            Due due = due(c, c.var("id"));
            Collection pending = pending(s, due);
            if (pending == null) throw fail(404, "No collection of this payment waits for approval");
            apply(pending);
            s.log("Approved Rs. " + pending.amountPaid + " against payment " + due.paymentId);
            return null;
        });

        // The legacy calls. The tenant and the open dues of their check-in in force, by mobile number.
        s.user("GET", "/restGetInmateDetailsByMobile", c -> legacy(s, c, "View payments", pg -> {
            CheckIn in = checkedIn(pg, pg.tenancy.inmates.stream().filter(i -> i.mobile.equals(c.params.get("mobile_number")))
                    .findFirst().orElseThrow(() -> fail(404, "No tenant of this PG has the mobile number " + c.params.get("mobile_number"))));
            List<Due> open = pg.tenancy.dues(in).stream().filter(d -> open(s, d) > 0).toList();
            List<Collection> paid = collections(s, pg).stream().filter(k -> k.due.checkIn == in && k.approved).toList();
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("inmate_id", in.inmate.uuid);
            details.put("name", in.inmate.name());
            details.put("email", Json.str(in.inmate.details, "email"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("inmate_details", details);
            data.put("amount_to_be_paid", money(open.stream().mapToDouble(d -> open(s, d)).sum()));
            List<String> last = new ArrayList<>();   // the last three, newest first
            for (int i = paid.size() - 1; i >= Math.max(0, paid.size() - 3); i--)
                last.add("Rs. " + money(paid.get(i).amountPaid) + " on " + paid.get(i).date);
            data.put("payments", last);
            data.put("unpaid_amt_details", open.stream().map(d -> description(d) + ": Rs. " + money(open(s, d))).toList());
            return data;
        }));

        s.user("GET", "/restSavePaymentCollection", c -> legacy(s, c, "Collect payments", pg -> {
            CheckIn in = checkedIn(pg, pg.tenancy.inmate(c.params.getOrDefault("inmate_id", "")));
            double paid;
            try {
                paid = Double.parseDouble(c.param("amount_paid"));
            } catch (NumberFormatException e) {
                throw fail(400, "Enter the amount paid");
            }
            List<Due> open = pg.tenancy.dues(in).stream().filter(d -> open(s, d) > 0).toList();
            double owed = open.stream().mapToDouble(d -> open(s, d)).sum();
            if (paid <= 0) throw fail(400, "Enter the amount paid");
            if (paid > owed + 0.005) throw fail(400, "The amount paid is more than the Rs. " + money(owed) + " due");
            String date = date(c.params.get("payment_date"), false);
            double left = paid;
            for (Due d : open) {
                Collection k = new Collection();
                k.amountPaid = Math.min(left, open(s, d));
                k.mode = "CASH";
                k.date = date;
                left -= k.amountPaid;
                if (k.amountPaid > 0) apply(record(s, pg, d, k));
            }
            long id = s.nextId();
            Map<String, Object> receipt = new LinkedHashMap<>();
            receipt.put("pg", pg.uuid);
            receipt.put("payment_date", date);
            receipt.put("receipt_no", String.valueOf(id));
            receipt.put("paid_by", in.inmate.name());
            receipt.put("received_by", c.user.name());
            receipt.put("amount_to_be_paid", money(owed));
            receipt.put("amount_paid", money(paid));
            receipt.put("balance_due", money(owed - paid));
            s.table("receipts").put(String.valueOf(id), receipt);
            return Map.of("payment_id", String.valueOf(id));
        }));

        s.user("GET", "/restGetReceiptDetails", c -> legacy(s, c, "View payments", pg -> {
            Object receipt = s.table("receipts").get(c.params.getOrDefault("payment_id", ""));
            if (!(receipt instanceof Map<?, ?> r) || !pg.uuid.equals(r.get("pg")) || !"collections".equals(c.params.get("type")))
                throw fail(404, "No such receipt");
            Map<String, Object> pgDetails = new LinkedHashMap<>();
            pgDetails.put("name", Json.str(pg.dto, "name"));
            pgDetails.put("owner_pan", "");
            return Map.of("pg_details", pgDetails, "receipt_details", receipt);
        }));
    }

    /** The dues in a status (unpaid, paid or all) whose period meets the range from..to, if given. */
    static List<Map<String, Object>> list(Call c, List<Due> dues) {
        String status = c.params.getOrDefault("status", "all").toUpperCase();
        LocalDate from = c.params.containsKey("from") ? LocalDate.parse(date(c.params.get("from"), false), PgRoutes.DATE) : LocalDate.MIN;
        LocalDate to = c.params.containsKey("to") ? LocalDate.parse(date(c.params.get("to"), false), PgRoutes.DATE) : LocalDate.MAX;
        return dues.stream().filter(d -> status.equals("ALL") || status.equals(d.amountDue() > 0 ? "UNPAID" : "PAID"))
                .filter(d -> !LocalDate.parse(d.month, PgRoutes.DATE).isAfter(to) && !LocalDate.parse(d.toMonth, PgRoutes.DATE).isBefore(from))
                .map(d -> dto(c.pg, d)).toList();
    }

    private static Map<String, Object> dto(Pg pg, Due due) {
        Map<String, Object> m = due.dto(pg.tenancy.rules());
        m.put("description", description(due));
        return m;
    }

    private static Due due(Call c, String id) {
        return c.pg.tenancy.dues.stream().filter(d -> String.valueOf(d.paymentId).equals(id)).findFirst()
                .orElseThrow(() -> fail(404, "No such payment"));
    }

    /** "Rent for 05-06-2025 to 30-06-2025" */
    static String description(Due due) {
        String type = due.paymentType.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(type.charAt(0)) + type.substring(1) + " for " + due.month + " to " + due.toMonth;
    }

    /**
     * Records a collection against a due: cash is applied at once, any other mode waits for
     * approval. Refused when nothing is collected, or more than is due.
     */
    private static Collection collect(BackendServer s, Call c, Due due, double paid, double discount, String mode, Map<String, Object> payment) {
        if (paid < 0 || discount < 0) throw fail(400, "An amount cannot be negative");
        if (paid + discount <= 0) throw fail(400, "The amount collected is missing");
        if (pending(s, due) != null) throw fail(409, "A collection of this payment waits for approval");
        if (paid + discount > due.amountDue() + 0.005)
            throw fail(400, "The amount collected and the discount come to more than the Rs. " + money(due.amountDue()) + " due");
        Collection k = new Collection();
        k.amountPaid = paid;
        k.discount = discount;
        k.mode = mode;
        k.refNo = Json.str(payment, "refNo");
        k.bank = Json.str(payment, "bankName");
        k.date = date(Json.str(payment, "paymentDate"), true);
        record(s, c.pg, due, k);
        if (mode.equals("CASH")) apply(k);
        return k;
    }

    static Collection record(BackendServer s, Pg pg, Due due, Collection k) {
        k.pg = pg.uuid;
        k.due = due;
        if (k.refNo == null) k.refNo = "";
        if (k.bank == null) k.bank = "";
        s.table("collections").put(String.valueOf(s.nextId()), k);
        return k;
    }

    static void apply(Collection k) {
        k.due.amountPaid += k.amountPaid;
        k.due.discount += k.discount;
        k.due.paymentDate = k.date;
        k.approved = true;
    }

    static List<Collection> collections(BackendServer s, Pg pg) {
        return s.table("collections").values().stream().map(o -> (Collection) o).filter(k -> k.pg.equals(pg.uuid)).toList();
    }

    private static Collection pending(BackendServer s, Due due) {
        return s.table("collections").values().stream().map(o -> (Collection) o).filter(k -> k.due == due && !k.approved)
                .findFirst().orElse(null);
    }

    /** What may still be collected against a due: nothing while a collection of it waits for approval. */
    private static double open(BackendServer s, Due due) {
        return pending(s, due) == null ? due.amountDue() : 0;
    }

    private static CheckIn checkedIn(Pg pg, Inmate inmate) {
        CheckIn in = pg.tenancy.active(inmate);
        if (in == null) throw fail(404, inmate.name() + " is not checked in");
        return in;
    }

    private static Map<String, Object> row(Due due, double paid, String date) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("amountToBePaid", due.amountToBePaid);
        m.put("amountPaid", paid);
        m.put("amountDue", due.amountDue());
        m.put("paymentDate", date);
        m.put("description", description(due));
        return m;
    }

    /** A date as dd-MM-yyyy; an empty one is today where allowed. */
    private static String date(String text, boolean todayIfEmpty) {
        if ((text == null || text.isBlank()) && todayIfEmpty) return LocalDate.now().format(PgRoutes.DATE);
        try {
            return LocalDate.parse(String.valueOf(text), PgRoutes.DATE).format(PgRoutes.DATE);
        } catch (DateTimeParseException e) {
            throw fail(400, "The date " + text + " is not a date (dd-MM-yyyy)");
        }
    }

    static String money(double amount) {
        return String.format("%.2f", amount);
    }

    /**
     * A legacy call, answered in the envelope. A user_id other than the caller's ends the session
     * (-4), an expired licence answers 6 with the PG's id; any other refusal is error_code 1.
     */
    private static Object legacy(BackendServer s, Call c, String permission, Function<Pg, Object> answer) {
        Pg pg = s.pgs.get(c.params.getOrDefault("pg_id", ""));
        try {
            if (!c.user.uuid.equals(c.params.get("user_id"))) return envelope("-4", "Your session has expired. Please sign in again.", "");
            if (pg == null || !pg.roles.containsKey(c.user.uuid)) throw fail(403, "You have no access to this PG");
            if (pg.licenceExpired())
                return envelope("6", "The licence of " + Json.str(pg.dto, "name") + " has expired. Renew it to continue.", pg.uuid);
            if (!pg.permissionsOf(c.user.uuid).contains(permission))
                throw fail(403, "You do not have the permission to do this (" + permission + ")");
            return envelope("0", "Success", answer.apply(pg));
        } catch (ApiError e) {
            return envelope("1", e.getMessage(), "");
        }
    }

    private static Map<String, Object> envelope(String code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("message", message);
        m.put("data", data);
        return m;
    }

    /** A one-page PDF of text lines (Helvetica, Latin-1). */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL\n");
        for (String line : lines)
            text.append('(').append(line.replaceAll("[^\\x20-\\xff]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*\n");
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(o -> b.append(String.format("%010d 00000 n \n", o)));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
