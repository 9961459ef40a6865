// Stand-in for Google sign-in's result: successful only when it holds an account.
package com.google.android.gms.auth.api.signin;

/**
 * The outcome of a sign-in.
 */
public final class GoogleSignInResult {

    private final GoogleSignInAccount account;

    public GoogleSignInResult(final GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
