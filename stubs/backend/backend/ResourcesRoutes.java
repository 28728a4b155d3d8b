package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.User;
import backend.Layout.Bed;
import backend.Layout.Flat;
import backend.Layout.Floor;
import backend.Layout.Room;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Blocks, floors, flats, rooms and beds of a PG (the model is in Layout): the layout wizard and the
 * manage screens; also the PG form's details and update, and the licence count checked before a
 * PG is added.
 */
final class ResourcesRoutes {

    /** How many PGs an owner may hold on the trial licence at once. */
    static final int TRIAL_PGS = 3;

    static void register(BackendServer s) {
        s.user("GET", "/rest/ep/pg/checkPGLicenceCount", c -> {
            checkLicenceCount(s, c.user);
            return null;
        });

        s.user("GET", "/rest/{pgId}/pg/details", c -> c.pg.dto);

        s.user("PUT", "/rest/{pgId}/pg", c -> {
            need(c, "Modify PG");
            Map<String, Object> dto = c.json();
            if (Json.str(dto, "name").isBlank()) throw fail(400, "The PG name is missing");
            c.pg.dto.put("name", dto.get("name"));
            c.pg.dto.put("pgDetails", Json.obj(dto, "pgDetails"));
            return c.pg.dto;
        });

        // The wizard: it lays out a PG that has no blocks yet.
        s.user("GET", "/rest/{pgId}/pg/checkConfiguration", c -> {
            if (!c.pg.layout.blocks.isEmpty()) throw fail(409, "This PG is already configured");
            return null;
        });

        s.user("GET", "/rest/{pgId}/pg/configure", c -> {
            need(c, "Modify PG");
            Layout layout = c.pg.layout;
            if (!layout.blocks.isEmpty()) throw fail(409, "This PG is already configured");
            int blocks = count(c, "blocks", 10), floors = count(c, "floors", 20), rooms = count(c, "rooms", 30),
                    beds = count(c, "beds", 5), flats = layout.apartment() ? count(c, "flats", 30) : 0;
            for (int b = 0; b < blocks; b++) {
                for (Floor floor : layout.addBlock(floors).floors) {
                    // A PG's rooms are on the floor; an apartment's in each of the floor's flats.
                    for (int f = 0; f < Math.max(flats, 1); f++) {
                        Flat flat = flats == 0 ? null : layout.addFlat(floor);
                        for (int r = 0; r < rooms; r++) layout.addRoom(floor, flat, beds);
                    }
                }
            }
            layout.changed();
            return null;
        });

        // Blocks and floors.
        s.user("GET", "/rest/{pgId}/pg/addBlocksAndFloors", c -> {
            need(c, "Modify PG");
            int blocks = count(c, "blocks", 10), floors = count(c, "floors", 20);
            for (int b = 0; b < blocks; b++) c.pg.layout.addBlock(floors);
            return null;
        });

        s.user("GET", "/rest/{pgId}/pg/blockFloorMap", c -> c.pg.layout.blocks.stream().map(b -> Map.of(
                "block", b.name, "floors", b.floors.stream().map(f -> f.name).toList())).toList());

        s.user("PUT", "/rest/{pgId}/pg/floor/{block}", c -> {
            need(c, "Modify PG");
            c.pg.layout.addFloor(c.pg.layout.block(c.var("block")));
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/pg/blocks/{block}", c -> {
            need(c, "Modify PG");
            c.pg.layout.remove(c.pg.layout.block(c.var("block")));
            c.pg.layout.changed();
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/pg/floor", c -> {
            need(c, "Modify PG");
            c.pg.layout.remove(c.pg.layout.floor(c.param("block"), c.param("floor")));
            c.pg.layout.changed();
            return null;
        });

        // The block/floor tree with each floor's flats and rooms, for the rooms and beds screens.
        BackendServer.Handler tree = c -> c.pg.layout.blocks.stream().map(b -> Map.of("block", b.name, "floors",
                b.floors.stream().map(f -> Map.of("floor", f.name, "flats", f.flats.stream().map(x -> x.number).toList(),
                        "rooms", f.rooms.stream().map(r -> r.number).toList())).toList())).toList();
        s.user("GET", "/rest/{pgId}/pg/blockFloorFlatMap", tree);
        s.user("GET", "/rest/{pgId}/pg/blockFloorRoomMap", tree);

        // Flats.
        s.user("GET", "/rest/{pgId}/pg/flatsByBlockAndFloor", c -> {
            Floor floor = c.pg.layout.floor(c.param("block"), c.param("floor"));
            return floor.flats.stream().map(f -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("flatNumber", f.number);
                m.put("roomCount", floor.rooms.stream().filter(r -> r.flat == f).count());
                m.put("active", yn(f.active));
                return m;
            }).toList();
        });

        s.user("GET", "/rest/{pgId}/pg/addFlats", c -> {
            need(c, "Add flats");
            Floor floor = c.pg.layout.floor(c.param("block"), c.param("floor"));
            if (!c.pg.layout.apartment()) throw fail(400, "Only an apartment PG has flats");
            for (int i = count(c, "flatCount", 30); i > 0; i--) c.pg.layout.addFlat(floor);
            return null;
        });

        s.user("GET", "/rest/{pgId}/pg/changeFlatNumber", c -> {
            need(c, "Edit flats");
            Flat flat = c.pg.layout.flat(c.param("currentNumber"));
            String number = c.param("newNumber").trim();
            if (c.pg.layout.flats().anyMatch(f -> f != flat && f.number.equals(number)))
                throw fail(409, "Flat number " + number + " is already in use");
            flat.number = number;
            return null;
        });

        for (String action : List.of("activate", "deactivate")) {
            s.user("PATCH", "/rest/{pgId}/pg/flat/{flat}/" + action, c -> {
                need(c, "Edit flats");
                c.pg.layout.flat(c.var("flat")).active = action.equals("activate");
                return null;
            });
            s.user("PATCH", "/rest/{pgId}/pg/room/{roomId}/" + action, c -> {
                need(c, "Edit rooms");
                c.pg.layout.room(id(c.var("roomId"))).active = action.equals("activate");
                return null;
            });
            s.user("PATCH", "/rest/{pgId}/pg/bed/{bedId}/" + action, c -> {
                need(c, "Edit beds");
                c.pg.layout.bed(id(c.var("bedId"))).active = action.equals("activate");
                return null;
            });
        }

        s.user("DELETE", "/rest/{pgId}/pg/flat/{flat}", c -> {
            need(c, "Edit flats");
            c.pg.layout.remove(c.pg.layout.flat(c.var("flat")));
            c.pg.layout.changed();
            return null;
        });

        // Rooms.
        s.user("GET", "/rest/{pgId}/pg/rooms", c -> rooms(c).stream().map(r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("roomId", r.id);
            m.put("flat", r.flat == null ? null : r.flat.number);
            m.put("roomNumber", r.number);
            m.put("bedCount", r.sharing());
            m.put("inmateCount", r.beds.stream().filter(b -> b.inmateId != null).count());
            m.put("active", yn(r.active));
            return m;
        }).toList());

        s.user("GET", "/rest/{pgId}/pg/addRooms", c -> {
            need(c, "Add rooms");
            Floor floor = c.pg.layout.floor(c.param("block"), c.param("floor"));
            Flat flat = flat(c, floor);
            for (int i = count(c, "roomCount", 30); i > 0; i--) c.pg.layout.addRoom(floor, flat, 1);
            c.pg.layout.changed();
            return null;
        });

        s.user("GET", "/rest/{pgId}/pg/changeRoomNumber", c -> {
            need(c, "Edit rooms");
            Room room = c.pg.layout.room(id(c.param("roomId")));
            String number = c.param("roomNumber").trim();
            if (c.pg.layout.rooms().anyMatch(r -> r != room && r.number.equals(number)))
                throw fail(409, "Room number " + number + " is already in use");
            room.number = number;
            return null;
        });

        s.user("GET", "/rest/{pgId}/pg/changeSharingType", c -> {
            need(c, "Edit rooms");
            Room room = c.pg.layout.room(id(c.param("roomId")));
            int sharing = count(c, "sharingType", 10);
            List<Bed> free = room.beds.stream().filter(b -> b.inmateId == null).toList();
            if (room.sharing() - sharing > free.size())
                throw fail(409, "Room " + room.number + " has more inmates than " + sharing + " beds");
            while (room.sharing() < sharing) c.pg.layout.addBed(room);
            for (int i = free.size() - 1; room.sharing() > sharing; i--) c.pg.layout.remove(free.get(i));
            c.pg.layout.changed();
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/pg/room/{roomId}", c -> {
            need(c, "Edit rooms");
            c.pg.layout.remove(c.pg.layout.room(id(c.var("roomId"))));
            c.pg.layout.changed();
            return null;
        });

        // Beds.
        s.user("GET", "/rest/{pgId}/pg/beds", c -> {
            Floor floor = c.pg.layout.floor(c.param("block"), c.param("floor"));
            Flat flat = flat(c, floor);
            List<Room> rooms = flat != null ? floor.rooms.stream().filter(r -> r.flat == flat).toList()
                    : List.of(floor.rooms.stream().filter(r -> r.number.equals(c.param("room"))).findFirst()
                    .orElseThrow(() -> fail(404, "There is no room " + c.params.get("room") + " on this floor")));
            return rooms.stream().flatMap(r -> r.beds.stream()).map(b -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("bedId", b.id);
                m.put("bedNumber", b.number);
                m.put("roomNumber", b.room.number);
                m.put("active", yn(b.active));
                m.put("inmateId", b.inmateId);
                m.put("inmateName", b.inmateName);
                return m;
            }).toList();
        });

        s.user("DELETE", "/rest/{pgId}/pg/bed/{bedId}", c -> {
            need(c, "Edit beds");
            c.pg.layout.remove(c.pg.layout.bed(id(c.var("bedId"))));
            c.pg.layout.changed();
            return null;
        });
    }

    /** Refuses a new PG while the owner already holds TRIAL_PGS on the trial licence. */
    static void checkLicenceCount(BackendServer s, User user) {
        if (s.pgsOf(user).stream().filter(p -> "Owner".equals(p.roles.get(user.uuid)) && "TU".equals(p.dto.get("licenceId")))
                .count() >= TRIAL_PGS)
            throw fail(403, "You have " + TRIAL_PGS + " PGs on the trial licence. Buy a licence for one of them to add another PG.");
    }

    /** The rooms of a floor, or of the flat named by the "flat" parameter. */
    private static List<Room> rooms(Call c) {
        Floor floor = c.pg.layout.floor(c.param("block"), c.param("floor"));
        Flat flat = flat(c, floor);
        return floor.rooms.stream().filter(r -> flat == null || r.flat == flat).toList();
    }

    /** The flat named by the "flat" parameter on the floor; null when none is named in a "pg" type PG. */
    private static Flat flat(Call c, Floor floor) {
        String number = c.params.getOrDefault("flat", "");
        if (number.isEmpty() && !c.pg.layout.apartment()) return null;
        return floor.flats.stream().filter(f -> f.number.equals(number)).findFirst()
                .orElseThrow(() -> fail(404, "There is no flat " + number + " on this floor"));
    }

    /** A count parameter, from 1 to max. */
    private static int count(Call c, String name, int max) {
        int n = (int) id(c.param(name));
        if (n < 1 || n > max) throw fail(400, name + " must be from 1 to " + max);
        return n;
    }

    private static long id(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw fail(400, text + " is not a number");
        }
    }

    private static String yn(boolean active) {
        return active ? "Y" : "N";
    }
}
