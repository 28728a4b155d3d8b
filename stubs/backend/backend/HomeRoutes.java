package backend;

/** The home screen's extras: contact us, push installations and notifications. */
final class HomeRoutes {

    static void register(BackendServer s) {
    }
}
