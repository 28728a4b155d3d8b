package backend;

/** People (staff and users of a PG), staff documents, SMS and WhatsApp settings. */
final class PeopleRoutes {

    static void register(BackendServer s) {
    }
}
