package com.inter.firesdklib.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide SDK state that the host app sets before it uses the SDK.
 */
public class SdkState {

    /**
     * The host's application context. Most SDK classes read it and do nothing while it is null.
     */
    public static Context appContext;

    /**
     * The host's channel name. GpPrefs compares it with the stored Google Play channel, so it is
     * never null.
     */
    public static String channel = "";

    /**
     * How often the ad has been shown. At 1 a tap on the ad dialog opens Google Play.
     */
    public static int showCount;

    /**
     * Posts to the main looper, so the runnable runs later even when called on the main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
