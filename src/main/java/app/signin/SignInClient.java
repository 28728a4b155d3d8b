package app.signin;

import v4.Api;

/**
 * Client of the sign-in API.
 */
public interface SignInClient extends Api.Client {

    /**
     * Extends Api.Client with disconnect and a callback setter.
     */
    public void disconnect();

    public void setSignInCallback(w5.f_2 callback);
}
