package com.inter.firesdklib.util;

import java.util.Locale;

public class FormatUtils {

    /**
     * Bytes as "512B", "12.5KB" or "5.5MB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        }
        return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024.0));
    }

    /**
     * The catalog's 10-point score on a 5-star bar, rounded up to a whole star: 8 gives 4, 9 gives
     * 5.
     */
    public static float ceilHalf(float rateScore) {
        return (float) Math.ceil(rateScore / 2);
    }
}
