// Small working replacement for Grant's PermissionsManager (the Grant permissions library is
// served by no registry here): checks permissions with the platform and asks the user for the
// manifest's dangerous ones.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests the manifest's dangerous permissions that are not yet granted. The host activity
 * passes the user's answer to notifyPermissionsChange, which settles every request waiting on
 * those permissions.
 */
public final class PermissionsManager {

    private static final String TAG = "PermissionsManager";

    private static final int REQUEST_CODE = 1;

    private static final PermissionsManager INSTANCE = new PermissionsManager();

    /**
     * The requests waiting for an answer, each with the permissions still unanswered.
     */
    private final List<PendingRequest> pendingRequests = new ArrayList<>();

    private PermissionsManager() {
    }

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    public static boolean hasPermission(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the manifest's dangerous permissions not yet granted. With none to ask,
     * the action hears onGranted at once.
     */
    public void requestAllManifestPermissionsIfNecessary(final Activity activity, final PermissionsResultAction action) {
        final Set<String> missing = new LinkedHashSet<>();
        for (final String permission : getManifestDangerousPermissions(activity)) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pendingRequests.add(new PendingRequest(action, missing));
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Settles the waiting requests with the user's answer: a request hears onDenied for the first
     * of its permissions denied, or onGranted once all of them are granted.
     */
    public void notifyPermissionsChange(final String[] permissions, final int[] results) {
        final List<PendingRequest> settled = new ArrayList<>();
        final Iterator<PendingRequest> iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            final PendingRequest request = iterator.next();
            for (int i = 0; i < permissions.length && i < results.length && request.denied == null; i++) {
                if (request.waitingFor.remove(permissions[i]) && results[i] != PackageManager.PERMISSION_GRANTED) {
                    request.denied = permissions[i];
                }
            }
            if (request.denied != null || request.waitingFor.isEmpty()) {
                iterator.remove();
                settled.add(request);
            }
        }
        // Called after the walk, so an action may start a new request.
        for (final PendingRequest request : settled) {
            if (request.denied != null) {
                request.action.onDenied(request.denied);
            } else {
                request.action.onGranted();
            }
        }
    }

    private static List<String> getManifestDangerousPermissions(final Context context) {
        final List<String> dangerous = new ArrayList<>();
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (final String permission : packageInfo.requestedPermissions) {
                    if (isDangerous(packageManager, permission)) {
                        dangerous.add(permission);
                    }
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Cannot read the manifest permissions of " + context.getPackageName());
        }
        return dangerous;
    }

    /**
     * A permission the phone does not define counts as dangerous: asking is left to the phone,
     * which refuses what it cannot grant.
     */
    private static boolean isDangerous(final PackageManager packageManager, final String permission) {
        try {
            final PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (final PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    private static final class PendingRequest {

        final PermissionsResultAction action;

        final Set<String> waitingFor;

        /**
         * The first permission the user denied, if any.
         */
        String denied;

        PendingRequest(final PermissionsResultAction action, final Set<String> waitingFor) {
            this.action = action;
            this.waitingFor = waitingFor;
        }
    }
}
