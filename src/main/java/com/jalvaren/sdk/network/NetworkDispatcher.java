/*
 * Worker thread that takes requests from the shared queue one at a time, runs each through
 * BasicNetwork, parses the result and passes success or error to ResponseDelivery. quit() sets a
 * volatile flag and interrupts the thread. The flag is checked only when the blocking take is
 * interrupted, so an interrupt without quit is ignored and waiting resumes.
 */
package com.jalvaren.sdk.network;

import android.os.Process;
import android.os.SystemClock;

import com.jalvaren.sdk.PMTLog;

import java.util.concurrent.BlockingQueue;

@SuppressWarnings("WeakerAccess")
final class NetworkDispatcher extends Thread {

    private static final String TAG = NetworkDispatcher.class.getSimpleName();
    private final BlockingQueue<Request<?>> queue;
    @SuppressWarnings("FieldCanBeLocal")
    private final BasicNetwork network;
    private final ResponseDelivery delivery;
    private volatile boolean quit = false;

    NetworkDispatcher(BlockingQueue<Request<?>> queue, BasicNetwork network, ResponseDelivery delivery) {
        this.queue = queue;
        this.network = network;
        this.delivery = delivery;
    }

    void quit() {
        this.quit = true;
        this.interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            // Set before take(), so the network time recorded on errors includes the time spent
            // waiting for the request.
            long startTimeMs = SystemClock.elapsedRealtime();
            Request request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                if (this.quit)
                    return;
                continue;
            }
            try {
                // Canceled requests are finished and skipped without any delivery.
                if (request.isCanceled()) {
                    request.finish();
                    continue;
                }
                Response data = this.network.performRequest(request);
                Object result = request.parseResponse(data);
                data.setResult(result);
                // Marked delivered only after parsing succeeds; if parsing throws, this step is
                // skipped and the failure is reported as an error below.
                request.markDelivered();
                delivery.postResponse(request, data);
            } catch (NetworkError e) {
                e.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                delivery.postError(request, e);
            } catch (Exception e) {
                // Any other exception, such as one from parseResponse, is wrapped so the error
                // listener still hears about the failure.
                PMTLog.e(TAG, "Unhandled exception %s", e.toString());
                NetworkError newError = new NetworkError(e);
                newError.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                delivery.postError(request, newError);
            }
        }
    }
}
