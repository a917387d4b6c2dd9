/*
 * Runs queued download tasks on a pool of worker threads whose size follows the download_count
 * preference. addTask puts a task on the shared blocking queue and starts one more worker while
 * the live worker count is below the limit from DownloadPaths. Each Worker takes tasks from that
 * queue one at a time, fetches file info and then downloads. When the preference changes, the
 * listener either pauses running workers or unpauses paused ones and starts new threads to reach
 * the new count. stopTask cancels a task through the worker holding it, while removeTask only
 * removes tasks still waiting in the queue.
 */
package com.inter.firesdklib.download.segment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.DownloadPaths;
import com.inter.firesdklib.util.PrefUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadScheduler implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Created on the first getInstance call. The constructor reads SdkState.appContext, so that
     * must be set before then.
     */
    private static DownloadScheduler instance = null;

    /**
     * Shared by reference with every Worker and returned by getTaskQueue. Draining it elsewhere,
     * as stopAllTasks does, removes tasks before any worker can take them.
     */
    LinkedBlockingQueue<DownloadTaskInfo> taskQueue = new LinkedBlockingQueue<DownloadTaskInfo>();
    /**
     * Workers in the order they were started. Dead threads are pruned only when getWorkerCount
     * runs, and the preference handler assumes running workers come first in this order.
     */
    private ArrayList<Worker> workers = new ArrayList<Worker>();

    private Context context;

    private DownloadScheduler() {
        this.context = SdkState.appContext;
        // After this, every change in that preferences file calls onSharedPreferenceChanged, which
        // reacts only to the download_count key.
        this.context.getSharedPreferences(PrefUtils.prefsName, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    public static DownloadScheduler getInstance() {
        if (instance == null) {
            synchronized (DownloadScheduler.class) {
                if (instance == null) {
                    instance = new DownloadScheduler();
                }
            }
        }
        return instance;
    }

    public LinkedBlockingQueue<DownloadTaskInfo> getTaskQueue() {
        return taskQueue;
    }

    /**
     * Returns true only when the task was queued. Nothing is queued, and false is returned, if the
     * same object is already waiting (DownloadTaskInfo does not override equals) or a worker is
     * running a task with the same id. Example: with a limit of 3 and two live workers a third
     * worker starts; with three live workers the task just waits.
     */
    public boolean addTask(DownloadTaskInfo task) {
        boolean result = false;
        try {
            if (!taskQueue.contains(task)
                    && !isTaskRunning(task.getTaskId())) {
                taskQueue.put(task);
                result = true;
                // The limit is read again on every add, so this path can only add workers and
                // never removes them.
                int limitCount = DownloadPaths.getDownloadCount(SdkState.appContext);
                if (getWorkerCount() < limitCount) {
                    startWorker();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Removes finished threads before counting, so the result is the number of live workers.
     * Paused workers are alive and are still counted.
     */
    public int getWorkerCount() {
        Iterator<Worker> it = workers.iterator();
        while (it.hasNext()) {
            Worker worker = it.next();
            if (!worker.isAlive()) {
                it.remove();
            }
        }
        return workers.size();
    }

    /**
     * The thread is started before it is added to the list, and it starts waiting on the queue
     * straight away.
     */
    public void startWorker() {
        Worker worker = new Worker(taskQueue);
        worker.start();
        workers.add(worker);
    }

    /**
     * Succeeds only for a task still waiting in the queue. A task a worker has already taken is no
     * longer there, so the caller has to fall back to stopTask.
     */
    public boolean removeTask(DownloadTaskInfo task) {
        if (task == null)
            return false;

        if (taskQueue.contains(task)) {
            if (taskQueue.remove(task)) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * Every worker is asked, but only the one whose current task has a matching id cancels. A task
     * still waiting in the queue is not affected.
     */
    public void stopTask(DownloadTaskInfo task, boolean quiet) {
        if (task != null) {
            for (Worker worker : workers) {
                worker.stopCurrentTask(task, quiet);
            }
        }
    }

    /**
     * Matches by task id, so a different DownloadTaskInfo object with the same id counts as
     * running.
     */
    public boolean isTaskRunning(String taskId) {
        for (Worker worker : workers) {
            synchronized (worker) {
                DownloadTaskInfo task = worker.getCurrentTask();
                if (task != null && task.getTaskId().equals(taskId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only download_count matters here, and 5 is used when it has no stored value.
        if (key.equals("download_count")) {
            int newSize = sharedPreferences.getInt(key, 5);
            int workerCount = getWorkerCount();

            //假设一开始的workers都是运行的，当前运行的worker放到前面
            int runningCount = 0;
            // Counts the unpaused workers among the live ones. Example: four live workers with the
            // last one paused gives runningCount 3.
            for (int i = 0; i < workerCount; i++) {
                if (!workers.get(i).isPaused()) {
                    runningCount++;
                }
            }

            //第一种情况，更新容量小于运行中worker数
            if (runningCount > newSize) {
                // Example: runningCount 4 and newSize 2 give pauseSize 2, so the workers at
                // indexes 2 and 3 are paused.
                int pauseSize = runningCount - newSize;
                // 暂停执行中
                for (int i = runningCount - pauseSize; i < runningCount; i++) {
                    Worker worker = workers.get(i);
                    worker.setPaused(true);
                }
            } else if (runningCount < newSize) {
                //第二种情况，更新容量大于运行中worker数
                //2-1、 runningCount=workerCount，所有worker都在运行，新增执行数需要启动新线程
                //2-2、 runningCount<workerCount,补足差额

                if (workerCount - runningCount == 0) {
                    // Every live worker is running, so the whole shortfall is filled with new
                    // threads. Example: runningCount 2 and newSize 5 start 3 workers.
                    int needCreateCount = newSize - runningCount;
                    for (int i = 0; i < needCreateCount; i++) {
                        startWorker();
                    }
                } else {
                    // Example: workerCount 4, runningCount 2 and newSize 6 unpause indexes 2 and
                    // 3, then start 6 - 4 = 2 threads. When newSize is at most workerCount, no
                    // thread is started, but every paused worker is still unpaused.
                    int needStartCount = newSize - workerCount;
                    for (int i = runningCount; i < workerCount; i++) {
                        Worker worker = workers.get(i);
                        worker.setPaused(false);
                    }

                    for (int i = 0; i < needStartCount; i++) {
                        startWorker();
                    }
                }


            }

        }
    }

    /**
     * A thread that takes one task at a time from the shared queue and runs it to the end.
     * currentTask and currentJob are set only while a task runs, and isTaskRunning and
     * stopCurrentTask read them.
     */
    static class Worker extends Thread {
        /**
         * Shared by all workers, so each thread name gets a number that increases across the
         * process.
         */
        static final AtomicInteger threadCounter = new AtomicInteger(0);

        private DownloadTaskInfo currentTask;
        private LinkedBlockingQueue<DownloadTaskInfo> queue;
        private DownloadTask currentJob;
        /**
         * A new ConditionVariable starts closed, so block() waits until setPaused(false) opens it.
         */
        private ConditionVariable pauseCondition = new ConditionVariable();

        /**
         * Checked only before the next task is taken, so pausing never interrupts a download that
         * is already in progress.
         */
        private boolean paused = false;

        public boolean isPaused() {
            return paused;
        }

        /**
         * Nothing happens when the value is unchanged, so repeated calls neither reopen nor close
         * the condition again.
         */
        public void setPaused(boolean paused) {
            if (this.paused != paused) {
                this.paused = paused;
                if (!this.paused) {
                    //通知执行
                    pauseCondition.open();
                } else {
                    // Closed only when pausing, so a worker woken by open() does not block again.
                    pauseCondition.close();
                }
            }
        }

        public Worker(LinkedBlockingQueue<DownloadTaskInfo> queue) {
            this.queue = queue;
            setName("WorkThead #" + (threadCounter.getAndIncrement()));
        }

        /**
         * Loops until the thread is interrupted. An interrupt while waiting in take reaches the
         * catch and ends the thread, and getWorkerCount later prunes it.
         */
        public void run() {
            try {
                // 用于取消
                while (!isInterrupted()) {
                    if (paused) {
                        // A paused worker waits here before taking another task. A worker that is
                        // paused while already waiting inside take still takes and runs one more
                        // task.
                        pauseCondition.block();
                    }

                    currentTask = queue.take();
                    currentJob = new DownloadTask(currentTask);
                    // The download starts only when fetchFileInfo returns true. Otherwise the task
                    // is dropped and the worker moves on to the next one.
                    if (currentJob.fetchFileInfo()) {
                        currentJob.startDownload();
                    }
                    // Clearing both fields ends the running match in isTaskRunning, so the same
                    // task id can be added again.
                    currentJob = null;
                    currentTask = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public DownloadTaskInfo getCurrentTask() {
            return currentTask;
        }

        public void stopCurrentTask(DownloadTaskInfo task, boolean quiet) {
            // Read once, as run() clears both fields when its task ends.
            DownloadTask job = currentJob;
            DownloadTaskInfo current = currentTask;
            if (job != null && current != null) {
                // Matches by id, so a cancel request works with any DownloadTaskInfo object that
                // carries this id.
                if (current.getTaskId().equals(task.getTaskId())) {
                    job.cancel(quiet);
                }
            }
        }
    }
}
