package backend;

import java.time.LocalDate;
import java.util.Map;

/**
 * What only a test may do to the backend stand-in: pay an order, as a gateway would (no gateway
 * can pay here), let a PG's licence lapse or near its end, and register a PG for GST.
 */
public final class TestControls {

    public static void pay(BackendServer server, String orderId) {
        ProfileRoutes.paid(server, orderId);
    }

    public static void expireLicence(BackendServer server, String pgId) {
        server.pgs.get(pgId).licenceExpiry = LocalDate.now().minusDays(1);
    }

    public static void endLicenceIn(BackendServer server, String pgId, int days) {
        server.pgs.get(pgId).licenceExpiry = LocalDate.now().plusDays(days);
    }

    /** Registers a PG for GST at a rate, as the real server does (the app has no screen for it). */
    public static void registerGst(BackendServer server, String pgId, double percent, boolean inclusive) {
        server.pgs.get(pgId).dto.putAll(Map.of("gstEnabled", true, "gstPercent", percent, "gstInclusive", inclusive));
    }
}
