package app.signin;

import android.content.Context;
import android.os.Looper;

import v4.Api;
import v4.GoogleApiClient;

import w5.SignInClientImpl;

import x4.ClientSettings;

/**
 * A factory class for the internal sign-in API that never returns a client; it always throws.
 */
final class UnsupportedClientFactory extends Api.AbstractClientBuilder {
    /**
     * Every call ends in an exception, so INTERNAL_API never yields a client.
     */
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings commonOptions, Object apiOptions,
                                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        android.support.v4.media.a_2.a(apiOptions);
        int unused = SignInClientImpl.M;
        // Throwing null raises a NullPointerException.
        throw null;
    }
}
