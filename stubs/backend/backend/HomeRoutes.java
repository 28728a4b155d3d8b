package backend;

import static backend.BackendServer.fail;

import backend.BackendServer.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/** The home screen's extras: contact us, push installations and notifications. */
final class HomeRoutes {

    static void register(BackendServer s) {
        // A support query (ContactUsModel) about a PG, kept with who sent it.
        s.user("POST", "/rest/{pgId}/support", c -> {
            Map<String, Object> query = new LinkedHashMap<>(c.json());
            if (Json.str(query, "subject").isBlank()) throw fail(400, "The subject is missing");
            if (Json.str(query, "query").isBlank()) throw fail(400, "The query is missing");
            long id = s.nextId();
            query.put("id", id);
            query.put("pgId", c.pg.uuid);
            query.put("userUuid", c.user.uuid);
            s.table("supportQueries").put(String.valueOf(id), query);
            s.log("Support query " + id + " from " + Json.str(query, "mobile") + ": " + Json.str(query, "subject"));
            return null;
        });
    }
}
