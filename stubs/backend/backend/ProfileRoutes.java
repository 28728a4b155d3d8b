package backend;

/** Profile, licence, additional beds, payment settings, credits and wallet. */
final class ProfileRoutes {

    static void register(BackendServer s) {
    }
}
