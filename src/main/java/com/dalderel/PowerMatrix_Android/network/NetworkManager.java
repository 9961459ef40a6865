/*
 * Keeps one process-wide request queue behind a singleton. init must run before sendRequest or
 * cancelAll, which otherwise throw ManagerNotInitializedException. Requests report their end back
 * through finishRequest, which Request.finish calls via getInstance.
 */
package com.dalderel.PowerMatrix_Android.network;

import android.content.Context;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;

public final class NetworkManager {
    private static final String TAG = "NetworkManager";
    private boolean isInitialized = false;

    private RequestQueue requestQueue = null;
    private static final NetworkManager NETWORK_MANAGER_INST = new NetworkManager();

    private NetworkManager() {

    }

    public static NetworkManager getInstance() {
        return NETWORK_MANAGER_INST;
    }

    /**
     * Each call builds and starts a new queue and replaces the stored reference.
     */
    public void init(Context context, boolean isTrustedAll) {
        if (isTrustedAll) {
            this.requestQueue = newTrustAllRequestQueue(context);
        } else {
            this.requestQueue = newRequestQueue(context);
        }
        isInitialized = true;
    }

    /**
     * Only adds a debug log line. The queue it returns is built exactly as in newRequestQueue.
     */
    private RequestQueue newTrustAllRequestQueue(Context context) {
        DebugLog.d(TAG, "Using platform default certificate validation");
        return newRequestQueue(context);
    }

    /**
     * Starts the dispatcher threads before returning, so requests added afterwards are taken up
     * straight away.
     */
    private RequestQueue newRequestQueue(Context context) {
        BasicNetwork network = new BasicNetwork(new HttpUrlStack());
        RequestQueue queue = new RequestQueue(network);
        queue.start();
        return queue;
    }

    public void sendRequest(Request<?> request) throws ManagerNotInitializedException {
        if (!isInitialized) {
            throw new ManagerNotInitializedException();
        }
        requestQueue.add(request);
    }

    /* package */ void finishRequest(Request<?> request) {
        // Checks for null instead of isInitialized because Request.finish can reach it before
        // init; in that case nothing happens.
        if (requestQueue != null) {
            requestQueue.finish(request);
        }
    }

    public void cancelAll(Object tag) throws ManagerNotInitializedException {
        if (!isInitialized) {
            throw new ManagerNotInitializedException();
        }
        requestQueue.cancelAll(tag);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public static class ManagerNotInitializedException extends Exception {

    }
}
