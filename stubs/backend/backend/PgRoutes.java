package backend;

import static backend.BackendServer.fail;

import backend.BackendServer.Json;
import backend.BackendServer.Pg;
import backend.BackendServer.User;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The user's PGs: list, add, and the landing of one PG. */
final class PgRoutes {

    static final int TRIAL_DAYS = 30;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** The places the PG form offers (its city and state must be one of these). */
    static final Map<String, List<String>> PLACES = Map.of(
            "Karnataka", List.of("Bengaluru", "Mysuru", "Mangaluru"),
            "Maharashtra", List.of("Mumbai", "Pune", "Nagpur"),
            "Tamil Nadu", List.of("Chennai", "Coimbatore"),
            "Telangana", List.of("Hyderabad"),
            "Delhi", List.of("New Delhi"),
            "Kerala", List.of("Kochi", "Thiruvananthapuram"));

    static void register(BackendServer s) {
        s.user("GET", "/rest/ep/pg", c -> {
            List<Pg> mine = s.pgsOf(c.user);
            if (mine.isEmpty()) throw fail(500, "No PG has been added yet");
            return mine.stream().map(PgRoutes::info).toList();
        });

        s.user("POST", "/rest/ep/pg", c -> {
            Map<String, Object> dto = c.json();
            if (Json.str(dto, "name").isBlank()) throw fail(400, "The PG name is missing");
            if (Json.str(dto, "pgType").isBlank()) throw fail(400, "The PG type is missing");
            ResourcesRoutes.checkLicenceCount(s, c.user);
            Pg pg = new Pg();
            pg.dto.putAll(dto);
            long id = s.nextId();
            pg.dto.put("id", id);
            pg.dto.put("displayId", "PG" + (1000 + id));
            pg.dto.put("uuid", pg.uuid);
            pg.dto.put("active", true);
            pg.dto.put("bedCount", 0L);
            pg.dto.put("licenceBeds", 0L);   // the beds the licence covers (bedCount counts the laid-out beds)
            pg.dto.put("additionalBeds", 0L);
            pg.dto.put("createdOn", LocalDate.now().format(DATE));
            pg.dto.put("licenceId", "TU");   // a trial licence
            pg.dto.put("licenceDate", LocalDate.now().format(DATE));
            pg.licenceExpiry = LocalDate.now().plusDays(TRIAL_DAYS);
            pg.dto.put("licenceRenewalDate", pg.licenceExpiry.format(DATE));
            pg.roles.put(c.user.uuid, "Owner");
            s.pgs.put(pg.uuid, pg);
            return pg.dto;
        });

        s.user("GET", "/rest/data/statesAndCities", c -> Map.of(
                "states", PLACES.keySet().stream().sorted().toList(),
                "cities", PLACES.values().stream().flatMap(List::stream).sorted().toList()));

        s.user("GET", "/rest/{pgId}/pg/landing", c -> {
            User u = c.user;
            String role = c.pg.roles.get(u.uuid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uuid", u.uuid);
            m.put("mobile", u.mobile);
            m.put("name", u.name());
            m.put("email", Json.str(u.details, "email"));
            m.put("active", true);
            m.put("pgName", Json.str(c.pg.dto, "name"));
            m.put("pgDisplayId", c.pg.dto.get("displayId"));
            m.put("role", role);
            m.put("permissions", c.pg.permissionsOf(u.uuid));
            m.put("pgCount", s.pgsOf(u).size());
            return m;
        });
    }

    /** A PG as the app's PGInfo. */
    static Map<String, Object> info(Pg pg) {
        Map<String, Object> details = Json.obj(pg.dto, "pgDetails");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", pg.uuid);
        m.put("displayId", pg.dto.get("displayId"));
        m.put("name", pg.dto.get("name"));
        m.put("address", details.get("address"));
        m.put("city", details.get("city"));
        m.put("state", details.get("state"));
        m.put("pgType", pg.dto.get("pgType"));
        m.put("licenceId", pg.dto.get("licenceId"));
        m.put("bedCount", pg.dto.get("bedCount"));
        m.put("createdOn", pg.dto.get("createdOn"));
        m.put("licenceExpiryDaysCount", ChronoUnit.DAYS.between(LocalDate.now(), pg.licenceExpiry));
        return m;
    }

}
