package backend;

/** The dashboard, bookings and bed availability. */
final class DashboardRoutes {

    static void register(BackendServer s) {
    }
}
