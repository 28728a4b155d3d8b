package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.need;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Pg;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile, licence, additional beds, payment settings, credits and wallet.
 *
 * A purchase paid through the gateway becomes an order here and takes effect only once the order
 * is paid (paid()). No gateway can pay here, and nothing the app calls marks an order paid; only
 * test code does. A purchase from the PG's wallet (medium=wallet) takes effect at once, from the
 * wallet's balance.
 */
final class ProfileRoutes {

    static final double TAX_PERCENT = 18;

    /** A licence plan: months, price, beds included, and the price of one bed more. */
    record LicencePlan(long id, String name, int duration, double amount, long bedCount, double additionalBedCost) {}

    static final List<LicencePlan> LICENCE_PLANS = List.of(
            new LicencePlan(1, "Monthly", 1, 999, 20, 25),
            new LicencePlan(2, "Half-yearly", 6, 5499, 20, 125),
            new LicencePlan(3, "Yearly", 12, 9999, 20, 225));

    /** A plan of SMS, WhatsApp or KYC credits (the SMS popup has room for three). */
    record CreditPlan(long id, String kind, long credits, double price) {
        String description() {
            return credits + " credits for Rs. " + Math.round(price);
        }
    }

    static final List<CreditPlan> CREDIT_PLANS = List.of(
            new CreditPlan(1, "sms", 100, 50), new CreditPlan(2, "sms", 500, 225), new CreditPlan(3, "sms", 1000, 400),
            new CreditPlan(4, "whatsapp", 100, 80), new CreditPlan(5, "whatsapp", 500, 375),
            new CreditPlan(6, "kyc", 10, 100), new CreditPlan(7, "kyc", 50, 450));

    /** A purchase waiting for its payment. */
    record Order(double amount, String description, Runnable onPaid) {}

    static void register(BackendServer s) {
        Map<String, Object> orders = s.table("orders");

        s.user("GET", "/rest/{pgId}/licence/details", c -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pgName", c.pg.dto.get("name"));
            m.put("createdOn", c.pg.dto.get("createdOn"));
            m.put("licenceDate", c.pg.dto.get("licenceDate"));
            m.put("licenceRenewalDate", c.pg.licenceExpiry.format(PgRoutes.DATE));
            m.put("remainingDays", Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), c.pg.licenceExpiry)));
            m.put("bedCount", c.pg.dto.get("licenceBeds"));
            m.put("additionalBeds", c.pg.dto.get("additionalBeds"));
            m.put("taxPercent", TAX_PERCENT);
            m.put("licenceId", c.pg.dto.get("licenceId"));
            m.put("licencePlans", LICENCE_PLANS.stream().map(p -> Map.of("id", p.id(), "name", p.name(), "duration", p.duration(),
                    "amount", p.amount(), "bedCount", p.bedCount(), "additionalBedCost", p.additionalBedCost())).toList());
            return m;
        });

        // Renewal: a plan, and the additional beds to keep.
        s.user("GET", "/rest/{pgId}/licence", c -> {
            need(c, "Renew licence");
            LicencePlan plan = LICENCE_PLANS.stream().filter(p -> String.valueOf(p.id()).equals(c.param("licenceId")))
                    .findFirst().orElseThrow(() -> fail(404, "No such licence plan"));
            long beds = count(c, "additionalBeds", 0);
            Pg pg = c.pg;
            return purchase(s, c, withTax(plan.amount() + beds * plan.additionalBedCost()),
                    plan.name() + " licence of " + Json.str(pg.dto, "name"), () -> {
                        LocalDate from = pg.licenceExpired() ? LocalDate.now() : pg.licenceExpiry;
                        pg.licenceExpiry = from.plusMonths(plan.duration());
                        pg.dto.put("licenceId", String.valueOf(plan.id()));
                        pg.dto.put("licenceDate", LocalDate.now().format(PgRoutes.DATE));
                        pg.dto.put("licenceRenewalDate", pg.licenceExpiry.format(PgRoutes.DATE));
                        pg.dto.put("additionalBeds", beds);
                        pg.dto.put("licenceBeds", plan.bedCount() + beds);
                    });
        });

        s.user("GET", "/rest/{pgId}/licence/additionalBeds", c -> {
            need(c, "Buy additional beds");
            Pg pg = c.pg;
            LicencePlan plan = LICENCE_PLANS.stream().filter(p -> String.valueOf(p.id()).equals(Json.str(pg.dto, "licenceId")))
                    .findFirst().orElseThrow(() -> fail(400, "Additional beds cannot be bought on a trial licence"));
            long beds = count(c, "additionalBeds", 1);
            return purchase(s, c, withTax(beds * plan.additionalBedCost()), beds + " additional beds", () -> {
                pg.dto.put("additionalBeds", (Long) pg.dto.get("additionalBeds") + beds);
                pg.dto.put("licenceBeds", (Long) pg.dto.getOrDefault("licenceBeds", 0L) + beds);
            });
        });

        for (String kind : List.of("sms", "whatsapp", "kyc")) {
            String label = kind.equals("sms") ? "SMS" : kind.equals("kyc") ? "KYC" : "WhatsApp";
            s.user("GET", "/rest/{pgId}/" + kind + "/plans", c -> Map.of(
                    "credits", c.pg.credits.get(kind),
                    "plans", CREDIT_PLANS.stream().filter(p -> p.kind().equals(kind))
                            .map(p -> Map.of("id", p.id(), "description", p.description())).toList()));

            s.user("GET", "/rest/{pgId}/" + kind + "/{planId}/purchase", c -> {
                need(c, "Purchase " + label + " Credits");
                CreditPlan plan = CREDIT_PLANS.stream().filter(p -> p.kind().equals(kind) && String.valueOf(p.id()).equals(c.var("planId")))
                        .findFirst().orElseThrow(() -> fail(404, "No such " + label + " plan"));
                Pg pg = c.pg;
                return purchase(s, c, plan.price(), plan.credits() + " " + label + " credits",
                        () -> pg.credits.merge(kind, plan.credits(), Long::sum));
            });
        }

        s.user("GET", "/rest/{pgId}/paymentSettings", c -> new ArrayList<>(paymentOptions(s, c.pg).values()));

        s.user("POST", "/rest/{pgId}/paymentSettings", c -> {
            need(c, "Add payment configurations");
            Map<String, Object> option = c.json();
            String type = Json.str(option, "type");
            List<String> required = switch (type) {
                case "Bank account", "Current account" -> List.of("accountNumber", "ifsc", "bank", "branch", "accountHolderName");
                case "UPI" -> List.of("bank", "upiId", "accountHolderName");
                case "Payment link" -> List.of("paymentLink");
                default -> throw fail(400, "Unknown payment option type: " + type);
            };
            for (String field : required)
                if (Json.str(option, field).isBlank()) throw fail(400, field + " is missing");
            long id = s.nextId();
            option.put("id", id);
            option.put("active", false);
            paymentOptions(s, c.pg).put(String.valueOf(id), option);
            return option;
        });

        s.user("PATCH", "/rest/{pgId}/paymentSettings/{id}/select", c -> {
            need(c, "Edit payment configurations");
            Map<String, Map<String, Object>> options = paymentOptions(s, c.pg);
            if (!options.containsKey(c.var("id"))) throw fail(404, "No such payment option");
            options.forEach((id, option) -> option.put("active", id.equals(c.var("id"))));
            return null;
        });

        s.user("DELETE", "/rest/{pgId}/paymentSettings/{id}", c -> {
            need(c, "Edit payment configurations");
            if (paymentOptions(s, c.pg).remove(c.var("id")) == null) throw fail(404, "No such payment option");
            return null;
        });

        s.user("GET", "/rest/{pgId}/wallet", c -> Map.of(
                "walletCreated", c.pg.walletCreated,
                "walletBalance", c.pg.walletBalance,
                "recentTransactions", newestFirst(c.pg).stream().limit(5).toList()));

        s.user("POST", "/rest/{pgId}/wallet", c -> {
            if (c.pg.walletCreated) throw fail(409, "The wallet is already active");
            c.pg.walletCreated = true;
            return null;
        });

        s.user("GET", "/rest/{pgId}/wallet/transactions", c -> newestFirst(c.pg));

        s.user("GET", "/rest/{pgId}/wallet/payment", c -> {
            wallet(c.pg);
            if ("wallet".equals(c.params.get("medium"))) throw fail(400, "Money cannot be added from the wallet itself");
            double amount;
            try {
                amount = Double.parseDouble(c.param("amount"));
            } catch (NumberFormatException e) {
                throw fail(400, "Enter a valid amount");
            }
            if (!(amount > 0)) throw fail(400, "Enter a valid amount");
            Pg pg = c.pg;
            return purchase(s, c, amount, "Money added to the wallet", () -> entry(pg, "CREDIT", amount, "Money added"));
        });
    }

    /** Paid: the order takes effect. Only test code calls this; no gateway can pay here. */
    static void paid(BackendServer s, String orderId) {
        Order order = (Order) s.table("orders").remove(orderId);
        if (order == null) throw new IllegalArgumentException("No unpaid order " + orderId);
        order.onPaid().run();
        s.log("Order " + orderId + " paid: " + order.description());
    }

    /**
     * From the wallet, the purchase takes effect at once and the answer is empty; else an order is
     * made and the answer is the gateway's payment details (InAppPaymentDetailsModel).
     */
    private static Object purchase(BackendServer s, Call c, double amount, String description, Runnable onPaid) {
        if ("wallet".equals(c.params.get("medium"))) {
            wallet(c.pg);
            if (c.pg.walletBalance < amount)
                throw fail(400, "The wallet balance is less than Rs. " + amount + ". Add money to the wallet first.");
            entry(c.pg, "DEBIT", amount, description);
            onPaid.run();
            return null;
        }
        String orderId = "order_" + s.nextId();
        s.table("orders").put(orderId, new Order(amount, description, onPaid));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("paymentGatewayName", "razorPay");
        m.put("transactionId", s.nextId());
        m.put("amount", amount);
        m.put("orderId", orderId);
        m.put("merchantId", "pg-manager");
        m.put("merchantKey", "rzp_test_standin");
        return m;
    }

    private static void wallet(Pg pg) {
        if (!pg.walletCreated)
            throw new ApiError(400, "The wallet is not active. Activate it now?", "E400001", null);
    }

    /** A wallet transaction (WalletTransactionDto); it moves the balance. */
    private static void entry(Pg pg, String type, double amount, String description) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", (long) pg.walletTransactions.size() + 1);
        t.put("openingBalance", pg.walletBalance);
        pg.walletBalance += "CREDIT".equals(type) ? amount : -amount;
        t.put("closingBalance", pg.walletBalance);
        t.put("amount", amount);
        t.put("type", type);
        t.put("description", description);
        t.put("createdOn", LocalDate.now().format(PgRoutes.DATE));
        pg.walletTransactions.add(t);
    }

    private static List<Map<String, Object>> newestFirst(Pg pg) {
        List<Map<String, Object>> list = new ArrayList<>(pg.walletTransactions);
        Collections.reverse(list);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> paymentOptions(BackendServer s, Pg pg) {
        return (Map<String, Map<String, Object>>) s.table("paymentOptions").computeIfAbsent(pg.uuid, k -> new LinkedHashMap<>());
    }

    private static double withTax(double amount) {
        return Math.round(amount * (100 + TAX_PERCENT)) / 100.0;
    }

    private static long count(Call c, String name, long least) {
        try {
            long n = Long.parseLong(c.params.getOrDefault(name, String.valueOf(least)));
            if (n >= least) return n;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw fail(400, name + " must be a number of at least " + least);
    }
}
