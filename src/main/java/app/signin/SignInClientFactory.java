/*
 * Builds the sign-in API client by wrapping the given client settings, and a bundle derived from
 * them, into a SignInClientImpl along with the looper and the connection callbacks.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import v4.Api;
import v4.GoogleApiClient;

import w5.SignInClientImpl;

import x4.ClientSettings;

/**
 * A factory class that instantiates the sign-in client.
 */
final class SignInClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                                        ClientSettings connectionOpts, Object signInOpts,
                                        GoogleApiClient.ConnectionCallbacks connectedListener,
                                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The options object must be a SignInOptions or null; any other type makes the cast throw
        // ClassCastException.
        SignInOptions signInOptions = (SignInOptions) signInOpts;
        return new SignInClientImpl(context, looper, true, connectionOpts,
                SignInClientImpl.createBundleFromClientSettings(connectionOpts), connectedListener, connectionFailedListener);
    }
}
