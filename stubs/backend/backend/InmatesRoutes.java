/*
 * Registers the routes that read and change a PG's tenants, their check-ins, notices and checkout.
 * They work on the PG's in-memory state reached through c.pg (tenancy, layout, notices) and on the
 * server table "additionalAmounts", keyed by PG uuid and tenant uuid. The changing routes call
 * need with a permission name, then check the request and throw fail with a status before they
 * write anything. The checkout, for example, checks every payment row before it records any
 * collection, then ends the check-in, clears the bed and drops its notice. The helpers give,
 * check, leaving and date are shared by the notice and checkout routes, and date turns an
 * unparsable date into a 400.
 */
package backend;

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

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inmates, notices and checkout (the model is in Tenancy): a tenant's details and check-in (edited,
 * moved to another bed), their additional amounts, the joining and police-verification forms (PDFs
 * written from the tenant's data, as the receipts are), deleting a tenant who never checked in; notices
 * (pg.notices, at most one on a check-in in force, which makes its bed NOTICE), given from the
 * inmates list or on an occupied bed, edited and cancelled; the checkout, which collects and returns
 * what the app sends against the check-in's dues, ends the check-in, frees the bed and drops the
 * notice.
 */
final class InmatesRoutes {

    /** A tenant's notice to leave: the check-in it ends, the date and the reason. */
    static final class Notice {
        long id;
        CheckIn checkIn;
        String checkoutDate, reason, createdOn;

        Map<String, Object> dto() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("inmateUuid", checkIn.inmate.uuid);
            m.put("inmateName", checkIn.inmate.name());
            m.put("bedInfo", checkIn.bed.info());
            m.put("checkoutDate", checkoutDate);
            m.put("reason", reason);
            m.put("createdOn", createdOn);
            return m;
        }
    }

    /** One payment row of a checkout: the due it settles (null for one added at checkout) and the amounts. */
    private record Row(Due due, Map<String, Object> sent, double collected, double returned) {}

    static final List<String> EXTRA_TYPES = List.of("OTHER_CHARGES", "ADDITIONAL_OTHER", "ELECTRICITY", "WATER",
            "ADDITIONAL_MAINTENANCE", "FOOD", "FINE", "AC", "GAS", "PARKING", "HOUSEKEEPING", "CABLE", "INTERNET", "ADDITIONAL_RENT");

    static void register(BackendServer s) {
        s.user("GET", "/rest/{pgId}/inmate/{uuid}/checkInDetails", c -> {
            Inmate inmate = c.pg.tenancy.inmate(c.var("uuid"));
            CheckIn in = c.pg.tenancy.active(inmate);
            return Map.of("inmate", inmate.dto(), "checkInDetails", in == null ? Map.of() : in.dto);
        });

        // The tenant's details and their check-in in force, edited; a new bed must be available.
        s.user("PUT", "/rest/{pgId}/inmate", c -> {
            need(c, "Edit inmates");
            Tenancy t = c.pg.tenancy;
            Map<String, Object> sent = Json.obj(c.json(), "inmate"), stay = Json.obj(c.json(), "checkInDetails");
            Inmate inmate = t.inmate(Json.str(sent, "uuid"));
            Map<String, Object> details = Json.obj(sent, "inmateDetails");
            String mobile = Json.str(sent, "mobile");
            if (Json.str(details, "name").isBlank()) throw fail(400, "The tenant's name is missing");
            if (mobile.isBlank()) throw fail(400, "The tenant's mobile number is missing");
            if (t.inmates.stream().anyMatch(i -> i != inmate && i.mobile.equals(mobile)))
                throw fail(409, "A tenant with the mobile number " + mobile + " is already registered");
            CheckIn in = t.active(inmate);
            if (in == null) throw fail(409, inmate.name() + " is not checked in");
            LocalDate date = date(Json.str(stay, "checkInDate"), "check-in date");
            if (!(stay.get("rent") instanceof Number rent) || rent.doubleValue() <= 0) throw fail(400, "The rent is missing");
            if (!(stay.get("bedId") instanceof Number bedId)) throw fail(400, "The bed is missing");
            Bed bed = c.pg.layout.bed(bedId.longValue());
            if (bed != in.bed && (!bed.inService() || !t.status(bed).equals("AVAILABLE")))
                throw fail(409, bed.info() + " is not available");
            inmate.mobile = mobile;
            inmate.details = details;
            in.bed.inmateId = null;
            in.bed.inmateName = null;
            in.bed = bed;
            in.date = date;
            bed.inmateId = inmate.id;
            bed.inmateName = inmate.name();
            for (String key : List.of("checkInDate", "rent", "advance", "maintenance", "biometricId", "comments", "bedId"))
                in.dto.put(key, stay.get(key));
            in.dto.put("sharingType", (long) bed.room.sharing());
            in.dto.put("bedInfo", bed.info());
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/inmate/{uuid}", c -> {
            need(c, "Edit inmates");
            Inmate inmate = c.pg.tenancy.inmate(c.var("uuid"));
            if (c.pg.tenancy.active(inmate) != null) throw fail(409, "Check " + inmate.name() + " out first");
            c.pg.tenancy.inmates.remove(inmate);
            s.table("additionalAmounts").remove(c.pg.uuid + "/" + inmate.uuid);
            return null;
        });

        s.user("GET", "/rest/{pgId}/inmate/{uuid}/additionalAmount", c ->
                s.table("additionalAmounts").getOrDefault(c.pg.uuid + "/" + c.pg.tenancy.inmate(c.var("uuid")).uuid, List.of()));

        s.user("POST", "/rest/{pgId}/inmate/{uuid}/additionalAmount", c -> {
            need(c, "Edit inmates");
            Inmate inmate = c.pg.tenancy.inmate(c.var("uuid"));
            if (!(c.body instanceof List<?> sent)) throw fail(400, "A list of amounts is expected");
            List<Map<String, Object>> amounts = new ArrayList<>();
            for (Object o : sent) {
                Map<String, Object> m = Json.obj(o);
                String type = Json.str(m, "additionalAmountType");
                if (!EXTRA_TYPES.contains(type)) throw fail(400, "Unknown additional amount type " + type);
                if (!(m.get("amount") instanceof Number n) || n.doubleValue() <= 0) throw fail(400, "The amount for " + type + " is missing");
                if (amounts.stream().anyMatch(a -> a.get("additionalAmountType").equals(type))) throw fail(409, type + " is given twice");
                Map<String, Object> amount = new LinkedHashMap<>();
                amount.put("inmateUuid", inmate.uuid);
                amount.put("additionalAmountType", type);
                amount.put("amount", n.doubleValue());
                amounts.add(amount);
            }
            s.table("additionalAmounts").put(c.pg.uuid + "/" + inmate.uuid, amounts);
            return null;
        });

        s.user("GET", "/rest/{pgId}/inmate/{uuid}/joiningForm", c -> form(c, "Joining Form", true));
        s.user("GET", "/rest/{pgId}/inmate/{uuid}/policeVerificationForm", c -> form(c, "Police Verification Form", false));

        // Notices: from a tenant's card, or on an occupied bed.
        s.user("POST", "/rest/{pgId}/inmate/notice", c -> {
            need(c, "Add notice");
            Tenancy t = c.pg.tenancy;
            Inmate inmate = t.inmate(Json.str(c.json(), "inmateUuid"));
            CheckIn in = t.active(inmate);
            if (in == null) throw fail(409, inmate.name() + " is not checked in");
            return give(s, c, in);
        });

        s.user("POST", "/rest/{pgId}/availability/notice", c -> {
            need(c, "Add notice");
            if (!(c.json().get("bedId") instanceof Number bedId)) throw fail(400, "The bed is missing");
            Bed bed = c.pg.layout.bed(bedId.longValue());
            CheckIn in = c.pg.tenancy.activeOn(bed);
            if (in == null) throw fail(409, bed.info() + " has no tenant");
            return give(s, c, in);
        });

        s.user("GET", "/rest/{pgId}/notice", c -> c.pg.notices.stream().map(Notice::dto).toList());

        s.user("PUT", "/rest/{pgId}/notice", c -> {
            need(c, "Edit notice");
            Map<String, Object> dto = c.json();
            Notice notice = notice(c.pg, Json.str(dto, "id"));
            check(notice.checkIn, dto);
            notice.checkoutDate = Json.str(dto, "checkoutDate");
            notice.reason = Json.str(dto, "reason").trim();
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/notice/{id}", c -> {
            need(c, "Edit notice");
            c.pg.notices.remove(notice(c.pg, c.var("id")));
            return null;
        });

        // Notices are cancelled by bed on the availability screen.
        s.user("DELETE", "/rest/{pgId}/availability/notice/{bedId}", c -> {
            need(c, "Edit notice");
            long bedId;
            try {
                bedId = Long.parseLong(c.var("bedId"));
            } catch (NumberFormatException e) {
                throw fail(400, "Unknown bed " + c.var("bedId"));
            }
            CheckIn in = c.pg.tenancy.activeOn(c.pg.layout.bed(bedId));
            if (!c.pg.notices.removeIf(n -> n.checkIn == in)) throw fail(404, "There is no notice on this bed");
            return null;
        });

        // Checkout: what is due and returnable on a date, then the checkout itself.
        s.user("GET", "/rest/{pgId}/checkout/details", c -> {
            need(c, "Checkout");
            return details(c, leaving(c, c.pg.tenancy.inmate(c.param("inmateUuid"))));
        });

        s.user("GET", "/rest/{pgId}/checkout/detailsByMobile", c -> {
            need(c, "Checkout");
            Tenancy t = c.pg.tenancy;
            String mobile = c.param("mobile").trim();
            CheckIn in = t.checkIns.stream().filter(x -> x.checkoutDate == null && x.inmate.mobile.equals(mobile)).findFirst()
                    .orElseThrow(() -> fail(404, "No tenant with the mobile number " + mobile + " is checked in here"));
            return details(c, leaving(c, in.inmate));
        });

        // How many of the tenant's dues are still unpaid, as a bare number.
        s.user("GET", "/rest/{pgId}/payment/dueCount", c -> {
            need(c, "Checkout");
            CheckIn in = leaving(c, c.pg.tenancy.inmate(c.param("inmateUuid")));
            return String.valueOf(c.pg.tenancy.dues(in).stream().filter(d -> d.amountDue() > 0).count());
        });

        s.user("POST", "/rest/{pgId}/checkout", c -> {
            need(c, "Checkout");
            Tenancy t = c.pg.tenancy;
            Map<String, Object> sent = c.json();
            Inmate inmate = t.inmate(Json.str(sent, "inmateUuid"));
            CheckIn in = t.active(inmate);
            if (in == null) throw fail(409, inmate.name() + " is not checked in");
            String date = Json.str(sent, "checkoutDate");
            if (date(date, "checkout date").isBefore(in.date)) throw fail(400, "The checkout date is before the check-in date");
            // Every row is checked before any is recorded.
            List<Row> rows = new ArrayList<>();
            for (Object o : sent.get("payments") instanceof List<?> l ? l : List.of()) {
                Map<String, Object> p = Json.obj(o);
                if (!(p.get("amountCollected") instanceof Number collected) || !(p.get("amountReturned") instanceof Number returned)
                        || collected.doubleValue() < 0 || returned.doubleValue() < 0)
                    throw fail(400, "The amount collected or returned is missing");
                Due due = null;
                if (p.get("paymentId") instanceof Number id) {
                    due = t.dues(in).stream().filter(d -> d.paymentId == id.longValue()).findFirst()
                            .orElseThrow(() -> fail(404, "There is no payment " + id + " of " + inmate.name()));
                    if (collected.doubleValue() > due.amountDue())
                        throw fail(400, "Rs. " + collected + " is more than the Rs. " + due.amountDue() + " due");
                    if (returned.doubleValue() > returnable(due))
                        throw fail(400, "Rs. " + returned + " is more than the Rs. " + returnable(due) + " that can be returned");
                } else {
                    if (!EXTRA_TYPES.contains(Json.str(p, "paymentType"))) throw fail(400, "Unknown payment type " + Json.str(p, "paymentType"));
                    if (collected.doubleValue() > Json.num(p, "amountToBePaid") || returned.doubleValue() > 0)
                        throw fail(400, "A payment added at checkout is collected up to its amount and returns nothing");
                }
                rows.add(new Row(due, p, collected.doubleValue(), returned.doubleValue()));
            }
            LocalDate day = date(date, "checkout date");
            for (Row row : rows) {
                Due due = row.due != null ? row.due
                        : t.due(s.nextId(), in, Json.str(row.sent, "paymentType"), day, day, Json.num(row.sent, "amountToBePaid"), 0);
                if (row.collected > 0) {
                    // Collected in cash at the checkout, as the payments area records a collection.
                    PaymentsRoutes.Collection k = new PaymentsRoutes.Collection();
                    k.amountPaid = row.collected;
                    k.mode = "CASH";
                    k.date = date;
                    PaymentsRoutes.apply(PaymentsRoutes.record(s, c.pg, due, k));
                }
                if (row.returned > 0) s.log("Rs. " + row.returned + " of the " + due.paymentType + " returned to " + inmate.name());
            }
            in.checkoutDate = date;
            in.bed.inmateId = null;
            in.bed.inmateName = null;
            c.pg.notices.removeIf(n -> n.checkIn == in);
            s.log(inmate.name() + " checked out of " + in.bed.info() + " on " + date);
            return null;
        });
    }

    private static Object give(BackendServer s, Call c, CheckIn in) {
        if (c.pg.notices.stream().anyMatch(n -> n.checkIn == in)) throw fail(409, in.inmate.name() + " has already given notice");
        check(in, c.json());
        Notice notice = new Notice();
        notice.id = s.nextId();
        notice.checkIn = in;
        notice.checkoutDate = Json.str(c.json(), "checkoutDate");
        notice.reason = Json.str(c.json(), "reason").trim();
        notice.createdOn = LocalDate.now().format(PgRoutes.DATE);
        c.pg.notices.add(notice);
        return null;
    }

    /** A notice's date and reason: both given, the date not before the check-in. */
    private static void check(CheckIn in, Map<String, Object> dto) {
        if (date(Json.str(dto, "checkoutDate"), "checkout date").isBefore(in.date))
            throw fail(400, "The checkout date is before the check-in date");
        if (Json.str(dto, "reason").isBlank()) throw fail(400, "The reason is missing");
    }

    private static Notice notice(Pg pg, String id) {
        return pg.notices.stream().filter(n -> String.valueOf(n.id).equals(id)).findFirst()
                .orElseThrow(() -> fail(404, "There is no notice " + id));
    }

    /** The tenant's check-in in force, to be ended on the date asked for. */
    private static CheckIn leaving(Call c, Inmate inmate) {
        CheckIn in = c.pg.tenancy.active(inmate);
        if (in == null) throw fail(409, inmate.name() + " is not checked in");
        if (date(c.param("checkoutDate"), "checkout date").isBefore(in.date))
            throw fail(400, "The checkout date is before the check-in date");
        return in;
    }

    /** CheckoutDetailsModel: the dues still open and the advance that can be returned. */
    private static Map<String, Object> details(Call c, CheckIn in) {
        Map<String, Object> rules = c.pg.tenancy.rules(), m = new LinkedHashMap<>();
        List<Map<String, Object>> payments = new ArrayList<>();
        double advance = 0;
        for (Due d : c.pg.tenancy.dues(in)) {
            if (d.paymentType.equals("ADVANCE")) advance += d.amountPaid;
            if (d.amountDue() <= 0 && returnable(d) <= 0) continue;
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("paymentId", d.paymentId);
            p.put("amountToBePaid", d.amountToBePaid);
            p.put("amountPaid", d.amountPaid);
            p.put("amountDue", d.amountDue());
            p.put("returnableAmount", returnable(d));
            p.put("month", d.month);
            p.put("toMonth", d.toMonth);
            p.put("status", d.amountDue() > 0 ? "UNPAID" : "PAID");
            p.put("paymentType", d.paymentType);
            p.put("doNotCollectTax", in.dto.get("doNotCollectTax"));
            payments.add(p);
        }
        m.put("inmateUuid", in.inmate.uuid);
        m.put("name", in.inmate.name());
        m.put("mobile", in.inmate.mobile);
        m.put("rent", in.dto.get("rent"));
        m.put("advancePaid", advance);
        m.put("bedInfo", in.bed.info());
        m.put("checkInDate", in.dto.get("checkInDate"));
        m.put("checkoutDate", c.param("checkoutDate"));
        m.put("rentCollectionFrequency", in.dto.get("rentCollectionFrequency"));
        m.put("payments", payments);
        m.put("gstEnabled", rules.get("gstEnabled"));
        m.put("gstInclusive", rules.get("gstInclusive"));
        m.put("gstPercent", rules.get("gstPercent"));
        return m;
    }

    /** The advance paid goes back at checkout; nothing else does. */
    private static double returnable(Due d) {
        return d.paymentType.equals("ADVANCE") ? d.amountPaid : 0;
    }

    /** The joining or police-verification form of a tenant checked in here, as a PDF. */
    private static Reply form(Call c, String title, boolean joining) {
        Inmate inmate = c.pg.tenancy.inmate(c.var("uuid"));
        CheckIn in = c.pg.tenancy.active(inmate);
        if (in == null) throw fail(409, inmate.name() + " is not checked in");
        Map<String, Object> d = inmate.details, pg = Json.obj(c.pg.dto, "pgDetails");
        List<String> lines = new ArrayList<>(List.of(title, "",
                "PG: " + Json.str(c.pg.dto, "name") + ", " + Json.str(pg, "address") + ", " + Json.str(pg, "city") + " " + Json.str(pg, "pin"),
                "Name: " + inmate.name(), "Mobile: " + inmate.mobile, "Email: " + Json.str(d, "email"),
                "Permanent address: " + Json.str(d, "address"),
                "Workplace / college: " + Json.str(d, "workplaceCollege") + ", " + Json.str(d, "workplaceCollegeAddress"),
                "Emergency contact: " + Json.str(d, "emergencyContactName") + " (" + Json.str(d, "emergencyContactNumber") + ")",
                "Check-in date: " + Json.str(in.dto, "checkInDate"), "Bed: " + in.bed.info()));
        if (joining)
            lines.addAll(List.of("Rent: Rs. " + Json.str(in.dto, "rent"), "Advance: Rs. " + Json.str(in.dto, "advance"),
                    "Maintenance: Rs. " + Json.str(in.dto, "maintenance"),
                    "Reference 1: " + Json.str(d, "reference1") + " (" + Json.str(d, "reference1Number") + ")",
                    "Reference 2: " + Json.str(d, "reference2") + " (" + Json.str(d, "reference2Number") + ")"));
        else
            lines.addAll(List.of("Aadhaar / ID proof: " + (inmate.documents.containsKey("ID_PROOF") ? "attached to the tenant's record" : "not given"),
                    "I declare that the details above are true.", "Signature of the tenant:", "Signature of the owner:"));
        return new Reply(200, Map.of("Content-Type", "application/pdf"), PaymentsRoutes.pdf(lines));
    }

    private static LocalDate date(String text, String what) {
        try {
            return LocalDate.parse(text, PgRoutes.DATE);
        } catch (DateTimeParseException e) {
            throw fail(400, "The " + what + " is missing");
        }
    }
}
