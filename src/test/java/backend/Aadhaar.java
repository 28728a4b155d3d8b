package backend;

import java.util.Map;

/** Test-only: the stand-in's register of Aadhaar records (the identity service is not here). */
public final class Aadhaar {

    /** A record: name, gender, care_of, dob, address, photo_link (Base64 JPEG), mobile (gets the OTP). */
    public static void enrol(BackendServer server, String number, Map<String, Object> record) {
        server.table("aadhaar").put(number, record);
    }
}
