/*
 * Fans each download event out to every listener registered on one shared instance. Callers
 * register and unregister listeners, and each notify method passes its arguments on unchanged, in
 * registration order, on the caller's own thread.
 */
package com.inter.firesdklib.download.listener;

import com.inter.firesdklib.download.segment.DownloadTaskInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes DownloaderManager's events on to every registered listener.
 */
public class DownloadNotifier implements DownloadListener {

    private static DownloadNotifier instance;

    /**
     * The copy-on-write list lets a listener register or unregister while an event is being
     * delivered, as an activity does in onDestroy. Each loop walks the list as it was when the
     * loop began. Registering the same listener twice makes it hear each event twice, and one
     * unregister call removes one of the copies.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();

    /**
     * Synchronized, so threads that race on the first call still share a single instance.
     */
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
    public void notifyTaskCreated(DownloadTaskInfo task, int outcome) {
        for (DownloadListener listener : listeners) {
            listener.notifyTaskCreated(task, outcome);
        }
    }

    @Override
    public void notifyTaskDeleted(DownloadTaskInfo task, int code) {
        for (DownloadListener listener : listeners) {
            listener.notifyTaskDeleted(task, code);
        }
    }

    @Override
    public void notifyTaskStarted(DownloadTaskInfo task) {
        for (DownloadListener listener : listeners) {
            listener.notifyTaskStarted(task);
        }
    }

    @Override
    public void notifyStateChanged(DownloadTaskInfo task, int state) {
        for (DownloadListener listener : listeners) {
            listener.notifyStateChanged(task, state);
        }
    }

    @Override
    public void notifyProgress(DownloadTaskInfo task, int downloadSize) {
        for (DownloadListener listener : listeners) {
            listener.notifyProgress(task, downloadSize);
        }
    }
}
