package backend;

/** Test-only: credits as a completed purchase would leave them (no payment completes here). */
public final class Credits {

    public static void give(BackendServer server, String pgId, String kind, long credits) {
        server.pgs.get(pgId).credits.put(kind, credits);
    }
}
