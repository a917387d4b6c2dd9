package com.inter.firesdklib.download.listener;

import com.inter.firesdklib.download.segment.DownloadTaskInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes DownloaderManager's events on to every registered listener.
 */
public class DownloadNotifier implements DownloadListener {

    private static DownloadNotifier instance;

    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();

    public static synchronized DownloadNotifier getInstance() {
        if (instance == null) {
            instance = new DownloadNotifier();
        }
        return instance;
    }

    public void register(DownloadListener listener) {
        listeners.add(listener);
    }

    public void unregister(DownloadListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyTaskStart(DownloadTaskInfo task, int outcome) {
        for (DownloadListener listener : listeners) {
            listener.notifyTaskStart(task, outcome);
        }
    }

    @Override
    public void notifyTaskStop(DownloadTaskInfo task, int code) {
        for (DownloadListener listener : listeners) {
            listener.notifyTaskStop(task, code);
        }
    }

    @Override
    public void addTaskListener(DownloadTaskInfo task) {
        for (DownloadListener listener : listeners) {
            listener.addTaskListener(task);
        }
    }

    @Override
    public void notifyTaskFinished(DownloadTaskInfo task, int state) {
        for (DownloadListener listener : listeners) {
            listener.notifyTaskFinished(task, state);
        }
    }

    @Override
    public void notifyProgress(DownloadTaskInfo task, int downloadSize) {
        for (DownloadListener listener : listeners) {
            listener.notifyProgress(task, downloadSize);
        }
    }
}
