package com.jalvaren.sdk.bluetoothle;

import android.content.Context;

/**
 * Package-private fields set by callers before setScanParameters.
 */
public class BleScannerParams {
    Context context = null;
    // Scan duration, in milliseconds
    int scanDurationMs = 0;
    // Power save mode, defaults to false
    boolean powerSaveMode = false;

    BleScannerParams() {}
}
