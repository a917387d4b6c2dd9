package com.inter.firesdklib.download.listener;

import com.inter.firesdklib.download.segment.DownloadTaskInfo;

/**
 * Download events, called on the main thread. The codes are DownloaderManager's.
 */
public interface DownloadListener {
    /**
     * outcome 1 failed, 2 the task exists already (task is the stored one), 3 created and queued.
     */
    void notifyTaskCreated(DownloadTaskInfo task, int outcome);

    /**
     * code 8 deleted, 6 delete failed, 7 no such task (task is null).
     */
    void notifyTaskDeleted(DownloadTaskInfo task, int code);

    /**
     * The file size is known and the segments start.
     */
    void notifyTaskStarted(DownloadTaskInfo task);

    /**
     * The task changed to state; the task object may already hold a later state.
     */
    void notifyStateChanged(DownloadTaskInfo task, int state);

    void notifyProgress(DownloadTaskInfo task, int downloadSize);
}
