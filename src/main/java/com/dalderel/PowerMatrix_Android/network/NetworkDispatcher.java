package com.dalderel.PowerMatrix_Android.network;

import android.os.Process;
import android.os.SystemClock;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import java.util.concurrent.BlockingQueue;

/**
 * Provides a thread for performing network dispatch from a queue of requests.
 *
 * Requests added to the specified queue are processed from the network via a specified {@link BasicNetwork}.
 *
 * Resulting responses are posted back to the delivery mechanism specified in the constructor.
 */
final class NetworkDispatcher extends Thread {
    private static final String TAG = "NetworkDispatcher";

    /** The queue of requests to service. */
    private final BlockingQueue<Request<?>> queue;

    /** The network interface for processing requests. */
    private final BasicNetwork network;

    /** For posting responses and errors. */
    private final ResponseDelivery delivery;

    /** Used for telling the dispatcher to die. */
    private volatile boolean quit = false;

    /**
     * Creates a new network dispatcher thread. You must call {@link #start()} in order to begin processing.
     *
     * @param queue
     *            Queue of incoming requests for triage
     * @param network
     *            BasicNetwork interface for processing requests
     * @param delivery
     *            Delivery interface for posting responses and errors
     */
    NetworkDispatcher(BlockingQueue<Request<?>> queue, BasicNetwork network, ResponseDelivery delivery) {
        this.queue = queue;
        this.network = network;
        this.delivery = delivery;
    }

    /**
     * Forces this dispatcher to quit immediately. If any requests are still in the queue, they are not guaranteed to be
     * processed.
     */
    void quit() {
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        // Background priority keeps the dispatcher threads from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            // Taken before take(), so the time reported on errors includes time spent blocked
            // waiting for a request, not just the network call.
            long startTimeMs = SystemClock.elapsedRealtime();
            Request<?> request;
            try {
                // Take a request from the queue.
                request = queue.take();
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quit) {
                    return;
                }
                // An interrupt without quit is ignored and the loop keeps waiting; only quit(),
                // which sets the flag and then interrupts, ends the thread.
                continue;
            }
            try {
                // If the request was cancelled already, do not perform the
                // network request.
                if (request.isCanceled()) {
                    // A cancelled request is removed from the in-flight map and gets no callback
                    // at all, neither response nor error.
                    request.finish();
                    continue;
                }
                // Perform the network request.
                Response networkResponse = network.performRequest(request);
                // Parse the response here on the worker thread.
                networkResponse.setResult(request.parseResponse(networkResponse));
                // Marked before posting, so the flag is already set when the delivery runs.
                request.markDelivered();
                // Post the response back.
                delivery.postResponse(request, networkResponse);

            } catch (NetworkError error) {
                error.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                delivery.postError(request, error);
            } catch (Exception e) {
                // Any other failure, including runtime exceptions from performRequest, is wrapped.
                // The caller then always gets an error callback and the thread keeps running.
                DebugLog.e(TAG, "Unhandled exception %s", e.toString());
                NetworkError networkError = new NetworkError(e);
                networkError.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                delivery.postError(request, networkError);
            }
        }
    }
}
