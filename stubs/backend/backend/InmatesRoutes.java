package backend;

/** Inmates, notices and checkout. */
final class InmatesRoutes {

    static void register(BackendServer s) {
    }
}
