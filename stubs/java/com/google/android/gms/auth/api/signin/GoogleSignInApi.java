// Stand-in for Google sign-in's operations: every answer is "not signed in".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

/**
 * Sign-in operations of the sign-in service.
 */
public final class GoogleSignInApi {

    /**
     * Answers at once that no account is signed in.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(final GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(null));
    }

    /**
     * The sign-in screen is never shown here, so a result holds no account.
     */
    public GoogleSignInResult getSignInResultFromIntent(final Intent data) {
        return new GoogleSignInResult(null);
    }
}
