/*
 * Receives the result of a request: parsed JSON, or an HTTP status code.
 */
package pelbeza.net;

import org.json.JSONObject;

public interface ApiCallback {

    void onSuccess(JSONObject response);

    void onFailure(int responseCode);
}
