package com.dalderel.PowerMatrix_Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;

public class RegionMonitoringReceiver extends BroadcastReceiver {

    public static final String TAG = RegionMonitoringReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent i) {

        DebugLog.d(TAG, "Got region entered event");

        // 0 is the default for a missing extra and is treated as "no location". Valid ids are
        // passed on in hex as every other path formats them, e.g. 255 becomes "0000FF".
        int locationId = i.getIntExtra("com.jalvaren.sdk.LOCATION_ID", 0);
        if (locationId != 0) {
            /*get location id and start updating the venue*/
            DebugLog.d(TAG, String.format("Got a valid location id: %d, can start update" , locationId));
            UpdateVenueLocationDataService.startUpdate(context.getApplicationContext(), String.format("%06X", locationId));
        }

    }


}
