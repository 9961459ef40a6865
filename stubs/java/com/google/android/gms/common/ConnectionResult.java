// Stand-in for Google Play services' ConnectionResult: why a client could not connect.
package com.google.android.gms.common;

/**
 * The outcome of a failed connection.
 */
public class ConnectionResult {

    private final String errorMessage;

    public ConnectionResult(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
