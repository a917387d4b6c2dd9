/*
 * Keeps the in-memory maps of download tasks and their segments, backed by TaskDatabase, and moves
 * each task through its state codes. Database writes run in order on one serial executor, so the
 * loads queued by the constructor finish before any work queued later, and listener callbacks are
 * posted to the main thread. createTask inserts a task and queues it with DownloadScheduler, and
 * workers report back through updateFileInfo, updateProgress and updateState. Reaching state 4
 * renames the temp file, clears the segments and moves the task to state 5, and each state write
 * also refreshes the notification counts.
 */
package com.inter.firesdklib.download.segment;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.DownloadPaths;
import com.inter.firesdklib.download.listener.DownloadNotifier;
import com.inter.firesdklib.manager.EventReporter;
import com.inter.firesdklib.manager.NotificationHelper;
import com.inter.firesdklib.util.AppUtils;
import com.inter.firesdklib.util.FileUtils;
import com.inter.firesdklib.util.MarketUtils;
import com.inter.firesdklib.util.StatLog;
import com.inter.firesdklib.util.StorageUtils;
import com.inter.firesdklib.util.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloaderManager {
    private static volatile DownloaderManager instance = null;

    /**
     * Null until the executor runs loadTaskMap. Until then, getTask and getSegments query the
     * database directly.
     */
    private HashMap<String, DownloadTaskInfo> taskMap = null;
    private HashMap<String, List<DownloadSegment>> segmentMap = null;

    private TaskDatabase database;
    private DownloadNotifier callbacks;
    DownloadScheduler scheduler;
    ThreadPools.SerialExecutor executor;

    /**
     * The three steps are queued in this order on the serial executor, so refreshTaskStates runs
     * after taskMap has been loaded.
     */
    private DownloaderManager() {
        StatLog.logVerbose("DownloaderManager()!@!@@!!@!@@!");

        database = TaskDatabase.getInstance();
        callbacks = DownloadNotifier.getInstance();
        scheduler = DownloadScheduler.getInstance();
        executor = new ThreadPools.SerialExecutor();

        loadTaskMap();
        loadSegments();
        refreshTaskStates();
    }

    public static DownloaderManager getInstance() {
        if (instance == null) {
            synchronized (DownloaderManager.class) {
                if (instance == null) {
                    instance = new DownloaderManager();
                }
            }
        }
        return instance;
    }

    public HashMap<String, DownloadTaskInfo> getTaskMap() {
        return taskMap;
    }

    /**
     * Returns null rather than an empty map while taskMap is still loading. Otherwise it returns a
     * new map without deleted (state 7) and silent tasks, so changing the result does not change
     * taskMap.
     */
    public HashMap<String, DownloadTaskInfo> getActiveTasks() {
        HashMap<String, DownloadTaskInfo> activeTasks = new HashMap<String, DownloadTaskInfo>();
        if (taskMap == null) {
            activeTasks = null;
        } else {

            Iterator<String> iter = taskMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                DownloadTaskInfo task = taskMap.get(key);
                if (task != null && task.getState() != 7 && !task.isSilenceDownload()) {
                    activeTasks.put(key, task);
                }
            }


        }

        return activeTasks;
    }
    
    /**
     * Queries the database on the calling thread, which is the executor right after updateState's
     * write, so the counts include that state. Only state 2 and 5 are counted, skipping state 7
     * and silent tasks.
     */
    public void notifyCounts(){
        HashMap<String, DownloadTaskInfo> tasks = database.queryAllTasks();
        int doingCounts = 0;
        int succededCounts = 0;
        Iterator<Map.Entry<String, DownloadTaskInfo>> iter = tasks.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, DownloadTaskInfo> entry = iter.next();
            String key = entry.getKey();
            DownloadTaskInfo task = tasks.get(key);
            int currentState = task.getState();
            if(task != null && task.getState() != 7 && !task.isSilenceDownload()){
                if (currentState == 5)
                    succededCounts++;

                if (currentState == 2)
                    doingCounts++;
            }

        }

        // The running count is passed first and the completed count second.
        NotificationHelper notif = NotificationHelper.getInstance(SdkState.appContext);
        notif.showDownloadProgress(SdkState.appContext, doingCounts, succededCounts);
    }

    public void loadTaskMap() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, DownloadTaskInfo> map = database.queryAllTasks();
                DownloaderManager.this.taskMap = map;
            }
        });
    }

    /**
     * For each loaded task, states 1 and 2 become paused (6) with error 13. A task whose
     * downloaded size equals a non-zero file size and whose state is not 5 is sent to state 4,
     * which finishes it. Both checks use the state read before any update, so a task can receive
     * both updates, 6 and then 4.
     */
    public void refreshTaskStates() {
        StatLog.logVerbose("modifiedDownloadTaskInfoState");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // taskMap was assigned by loadTaskMap, which was queued earlier on the same
                // executor.
                Iterator<String> iter = taskMap.keySet().iterator();

                while (iter.hasNext()) {
                    String key = iter.next();
                    DownloadTaskInfo task = taskMap.get(key);
                    int currentState = task.getState();
                    //如果任务下载状态处于等待或启动，将状态改为暂停
                    if (currentState == 1
                            || currentState == 2) {
                        updateState(task, 6, 13);
                    }

                    //如果文件大小等于已下载大小
                    if (task.getDownloadSize() == task.getFileSize()
                            && task.getFileSize() != 0) {

                        if (currentState != 5) {
                            updateState(task, 4, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Until this runs, getSegments falls back to querying the database.
     */
    public void loadSegments() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, List<DownloadSegment>> map = database.queryAllSegments();
                DownloaderManager.this.segmentMap = map;
            }
        });
    }


    /**
     * Outcomes passed to notifyTaskCreated: 1 for missing URL, unmounted storage or failed insert;
     * 2 with the existing task when the id is known; 3 on success, followed by startTask. A null
     * task returns with no callback.
     */
    public void createTask(final DownloadTaskInfo task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                StatLog.logInfo("Downloader", "createDownloadTask");
                if (task == null) {
                    StatLog.logVerbose("Downloader", "downloadTaskInfo is null");
                    return;
                }
                if (TextUtils.isEmpty(task.getDownloadUrl())) {
                    dispatchTaskCreated(task, 1);
                    StatLog.logVerbose("Downloader", "downloadUrl is null");
                    return;
                }

                DownloadTaskInfo taskInfoExist = getTask(task.getTaskId());
                if (taskInfoExist != null) {
                    dispatchTaskCreated(taskInfoExist, 2);
                    StatLog.logVerbose("Downloader", task.getDisplayName() + " is exist");
                    return;
                }

                if (!StorageUtils.isExternalStorageMounted()) {
                    dispatchTaskCreated(task, 1);
                    return;
                }

                // Paths are built only after the task is known to be new and storage is mounted,
                // so every stored task has both paths set.
                task.setFilePath(DownloadPaths.buildFilePath(task));
                task.setTempPath(DownloadPaths.buildTempPath(task));

                task.setCreateTime(System.currentTimeMillis());

                // insertTask signals success with 0, the same convention the other database calls
                // here follow. Only on success is the task put in the map and started.
                int result = database.insertTask(task);

                if (result == 0) {
                    taskMap.put(task.getTaskId(), task);
                    dispatchTaskCreated(task, 3);
                    if(!task.isSilenceDownload())
                        EventReporter.reportDownloadStart(task.getPackageName());
                    StatLog.logInfo("Downloader", task.getDisplayName() + " is create successful");
                    // Runs on the executor thread. It queues the task with the scheduler and, if
                    // the scheduler accepts it, moves the task to state 1.
                    startTask(task);
                } else {
                    dispatchTaskCreated(task, 1);
                    StatLog.logVerbose("Downloader", task.getDisplayName() + " is create fail");
                }
            }
        });
    }

    public void deleteTask(String taskId, boolean all) {
        DownloadTaskInfo task = getTask(taskId);
        deleteTask(task, all);
    }

    /**
     * Codes passed to notifyTaskDeleted: 8 deleted, 6 database delete failed, 7 task not found.
     * State 7 is set first, so lists hide the task even if later steps fail. Files are removed
     * only after the row delete succeeds.
     */
    public void deleteTask(final DownloadTaskInfo task, final boolean all) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    StatLog.logInfo("Downloader", "deleteDownloadTask");
                    // Queued or running tasks get a quiet stopTask call before their row and files
                    // are removed.
                    if (task.isActive()) {
                        stopTask(task.getTaskId(), true);
                    }
                    updateState(task, 7, 0);
                    int result = DownloaderManager.this.database.deleteTask(task.getTaskId());
                    if (result == 0) {
                        task.deleteFiles(all);
                        result = DownloaderManager.this.database.deleteSegments(task.getTaskId());
                        if (result == 0) {

                            DownloaderManager.this.segmentMap.remove(task.getTaskId());
                        }

                        // The row is gone already, so the task leaves the map and can be created again.
                        DownloaderManager.this.taskMap.remove(task.getTaskId());
                        StatLog.logVerbose("DownloadTaskChangeTag.DELETE_DTASK_SUCCESS");
                        dispatchTaskDeleted(task, 8);
                    } else {
                        StatLog.logVerbose("DownloadTaskChangeTag.DELETE_DTASK_FAILED");
                        dispatchTaskDeleted(task, 6);
                    }


                } else {
                    StatLog.logVerbose("DownloadTaskChangeTag.DELETE_DTASK_NOT_EXIST");
                    dispatchTaskDeleted(null, 7);
                }
            }
        });

    }


    /**
     * Reads the map once it is loaded, and otherwise queries the database on the calling thread.
     */
    public DownloadTaskInfo getTask(String taskId) {
        return taskMap != null ? taskMap.get(taskId) : database.queryTask(taskId);
    }

    public List<DownloadSegment> getSegments(String taskId) {
        return segmentMap != null ? segmentMap.get(taskId) : database.querySegments(taskId);
    }

    public void stopTask(String taskId, boolean quiet) {
        DownloadTaskInfo task = getTask(taskId);
        stopTask(task, quiet);
    }

    /**
     * For state 1 the task is pulled from the queue and set to state 3 at once. If a worker has
     * already taken it, removal fails and the running job is cancelled instead. State 2 always
     * cancels through the worker, and any other state does nothing.
     */
    public void stopTask(DownloadTaskInfo task, boolean quiet) {
        if (task != null) {
            StatLog.logInfo("Downloader", "stop download : " + task.getDisplayName() + " state:" + task.getState());
            switch (task.getState()) {
                case 1:
                    boolean remove = scheduler.removeTask(task);
                    if (remove) {
                        updateState(task, 3, 0);
                    } else {
                        scheduler.stopTask(task, quiet);
                    }
                    break;
                case 2:
                    scheduler.stopTask(task, quiet);
                    break;
            }
        }
    }

    /**
     * Does nothing on the market channel. State 1 is set only when the scheduler accepts the task,
     * so a task that is already queued or running keeps its current state.
     */
    public void startTask(DownloadTaskInfo task) {
        if(!MarketUtils.isMarketChannel()){
            boolean result = scheduler.addTask(task);

            if(result){
                updateState(task, 1, 0);
            }
        }

    }

    /**
     * Only states 3 and 6 are restarted. Any other state, including completed, is left as it is.
     */
    public void resumeTask(final DownloadTaskInfo task) {

        if (task != null) {
            StatLog.logInfo("Downloader", "resume download : " + task.getDisplayName() + " state:" + task.getState());
            switch (task.getState()) {
                case 3:
                case 6:
                    startTask(task);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scans on the executor so that it runs after the loads. Only state 6 tasks are resumed, not
     * tasks stopped into state 3.
     */
    public void resumeAllPaused() {
        if(!MarketUtils.isMarketChannel()){
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (taskMap != null) {
                        // 遍历各下载结构，寻找暂停的任务
                        for (Iterator<Map.Entry<String, DownloadTaskInfo>> it = taskMap.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, DownloadTaskInfo> entry = it.next();
                            DownloadTaskInfo task = entry.getValue();
                            if (task.isPaused()) {
                                resumeTask(task);
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Drains only the tasks still waiting and marks them paused with error 1. Tasks already held
     * by a worker keep running. This runs on the calling thread, not on the executor.
     */
    public void stopAllTasks() {
        LinkedBlockingQueue<DownloadTaskInfo> tasks = scheduler.getTaskQueue();
        List<DownloadTaskInfo> list = new ArrayList<DownloadTaskInfo>();
        tasks.drainTo(list);

        for (DownloadTaskInfo task : list) {
            updateState(task, 6, 1);
        }
    }

    /**
     * The task object and the listeners see the change at once on the calling thread, and the
     * database write and counts follow on the executor. State 4 is a passing step: after a
     * successful write it deletes the segments, moves the temp file to the final path, reads
     * package info for source type 0, and then calls itself with state 5. Example: a worker calls
     * updateState(task, 4, 0) and listeners see 4 and then 5.
     */
    public void updateState(final DownloadTaskInfo task, final int state, final int errorCode) {
        task.setState(state);
        task.setErrorCode(errorCode);
        dispatchStateChange(task, state);
        StatLog.logInfo("Downloader", "update state : " + task.getDisplayName() + " state:" + state + " errorCode:" + errorCode);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The extras string is written with every state change, so package fields set
                // further down reach the database with the state 5 write.
                int result = DownloaderManager.this.database.updateState(task.getTaskId(), state, errorCode, task.toExtendMap());
                notifyCounts();

                if (result == 0 && state == 4) {
                    StatLog.logVerbose("Downloader", "下载完成:" + task.getDisplayName() + " speed:" + String.format("%.2f", task.getAverageSpeed()));
                    result = DownloaderManager.this.database.deleteSegments(task.getTaskId());
                    // The in-memory segments are dropped only when the database delete succeeds,
                    // so the map and the table stay in step.
                    if (result == 0) {

                        DownloaderManager.this.segmentMap.remove(task.getTaskId());
                    }
                    // The finished file ends up at getFilePath(), which is the path the package
                    // archive is read from.
                    FileUtils.renameFile(task.getTempPath(), task.getFilePath());
                    if (task.getSourceType() == 0 && FileUtils.fileExists(task.getFilePath())) {
                        PackageInfo packageInfo = AppUtils.getArchiveInfo(SdkState.appContext, task.getFilePath());
                        if (packageInfo != null) {
                            task.setPackageName(packageInfo.packageName);
                            task.setVersionName(packageInfo.versionName);
                            task.setVersionCode(packageInfo.versionCode);
                        }

                    }

                    updateState(task, 5, 0);
                }
            }
        });

    }


    /**
     * The speed replaces the single stored download_speed extra and is not added to the samples
     * behind the average. Only the size is written to the database here; the speed is stored with
     * the next state write.
     */
    public void updateProgress(final DownloadTaskInfo task, final int downloadSize, double speed) {

        task.setDownloadSize(downloadSize);
        task.saveDownloadSpeed(speed);
        dispatchProgress(task, downloadSize);
        StatLog.logInfo("Downloader", "update progress : " + task.getDisplayName() + " downloadSize:" + downloadSize + " speed:" + String.format("%.2f", speed));
        executor.execute(new Runnable() {
            @Override
            public void run() {

                DownloaderManager.this.database.updateDownloadSize(task.getTaskId(), downloadSize);
            }
        });
    }


    public void updateFileInfo(final DownloadTaskInfo task, final int fileSize, final boolean bpSupport) {
        task.setFileSize(fileSize);
        task.setBpSupport(bpSupport);
        StatLog.logInfo("Downloader", "update SizeAndBP : " + task.getDisplayName() + " fileSize:" + fileSize + " bpSupport:" + bpSupport);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int result = DownloaderManager.this.database.updateFileSizeAndSupport(task.getTaskId(), fileSize, bpSupport);

                if (result == 0) {
                    StatLog.logVerbose("Downloader", "下载开始:" + task.getDisplayName());
                    // Listeners hear of the start only after the size and range-support write
                    // succeeds.
                    dispatchStart(task);
                } else {
                    StatLog.logVerbose("Downloader", "下载开始发生写入数据错误:" + task.getDisplayName());
                }
            }
        });

    }

    /**
     * The map is updated at once on the calling thread and the insert follows on the executor, so
     * getSegments returns the new list before it is stored.
     */
    public void saveSegments(final String taskId, final List<DownloadSegment> segments) {
        segmentMap.put(taskId, segments);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DownloaderManager.this.database.insertSegments(segments);
            }
        });
    }

    /**
     * Writes to the database only; segmentMap is not changed here.
     */
    public void updateSegments(final List<DownloadSegment> segments) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DownloaderManager.this.database.updateSegments(segments);
            }
        });
    }


    /**
     * Skipped on the market channel. The other dispatch methods always post to the main thread.
     */
    public void dispatchTaskCreated(final DownloadTaskInfo task, final int outcome) {
        if(!MarketUtils.isMarketChannel()){
            SdkState.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DownloaderManager.this.callbacks.notifyTaskCreated(task, outcome);
                }
            });
        }

    }

    public void dispatchTaskDeleted(final DownloadTaskInfo task, final int code) {

        SdkState.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DownloaderManager.this.callbacks.notifyTaskDeleted(task, code);
            }
        });

    }

    public void dispatchStart(final DownloadTaskInfo task) {
        SdkState.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DownloaderManager.this.callbacks.notifyTaskStarted(task);
            }
        });
    }

    /**
     * Listeners get the state captured at the time of the call, not the value the task holds when
     * the post runs.
     */
    public void dispatchStateChange(final DownloadTaskInfo task, final int state) {
        SdkState.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DownloaderManager.this.callbacks.notifyStateChanged(task, state);
            }
        });
    }

    /**
     * The size is captured when the call is made, so each post reports its own value even if later
     * progress has changed the task.
     */
    public void dispatchProgress(final DownloadTaskInfo task, final int downloadSize) {
        SdkState.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DownloaderManager.this.callbacks.notifyProgress(task, downloadSize);
            }
        });
    }
}
