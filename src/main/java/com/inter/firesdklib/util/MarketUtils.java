package com.inter.firesdklib.util;

import com.inter.firesdklib.core.SdkState;

public class MarketUtils {

    public static boolean isMarketUrl(String url) {
        return url != null && url.startsWith("market://");
    }

    /**
     * On the Google Play channel apps are opened in Google Play instead of being downloaded.
     */
    public static boolean isMarketChannel() {
        return GpPrefs.shouldUseGp(SdkState.appContext);
    }
}
