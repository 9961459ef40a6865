// Stand-in for Google Play services' task success listener.
package com.google.android.gms.tasks;

/**
 * Hears a task's result.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
