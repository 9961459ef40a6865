/*
 * Hands results to a Handler: every post wraps the request, a Response and an optional follow-up
 * Runnable in a DeliveryRunnable that runs on the handler's thread. An error travels as an empty
 * Response with only the error set, so one runnable serves both paths by checking isSuccess. On
 * that thread the listener call comes first, then the extra Runnable, then request.finish.
 */
package com.dalderel.PowerMatrix_Android.network;

import android.os.Handler;

/**
 * Delivers results on the handler's thread (the main thread for RequestQueue): the parsed result
 * to the request's listener, or the error to its error listener, then finishes the request.
 */
final class ExecutorDelivery implements ResponseDelivery {

    private final Handler handler;

    ExecutorDelivery(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void postResponse(Request<?> request, Response response) {
        postResponse(request, response, null);
    }

    @Override
    public void postResponse(Request<?> request, Response response, Runnable runnable) {
        handler.post(new DeliveryRunnable(request, response, runnable));
    }

    @Override
    public void postError(Request<?> request, NetworkError error) {
        Response response = new Response();
        response.setError(error);
        handler.post(new DeliveryRunnable(request, response, null));
    }

    private static final class DeliveryRunnable implements Runnable {
        private final Request request;
        private final Response response;
        private final Runnable runnable;

        DeliveryRunnable(Request<?> request, Response response, Runnable runnable) {
            this.request = request;
            this.response = response;
            this.runnable = runnable;
        }

        /**
         * The request field is a raw Request, so getResult's value is passed to deliverResponse
         * unchecked.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            if (response.isSuccess()) {
                request.deliverResponse(response.getResult());
            } else {
                request.deliverError(response.getError());
            }
            // Only the three-argument postResponse supplies this runnable; it runs after the
            // listener and before finish.
            if (runnable != null) {
                runnable.run();
            }
            request.finish();
        }
    }
}
