/*
 * Runs SDK init against the local cloud and checks its outcome strings, the stored settings, the
 * failure codes, the sharing of network dispatcher threads and the status codes of failed calls.
 * Each test starts from a reset cloud and a new SdkCallbacks object on the plain application.
 */
package com.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.network.NetworkWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import localcloud.LocalCloud;
import testsupport.Idle;

/**
 * SDK init against the local cloud: the account is added, then the SDK settings are stored. The SDK
 * runs in a plain application, as a library does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PMTSdkInitTest {
    private LocalCloud cloud;
    private Application app;
    private SdkCallbacks sdk;

    @Before
    public void setUp() {
        cloud = LocalCloud.start();
        cloud.reset();
        app = RuntimeEnvironment.getApplication();
        sdk = new SdkCallbacks(app);
        // The SDK URL is set again before each test because one test points it at port 18079,
        // where the test expects no cloud.
        SdkCallbacks.cloudAt(SdkCallbacks.SDK_URLS);
    }

    @Test
    public void initAddsTheAccountThenStoresTheSdkSettings() {
        // These changes are made on the cloud before init, so the values read back afterwards can
        // only have come from the cloud.
        cloud.data().sdkSettings.embedded = "YES";
        cloud.data().sdkSettings.ttcParams.put("TTC_MAX_SIGNIFICANT_BEACONS", "3");

        assertEquals("init ok", sdk.init("local-app-key-1"));

        String accountId = PMTSdk.getAccountID(app);
        assertNotNull(cloud.account(accountId));
        assertEquals(0x12, DataStorage.getInstance().getHostId());
        assertTrue(Idle.until(() -> DataStorage.getInstance().shouldTreatAsEmbedded(), 10000));
        assertEquals("3", DataStorage.getInstance().getTTCMaxBeacons());
    }

    @Test
    public void initFailsWithCodeOneForUnknownCredentialsAndTwoWithoutCloud() {
        // An app key the cloud does not know fails with code 1, and a cloud that cannot be reached
        // fails with code 2.
        assertEquals("init failed 1", sdk.init("not-our-key"));

        SdkCallbacks.cloudAt("http://localhost:18079/sdk/");
        assertEquals("init failed 2", sdk.init("local-app-key-1"));
    }

    @Test
    public void cloudCallsShareOneRequestQueue() {
        assertEquals("init ok", sdk.init("local-app-key-1"));
        // Counts the dispatcher threads after the first init. A second init must add none, which
        // shows that it reuses the existing queue.
        long dispatchers = networkThreads();

        assertEquals("init ok", sdk.init("local-app-key-1"));
        assertEquals(dispatchers, networkThreads());
    }

    @Test
    public void aFailedCloudCallGivesItsHttpStatusOrZeroWithoutAnswer() {
        // A call the cloud does not know gives its HTTP 404, and a call that gets no answer gives
        // 0.
        assertEquals(404, statusOfFailedCall(SdkCallbacks.SDK_URLS + "noSuchCall"));
        assertEquals(0, statusOfFailedCall("http://localhost:18079/sdk/settings"));
    }

    /** Sends a request as the SDK's CloudServices does; returns the status its error carries. */
    private int statusOfFailedCall(String url) {
        // The reference stays null until the error listener runs, and Idle.until polls it for that
        // change.
        AtomicReference<Integer> status = new AtomicReference<>();
        NetworkWrapper.RequestData<Object> data = new NetworkWrapper.RequestData<>();
        data.method = NetworkWrapper.POST;
        data.url = url;
        data.body = "{}";
        data.resDataClass = Object.class;
        data.errorListener = e -> status.set(e.getStatusCode());
        NetworkWrapper.sendRequest(app, true, data);
        assertTrue(Idle.until(() -> status.get() != null, 10000));
        return status.get();
    }

    private static long networkThreads() {
        // Counts live threads whose class name exactly matches NetworkDispatcher. Threads of any
        // other class, including subclasses, are not counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.jalvaren.sdk.network.NetworkDispatcher")).count();
    }
}
