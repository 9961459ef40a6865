// Stand-in for the Crashlytics kit of the crash-report service.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash-report kit; it reports nothing.
 */
public class Crashlytics extends Kit {
}
