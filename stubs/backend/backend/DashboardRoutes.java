package backend;

import static backend.BackendServer.date;
import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Pg;
import backend.Layout.Bed;
import backend.Tenancy.Due;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * The dashboard, bookings and bed availability.
 *
 * A PG keeps its bookings in pg.bookings (booking id -> BookingModel as stored). A booking may hold
 * a bed (bedId): the bed is then BOOKED (Tenancy.status) until the booking is cancelled or deleted,
 * or its tenant checks in (a check-in ends the bookings of the tenant's mobile). The dashboard's
 * figures are computed from the layout, the tenancy (check-ins and dues), the open issues and the
 * expenses; its banner warns of a licence in its last days.
 */
final class DashboardRoutes {

    static final int LICENCE_WARNING_DAYS = 7;

    static void register(BackendServer s) {
        s.user("GET", "/rest/{pgId}/booking", c -> {
            need(c, "View bookings");
            return List.copyOf(c.pg.bookings.values());
        });

        s.user("GET", "/rest/{pgId}/booking/{bookingId}", c -> booking(c.pg, c.var("bookingId")));

        s.user("GET", "/rest/{pgId}/booking/byBedId/{bedId}", c -> {
            Map<String, Object> booking = bookingOn(c.pg, c.pg.layout.bed(id(c.var("bedId"))));
            if (booking == null) throw fail(404, "No booking holds this bed");
            return booking;
        });

        s.user("POST", "/rest/{pgId}/booking", c -> {
            need(c, "Add bookings");
            Map<String, Object> booking = new LinkedHashMap<>();
            booking.put("id", s.nextId());
            booking.put("pgUuid", c.pg.uuid);
            booking.put("bookingDate", LocalDate.now().format(PgRoutes.DATE));
            fill(c, booking);
            c.pg.bookings.put((Long) booking.get("id"), booking);
            return booking;
        });

        s.user("PUT", "/rest/{pgId}/booking", c -> {
            need(c, "Edit bookings");
            Map<String, Object> booking = booking(c.pg, Json.str(c.json(), "id"));
            fill(c, booking);
            return booking;
        });

        s.user("DELETE", "/rest/{pgId}/booking/{bookingId}", c -> {
            need(c, "Edit bookings");
            c.pg.bookings.remove(booking(c.pg, c.var("bookingId")).get("id"));
            return null;
        });

        // The availability screen cancels the booking that holds a bed.
        s.user("DELETE", "/rest/{pgId}/availability/bookings/{bedId}", c -> {
            need(c, "Edit bookings");
            Map<String, Object> booking = bookingOn(c.pg, c.pg.layout.bed(id(c.var("bedId"))));
            if (booking == null) throw fail(404, "No booking holds this bed");
            c.pg.bookings.remove(booking.get("id"));
            return null;
        });

        s.user("GET", "/rest/{pgId}/dashboard", c -> {
            need(c, "View dashboard");
            Pg pg = c.pg;
            Tenancy t = pg.tenancy;
            YearMonth month = YearMonth.now();
            List<Bed> beds = pg.layout.beds().stream().filter(Bed::inService).toList();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("inmates", t.checkIns.stream().filter(in -> in.checkoutDate == null).count());
            m.put("checkIns", t.checkIns.stream().filter(in -> YearMonth.from(in.date).equals(month)).count());
            m.put("payments", t.dues.stream().filter(d -> d.amountDue() > 0).count());
            m.put("issues", IssuesRoutes.openIssues(s, pg).size());
            m.put("availableBeds", beds.stream().filter(b -> t.status(b).equals("AVAILABLE")).count());
            m.put("totalBeds", beds.size());
            // Money only for a role that may see it.
            if (pg.permissionsOf(c.user.uuid).contains("View profit stats")) {
                LocalDate today = LocalDate.now(), first = month.atDay(1), lastFirst = first.minusMonths(1);
                Predicate<Due> rent = d -> d.paymentType.equals("RENT") && YearMonth.from(date(d.month)).equals(month);
                m.put("rentCollected", t.dues.stream().filter(rent).mapToDouble(d -> d.amountPaid).sum());
                m.put("totalRent", t.dues.stream().filter(rent).mapToDouble(d -> d.amountToBePaid - d.discount).sum());
                m.put("todayExpenses", IssuesRoutes.expenseTotal(s, pg, today, today));
                m.put("thisMonthExpenses", IssuesRoutes.expenseTotal(s, pg, first, today));
                m.put("lastMonthExpenses", IssuesRoutes.expenseTotal(s, pg, lastFirst, first.minusDays(1)));
                m.put("thisMonthProfit", profit(s, pg, first, today));
                m.put("lastMonthProfit", profit(s, pg, lastFirst, first.minusDays(1)));
                m.put("ytdProfit", profit(s, pg, today.withDayOfYear(1), today));
            }
            m.put("bannerData", banner(pg));
            m.put("isFcmPresent", s.table("installations").values().stream().map(Map.class::cast)
                    .anyMatch(i -> c.user.uuid.equals(i.get("userUuid")) && !Json.str(i, "fcmToken").isBlank()));
            return m;
        });

        // The tenants answer the food register from their own app, which is not here: a tenant in
        // force who has not answered counts as "maybe".
        s.user("GET", "/rest/{pgId}/dashboard/food", c -> {
            long inmates = c.pg.tenancy.checkIns.stream().filter(in -> in.checkoutDate == null).count();
            Map<String, Object> meal = Map.of("yes", 0, "no", 0, "maybe", inmates);
            Map<String, Object> day = Map.of("breakfast", meal, "lunch", meal, "dinner", meal);
            return Map.of("inmates", inmates, "today", day, "tomorrow", day);
        });

        s.user("GET", "/rest/{pgId}/dashboard/availabilityBySharingType", c -> {
            Map<Integer, long[]> counts = new TreeMap<>();   // sharing type -> {available, total}
            for (Bed b : c.pg.layout.beds()) {
                if (!b.inService()) continue;
                long[] n = counts.computeIfAbsent(b.room.sharing(), k -> new long[2]);
                if (c.pg.tenancy.status(b).equals("AVAILABLE")) n[0]++;
                n[1]++;
            }
            return counts.entrySet().stream().map(e -> Map.of("sharingType", String.valueOf(e.getKey()),
                    "availableBeds", e.getValue()[0], "totalBeds", e.getValue()[1])).toList();
        });
    }

    /** The booking that holds a bed, or null. */
    static Map<String, Object> bookingOn(Pg pg, Bed bed) {
        return pg.bookings.values().stream().filter(b -> Long.valueOf(bed.id).equals(b.get("bedId"))).findFirst().orElse(null);
    }

    /** A bed's status as a tenant sees it: a bed booked for their mobile is theirs to take. */
    static String statusFor(Pg pg, Bed bed, String mobile) {
        String status = pg.tenancy.status(bed);
        return status.equals("BOOKED") && mobile.equals(bookingOn(pg, bed).get("mobileNumber")) ? "AVAILABLE" : status;
    }

    /** A check-in ends the bookings of the tenant's mobile. */
    static void checkedIn(Pg pg, String mobile) {
        pg.bookings.values().removeIf(b -> mobile.equals(b.get("mobileNumber")));
    }

    private static Map<String, Object> booking(Pg pg, String id) {
        Map<String, Object> booking = pg.bookings.get(id(id));
        if (booking == null) throw fail(404, "No such booking");
        return booking;
    }

    /** Checks a BookingDto as sent and writes it into the booking; a bed newly named must be free to book. */
    private static void fill(Call c, Map<String, Object> booking) {
        Map<String, Object> dto = c.json();
        if (Json.str(dto, "name").isBlank()) throw fail(400, "The name is missing");
        if (!Json.str(dto, "mobileNumber").matches("\\d{10,}")) throw fail(400, "Enter a valid mobile number");
        date(Json.str(dto, "joiningDate"));
        if (dto.get("bookingAmount") != null && !(dto.get("bookingAmount") instanceof Number n && n.doubleValue() >= 0))
            throw fail(400, "The booking amount is not valid");
        if (dto.get("bedId") instanceof Number bedId && !bedId.equals(booking.get("bedId"))) {
            Bed bed = c.pg.layout.bed(bedId.longValue());
            String status = c.pg.tenancy.status(bed);
            if (!bed.inService() || bookingOn(c.pg, bed) != null || !(status.equals("AVAILABLE") || status.equals("NOTICE")))
                throw fail(409, bed.info() + " cannot be booked");
            booking.put("bedId", bed.id);
            booking.put("bedInfo", bed.info());
            booking.put("sharingType", String.valueOf(bed.room.sharing()));
        }
        for (String key : List.of("name", "mobileNumber", "email", "joiningDate", "comments"))
            booking.put(key, Json.str(dto, key).trim());
        booking.put("bookingAmount", dto.get("bookingAmount") == null ? null : ((Number) dto.get("bookingAmount")).doubleValue());
    }

    /** What came in (dues paid, by the start of their period) less the expenses, from..to. */
    private static double profit(BackendServer s, Pg pg, LocalDate from, LocalDate to) {
        double income = pg.tenancy.dues.stream().filter(d -> !date(d.month).isBefore(from) && !date(d.month).isAfter(to))
                .mapToDouble(d -> d.amountPaid).sum();
        return income - IssuesRoutes.expenseTotal(s, pg, from, to);
    }

    /** The banner of a licence in its last days: renew it, or close the banner. */
    private static Map<String, Object> banner(Pg pg) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), pg.licenceExpiry);
        if (days > LICENCE_WARNING_DAYS) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", "Licence ends soon");
        m.put("subTitle", days == 0 ? "Last day" : days + (days == 1 ? " day left" : " days left"));
        m.put("bannerText", "The licence of " + Json.str(pg.dto, "name") + " ends on "
                + pg.licenceExpiry.format(PgRoutes.DATE) + ". Renew it to keep using the app.");
        m.put("positiveButtonText", "Renew");
        m.put("positiveButtonAction", "RENEW_LICENCE");
        m.put("negativeButtonText", "Close");
        m.put("negativeButtonAction", "CLOSE");
        m.put("cancellable", true);
        m.put("type", "BANNER");
        return m;
    }

    private static long id(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw fail(404, "No such booking or bed " + text);
        }
    }
}
