package app.signin;

import com.google.android.gms.common.api.Scope;

import v4.Api;

public abstract class SignInConstants {
    /**
     * Each API gets its own key instance, kept apart from INTERNAL_CLIENT_KEY.
     */
    public static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();

    public static final Api.AbstractClientBuilder CLIENT_BUILDER = new SignInClientFactory();

    /**
     * Building from this builder always throws, so it never yields a client.
     */
    static final Api.AbstractClientBuilder INTERNAL_CLIENT_BUILDER = new UnsupportedClientFactory();

    public static final Api.ClientKey INTERNAL_CLIENT_KEY = new Api.ClientKey();

    /**
     * A {@link Scope} indicating that your application needs to access a user's basic profile.
     */
    public static final Scope PROFILE_SCOPE = new Scope("profile");

    /**
     * A {@link Scope} indicating that your application needs to access a user's email address.
     */
    public static final Scope EMAIL_SCOPE = new Scope("email");

    /**
     * Public API pairing SignInClientFactory with CLIENT_KEY.
     */
    public static final Api API =
            new Api("SignIn.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final Api INTERNAL_API =
            new Api("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);

}
