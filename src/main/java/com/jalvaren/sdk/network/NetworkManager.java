/*
 * Process-wide holder of one RequestQueue built over BasicNetwork and HttpUrlStack. Callers reach
 * the single instance only through getInstance, which creates and starts the queue before
 * returning, so sendRequest always finds a queue.
 */
package com.jalvaren.sdk.network;

import android.content.Context;

import com.jalvaren.sdk.PMTLog;

final class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();

    private static final NetworkManager NETWORK_MANAGER_INST = new NetworkManager();
    private RequestQueue requestQueue = null;

    /**
     * The first call starts the queue and later calls reuse it; both kinds of queue are built
     * alike.
     */
    static NetworkManager getInstance(Context context, boolean trustAllCerts) {

        if (NETWORK_MANAGER_INST.requestQueue != null) {
            return NETWORK_MANAGER_INST;
        }
        if (trustAllCerts) {
            NETWORK_MANAGER_INST.requestQueue = newTrustAllRequestQueue(context);
        } else {
            NETWORK_MANAGER_INST.requestQueue = newRequestQueue(context);
        }

        return NETWORK_MANAGER_INST;
    }

    private NetworkManager() {

    }

    /**
     * Starts the queue before handing it back, so getInstance never stores an unstarted queue.
     */
    private static RequestQueue newTrustAllRequestQueue(Context context) {
        HttpUrlStack stack = new HttpUrlStack();
        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(network);
        queue.start();
        return queue;
    }

    private static RequestQueue newRequestQueue(Context context) {
        BasicNetwork network = new BasicNetwork(new HttpUrlStack());
        RequestQueue queue = new RequestQueue(network);
        queue.start();
        return queue;
    }

    void sendRequest(Request<?> request) {
        requestQueue.add(request);
    }

}
