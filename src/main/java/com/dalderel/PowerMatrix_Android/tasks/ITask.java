package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;

/**
 * Interface to be implemented by all heavy-lifting background tasks within the app
 */
public interface ITask<T> {

    /**
     * Each task reports through exactly one of these per run: data, which may be an invalid or
     * null result, or a cancel.
     */
    interface Listener<T> {

        /**
         * @param result can be null if no data was found or any error experienced
         */
        void onDataReady(@Nullable T result);

        /**
         * To be called in case task got canceled so as anyone holding it will know
         * and will get rid of its reference to this Task
         */
        void onTaskCanceled();
    }

    /**
     * Set a {@link android.support.v4.app.LoaderManager} object in case our flow will
     * depend on one to utilize loaders
     */
    void setLoaderManager(LoaderManager loaderManager);

    /**
     * Listener is being passed to task so as to receive results.
     * Data and/or errors will be served in that listener
     */
    void setListener(Listener<T> listener);

    /**
     * Executes the task and provides results to the listener through
     * {@link ITask.Listener#onDataReady(Object)}
     *
     * @param args available arguments to be exposed to the task. Optional - can be null
     */
    void execute(Context context, Bundle args);
}
