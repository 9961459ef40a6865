package com.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvaren.sdk.Utils.DataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
        SdkCallbacks.cloudAt(SdkCallbacks.SDK_URLS);
    }

    @Test
    public void initAddsTheAccountThenStoresTheSdkSettings() {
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
        assertEquals("init failed 1", sdk.init("not-our-key"));

        SdkCallbacks.cloudAt("http://localhost:18079/sdk/");
        assertEquals("init failed 2", sdk.init("local-app-key-1"));
    }
}
