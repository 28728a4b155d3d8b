package backend;

/** Check-in: tenants, their documents, Aadhaar KYC, bed choice and the check-in itself. */
final class CheckinRoutes {

    static void register(BackendServer s) {
    }
}
