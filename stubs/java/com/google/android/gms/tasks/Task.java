// Stand-in for Google Play services' Task: an operation's result, handed to listeners on the main
// thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A finished operation. The operations here fail by throwing when called, so a task always holds
 * a result; listeners added later still hear it, posted to the main thread.
 */
public final class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final TResult result;

    public Task(final TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    /**
     * The task has succeeded, so the listener is never called.
     */
    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return this;
    }
}
