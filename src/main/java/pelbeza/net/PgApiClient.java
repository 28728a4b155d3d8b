/*
 * Wraps a preconfigured AsyncHttpClient to run GET, JSON POST and file-upload requests against one
 * URL that is fixed at construction, and reports results through ApiCallback. Each request shows a
 * progress dialog (or progress bar) in onStart and hides it when the library delivers a result.
 * For GET responses the error_code field is checked first. Codes 6, -3 and -4 are handled here by
 * modal dialogs that finish the current activity and open the license renewal, PG selection, store
 * or login screen. Only other codes reach the caller. The dialog and navigation code casts the
 * context to AppCompatActivity.
 */
package pelbeza.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelbeza.R;
import com.pelbeza.activities.LoginActivity;
import com.pelbeza.activities.PgSelectionActivity;
import com.pelbeza.activities.profile.licensemanagement.RenewPGLicenseActivity;
import com.pelbeza.helper.PelbeZaViewHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.net.HttpRetryException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.PrefsHelper;

/**
 * Although this class extends AsyncHttpClient, requests go through the separate httpClient field,
 * so settings applied to this object through inherited methods other than addHeader do not affect
 * them.
 */
public class PgApiClient extends AsyncHttpClient {
    /**
     * Client built by createClient; it carries the auth and product headers and the retry policy
     * used by every request method here.
     */
    private AsyncHttpClient httpClient;
    /**
     * Optional; when non-null it is shown at request start and takes precedence over progressBar
     * for both showing and hiding.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private Context context;
    private String url;

    /**
     * Resolves url through PrefsHelper once, so each instance targets a single endpoint for all
     * its calls; progressDialog may be null.
     */
    public PgApiClient(Context context, String url, ProgressDialog progressDialog) {
        this.context = context;
        this.url = PrefsHelper.resolveUrl(context, url);
        this.progressDialog = progressDialog;
        // Allows 30000 ms to connect and 45000 ms to wait for the response.
        this.httpClient = PgApiClient.createClient(context, 30000, 45000);
    }

    /**
     * Non-dismissable prompt whose two buttons both finish the current activity; Update Now also
     * opens the app's store page.
     */
    private void showUpdateDialog(String message) {
        if (!PelbeZaViewHelper.isActivityAlive(context)) {
            return;
        }
        // Requires the context to be an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        final AppCompatActivity activity = (AppCompatActivity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("PG Manager");
        builder.setMessage(message);
        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
                String appPackageName = activity.getPackageName();
                try {
                    // The market scheme needs a store app to handle it; when none is installed,
                    // startActivity throws ActivityNotFoundException and the web listing URL below
                    // is opened instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Cancel only finishes the activity; nothing else is opened.
                activity.finish();
            }
        });
        AlertDialog helpDialog = builder.create();
        helpDialog.show();
    }

    /**
     * Shown for error_code -4; the only button logs the user out through redirectToLogin, and
     * setCancelable(false) stops a back press from skipping it.
     */
    private void showSessionExpiredDialog(String message) {
        if (!PelbeZaViewHelper.isActivityAlive(context)) {
            return;
        }
        final AppCompatActivity activity = (AppCompatActivity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("PG Manager");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                redirectToLogin(activity);
            }
        });
        AlertDialog helpDialog = builder.create();
        helpDialog.show();
    }

    /**
     * Builds a client with the given connect and response timeouts in milliseconds, plus retry
     * rules and headers. The authToken header is read from PrefsHelper once, here, so a client
     * that is already built does not send a token stored later.
     */
    public static AsyncHttpClient createClient(Context context, int timeout, int timeout1) {
        // false leaves the library's NoHttpResponseException workaround off; 80 and 443 are the
        // HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setConnectTimeout(timeout);
        client.setResponseTimeout(timeout1);
        client.setURLEncodingEnabled(true);
        // allowRetryExceptionClass is static, so these four exception types become retryable for
        // every AsyncHttpClient in the process, not only this one.
        AsyncHttpClient.allowRetryExceptionClass(HttpResponseException.class);
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        AsyncHttpClient.allowRetryExceptionClass(HttpRetryException.class);
        AsyncHttpClient.allowRetryExceptionClass(HttpHostConnectException.class);
        // Up to 2 retries, 1500 ms apart, so a failing request can make three attempts before
        // onFailure fires.
        client.setMaxRetriesAndTimeout(2, 1500);
        client.addHeader("product", "android");
        client.addHeader("authToken", PrefsHelper.getAuthorization(context));
        return client;
    }

    /**
     * Shown for error_code 6 with the response's data as pgId; both buttons leave the current
     * activity, either to renew that PG's license or to pick another PG.
     */
    private void showRenewDialog(String message, final String pgId) {
        if (!PelbeZaViewHelper.isActivityAlive(context))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("PG Manager");
        builder.setMessage(message);

        builder.setPositiveButton("Renew", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                openRenewLicense(pgId);
            }
        });
        builder.setNegativeButton("Change PG", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                openPgSelection();
            }
        });

        AlertDialog helpDialog = builder.create();
        helpDialog.show();
    }

    /**
     * Clears the logged-in flag, then opens LoginActivity and finishes the current one; the 10 ms
     * post runs the switch on a later message-loop turn rather than inside the dialog click.
     */
    private void redirectToLogin(final AppCompatActivity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PrefsHelper.setLoggedIn(context, false);
                Intent intent = new Intent(context, LoginActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                activity.finish();
            }
        }, 10);
    }

    /**
     * Finishes the current activity and opens PgSelectionActivity with requestFrom set to license,
     * after the same 10 ms post.
     */
    private void openPgSelection() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = (AppCompatActivity) context;
                activity.finish();

                Intent intent = new Intent(activity, PgSelectionActivity.class);
                intent.putExtra("requestFrom", "license");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }, 10);
    }

    /**
     * Opens RenewPGLicenseActivity for pgId, marked with requester "other", after finishing the
     * current activity.
     */
    private void openRenewLicense(final String pgId) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = (AppCompatActivity) context;
                activity.finish();

                Intent intent = new Intent(activity, RenewPGLicenseActivity.class);
                intent.putExtra("requester", "other");
                intent.putExtra("pgId", pgId);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }, 10);
    }


    /**
     * Forwards to httpClient because requests are sent through it; a header added here applies to
     * later requests from this instance.
     */
    @Override
    public void addHeader(String name, String value) {
        httpClient.addHeader(name, value);
    }

    /**
     * Sends a GET to url. The callback gets onFailure for transport or HTTP errors and for a body
     * that lacks error_code, message or data. For error codes 6, -3 and -4 it gets neither
     * callback, because a dialog takes over.
     */
    public void requestJson(final ApiCallback callback) {
        httpClient.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The dialog wins when both exist: the bar is hidden only when there is no dialog.
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.GONE);
                else if (progressDialog != null)
                    progressDialog.dismiss();
                callback.onFailure(statusCode);
            }

            @Override
            public void onStart() {
                super.onStart();
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                else if (progressDialog != null)
                    progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Both indicators are hidden here, unlike the failure paths, which hide only one.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (progressDialog != null)
                    progressDialog.dismiss();
                try {

                    // All three keys must be present. If any is missing, getString throws and
                    // the caller gets onFailure.
                    String errorCode = response.getString("error_code");
                    String message = response.getString("message");
                    String data = response.getString("data");

                    // Codes are compared as strings; for example
                    // {"error_code":"6","message":"Expired","data":"42"} opens the renew dialog
                    // for pgId 42 and never reaches callback.
                    if ("6".equalsIgnoreCase(errorCode)) {
                        showRenewDialog(message, data);
                    } else if ("-3".equalsIgnoreCase(errorCode)) {

                        showUpdateDialog(message);
                    } else if ("-4".equalsIgnoreCase(errorCode)) {

                        showSessionExpiredDialog(message);
                    } else {
                        // Any other code, including normal success values, passes the whole
                        // response object unchanged.
                        callback.onSuccess(response);
                    }

                } catch (JSONException | NullPointerException e) {
                    // Also catches a null response object, so both it and missing keys become
                    // onFailure with the HTTP status code.
                    callback.onFailure(statusCode);
                }

            }

            // The library picks the failure overload by the shape of the error body: a JSON object
            // above, a JSON array here, raw text in the next one. All of them report only the
            // status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.GONE);
                else if (progressDialog != null)
                    progressDialog.dismiss();
                callback.onFailure(statusCode);
            }

            // Same handling as the other failure overloads; the response text is discarded.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.GONE);
                else if (progressDialog != null)
                    progressDialog.dismiss();
                callback.onFailure(statusCode);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * POSTs requestParams to url. FileAsyncHttpResponseHandler writes the response body into file,
     * and on success the callback gets an empty JSONObject rather than the body.
     */
    public void uploadFile(RequestParams requestParams, File file, final ApiCallback callback) {
        httpClient.post(context, url, requestParams, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.GONE);
                else if (progressDialog != null)
                    progressDialog.dismiss();
                callback.onFailure(statusCode);
            }

            @Override
            public void onStart() {
                super.onStart();
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                else if (progressDialog != null)
                    progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // Callers must read file for the response content; this object carries none.
                callback.onSuccess(new JSONObject());
            }
        });
    }

    /**
     * POSTs the entity with content type application/json. Unlike requestJson, it passes any JSON
     * object response straight to the callback without checking error_code, so codes 6, -3 and -4
     * show no dialog here.
     */
    public void postJson(StringEntity stringEntity, final ApiCallback callback) {
        httpClient.post(context, url, stringEntity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.GONE);
                else if (progressDialog != null)
                    progressDialog.dismiss();
                callback.onFailure(statusCode);
            }

            @Override
            public void onStart() {
                super.onStart();
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                else if (progressDialog != null)
                    progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                callback.onSuccess(response);
            }

            // Mirrors the requestJson failure overloads: the body is discarded and only statusCode
            // reaches the caller.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.GONE);
                else if (progressDialog != null)
                    progressDialog.dismiss();
                callback.onFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (progressDialog == null && progressBar != null)
                    progressBar.setVisibility(View.GONE);
                else if (progressDialog != null)
                    progressDialog.dismiss();
                callback.onFailure(statusCode);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

}
