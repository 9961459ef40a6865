// Stand-in for Google sign-in's options: what a sign-in asks for. No sign-in runs here, so the
// requests are not kept.
package com.google.android.gms.auth.api.signin;

/**
 * What a sign-in requests.
 */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(final GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
