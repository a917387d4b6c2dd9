/*
 * Keeps one shared list of connectivity observers. It registers a receiver for CONNECTIVITY_ACTION
 * when the first observer joins and unregisters it when the last one leaves. The receiver compares
 * each broadcast with the last known state and calls every observer only on a real change.
 */
package com.inter.firesdklib.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its observers when the network comes back or goes. It listens to connectivity changes
 * only while it has observers.
 */
public class DownloadObservable {

    private static DownloadObservable instance;

    private final List<DownloadObserver> observers = new ArrayList<DownloadObserver>();
    private Context context;
    /**
     * The last known state. It is seeded when the receiver is registered, so the first broadcast
     * does not count as a change.
     */
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = NetworkUtils.getActiveNetwork(context);
            boolean nowConnected = info != null && info.isConnected();
            // The sticky broadcast at registration, and repeats of the same state, change nothing.
            if (nowConnected == connected) {
                return;
            }
            connected = nowConnected;
            // Iterates over a copy so an observer can unregister from inside its own callback.
            for (DownloadObserver observer : new ArrayList<DownloadObserver>(observers)) {
                if (connected) {
                    observer.onNetworkConnected(info.getType());
                } else {
                    observer.onNetworkLost();
                }
            }
        }
    };

    public static synchronized DownloadObservable getInstance() {
        if (instance == null) {
            instance = new DownloadObservable();
        }
        return instance;
    }

    public synchronized void registerObserver(DownloadObserver observer) {
        // The receiver and the seed state are set up only when moving from zero observers to one.
        if (observers.isEmpty() && SdkState.appContext != null) {
            context = SdkState.appContext;
            connected = NetworkUtils.isNetworkConnected(context);
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // A second registration of the same observer is ignored, so it is notified once per
        // change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregisterObserver(DownloadObserver observer) {
        observers.remove(observer);
        // context doubles as the flag that the receiver is registered, which keeps
        // unregisterReceiver from running twice.
        if (observers.isEmpty() && context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }
}
