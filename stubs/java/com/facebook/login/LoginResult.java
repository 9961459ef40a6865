// Stand-in for Facebook's LoginResult: what a successful login gives.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The outcome of a successful login.
 */
public final class LoginResult {

    private final AccessToken accessToken;

    LoginResult(final AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
