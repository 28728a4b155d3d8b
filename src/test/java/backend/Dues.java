package backend;

import java.util.List;
import java.util.Map;

/** Test-only: the dues (PaymentListDto) that the check-ins of a PG raised. */
public final class Dues {

    public static List<Map<String, Object>> of(BackendServer server, String pgId) {
        Tenancy tenancy = server.pgs.get(pgId).tenancy;
        return tenancy.dues.stream().map(d -> d.dto(tenancy.rules())).toList();
    }
}
