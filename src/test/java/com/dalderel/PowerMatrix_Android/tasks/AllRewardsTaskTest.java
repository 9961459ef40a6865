package com.dalderel.PowerMatrix_Android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dalderel.PowerMatrix_Android.model.AllUserRewards;
import com.dalderel.PowerMatrix_Android.model.RewardItem;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.realm.PMTRealmDefines;
import com.google.gson.JsonParser;
import com.jalvaren.sdk.Utils.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;
import localcloud.LocalCloud;
import testsupport.Idle;

/**
 * The rewards inbox: REDEEMING rewards first, then the rest by expiry; with a customer key, that
 * customer's rewards (so ordered) come before the others (so ordered, a redeeming one first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AllRewardsTaskTest {

    @Test
    public void inboxListsRedeemingFirstThenByExpiryOptionallyByCustomer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalCloud cloud = LocalCloud.start();
        cloud.reset();
        // What the app has done by the time the inbox opens: the SDK holds the account the cloud
        // issued, Realm and the network are set up.
        String accountId = JsonParser.parseString(LocalCloud.post("/sdk/addAccount",
                "{\"APP_ID\":\"powermatrix-android\",\"APP_KEY\":\"local-app-key-1\",\"BUNDLE_ID\":\"inbox-test\"}"))
                .getAsJsonObject().get("ACCOUNT_ID").getAsString();
        DataStorage.getInstance().init(context);
        DataStorage.getInstance().setAccountId(accountId);
        Realm.init(context);
        Realm.setDefaultConfiguration(PMTRealmDefines.DEFAULT_CONFIG);
        if (!NetworkManager.getInstance().isInitialized()) {
            NetworkManager.getInstance().init(context, true);
        }
        // The espresso (Harbour, any time) is being redeemed; the winter voucher (Grand Mall)
        // expired in 2020; the happy hour (Old Mill) and the cake (Harbour) expire in 2035.
        String sn = cloud.account(accountId).rewards.get(0).sn;
        LocalCloud.post("/app/rewardAction", "{\"ACCOUNT_ID\":\"" + accountId
                + "\",\"REWARD_ID\":\"RW-ESPRESSO\",\"USER_REWARD_SN\":\"" + sn + "\",\"ACTION\":\"REDEEMING\"}");
        try {
            List<String> all = inbox(context, null);
            assertEquals(List.of("RW-ESPRESSO", "RW-WINTER"), all.subList(0, 2));
            assertEquals(Set.of("RW-HAPPYHOUR", "RW-FLASH"), Set.copyOf(all.subList(2, 4)));
            assertEquals(4, all.size());

            assertEquals(List.of("RW-ESPRESSO", "RW-FLASH", "RW-WINTER", "RW-HAPPYHOUR"), inbox(context, "HARBOUR"));
            // The customer's group comes before a redeeming reward, which still leads the others.
            assertEquals(List.of("RW-HAPPYHOUR", "RW-ESPRESSO", "RW-WINTER", "RW-FLASH"), inbox(context, "MILLPUB"));
        } finally {
            cloud.reset();
        }
    }

    /** The reward ids of the inbox the task builds, in its order. */
    private static List<String> inbox(Context context, String customerKey) {
        AtomicReference<AllUserRewards> result = new AtomicReference<>();
        AllRewardsTask task = new AllRewardsTask();
        task.setListener(new ITask.Listener<AllUserRewards>() {
            @Override
            public void onDataReady(AllUserRewards rewards) {
                result.set(rewards);
            }

            @Override
            public void onTaskCanceled() {
            }
        });
        Bundle args = new Bundle();
        args.putString(AllRewardsTask.ARG_CUSTOMER_KEY, customerKey);
        task.execute(context, args);
        assertTrue(Idle.until(() -> result.get() != null, 10000));
        assertTrue(result.get().isValid());
        List<String> ids = new ArrayList<>();
        for (RewardItem item : result.get().getAllRewards()) {
            ids.add(item.getId());
        }
        return ids;
    }
}
