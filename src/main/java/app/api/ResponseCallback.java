/*
 * Receives a request's outcome: the raw body on success, or an error text on failure.
 */
package app.api;

import cz.msebera.android.httpclient.Header;

public interface ResponseCallback {

    void onSuccess(int statusCode, Header[] headers, byte[] responseBody);
    void onFailure(int statusCode, Header[] headers, String errorMessage);
}
