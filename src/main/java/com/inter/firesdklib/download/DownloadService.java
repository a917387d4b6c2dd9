/*
 * Bound service that hands its own instance to clients through DownloadBinder and forwards each
 * download command to the shared DownloaderManager. It registers with DownloadObservable in
 * onCreate and unregisters in onDestroy, so while it lives a network connection resumes all paused
 * tasks and a network loss stops every task. onStartCommand also accepts two intent actions, one
 * that starts a task from a URL and one that deletes a task by URL.
 */
package com.inter.firesdklib.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.download.segment.DownloaderManager;
import com.inter.firesdklib.download.segment.WriteManager;
import com.inter.firesdklib.manager.DownloadObservable;
import com.inter.firesdklib.manager.DownloadObserver;
import com.inter.firesdklib.util.FileUtils;
import com.inter.firesdklib.util.MarketUtils;
import com.inter.firesdklib.util.StatLog;

public class DownloadService extends Service implements DownloadObserver {

    /**
     * getService returns this object itself, so the binder serves only clients in the same
     * process, as the cast in DownloadServiceConnector assumes.
     */
    private final IBinder binder = new DownloadBinder();

    private DownloaderManager downloadManager;
    private WriteManager writeManager;

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StatLog.logVerbose("DownloadService:onCreate()");
        downloadManager = DownloaderManager.getInstance();
        writeManager = WriteManager.getInstance();
        // Registration is what makes onNetworkConnected and onNetworkLost fire; onDestroy undoes
        // it.
        DownloadObservable.getInstance().registerObserver(this);
    }

    @Override
    public void onDestroy() {
        DownloadObservable.getInstance().unregisterObserver(this);
        StatLog.logVerbose("DownloadService:onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        StatLog.logVerbose("DownloadService:onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // The URL doubles as task id, and its file name without extension, e.g. "game"
                // from ".../game.apk", becomes both display and package name; with fixed version 1
                // / "1.0.0" and type 0 the saved file is "game_1.0.0_1.apk".
                if (action.equals("action_9appspro_test_download")) {
                    String downloadUrl = intent.getStringExtra("downloadUrl");
                    String displayName = FileUtils.getFileNameWithoutExtension(FileUtils.getUrlFileName(downloadUrl));
                    int sourceType = intent.getIntExtra("downloadResType", 0);

                    DownloadTaskInfo info = new DownloadTaskInfo();
                    info.setTaskId(downloadUrl);
                    info.setDownloadUrl(downloadUrl);
                    info.setDisplayName(displayName);
                    info.setSourceType(sourceType);
                    info.setVersionCode(1);
                    info.setVersionName("1.0.0");
                    info.setPackageName(displayName);
                    startDownload(info);
                } else if (action.equals("action_9appspro_test_delete")) {
                    String downloadUrl = intent.getStringExtra("downloadUrl");
                    // Passes the URL as task id, which matches the id the download action
                    // assigned, with removeFile set to true.
                    removeTask(downloadUrl, true);
                }
            }
        }

        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which the check above handles.
        return Service.START_STICKY;
    }

    public void startDownload(DownloadTaskInfo task) {
        // Starting and resuming are skipped when MarketUtils.isMarketChannel returns true; pausing
        // and removing are not gated this way.
        if (!MarketUtils.isMarketChannel()) {
            downloadManager.createTask(task);
        }
    }

    public void pauseTask(DownloadTaskInfo task) {
        downloadManager.stopTask(task, false);
    }

    public void resumeTask(DownloadTaskInfo task) {
        if (!MarketUtils.isMarketChannel()) {
            downloadManager.resumeTask(task);
        }
    }

    public void removeTask(String taskId, boolean removeFile) {
        downloadManager.deleteTask(taskId, removeFile);
    }

    public void resumeAllPaused() {
        downloadManager.resumeAllPaused();
    }


    @Override
    public void onNetworkConnected(int networkType) {
        downloadManager.resumeAllPaused();
    }


    @Override
    public void onNetworkLost() {
        downloadManager.stopAllTasks();
    }

}
