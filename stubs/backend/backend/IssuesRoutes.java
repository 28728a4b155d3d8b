package backend;

/** Issues, expenses, reports and the tax report. */
final class IssuesRoutes {

    static void register(BackendServer s) {
    }
}
