package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Reply;
import backend.Layout.Bed;
import backend.Tenancy.CheckIn;
import backend.Tenancy.Inmate;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Check-in: tenants, their documents, Aadhaar KYC, bed choice and the check-in itself (the model is
 * in Tenancy). The beds of a sharing type by status and the list of tenants are read by the
 * availability and inmates screens too.
 *
 * Aadhaar: the identity service is not here. Its stand-in is a register of Aadhaar records
 * (table "aadhaar": number to {name, gender, care_of, dob, address, photo_link (Base64 JPEG),
 * mobile}) that tests fill in-process; the OTP goes to the record's mobile, that is to the log.
 * Each verification uses one KYC credit of the PG.
 */
final class CheckinRoutes {

    static final List<String> FREQUENCIES = List.of("Monthly", "Weekly", "Daily", "Quarterly", "Half-Yearly", "Yearly");

    static void register(BackendServer s) {
        s.user("GET", "/rest/{pgId}/pg/rentCollectionData", c -> c.pg.tenancy.rules());

        s.user("POST", "/rest/{pgId}/inmate", c -> {
            need(c, "Check-In");
            Map<String, Object> dto = c.json();
            Tenancy t = c.pg.tenancy;
            String uuid = Json.str(dto, "uuid");
            if (!uuid.isEmpty()) {
                // A tenant found by cloud id, registered here as they are.
                Inmate known = Tenancy.cloud(s, uuid);
                if (known == null) throw fail(404, "No tenant has the cloud ID " + uuid);
                if (!t.inmates.contains(known)) t.inmates.add(known);
                return known.dto();
            }
            Map<String, Object> details = Json.obj(dto, "inmateDetails");
            if (Json.str(details, "name").isBlank()) throw fail(400, "The tenant's name is missing");
            String mobile = Json.str(dto, "mobile");
            if (mobile.isBlank()) throw fail(400, "The tenant's mobile number is missing");
            if (t.inmates.stream().anyMatch(i -> i.mobile.equals(mobile)))
                throw fail(409, "A tenant with the mobile number " + mobile + " is already registered");
            Inmate inmate = new Inmate();
            inmate.id = s.nextId();
            inmate.mobile = mobile;
            inmate.details = details;
            t.inmates.add(inmate);
            return inmate.dto();
        });

        // Tenants in force and those not checked in yet (InmateListModel; no check-in date for the latter).
        s.user("GET", "/rest/{pgId}/inmate", c -> {
            Tenancy t = c.pg.tenancy;
            return t.inmates.stream().filter(i -> t.active(i) != null || t.checkIns.stream().noneMatch(x -> x.inmate == i))
                    .map(i -> {
                        CheckIn in = t.active(i);
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("uuid", i.uuid);
                        m.put("name", i.name());
                        m.put("mobile", i.mobile);
                        m.put("bedInfo", in == null ? "" : in.bed.info());
                        m.put("checkInDate", in == null ? null : in.dto.get("checkInDate"));
                        m.put("rent", in == null ? null : in.dto.get("rent"));
                        return m;
                    }).toList();
        });

        s.user("GET", "/rest/{pgId}/inmate/byCloudId/{id}", c -> {
            need(c, "Check-In");
            Inmate inmate = Tenancy.cloud(s, c.var("id"));
            if (inmate == null) throw fail(404, "No tenant has the cloud ID " + c.var("id"));
            return inmate.dto();
        });

        s.user("POST", "/rest/{pgId}/inmate/document", c -> {
            need(c, "Check-In");
            Inmate inmate = c.pg.tenancy.inmate(text(c, "uuid"));
            String type = document(text(c, "documentType"));
            byte[] file = c.part("file");
            if (file.length == 0) throw fail(400, "The file is empty");
            inmate.documents.put(type, file);
            return null;
        });

        // Read by uuid for a tenant of any PG: the cloud-id popup shows them before the tenant is registered here.
        s.user("GET", "/rest/{pgId}/inmate/{uuid}/document/{type}", c -> {
            Inmate inmate = Tenancy.cloud(s, c.var("uuid"));
            byte[] file = inmate == null ? null : inmate.documents.get(document(c.var("type")));
            if (file == null) throw fail(404, "No such document");
            return new Reply(200, Map.of("Content-Type", "image/jpeg"), file);
        });

        s.user("DELETE", "/rest/{pgId}/inmate/{uuid}/document/{type}", c -> {
            need(c, "Check-In");
            if (c.pg.tenancy.inmate(c.var("uuid")).documents.remove(document(c.var("type"))) == null)
                throw fail(404, "No such document");
            return null;
        });

        // Beds in service of the rooms of one sharing type, in one status (BedListModel).
        s.user("GET", "/rest/{pgId}/availability/{sharingType}/{status}", c -> {
            int sharing;
            try {
                sharing = Integer.parseInt(c.var("sharingType"));
            } catch (NumberFormatException e) {
                throw fail(400, "Unknown sharing type " + c.var("sharingType"));
            }
            String status = c.var("status");
            if (!List.of("AVAILABLE", "OCCUPIED", "NOTICE", "BOOKED").contains(status)) throw fail(400, "Unknown status " + status);
            Tenancy t = c.pg.tenancy;
            return c.pg.layout.beds().stream().filter(b -> b.inService() && b.room.sharing() == sharing && t.status(b).equals(status))
                    .map(b -> {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("roomId", b.room.id);
                        m.put("roomNumber", b.room.number);
                        m.put("block", b.room.floor.block.name);
                        m.put("floor", b.room.floor.name);
                        m.put("bedId", b.id);
                        m.put("bedNumber", b.number);
                        m.put("inmateId", b.inmateId);
                        m.put("noticeId", null);
                        m.put("status", status);
                        return m;
                    }).toList();
        });

        s.user("POST", "/rest/{pgId}/inmate/checkIn", c -> {
            need(c, "Check-In");
            checkIn(s, c, c.json());
            return null;
        });

        s.user("POST", "/rest/{pgId}/kyc/sendAadhaarOtp", c -> {
            need(c, "Check-In");
            kycCredit(c);
            String number = Json.str(c.json(), "aadhaar_number").trim();
            if (!number.matches("\\d{12}")) throw fail(400, "An Aadhaar number has 12 digits");
            Object record = s.table("aadhaar").get(number);
            if (record == null) throw fail(404, "No Aadhaar record has the number " + number);
            String refId = "ref_" + s.nextId(), otp = s.otp();
            s.table("aadhaarOtps").put(refId, Map.of("number", number, "otp", otp, "pg", c.pg.uuid));
            s.log("SMS to " + Json.str(Json.obj(record), "mobile") + ": " + otp + " is your Aadhaar OTP.");
            return Map.of("ref_id", refId, "status", "SUCCESS", "message", "OTP sent to the mobile linked with Aadhaar");
        });

        s.user("POST", "/rest/{pgId}/kyc/verifyAadhaar", c -> {
            need(c, "Check-In");
            Map<String, Object> request = c.json();
            Map<String, Object> pending = Json.obj(s.table("aadhaarOtps").get(Json.str(request, "ref_id")));
            if (!c.pg.uuid.equals(pending.get("pg"))) throw fail(400, "Send the OTP first");
            if (!pending.get("otp").equals(Json.str(request, "otp"))) throw fail(400, "The OTP is wrong");
            kycCredit(c);
            s.table("aadhaarOtps").remove(Json.str(request, "ref_id"));
            c.pg.credits.merge("kyc", -1L, Long::sum);
            Map<String, Object> m = new LinkedHashMap<>(Json.obj(s.table("aadhaar").get(pending.get("number"))));
            m.remove("mobile");
            m.put("ref_id", request.get("ref_id"));
            m.put("status", "VALID");
            return m;
        });
    }

    /** The check-in: the tenant takes the bed, and the first period's dues are raised as the app computes them. */
    private static void checkIn(BackendServer s, Call c, Map<String, Object> dto) {
        Tenancy t = c.pg.tenancy;
        Inmate inmate = t.inmate(Json.str(dto, "inmateUuid"));
        CheckIn current = t.active(inmate);
        if (current != null) throw fail(409, inmate.name() + " is already checked in on " + current.bed.info());
        if (!(dto.get("bedId") instanceof Number bedId)) throw fail(400, "The bed is missing");
        Bed bed = c.pg.layout.bed(bedId.longValue());
        if (!bed.inService() || !DashboardRoutes.statusFor(c.pg, bed, inmate.mobile).equals("AVAILABLE")) throw fail(409, bed.info() + " is not available");
        LocalDate date;
        try {
            date = LocalDate.parse(Json.str(dto, "checkInDate"), PgRoutes.DATE);
        } catch (DateTimeParseException e) {
            throw fail(400, "The check-in date is missing");
        }
        String frequency = Json.str(dto, "rentCollectionFrequency");
        if (!FREQUENCIES.contains(frequency)) throw fail(400, "Unknown rent collection frequency " + frequency);
        double rent = Json.num(dto, "rent");
        if (rent <= 0) throw fail(400, "The rent is missing");

        Map<String, Object> rules = t.rules();
        String type = String.valueOf(rules.get("rentCollectionType"));
        boolean tax = Boolean.TRUE.equals(rules.get("gstEnabled")) && !Boolean.TRUE.equals(rules.get("gstInclusive"))
                && !Boolean.TRUE.equals(dto.get("doNotCollectTax"));
        double percent = ((Number) rules.get("gstPercent")).doubleValue();
        // The first period, and the rent for it: Monthly is prorated up to the next collection day
        // (the month's end for BOM) when the check-in falls in this month, unless the full month is
        // collected or the PG collects from each check-in date.
        LocalDate to = date.plusMonths(1).minusDays(1);
        switch (frequency) {
            case "Monthly" -> {
                if (!Boolean.TRUE.equals(dto.get("collectFullMonthRent")) && !type.equals("checkin")
                        && YearMonth.from(date).equals(YearMonth.now())) {
                    int day = date.getDayOfMonth(), days;
                    if (type.equals("BOM")) {
                        days = date.lengthOfMonth() - day + 1;
                        rent = rent * days / date.lengthOfMonth();
                    } else {
                        Object target = type.equals("selective") ? rules.get("rentCollectionDay") : dto.get("rentCollectionDay");
                        if (target == null) throw fail(400, "The rent collection day is missing");
                        int collectionDay = Integer.parseInt(String.valueOf(target));
                        days = collectionDay < day ? YearMonth.now().lengthOfMonth() - day + collectionDay : collectionDay - day;
                        if (days == 0) days = 30;
                        rent = rent * days / 30;
                    }
                    to = date.plusDays(days - 1);
                }
            }
            case "Weekly", "Daily" -> {
                if (!(dto.get("daysWeeksCount") instanceof Number count) || count.intValue() < 1)
                    throw fail(400, "The number of " + (frequency.equals("Weekly") ? "weeks" : "days") + " is missing");
                rent *= count.intValue();
                to = date.plusDays((frequency.equals("Weekly") ? 7L : 1L) * count.intValue() - 1);
            }
            default -> to = date.plusMonths(frequency.equals("Quarterly") ? 3 : frequency.equals("Half-Yearly") ? 6 : 12).minusDays(1);
        }
        rent = withTax(Math.ceil(rent), tax, percent);
        double maintenance = withTax(Json.num(dto, "maintenance"), tax, percent), advance = Json.num(dto, "advance");
        check("rent", Json.num(dto, "rentPaid"), rent);
        check("advance", Json.num(dto, "advancePaid"), advance);
        check("maintenance", Json.num(dto, "maintenancePaid"), maintenance);

        Map<String, Object> stored = new LinkedHashMap<>(dto);
        stored.put("id", s.nextId());
        stored.put("pgUuid", c.pg.uuid);
        stored.put("sharingType", (long) bed.room.sharing());
        stored.put("bedInfo", bed.info());
        CheckIn in = t.checkIn(inmate, bed, date, stored);
        DashboardRoutes.checkedIn(c.pg, inmate.mobile);
        t.due(s.nextId(), in, "RENT", date, to, rent, Json.num(dto, "rentPaid"));
        if (advance > 0) t.due(s.nextId(), in, "ADVANCE", date, date, advance, Json.num(dto, "advancePaid"));
        if (maintenance > 0) t.due(s.nextId(), in, "MAINTENANCE", date, to, maintenance, Json.num(dto, "maintenancePaid"));
        s.log(inmate.name() + " checked in on " + bed.info());
    }

    private static double withTax(double amount, boolean tax, double percent) {
        return tax ? Math.ceil(amount + amount * percent / 100) : amount;
    }

    private static void check(String what, double paid, double due) {
        if (paid < 0 || paid > due) throw fail(400, "The " + what + " paid is more than the " + what + " due, Rs. " + due);
    }

    private static void kycCredit(Call c) {
        if (c.pg.credits.get("kyc") <= 0)
            throw new ApiError(403, "You have no KYC credits left. Buy credits to verify Aadhaar.", "E500001", null);
    }

    /** A text field of the multipart upload. */
    private static String text(Call c, String name) {
        return new String(c.part(name), StandardCharsets.UTF_8);
    }

    private static String document(String type) {
        if (!Tenancy.DOCUMENTS.contains(type)) throw fail(400, "Unknown document type " + type);
        return type;
    }
}
