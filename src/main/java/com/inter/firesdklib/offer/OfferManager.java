package com.inter.firesdklib.offer;

import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.util.StatLog;

/**
 * STAND-IN: offers come from the ad network, which this SDK does not include. This stand-in only
 * logs each request, so the download flow that asks for offers runs.
 */
public class OfferManager {

    private static final OfferManager instance = new OfferManager();

    public static OfferManager getInstance() {
        return instance;
    }

    public void fetchOffers(ApkAppInfo app) {
        StatLog.logInfo("OfferManager", "fetchOffers " + app.getPackageName() + ": no ad network in this build");
    }
}
