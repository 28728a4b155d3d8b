package backend;

import static backend.BackendServer.fail;

import backend.BackendServer.Json;
import backend.BackendServer.Pg;
import backend.Layout.Bed;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tenancy of one PG (pg.tenancy): its tenants (inmates), their check-ins on beds and the dues
 * (payment records) that check-ins raise. Check-in (CheckinRoutes) builds it; the other areas
 * stand on this API:
 * <ul>
 * <li>{@code Inmate}: one person, shared by every PG that registers them (the "cloud"): uuid (also
 * their cloud id), id, mobile, details (InmateDetailsDto as sent), documents (PHOTO, ID_PROOF,
 * ADDRESS_PROOF to JPEG bytes); {@code inmate.dto()} is the app's InmateDto.</li>
 * <li>{@code tenancy.inmates}: the PG's tenants in order of registration; {@code tenancy.inmate(uuid)}:
 * one of them, or the 404 refusal; {@code Tenancy.cloud(server, uuid)}: a tenant of any PG, or null.</li>
 * <li>{@code CheckIn}: inmate, bed, date, dto (CheckInDetailsDto as sent, with id and bedInfo),
 * checkoutDate (null while in force). {@code tenancy.active(inmate)}: the tenant's check-in in force,
 * or null; {@code tenancy.activeOn(bed)}: the check-in in force on a bed, or null.
 * {@code tenancy.checkIn(...)} seats the tenant and keeps bed.inmateId/inmateName in step; a
 * checkout sets checkoutDate and clears those two.</li>
 * <li>{@code tenancy.status(bed)}: AVAILABLE, OCCUPIED, and the hooks for NOTICE and BOOKED.</li>
 * <li>{@code Due}: one payment record (PaymentDto / PaymentListDto, {@code due.dto()}) of a check-in:
 * paymentType, month and toMonth (dd-MM-yyyy, the period), amountToBePaid, amountPaid, discount;
 * amountDue and status (PAID/UNPAID) follow from those. {@code tenancy.dues}: every due of the PG,
 * oldest first; {@code tenancy.dues(checkIn)}: one check-in's.</li>
 * <li>{@code tenancy.rules()}: the PG's rent rules (PGRentCollectionData): rentCollectionType from the
 * PG (BOM when unset), rentCollectionDay, gstEnabled, gstInclusive, gstPercent.</li>
 * </ul>
 */
final class Tenancy {

    static final List<String> DOCUMENTS = List.of("PHOTO", "ID_PROOF", "ADDRESS_PROOF");

    static final class Inmate {
        final String uuid = java.util.UUID.randomUUID().toString();
        long id;
        String mobile;
        Map<String, Object> details = new LinkedHashMap<>();
        final Map<String, byte[]> documents = new HashMap<>();

        String name() {
            return Json.str(details, "name");
        }

        Map<String, Object> dto() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("uuid", uuid);
            m.put("mobile", mobile);
            m.put("inmateDetails", details);
            return m;
        }
    }

    static final class CheckIn {
        Inmate inmate;
        Bed bed;
        LocalDate date;
        String checkoutDate;
        Map<String, Object> dto;
    }

    static final class Due {
        long paymentId;
        CheckIn checkIn;
        String paymentType, month, toMonth, paymentDate;
        double amountToBePaid, amountPaid, discount;

        double amountDue() {
            return amountToBePaid - discount - amountPaid;
        }

        Map<String, Object> dto(Map<String, Object> rules) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("paymentId", paymentId);
            m.put("inmateUuid", checkIn.inmate.uuid);
            m.put("amountToBePaid", amountToBePaid);
            m.put("amountPaid", amountPaid);
            m.put("amountDue", amountDue());
            m.put("discount", discount);
            m.put("month", month);
            m.put("toMonth", toMonth);
            m.put("status", amountDue() > 0 ? "UNPAID" : "PAID");
            m.put("paymentDate", paymentDate);
            m.put("paymentType", paymentType);
            m.put("doNotCollectTax", checkIn.dto.get("doNotCollectTax"));
            m.put("gstEnabled", rules.get("gstEnabled"));
            m.put("gstInclusive", rules.get("gstInclusive"));
            m.put("gstPercent", rules.get("gstPercent"));
            m.put("inmateName", checkIn.inmate.name());
            m.put("mobile", checkIn.inmate.mobile);
            m.put("checkInDate", checkIn.dto.get("checkInDate"));
            m.put("bedInfo", checkIn.bed.info());
            m.put("rent", checkIn.dto.get("rent"));
            return m;
        }
    }

    private final Pg pg;
    final List<Inmate> inmates = new ArrayList<>();
    final List<CheckIn> checkIns = new ArrayList<>();
    final List<Due> dues = new ArrayList<>();

    Tenancy(Pg pg) {
        this.pg = pg;
    }

    static Inmate cloud(BackendServer s, String uuid) {
        return s.pgs.values().stream().flatMap(p -> p.tenancy.inmates.stream()).filter(i -> i.uuid.equals(uuid))
                .findFirst().orElse(null);
    }

    Inmate inmate(String uuid) {
        return inmates.stream().filter(i -> i.uuid.equals(uuid)).findFirst()
                .orElseThrow(() -> fail(404, "There is no tenant " + uuid + " in this PG"));
    }

    CheckIn active(Inmate inmate) {
        return checkIns.stream().filter(c -> c.inmate == inmate && c.checkoutDate == null).findFirst().orElse(null);
    }

    CheckIn activeOn(Bed bed) {
        return checkIns.stream().filter(c -> c.bed == bed && c.checkoutDate == null).findFirst().orElse(null);
    }

    String status(Bed bed) {
        if (activeOn(bed) != null && pg.notices.stream().anyMatch(n -> n.checkIn == activeOn(bed))) return "NOTICE";   // InmatesRoutes
        if (activeOn(bed) != null) return "OCCUPIED";
        // BOOKED: a bed that a booking holds (DashboardRoutes).
        if (DashboardRoutes.bookingOn(pg, bed) != null) return "BOOKED";
        return "AVAILABLE";
    }

    CheckIn checkIn(Inmate inmate, Bed bed, LocalDate date, Map<String, Object> dto) {
        CheckIn c = new CheckIn();
        c.inmate = inmate;
        c.bed = bed;
        c.date = date;
        c.dto = dto;
        checkIns.add(c);
        bed.inmateId = inmate.id;
        bed.inmateName = inmate.name();
        return c;
    }

    /** A new due of a check-in, for the period from..to; paid now as far as `paid` goes. */
    Due due(long paymentId, CheckIn checkIn, String paymentType, LocalDate from, LocalDate to, double toBePaid, double paid) {
        Due d = new Due();
        d.paymentId = paymentId;
        d.checkIn = checkIn;
        d.paymentType = paymentType;
        d.month = from.format(PgRoutes.DATE);
        d.toMonth = to.format(PgRoutes.DATE);
        d.amountToBePaid = toBePaid;
        d.amountPaid = paid;
        if (paid > 0) d.paymentDate = LocalDate.now().format(PgRoutes.DATE);
        dues.add(d);
        return d;
    }

    List<Due> dues(CheckIn checkIn) {
        return dues.stream().filter(d -> d.checkIn == checkIn).toList();
    }

    Map<String, Object> rules() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rentCollectionType", pg.dto.getOrDefault("rentCollectionType", "BOM"));
        m.put("rentCollectionDay", pg.dto.getOrDefault("rentCollectionDay", "1"));
        m.put("gstEnabled", pg.dto.getOrDefault("gstEnabled", false));
        m.put("gstInclusive", pg.dto.getOrDefault("gstInclusive", false));
        m.put("gstPercent", pg.dto.getOrDefault("gstPercent", 0.0));
        return m;
    }
}
