/*
 * Immutable sign-in options whose equals treats all instances as equal and whose hashCode is a
 * constant, which keeps the two consistent. DEFAULT is the shared instance that outside code can
 * reach, since the constructor is package-private.
 */
package app.signin;

import v4.Api;
import x4.Objects;

/**
 * Options for the sign-in API. Every instance carries the same unset values.
 */
public final class SignInOptions implements Api.ApiOptions {
    public static final SignInOptions DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null, null);

    private final boolean forceCodeForRefreshToken;
    private final boolean serverAuthRequested;
    private final String serverClientId;
    private final boolean idTokenRequested;
    private final boolean hostedDomainRequested;
    private final String accountName;
    private final String hostedDomain;
    private final Long expirationTime;
    private final Long issuedTime;

    SignInOptions(boolean forceCodeForRefreshToken, boolean serverAuthRequested, String serverClientId,
                  boolean idTokenRequested, String accountName, String hostedDomain,
                  boolean hostedDomainRequested, Long expirationTime, Long issuedTime,
                  ConstructorMarker marker) {
        this.forceCodeForRefreshToken = false;
        this.serverAuthRequested = false;
        this.serverClientId = null;
        this.idTokenRequested = false;
        this.hostedDomainRequested = false;
        this.accountName = null;
        this.hostedDomain = null;
        this.expirationTime = null;
        this.issuedTime = null;
    }

    /**
     * The same reference, or any other SignInOptions, gives true, since the final expression only
     * compares null with null; null or any other type gives false.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SignInOptions)) {
            return false;
        }

        boolean otherForceCode = ((SignInOptions) o).forceCodeForRefreshToken;

        // All instances hold the same unset values
        return Objects.equal(null, null) && Objects.equal(null, null) &&
                Objects.equal(null, null) && Objects.equal(null, null)
                && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // Hashes a fixed array of constants, so every instance gets the same hash, as equals
        // requires.
        return Objects.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
