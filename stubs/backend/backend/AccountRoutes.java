/*
 * Registers the account paths on a BackendServer: sign-in and token refresh, registration and
 * password reset by OTP, password change, PAN, account deletion and device installation. OTPs sit
 * in a map local to register, keyed by mobile, so a newer OTP replaces the last one. useOtp
 * removes an OTP once a matching, unexpired one with the right purpose has been used.
 */
package backend;

import static backend.BackendServer.fail;

import backend.BackendServer.Call;
import backend.BackendServer.Json;
import backend.BackendServer.Reply;
import backend.BackendServer.User;

import java.util.HashMap;
import java.util.Map;

/** Sign-in, tokens, registration, passwords and the user's own record. */
final class AccountRoutes {

    static final long OTP_MS = 10 * 60_000L;

    /** The last OTP sent to a mobile; it is used up by the call it was sent for. */
    record Otp(String code, String purpose, long expiresAt) {}

    static void register(BackendServer s) {
        Map<String, Otp> otps = new HashMap<>();

        s.open("POST", "/rest/authenticate", c -> {
            Map<String, Object> body = c.json();
            User u = s.userByMobile(Json.str(body, "mobile"));
            if (u == null || !u.password.equals(Json.str(body, "password")))
                throw fail(401, "Invalid mobile number or password");
            return new Reply(200, s.issueTokens(u), null);
        });

        s.open("GET", "/rest/refreshToken", c -> new Reply(200, s.refresh(c.headers.get("refreshtoken")), null));

        s.open("POST", "/rest/user/validate", c -> {
            checkNewUser(s, c.json());
            return null;
        });

        s.open("GET", "/rest/user/{mobile}/sendOtp", c -> {
            String mobile = c.var("mobile");
            if (s.userByMobile(mobile) != null) throw fail(409, "This mobile number is already registered");
            sendOtp(s, otps, mobile, "register");
            return null;
        });

        s.open("GET", "/rest/user/{mobile}/sendPasswordResetOtp", c -> {
            String mobile = c.var("mobile");
            if (s.userByMobile(mobile) == null) throw fail(404, "No account has this mobile number");
            sendOtp(s, otps, mobile, "reset your password");
            return null;
        });

        s.open("GET", "/rest/user/validateOtp", c -> {
            Otp otp = otps.get(c.param("mobile"));
            if (otp == null || !otp.code().equals(c.param("otp")) || otp.expiresAt() < System.currentTimeMillis())
                throw fail(400, "Invalid OTP");
            return null;
        });

        s.open("POST", "/rest/user/register/{otp}", c -> {
            Map<String, Object> body = c.json();
            checkNewUser(s, body);
            String mobile = Json.str(body, "mobile");
            useOtp(otps, mobile, c.var("otp"), "register");
            User u = new User();
            u.mobile = mobile;
            u.details.putAll(Json.obj(body, "userDetails"));
            u.password = password(s);
            s.users.put(u.uuid, u);
            s.log("SMS to " + mobile + ": your account is ready. Your password is " + u.password);
            return null;
        });

        s.open("PUT", "/rest/user/resetPassword", c -> {
            User u = s.userByMobile(c.param("mobile"));
            if (u == null) throw fail(404, "No account has this mobile number");
            String password = newPassword(c.param("newPassword"));
            useOtp(otps, u.mobile, c.param("otp"), "reset your password");
            u.password = password;
            s.dropTokens(u);
            return null;
        });

        s.user("PUT", "/rest/user/changePassword", c -> {
            if (!c.user.password.equals(c.param("oldPassword"))) throw fail(400, "The old password is wrong");
            c.user.password = newPassword(c.param("newPassword"));
            return null;
        });

        s.user("GET", "/rest/user/pan", c -> c.user.pan);

        s.user("PATCH", "/rest/user/pan/{pan}", c -> {
            c.user.pan = c.var("pan");
            return null;
        });

        s.user("DELETE", "/rest/user", c -> {
            s.users.remove(c.user.uuid);
            s.pgs.values().forEach(pg -> pg.roles.remove(c.user.uuid));
            s.dropTokens(c.user);
            return null;
        });

        s.user("POST", "/rest/user/installation", c -> {
            Map<String, Object> dto = c.json();
            if (Json.str(dto, "deviceId").isEmpty()) throw fail(400, "deviceId is missing");
            dto.put("userUuid", c.user.uuid);
            s.table("installations").put(Json.str(dto, "deviceId"), dto);
            return null;
        });
    }

    /** A UserDto that may sign up: complete, and its mobile not yet registered. */
    static void checkNewUser(BackendServer s, Map<String, Object> user) {
        String mobile = Json.str(user, "mobile");
        Map<String, Object> details = Json.obj(user, "userDetails");
        if (!mobile.matches("\\d{10,}")) throw fail(400, "Enter a valid mobile number");
        if (Json.str(details, "firstName").isBlank()) throw fail(400, "The first name is missing");
        if (!Json.str(details, "email").contains("@")) throw fail(400, "Enter a valid email address");
        if (s.userByMobile(mobile) != null) throw fail(409, "This mobile number is already registered");
    }

    private static void sendOtp(BackendServer s, Map<String, Otp> otps, String mobile, String purpose) {
        Otp otp = new Otp(s.otp(), purpose, System.currentTimeMillis() + OTP_MS);
        otps.put(mobile, otp);
        s.log("SMS to " + mobile + ": " + otp.code() + " is your OTP to " + purpose + ". It is valid for 10 minutes.");
    }

    private static void useOtp(Map<String, Otp> otps, String mobile, String code, String purpose) {
        Otp otp = otps.get(mobile);
        if (otp == null || !otp.code().equals(code) || !otp.purpose().equals(purpose)
                || otp.expiresAt() < System.currentTimeMillis())
            throw fail(400, "Invalid OTP");
        otps.remove(mobile);
    }

    private static String newPassword(String password) {
        if (password.trim().length() < 8) throw fail(400, "The password needs at least 8 characters");
        return password;
    }

    static String password(BackendServer s) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) b.append(chars.charAt(s.random.nextInt(chars.length())));
        return b.toString();
    }
}
