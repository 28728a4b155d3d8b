package backend;

import static backend.BackendServer.fail;

import backend.BackendServer.Json;
import backend.BackendServer.Pg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * The layout of one PG (pg.layout): blocks, their floors, flats on a floor (apartment PGs only),
 * rooms and beds. The layout wizard and the manage screens build it (ResourcesRoutes); the other
 * areas stand on it through this API:
 * <ul>
 * <li>{@code layout.bed(id)}: a bed by id, or the 404 refusal for an unknown one;
 * {@code layout.beds()}: every bed of the PG, in block, floor and room order.</li>
 * <li>{@code bed.room}, {@code room.floor}, {@code floor.block}, {@code room.flat} (null in a PG
 * of type "pg"), {@code bed.number}, {@code room.number}, {@code block.name}, {@code floor.name}.</li>
 * <li>{@code room.sharing()}: the room's sharing type, its number of beds (1 is "No sharing").</li>
 * <li>{@code bed.inService()}: the bed, its room and its flat are all active.</li>
 * <li>{@code bed.info()}: the text the app shows for a bed (bedInfo), "Room A101 / bed 1".</li>
 * <li>{@code bed.inmateId}, {@code bed.inmateName}: the inmate checked in on the bed, or null;
 * a bed with an inmate, and what holds it, cannot be removed.</li>
 * </ul>
 * Numbering: blocks A, B, ...; floors 1, 2, ... per block; rooms (and flats) block + floor + a
 * two-digit index (A101); the rooms of a flat the flat's number + "-" + an index (A101-1); beds
 * 1, 2, ... per room. Room numbers and flat numbers are unique in the PG.
 * Every change ends with changed(), which keeps the PG's bedCount (PGInfo.bedCount) in step.
 */
final class Layout {

    static final class Block {
        String name;
        final List<Floor> floors = new ArrayList<>();
    }

    static final class Floor {
        Block block;
        String name;
        final List<Flat> flats = new ArrayList<>();
        final List<Room> rooms = new ArrayList<>();   // the floor's rooms, those of its flats too
    }

    static final class Flat {
        Floor floor;
        String number;
        boolean active = true;
    }

    static final class Room {
        final long id = IDS.incrementAndGet();
        Floor floor;
        Flat flat;
        String number;
        boolean active = true;
        final List<Bed> beds = new ArrayList<>();

        int sharing() {
            return beds.size();
        }
    }

    static final class Bed {
        final long id = IDS.incrementAndGet();
        Room room;
        String number;
        boolean active = true;
        Long inmateId;
        String inmateName;

        boolean inService() {
            return active && room.active && (room.flat == null || room.flat.active);
        }

        String info() {
            return "Room " + room.number + " / bed " + number;
        }
    }

    private static final AtomicLong IDS = new AtomicLong();

    private final Pg pg;
    final List<Block> blocks = new ArrayList<>();

    Layout(Pg pg) {
        this.pg = pg;
    }

    boolean apartment() {
        return "apartment".equalsIgnoreCase(Json.str(pg.dto, "pgType"));
    }

    Stream<Floor> floors() {
        return blocks.stream().flatMap(b -> b.floors.stream());
    }

    Stream<Flat> flats() {
        return floors().flatMap(f -> f.flats.stream());
    }

    Stream<Room> rooms() {
        return floors().flatMap(f -> f.rooms.stream());
    }

    List<Bed> beds() {
        return rooms().flatMap(r -> r.beds.stream()).toList();
    }

    // Look-ups: an unknown name or id is refused.

    Block block(String name) {
        return blocks.stream().filter(b -> b.name.equals(name)).findFirst()
                .orElseThrow(() -> fail(404, "There is no block " + name));
    }

    Floor floor(String block, String name) {
        return block(block).floors.stream().filter(f -> f.name.equals(name)).findFirst()
                .orElseThrow(() -> fail(404, "Block " + block + " has no floor " + name));
    }

    Flat flat(String number) {
        return flats().filter(f -> f.number.equals(number)).findFirst()
                .orElseThrow(() -> fail(404, "There is no flat " + number));
    }

    Room room(long id) {
        return rooms().filter(r -> r.id == id).findFirst().orElseThrow(() -> fail(404, "There is no room " + id));
    }

    Bed bed(long id) {
        return beds().stream().filter(b -> b.id == id).findFirst().orElseThrow(() -> fail(404, "There is no bed " + id));
    }

    // Additions, numbered as the class comment says.

    Block addBlock(int floors) {
        Block b = new Block();
        for (int i = 0; b.name == null; i++) {
            String name = i < 26 ? String.valueOf((char) ('A' + i)) : "B" + (i + 1);
            if (blocks.stream().noneMatch(x -> x.name.equals(name))) b.name = name;
        }
        blocks.add(b);
        for (int i = 0; i < floors; i++) addFloor(b);
        return b;
    }

    Floor addFloor(Block b) {
        Floor f = new Floor();
        f.block = b;
        f.name = String.valueOf(b.floors.stream().mapToInt(x -> Integer.parseInt(x.name)).max().orElse(0) + 1);
        b.floors.add(f);
        return f;
    }

    Flat addFlat(Floor f) {
        Flat flat = new Flat();
        flat.floor = f;
        flat.number = free(flats().map(x -> x.number).toList(), f.block.name + f.name, "%02d");
        f.flats.add(flat);
        return flat;
    }

    Room addRoom(Floor f, Flat flat, int beds) {
        Room r = new Room();
        r.floor = f;
        r.flat = flat;
        List<String> used = rooms().map(x -> x.number).toList();
        r.number = flat != null ? free(used, flat.number + "-", "%d") : free(used, f.block.name + f.name, "%02d");
        f.rooms.add(r);
        for (int i = 0; i < beds; i++) addBed(r);
        return r;
    }

    Bed addBed(Room r) {
        Bed b = new Bed();
        b.room = r;
        b.number = free(r.beds.stream().map(x -> x.number).toList(), "", "%d");
        r.beds.add(b);
        return b;
    }

    /** The first of prefix + 1, prefix + 2, ... (index in the given format) not in use. */
    private static String free(List<String> used, String prefix, String format) {
        for (int i = 1; ; i++) {
            String number = prefix + String.format(format, i);
            if (!used.contains(number)) return number;
        }
    }

    // Removals: refused while an inmate is on one of the beds.

    void remove(Block b) {
        b.floors.forEach(Layout::checkFree);
        blocks.remove(b);
    }

    void remove(Floor f) {
        checkFree(f);
        f.block.floors.remove(f);
    }

    void remove(Flat flat) {
        List<Room> rooms = flat.floor.rooms.stream().filter(r -> r.flat == flat).toList();
        rooms.forEach(Layout::checkFree);
        flat.floor.rooms.removeAll(rooms);
        flat.floor.flats.remove(flat);
    }

    void remove(Room r) {
        checkFree(r);
        r.floor.rooms.remove(r);
    }

    void remove(Bed b) {
        if (b.inmateId != null) throw fail(409, "An inmate is checked in on bed " + b.number);
        b.room.beds.remove(b);
    }

    private static void checkFree(Floor f) {
        f.rooms.forEach(Layout::checkFree);
    }

    private static void checkFree(Room r) {
        if (r.beds.stream().anyMatch(b -> b.inmateId != null))
            throw fail(409, "Room " + r.number + " has inmates checked in");
    }

    /** Keeps the PG's bed count in step with its beds. */
    void changed() {
        pg.dto.put("bedCount", (long) beds().size());
    }
}
