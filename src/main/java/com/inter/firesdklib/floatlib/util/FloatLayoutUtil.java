package com.inter.firesdklib.floatlib.util;

import android.app.Activity;

public class FloatLayoutUtil {

    /**
     * The ball's top in the activity's content: the 85 dp ball centred on the screen's middle.
     */
    public static int calculateOffset(Activity activity, int screenHeight) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.max(0, screenHeight / 2 - (int) (85 / 2f * density));
    }
}
