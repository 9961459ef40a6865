package com.jalvaren.sdk.network;

import android.content.Context;

import com.jalvaren.sdk.PMTLog;

final class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Single shared instance; requestQueue is null until getInstance runs, so sendRequest needs
     * getInstance first.
     */
    private static final NetworkManager NETWORK_MANAGER_INST = new NetworkManager();
    private RequestQueue requestQueue = null;

    /**
     * Every call replaces the queue with a newly started one; the earlier queue is not stopped
     * here.
     */
    static NetworkManager getInstance(Context context, boolean trustAllCerts) {

        if (trustAllCerts) {
            NETWORK_MANAGER_INST.requestQueue = newTrustAllRequestQueue(context);
        } else {
            NETWORK_MANAGER_INST.requestQueue = newRequestQueue(context);
        }

        return NETWORK_MANAGER_INST;
    }

    private NetworkManager() {

    }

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
