/*
 * Reads a channel value and two flags from the SDK's private preferences file to decide whether
 * the Play Store path applies. The static block reads the enable flag once, when the class loads,
 * using SdkState.appContext. So that context must be set before first use, and later changes to
 * the flag are not seen. With nothing stored and channel "555", shouldUseGp returns true.
 */
package com.inter.firesdklib.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.inter.firesdklib.core.SdkState;

@SuppressLint("NewApi")
public class GpPrefs {

    static int gpEnabled;

    static {
        gpEnabled = getGpEnableFlag(SdkState.appContext);
    }

    public static String getAppNature(Context context) {
        // When the SDK channel does not match the stored value, "5" is returned; when it matches,
        // the stored "appNature" is returned, with "0" as the default.
        if (SdkState.channel.equalsIgnoreCase(getGpAppValue(context))) {
            return context
                    .getSharedPreferences("9apps_sp", Context.MODE_PRIVATE)
                    .getString("appNature",
                            "0");
        }else {
            return "5";
        }

    }

    public static boolean shouldUseGp(Context context) {
        if (!SdkState.channel.equalsIgnoreCase(getGpAppValue(context))) {
            return false;
        }
        // A flag of 0, which is also the default when unset, means "use it" without checking
        // appNature.
        if (gpEnabled == 0){
            return true;
        }
        return getAppNature(context).equals("0");
    }

    public static String getGpAppValue(Context context) {
        return context
                .getSharedPreferences("9apps_sp", Context.MODE_PRIVATE).getString("gp_app_", "555");
    }

    public static int getGpEnableFlag(Context context) {
        return context
                .getSharedPreferences("9apps_sp", Context.MODE_PRIVATE)
                .getInt("gp_app_gpenable", 0);
    }

}
