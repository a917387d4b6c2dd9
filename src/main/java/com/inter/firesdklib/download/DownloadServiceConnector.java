/*
 * Lazily built singleton that binds DownloadService with the application context from SdkState and
 * keeps the service instance returned through its binder. Each time the connection is made it
 * resumes all paused downloads; getService returns null before that and after a disconnection.
 */
package com.inter.firesdklib.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.util.StatLog;

/**
 * 下载服务绑定类
 */
public class DownloadServiceConnector {

    private static DownloadServiceConnector instance = null;

    public DownloadService getService() {
        return service;
    }

    private DownloadService service;

    /**
     * Read once when the singleton is built; if SdkState.appContext is still null then,
     * bindService returns without binding.
     */
    private Context context = SdkState.appContext;

    boolean bound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            StatLog.logVerbose("onServiceConnected");
            Log.e("", "->> " + binder.getClass().getSimpleName());
            DownloadService.DownloadBinder typeBinder = (DownloadService.DownloadBinder) binder;
            service = typeBinder.getService();
            bound = true;
            // Runs on every connection, including a reconnection after the service process
            // restarts.
            service.resumeAllPaused();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            StatLog.logVerbose("onServiceDisconnected");
            bound = false;
            service = null;
        }
    };

    public static DownloadServiceConnector getInstance() {
        if (instance == null) {
            synchronized (DownloadServiceConnector.class) {
                if (instance == null) {
                    instance = new DownloadServiceConnector();
                }
            }
        }
        return instance;
    }

    private DownloadServiceConnector() {
    }

    public void bindService() {
        if (context == null) {
            return;
        }
        StatLog.logVerbose("bindDownloadService");
        Intent intent = new Intent(context, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed; the result arrives later through
        // connection, not from this call.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
