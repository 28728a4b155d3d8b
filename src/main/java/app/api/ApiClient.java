/*
 * Sends HTTP requests to one resolved URL through an inner AsyncHttpClient that carries the stored
 * authorization headers, and drives at most one loading indicator chosen at construction. Each
 * send method first records the request in pendingRequests. On success it clears that record and
 * hands the body to the ResponseCallback. A 406 keeps the record and starts a token refresh
 * through a second ApiClient on the refresh endpoint; once new tokens arrive they are set on the
 * inner client and retryPending replays the record with the original callback. Other failures go
 * through handleApiError and then parseError.
 */
package app.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.github.razir.progressbutton.DrawableButton;
import com.github.razir.progressbutton.DrawableButtonExtensionsKt;
import com.github.razir.progressbutton.ProgressParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.pelbeza.R;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.profile.licensemanagement.RenewPGLicenseActivity;
import com.pelbeza.model.ErrorModel;
import com.pelbeza.model.HttpMethod;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.net.HttpRetryException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import app.support.UiHelper;
import app.support.JsonUtils;
import app.support.PrefsHelper;

import dialogs.ConfirmDialog;

import dialogs.LoadingDialog;

import errors.ErrorCode;

public class ApiClient extends AsyncHttpClient {

    /**
     * Used for preferences, dialogs and activity switches; openPlayStore casts it to
     * AppCompatActivity, so store links need an activity context.
     */
    private final Context context;
    /**
     * Holds at most one entry, because every put uses the final url as its key; a second request
     * from the same instance replaces the first one's record. Values are ApiRequest objects read
     * back in retryPending.
     */
    private final Map pendingRequests = new HashMap();
    /**
     * Every request goes through this client rather than through the AsyncHttpClient this class
     * extends, which is why addHeader is forwarded here.
     */
    private final AsyncHttpClient client;
    private final String url;
    /**
     * Label captured at construction so stopButtonProgress can put it back after the progress
     * drawable has replaced it.
     */
    private String buttonText;
    /**
     * Kept in a field so openAccount and openRenewLicense can dismiss the license dialog from its
     * own button listeners.
     */
    private ConfirmDialog dialog;
    private ProgressBar progressBar;
    private Button button;
    private LoadingDialog indicator;


    /**
     * Each constructor resolves the url through PrefsHelper and builds a client with a 10000 ms
     * connect and a 15000 ms response timeout. The overloads differ only in which loading
     * indicator they attach. This one attaches none, so showLoading and hideLoading do nothing.
     */
    public ApiClient(final Context context, final String url) {
        this.context = context;
        this.url = PrefsHelper.resolveUrl(context, url);
        this.client = createClient(context, 10000, 15000);

    }
    /**
     * Attaches a progress bar that is made visible at request start and GONE when a result
     * arrives.
     */
    public ApiClient(final Context context, final String url, final ProgressBar progressBar) {
        this.context = context;
        this.url = PrefsHelper.resolveUrl(context, url);
        this.progressBar = progressBar;
        this.client = createClient(context, 10000, 15000);
    }

    /**
     * Reads the button's current text here, so the button must already show its final label when
     * the client is built.
     */
    public ApiClient(final Context context, final String url, final Button button) {
        this.context = context;
        this.url = PrefsHelper.resolveUrl(context, url);
        this.button = button;
        this.buttonText = button.getText().toString();
        this.client = createClient(context, 10000, 15000);

    }

    /**
     * Attaches a LoadingDialog that is shown at request start and hidden when a result arrives.
     */
    public ApiClient(final Context context, final String url, final LoadingDialog indicator) {
        this.context = context;
        this.url = PrefsHelper.resolveUrl(context, url);
        this.indicator = indicator;
        this.client = createClient(context, 10000, 15000);
    }

    /**
     * Header values are read from preferences once, here; tokens saved later reach this client
     * only through addHeader, as refreshToken does. The false, 80, 443 arguments are the library's
     * no-HTTP-response fix flag and the HTTP and HTTPS ports.
     */
    public static AsyncHttpClient createClient(Context context, int timeoutConnection, int timeoutResponse) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setConnectTimeout(timeoutConnection);
        client.setResponseTimeout(timeoutResponse);
        client.setURLEncodingEnabled(true);
        // allowRetryExceptionClass is static, so these four exception types become retryable for
        // every client in the process, not only for the one being built.
        AsyncHttpClient.allowRetryExceptionClass(HttpResponseException.class);
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        AsyncHttpClient.allowRetryExceptionClass(HttpRetryException.class);
        AsyncHttpClient.allowRetryExceptionClass(HttpHostConnectException.class);
        // Up to 2 retries with 1500 ms between attempts. For example, a request that times out
        // each time can make three attempts of 15000 ms plus two 1500 ms pauses, about 48000 ms,
        // before onFailure runs.
        client.setMaxRetriesAndTimeout(2, 1500);

        client.addHeader("product", "android");
        client.addHeader("Authorization", PrefsHelper.getAuthorization(context));
        client.addHeader("refreshToken", PrefsHelper.getRefreshToken(context));

        return client;
    }

    /**
     * Same setup as createClient but on a SyncHttpClient, whose requests block the calling thread
     * until the response has been handled.
     */
    public static AsyncHttpClient createSyncClient(Context context, int timeoutConnection, int timeoutResponse) {
        AsyncHttpClient client = new SyncHttpClient(false, 80, 443);
        client.setConnectTimeout(timeoutConnection);
        client.setResponseTimeout(timeoutResponse);
        client.setURLEncodingEnabled(true);
        AsyncHttpClient.allowRetryExceptionClass(HttpResponseException.class);
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        AsyncHttpClient.allowRetryExceptionClass(HttpRetryException.class);
        AsyncHttpClient.allowRetryExceptionClass(HttpHostConnectException.class);
        client.setMaxRetriesAndTimeout(2, 1500);

        client.addHeader("product", "android");
        client.addHeader("Authorization", PrefsHelper.getAuthorization(context));
        client.addHeader("refreshToken", PrefsHelper.getRefreshToken(context));

        return client;
    }

    /**
     * Passes retry as true, so a successful refresh replays the stored request on this instance.
     */
    private void refreshSession() {
        refreshToken(this.context, true);
    }

    // Replays the request stored for this URL once the tokens have been refreshed.
    private void retryPending() {

        // When this instance is itself the refresh client there is nothing to replay; emptying the
        // map keeps a refresh call from ever reissuing itself.
        if (url.contains("/refreshToken")) {
            pendingRequests.clear();
            return;
        }

        // The record is removed before replaying, and the send method below stores a fresh one. A
        // further 406 on the replay can therefore refresh and replay again.
        ApiRequest request = (ApiRequest) pendingRequests.remove(url);

        if (request == null) { return; }

        HttpMethod method = request.getHttpMethod();

        // The JSON or form variant is chosen from what the record holds. sendPostJson stores null
        // params, so POST tests params; sendPutJson and sendPatchJson store an entity, so PUT and
        // PATCH test data. For example, a record (PUT, cb, null, entity) has data set and goes
        // back through sendPutJson. GET and DELETE only have form variants.
        switch (method) {
            case GET:
                sendGet(request.getRequestParams(), request.getCallback());
                break;
            case PUT:
                if (request.getData() != null) {
                    sendPutJson(request.getData(), request.getCallback());
                } else {
                    sendPut(request.getRequestParams(), request.getCallback());
                }
                break;
            case POST:

                RequestParams params = request.getRequestParams();

                if (params == null) {
                    sendPostJson(request.getData(), request.getCallback());
                } else {
                    sendPost(params, request.getCallback());
                }
                break;
            case DELETE:
                sendDelete(request.getRequestParams(), request.getCallback());
                break;
            case PATCH:
                if (request.getData() != null) {
                    sendPatchJson(request.getData(), request.getCallback());
                } else {
                    sendPatch(request.getRequestParams(), request.getCallback());
                }
                break;
        }
    }

    // A 406 response means the access token must be refreshed before retrying.
    private boolean handleUnauthorized(int statusCode) {

        // Returning true makes the caller skip pendingRequests.clear() and the callback, which
        // leaves the record for retryPending; the callback then fires from the replayed request.
        // The refresh endpoint is excluded so that a 406 from the refresh itself takes the normal
        // failure path in refreshToken.
        if (statusCode == 406 && !url.contains("/refreshToken")) {
            refreshSession();
            return true;
        }

        return false;
    }


    /**
     * Clicking the message's action logs the user out through logout.
     */
    private void showSessionExpired(final Context context) {
        UiHelper.showInfoMessageWithAction(context, "Your session has expired. Please login again to continue.", v -> logout(context, v));
    }

    /**
     * Clears the logged-in flag and both stored tokens, then switches to LoginActivity. Its
     * signature fits a click listener, so it can be passed as a message action.
     */
    public static void logout(Context context, View view) {
        PrefsHelper.setLoggedIn(context,false);
        PrefsHelper.setAuthorization(context,null);
        PrefsHelper.setRefreshToken(context,null);
        UiHelper.switchActivity(context, LoginActivity.class);
    }

    /**
     * Checks the indicators in the order button, progress bar, loading dialog and uses the first
     * one set; each constructor sets at most one of them.
     */
    private void showLoading() {

        if(button!=null){
            startButtonProgress( button);
        }else if(progressBar!=null){
            progressBar.setVisibility(View.VISIBLE);
        }else if(indicator!=null){
            indicator.show();
        }
    }

    private void hideLoading() {

        if(button!=null){
            stopButtonProgress( button);
        }else if(progressBar!=null){
            progressBar.setVisibility(View.GONE);
        }else if(indicator!=null){
            indicator.hide();
        }
    }

    /**
     * Disabling the button keeps it from being pressed again while the request runs; the lambda
     * styles the progress drawable.
     */
    private void startButtonProgress(Button button){
        button.setEnabled(false);
        DrawableButtonExtensionsKt.showProgress(button, h->styleProgressButton(h));
    }

    /**
     * Re-enables the button and restores the label saved in the constructor.
     */
    private void stopButtonProgress(Button button){
        button.setEnabled(true);
        DrawableButtonExtensionsKt.hideProgress(button,buttonText);
    }

    /**
     * The progress-button API takes a Kotlin function that returns Unit, so this returns
     * Unit.INSTANCE. It centres the progress drawable and sets three progress colors.
     */
    private static Unit styleProgressButton(ProgressParams progressButton) {
        progressButton.setGravity(DrawableButton.GRAVITY_CENTER);
        progressButton.setProgressColors(new int[]{
                Color.parseColor("#008E31"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#FE0C5E")
        });
        return Unit.INSTANCE;
    }

    /**
     * Matches header names case-insensitively and returns the first match. It returns null when no
     * Authorization header is present, and refreshToken stores that null as is.
     */
    public static String getAuthorization(Header[] headers) {
        String authorization = null;
        for(Header header : headers){
            if("Authorization".equalsIgnoreCase(header.getName())){
                authorization = header.getValue();
                break;
            }
        }
        return authorization;
    }

    /**
     * Same case-insensitive first-match lookup, for the refreshToken header.
     */
    public static String getRefreshToken(Header[] headers) {
        String refreshToken = null;
        for(Header header : headers){
            if("refreshToken".equalsIgnoreCase(header.getName())){
                refreshToken = header.getValue();
                break;
            }
        }
        return refreshToken;
    }

    /**
     * If the body parses to an ErrorModel with a code, the whole model is re-serialized as JSON so
     * the callback can read the code; otherwise only its message is returned. Any exception falls
     * back to the raw body decoded as UTF-8. That includes a null result from fromJson, because
     * getCode then throws.
     */
    private String parseError(byte[] responseBody) {

        String error;

        try {
            ErrorModel errorModel = JsonUtils.fromJson(responseBody, ErrorModel.class);

            if (errorModel.getCode() != null) {
                error = JsonUtils.toJson(errorModel);
            } else {
                error = errorModel.getMessage();
            }

        } catch (Exception ex) {
            error = new String(responseBody, StandardCharsets.UTF_8);
        }

        return error;
    }

    /**
     * Returns true only when it has shown its own UI for one of the two known codes, which tells
     * the caller to skip the callback. When the activity is gone it returns false without parsing,
     * so the callback still receives the error.
     */
    private boolean handleApiError(byte[] responseBody) {

        if (!UiHelper.isActivityAlive(context)) { return false; }

        try {
            ErrorModel errorModel = JsonUtils.fromJson(responseBody, ErrorModel.class);

            // E000001 shows the server's message with an action that opens the app's store
            // listing. E100001 shows a non-cancelable dialog, so the user must choose either to
            // renew or to change PG.
            if (ErrorCode.E000001.name().equals(errorModel.getCode())) {

                UiHelper.showInfoMessageWithAction(context, errorModel.getMessage(),v->openPlayStore(v));
                return true;
            } else if (ErrorCode.E100001.name().equals(errorModel.getCode())) {

                (dialog = ConfirmDialog.create(context).setCancelable(false)
                        .setMessage(errorModel.getMessage())
                        .setPositiveText(this.context.getString(R.string.renew))
                        .setPositiveListener(v-> openRenewLicense(errorModel,v))
                        .setNegativeText(this.context.getString(R.string.change_pg))
                        .setNegativeListener(v-> openAccount(v)))
                        .show();
                return true;
            }

        } catch (Exception ex) {
            // A body that does not parse lands here. A generic error is shown and false is
            // returned, so the caller also passes parseError's raw text to the callback.
            UiHelper.showErrorMessage(context, context.getString(R.string.exception_message));
        }

        return false;
    }

    /**
     * Tries the market: URI first and falls back to the store's web page when no installed app
     * handles it.
     */
    private void openPlayStore(View view){

        final String appPackageName = context.getPackageName();
        AppCompatActivity activity = (AppCompatActivity) context;

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Dismisses the license dialog first, then opens PgSelectionActivity with requester set to
     * "userAccount".
     */
    private void openAccount(View view){
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putString("requester", "userAccount");
        UiHelper.switchActivityWithExtras(context, PgSelectionActivity.class, bundle);
    }

    /**
     * Passes the error's object as pgId through String.valueOf, so a null object arrives as the
     * text "null"; requester is "other".
     */
    private void openRenewLicense(ErrorModel errorModel, View view){
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putString("requester", "other");
        bundle.putString("pgId", String.valueOf(errorModel.getObject()));
        UiHelper.switchActivityWithExtras(context, RenewPGLicenseActivity.class, bundle);
    }

    /**
     * Forwards to the inner client so that headers added by callers reach the requests actually
     * sent.
     */
    @Override
    public void addHeader(String name, String value) {
        client.addHeader(name, value);
    }

    /**
     * Streams the response into targetFile, so the success callback gets an empty byte array
     * instead of the body. Unlike the send methods, a failure skips handleApiError and passes only
     * the throwable's message.
     */
    public void downloadFile(RequestParams params, File targetFile, ResponseCallback callback) {

        client.get(context, url, params, new FileAsyncHttpResponseHandler(targetFile){

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, new byte[0]);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                hideLoading();

                // A 406 starts a token refresh and the callback is not called here.
                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();
                callback.onFailure(statusCode, headers, throwable.getMessage());
            }
        });
    }

    /**
     * Records the request before sending so that a 406 can replay it. The same handler flow is
     * repeated by every send method below; they differ only in HTTP verb and body form.
     */
    public void sendGet(RequestParams params, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.GET, callback, params, null));

        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The indicator is hidden before the callback runs, so a callback that starts
                // another request on this instance gets its indicator shown again.
                hideLoading();
                // Dropping the record on success means a later refresh on this instance has
                // nothing stale to replay.
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                // Must run before pendingRequests.clear(), or the record that retryPending needs
                // would already be gone.
                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                // With no body there is nothing to parse, so the throwable's message is passed on
                // instead.
                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                // When handleApiError has shown its own dialog or message, the callback is not
                // called at all.
                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Form-encoded POST. The record keeps params, so retryPending routes it back here.
     */
    public void sendPost(RequestParams params, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.POST, callback, params, null));

        client.post(context, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Sends the entity with an application/json content type. The record's null params make
     * retryPending choose this method for POST.
     */
    public void sendPostJson(StringEntity entity, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.POST, callback, null, entity));

        client.post(context, url, entity, "application/json",new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * JSON PUT. The stored entity makes retryPending choose this method over sendPut.
     */
    public void sendPutJson(StringEntity entity, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.PUT, callback, null, entity));

        client.put(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Form-encoded PUT, stored with null data so that a replay uses this method.
     */
    public void sendPut(RequestParams params, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.PUT, callback, params, null));

        client.put(context, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * DELETE with form params; DELETE records are always replayed through this method.
     */
    public void sendDelete(RequestParams params, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.DELETE, callback, params, null));

        client.delete(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Form-encoded PATCH, used on replay when the record has no entity.
     */
    public void sendPatch(RequestParams params, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.PATCH, callback, params, null));

        client.patch(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * JSON PATCH; the stored entity makes retryPending choose this method over sendPatch.
     */
    public void sendPatchJson(StringEntity entity, ResponseCallback callback) {

        pendingRequests.put(url, new ApiRequest(HttpMethod.PATCH, callback, null, entity));

        client.patch(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                hideLoading();
                pendingRequests.clear();
                callback.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                hideLoading();

                if(handleUnauthorized(statusCode)){
                    return;
                }

                pendingRequests.clear();

                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure(statusCode, headers, error.getMessage());
                    return;
                }

                if(handleApiError(responseBody)){ return; }

                callback.onFailure(statusCode, headers, parseError(responseBody));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Builds a separate client on the refresh endpoint, whose headers come from the tokens in
     * preferences at this moment. It has no indicator, so it shows no loading UI. Tokens are saved
     * and prompts shown through the context argument, not this instance's field.
     */
    public void refreshToken(Context context, boolean retry) {

        ApiClient client = new ApiClient(context, "https://backend.example/rest/refreshToken");

        client.sendGet(null, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){

                // The new tokens come back in the response headers, not the body. A missing header
                // yields null, which is saved as is.
                String authorization = getAuthorization(headers);
                String refreshToken = getRefreshToken(headers);

                PrefsHelper.setAuthorization(context, authorization);
                PrefsHelper.setRefreshToken(context, refreshToken);

                // Only when retry is set are the new tokens placed on this instance's client
                // before the replay; otherwise only the preferences change and this client keeps
                // its old headers.
                if(retry) {
                    ApiClient.this.client.addHeader("Authorization", authorization);
                    ApiClient.this.client.addHeader("refreshToken", refreshToken);
                    retryPending();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorMessage){
                // Reached when the refresh fails, including on a 406 from the refresh itself,
                // unless handleApiError has already shown its own dialog for the body.
                showSessionExpired(context);
            }
        });

    }
}
