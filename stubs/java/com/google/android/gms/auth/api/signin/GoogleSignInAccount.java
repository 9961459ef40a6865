// Stand-in for a signed-in Google account (Google Play services auth).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * The signed-in user's profile and id token.
 */
public final class GoogleSignInAccount {

    private final String givenName;
    private final String familyName;
    private final String displayName;
    private final String email;
    private final String idToken;
    private final Uri photoUrl;

    /**
     * The library has no public constructor and hands accounts out only through sign-in results;
     * this stub lets any code build one.
     */
    public GoogleSignInAccount(final String givenName, final String familyName, final String displayName,
                               final String email, final String idToken, final Uri photoUrl) {
        this.givenName = givenName;
        this.familyName = familyName;
        this.displayName = displayName;
        this.email = email;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
