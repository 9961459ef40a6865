package com.dalderel.PowerMatrix_Android.network;

/**
 * RequestQueue's default implementation is an ExecutorDelivery built on a main-looper Handler.
 */
interface ResponseDelivery {
    /**
     * Delivers a response from the network.
     */
    void postResponse(Request<?> request, Response response);

    /**
     * Delivers a response from the network. The provided Runnable will be executed after delivery.
     */
    public void postResponse(Request<?> request, Response response, Runnable runnable);

    /**
     * Posts an error for the given request.
     */
    public void postError(Request<?> request, NetworkError error);
}
