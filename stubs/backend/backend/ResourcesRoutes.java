package backend;

/** Blocks, floors, flats, rooms and beds of a PG: the layout wizard and the manage screens. */
final class ResourcesRoutes {

    static void register(BackendServer s) {
    }
}
