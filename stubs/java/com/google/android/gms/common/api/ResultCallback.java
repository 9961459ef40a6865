// Stand-in for Google Play services' ResultCallback.
package com.google.android.gms.common.api;

/**
 * Hears a pending result once it is ready.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
