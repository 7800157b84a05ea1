/*
 * Thin wrappers over android.util.Log that put every SDK message under the same tag.
 */
package com.privebex.sdk.core;

import android.util.Log;

/** The SDK's log, under one tag. */
public final class SdkLogger {
    private static final String TAG = "PrivebexSdk";

    private SdkLogger() {}

    public static void i(String message) { Log.i(TAG, message); }

    public static void w(String message) { Log.w(TAG, message); }

    public static void e(String message, Throwable t) { Log.e(TAG, message, t); }
}
