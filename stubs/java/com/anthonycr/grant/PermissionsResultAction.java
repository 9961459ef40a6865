// Small working replacement for Grant's PermissionsResultAction (the Grant permissions library is
// served by no registry here).
package com.anthonycr.grant;

/**
 * Hears, once, how a permission request ended: all granted, or the first permission denied.
 */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
