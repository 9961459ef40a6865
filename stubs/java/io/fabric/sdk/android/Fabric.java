// Stand-in for Fabric, the crash-report service's start-up: nothing is reported, the kits are logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits; here the service is absent, so it only logs them.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(final Context context, final Kit... kits) {
        for (final Kit kit : kits) {
            Log.d("Fabric", "with " + kit.getClass().getSimpleName());
        }
    }
}
