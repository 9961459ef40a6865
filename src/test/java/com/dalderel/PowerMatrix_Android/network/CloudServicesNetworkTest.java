/*
 * Tests the app's CloudServices network path against the local cloud, both through a named cloud
 * call and through raw requests aimed at chosen URLs. setUp resets the cloud and initializes the
 * NetworkManager singleton before each test. The callbacks write into the volatile fields answer,
 * error and deliveredOn, and the test thread polls those fields with Idle.until. awaitError clears
 * error after reading it, so a test can send several requests one after another. requestsInQueue
 * reads the request queue's private map through reflection to check that every request was removed
 * once it finished.
 */
package com.dalderel.PowerMatrix_Android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import localcloud.LocalCloud;
import testsupport.Idle;

/**
 * The app's network layer under CloudServices, over HTTP to the local cloud: answers are parsed and
 * delivered on the main thread, failures go to the error listener, and every request is finished.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudServicesNetworkTest {
    private Application app;
    /**
     * These are written by the listeners and read by the test thread, so they are volatile to make
     * each write visible to the polling thread.
     */
    private volatile Object answer;
    private volatile INetworkListeners.INetworkError error;
    private volatile Thread deliveredOn;

    @Before
    public void setUp() {
        // Resetting puts the cloud back to its starting data, so changes made by an earlier test
        // do not leak into this one.
        LocalCloud.start().reset();
        app = RuntimeEnvironment.getApplication();
        // As LaunchActivity does.
        NetworkManager.getInstance().init(app.getApplicationContext(), true);
    }

    @Test
    public void aCloudCallDeliversTheParsedAnswerOnTheMainThread() {
        CloudServices.venueDetails(app, null, "120001", e -> error = e, response -> {
            answer = response;
            deliveredOn = Thread.currentThread();
        });

        // The wait ends on either outcome, so a failed call does not hold the test for the full
        // 10000 ms.
        assertTrue(Idle.until(() -> answer != null || error != null, 10000));
        ResVenueDetails venue = (ResVenueDetails) answer;
        assertEquals("Harbour Cafe", venue.venueName);
        assertEquals(7, venue.weekSchedule.length);
        // Compares thread identity: the listener must have run on the main looper's thread, not on
        // a network thread.
        assertSame(Looper.getMainLooper().getThread(), deliveredOn);
        // An empty map shows that the finished request was removed from the queue.
        assertEquals(0, requestsInQueue());
    }

    @Test
    public void errorsReachTheErrorListenerAndTimeoutsAreRetriedOnce() throws Exception {
        // The local cloud has no such call, so it answers 404, which the error reports as "Client
        // Error".
        send("http://localhost:" + LocalCloud.PORT + "/app/noSuchCall");
        INetworkListeners.INetworkError notFound = awaitError();
        assertEquals("Client Error", notFound.getMessage());
        assertEquals(404, notFound.getStatusCode());

        // The test relies on nothing listening on port 18079, so the connection fails before any
        // HTTP status exists.
        send("http://localhost:18079/app/venueDetails");
        INetworkListeners.INetworkError noConnection = awaitError();
        assertEquals("No Connection", noConnection.getMessage());
        // No answer came, so there is no status code.
        assertEquals(0, noConnection.getStatusCode());

        // A server that takes the calls and never answers.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The list is synchronized because the accepting thread adds to it while the test
            // thread later reads its size.
            List<Socket> calls = Collections.synchronizedList(new ArrayList<>());
            Thread accepting = new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted socket is kept open and never written to, so the client's
                        // read times out. Closing the server socket at the end of the try block
                        // makes accept throw, which ends the loop.
                        calls.add(silent.accept());
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            accepting.start();
            send("http://localhost:" + silent.getLocalPort() + "/app/venueDetails");
            assertTrue(awaitError().getCause() instanceof SocketTimeoutException);
            // Two connections mean the first attempt plus exactly one retry after the timeout.
            assertEquals(2, calls.size());
            for (Socket call : calls) {
                call.close();
            }
        }
        assertEquals(0, requestsInQueue());
    }

    /**
     * Builds the request by hand instead of through a named CloudServices call, so the URL can
     * point at any server. The listeners set the same fields as the named call does.
     */
    private void send(String url) {
        RequestWrapper.RequestData<ResVenueDetails> data = new RequestWrapper.RequestData<>();
        data.method = "POST";
        data.url = url;
        data.body = "{\"LOCATION_ID\":\"120001\"}";
        data.resDataClass = ResVenueDetails.class;
        data.listener = response -> answer = response;
        data.errorListener = e -> error = e;
        CloudServices.sendRequest(data, null);
    }

    private INetworkListeners.INetworkError awaitError() {
        // This allows 15000 ms, longer than the success test, and the result of Idle.until is not
        // checked here.
        Idle.until(() -> error != null || answer != null, 15000);
        assertNull(answer);
        INetworkListeners.INetworkError reported = error;
        // Clearing error lets the next send in the same test be awaited from a fresh state.
        error = null;
        return reported;
    }

    private int requestsInQueue() {
        // This depends on the private field names requestQueue and currentRequestsBySeqId.
        // Renaming either field makes the reflective lookup fail.
        Object queue = ReflectionHelpers.getField(NetworkManager.getInstance(), "requestQueue");
        return ((Map<?, ?>) ReflectionHelpers.getField(queue, "currentRequestsBySeqId")).size();
    }
}
