// Stand-in for Facebook's AccessToken: the signed-in user's id and token, as the service's login
// answer gave them.
package com.facebook;

/**
 * A user's access token. The current one is set by a successful login and cleared by log-out.
 */
public final class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;

    private final String userId;

    public AccessToken(final String token, final String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(final AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
