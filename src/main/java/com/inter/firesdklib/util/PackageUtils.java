/*
 * Holds helpers that check for Google Play and start activities without crashing when no app
 * handles the intent.
 */
package com.inter.firesdklib.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class PackageUtils {

    public static boolean isGooglePlayAvailable(Context context) {
        // Delegates to AppUtils.isPlayStoreInstalled.
        return AppUtils.isPlayStoreInstalled(context);
    }

    /**
     * Returns false instead of throwing when nothing handles the intent.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            StatLog.logError("PackageUtils", "no activity for " + intent);
            return false;
        }
    }
}
