package backend;

import java.time.LocalDate;

/**
 * What only a test may do to the backend stand-in: pay an order, as a gateway would (no gateway
 * can pay here), and let a PG's licence lapse or near its end.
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
}
