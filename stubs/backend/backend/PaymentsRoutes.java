package backend;

/** Payments: dues, collections, approvals, legacy collections, receipts and reminders. */
final class PaymentsRoutes {

    static void register(BackendServer s) {
    }
}
