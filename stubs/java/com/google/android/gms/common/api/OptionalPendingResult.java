// Stand-in for Google Play services' OptionalPendingResult: a result that may already be at hand.
package com.google.android.gms.common.api;

/**
 * A result of type R; here always done when handed out.
 */
public final class OptionalPendingResult<R> {

    private final R result;

    public OptionalPendingResult(final R result) {
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
