package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Pg;
import backend.BackendServer.Reply;
import backend.BackendServer.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** People (staff and users of a PG), staff documents, SMS and WhatsApp settings. */
final class PeopleRoutes {

    static final int MAX_DOCUMENTS = 3;
    static final List<String> EVENTS = List.of("rentDue", "rentCollection", "issue", "checkoutNotice", "checkout", "booking");

    static void register(BackendServer s) {
        s.user("GET", "/rest/{pgId}/staff", c -> {
            need(c, "View staff");
            List<Object> users = new ArrayList<>();
            c.pg.roles.forEach((uuid, role) -> {
                if (!role.equals("Owner")) users.add(user(s.users.get(uuid), role));
            });
            return Map.of("staff", new ArrayList<>(staff(s, c.pg).values()), "users", users);
        });

        s.user("POST", "/rest/{pgId}/staff", c -> {
            need(c, "Add staff");
            Map<String, Object> dto = c.json();
            if (Json.str(dto, "name").isBlank()) throw fail(400, "The name is missing");
            if (!Json.str(dto, "mobile").matches("\\d{10,}")) throw fail(400, "Enter a valid mobile number");
            if (Json.str(dto, "role").isBlank()) throw fail(400, "The role is missing");
            long id = s.nextId();
            dto.put("id", id);
            staff(s, c.pg).put(String.valueOf(id), dto);
            return dto;
        });

        s.user("DELETE", "/rest/{pgId}/staff/{id}", c -> {
            need(c, "Edit staff");
            if (staff(s, c.pg).remove(c.var("id")) == null) throw fail(404, "No such staff member");
            documents(s, c.pg, c.var("id")).clear();
            return null;
        });

        s.user("POST", "/rest/{pgId}/staff/user/{role}", c -> {
            need(c, "Add user");
            String role = role(c.var("role"));
            Map<String, Object> body = c.json();
            AccountRoutes.checkNewUser(s, body);
            User u = new User();
            u.mobile = Json.str(body, "mobile");
            u.details.putAll(Json.obj(body, "userDetails"));
            u.password = AccountRoutes.password(s);
            s.users.put(u.uuid, u);
            c.pg.roles.put(u.uuid, role);
            s.log("SMS to " + u.mobile + ": you are now " + role + " of " + Json.str(c.pg.dto, "name")
                    + ". Your password is " + u.password);
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/staff/user/{uuid}", c -> {
            need(c, "Edit user");
            String uuid = member(c, c.var("uuid"));
            c.pg.roles.remove(uuid);
            c.pg.permissions.remove(uuid);
            return null;
        });

        s.user("GET", "/rest/{pgId}/staff/user/permissions", c -> {
            need(c, "Edit user");
            String uuid = member(c, c.param("uuid"));
            return Map.of("allPermissions", BackendServer.PERMISSIONS, "givenPermissions", c.pg.permissionsOf(uuid));
        });

        s.user("PATCH", "/rest/{pgId}/staff/user/{uuid}/permissions", c -> {
            need(c, "Edit user");
            String uuid = member(c, c.var("uuid"));
            if (!(c.body instanceof List<?> given)) throw fail(400, "A list of permissions is expected");
            List<String> permissions = new ArrayList<>();
            for (Object p : given) {
                if (!BackendServer.PERMISSIONS.contains(p)) throw fail(400, "Unknown permission " + p);
                permissions.add((String) p);
            }
            c.pg.permissions.put(uuid, permissions);
            return null;
        });

        s.user("GET", "/rest/{pgId}/staff/user/link", c -> {
            need(c, "Edit user");
            String uuid = member(c, c.param("userUuid"));
            String role = role(c.param("role"));
            Pg other = s.pgs.get(c.param("pgUuid"));
            if (other == null || !other.permissionsOf(c.user.uuid).contains("Add user"))
                throw fail(403, "You can't add users to that PG");
            if (other.roles.containsKey(uuid)) throw fail(409, "The user is already a member of that PG");
            other.roles.put(uuid, role);
            return null;
        });

        s.user("GET", "/rest/{pgId}/staff/{staffId}/documents", c -> {
            need(c, "View staff");
            return new ArrayList<>(documents(s, c.pg, person(s, c)).keySet());
        });

        s.user("POST", "/rest/{pgId}/staff/{staffId}", c -> {
            String id = person(s, c);
            need(c, c.pg.roles.containsKey(id) ? "Edit user" : "Edit staff");
            Map<String, Object> documents = documents(s, c.pg, id);
            if (documents.size() >= MAX_DOCUMENTS) throw fail(400, "At most 3 documents can be added");
            byte[] file = c.part("file");
            if (file.length == 0) throw fail(400, "The file is empty");
            documents.put("document" + s.nextId() + ".jpg", file);
            return null;
        });

        s.user("GET", "/rest/{pgId}/staff/{staffId}/document/{name}", c -> {
            need(c, "View staff");
            Object file = documents(s, c.pg, person(s, c)).get(c.var("name"));
            if (file == null) throw fail(404, "No such document");
            return new Reply(200, Map.of("Content-Type", "image/jpeg"), file);
        });

        s.user("DELETE", "/rest/{pgId}/staff/{staffId}/document/{name}", c -> {
            String id = person(s, c);
            need(c, c.pg.roles.containsKey(id) ? "Edit user" : "Edit staff");
            if (documents(s, c.pg, id).remove(c.var("name")) == null) throw fail(404, "No such document");
            return null;
        });

        for (String kind : List.of("sms", "whatsapp")) {
            String label = kind.equals("sms") ? "SMS" : "WhatsApp";
            s.user("GET", "/rest/{pgId}/" + kind + "/config", c -> {
                need(c, "Configure " + label + " Notifications");
                credits(c, kind, label);
                Object config = s.table(kind + "Config").get(c.pg.uuid);
                return config != null ? config : Map.of("enabled", false);
            });

            s.user("POST", "/rest/{pgId}/" + kind + "/config", c -> {
                need(c, "Configure " + label + " Notifications");
                Map<String, Object> dto = c.json();
                if (Boolean.TRUE.equals(dto.get("enabled")) && EVENTS.stream().noneMatch(e -> Boolean.TRUE.equals(dto.get(e))))
                    throw fail(400, "Select at least one " + label + " notification");
                if (kind.equals("sms") && !Json.str(dto, "senderId").matches("[A-Za-z]{6}"))
                    throw fail(400, "A sender id has 6 letters");
                s.table(kind + "Config").put(c.pg.uuid, dto);
                return null;
            });
        }
    }

    /** No credits left: the code that the settings screens answer with a purchase offer. */
    private static void credits(Call c, String kind, String label) {
        if (c.pg.credits.get(kind) <= 0)
            throw new BackendServer.ApiError(403, "You have no " + label + " credits left. Buy credits to send "
                    + label + " notifications.", kind.equals("sms") ? "E200003" : "E300003", null);
    }

    /** The roles an owner gives. */
    private static String role(String role) {
        if (!role.equals("Manager") && !role.equals("Partner")) throw fail(400, "Unknown role " + role);
        return role;
    }

    /** A user of this PG other than its owner. */
    private static String member(Call c, String uuid) {
        String role = c.pg.roles.get(uuid);
        if (role == null) throw fail(404, "No such user in this PG");
        if (role.equals("Owner")) throw fail(403, "The owner can't be changed");
        return uuid;
    }

    /** The staff id or user uuid of the path, which must be a person of this PG. */
    private static String person(BackendServer s, Call c) {
        String id = c.var("staffId");
        if (!staff(s, c.pg).containsKey(id) && !c.pg.roles.containsKey(id)) throw fail(404, "No such person");
        return id;
    }

    private static Map<String, Object> user(User u, String role) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", u.uuid);
        m.put("mobile", u.mobile);
        m.put("role", role);
        m.put("userDetails", u.details);
        return m;
    }

    private static Map<String, Object> staff(BackendServer s, Pg pg) {
        return s.table("staff:" + pg.uuid);
    }

    private static Map<String, Object> documents(BackendServer s, Pg pg, String person) {
        return s.table("documents:" + pg.uuid + ":" + person);
    }
}
