package com.inter.firesdklib.manager;

/**
 * Hears connectivity through DownloadObservable.
 */
public interface DownloadObserver {
    /**
     * The network is connected again; networkType is a ConnectivityManager TYPE_ value.
     */
    void onNetworkConnected(int networkType);

    /**
     * The network is lost.
     */
    void onNetworkLost();
}
