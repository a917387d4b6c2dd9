package com.inter.firesdklib.util;

import android.content.Context;

/**
 * The SDK's own preferences file: the device id and "download_count", which DownloadScheduler
 * listens to.
 */
public class PrefUtils {

    public static final String prefsName = "nineapps";

    /**
     * Returns null when the key is unset.
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
