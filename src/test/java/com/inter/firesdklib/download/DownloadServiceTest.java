/*
 * Drives DownloadService end to end against the stub server and checks files on disk, HTTP
 * requests, listener events, database rows and notifications. Each test starts from newProcess and
 * a fresh server; bind creates the service and an Events recorder, and TaskConverter builds tasks
 * from catalog-style ApkAppInfo. Progress is seen only by polling. waitForState reads the task
 * from DownloaderManager, written sums the segment counts, and DownloadScheduler.isTaskRunning
 * shows when a worker has released a task before it is resumed or started again.
 */
package com.inter.firesdklib.download;

import static com.inter.firesdklib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.inter.firesdklib.TestSupport;
import com.inter.firesdklib.download.segment.DownloadScheduler;
import com.inter.firesdklib.download.segment.DownloadSegment;
import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.download.segment.DownloaderManager;
import com.inter.firesdklib.download.segment.TaskDatabase;
import com.inter.firesdklib.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private DownloadService service;
    private Events events;

    @Before
    public void setUp() throws Exception {
        newProcess();
        startServer();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private void bind() {
        service = bindDownloadService();
        events = new Events();
    }

    private static DownloadTaskInfo task(String id) {
        return DownloaderManager.getInstance().getTask(id);
    }

    private static void waitForState(String id, int state) throws InterruptedException {
        // The task is looked up on every poll because it may not exist yet when the wait begins.
        waitFor("task " + id + " in state " + state, () -> task(id) != null && task(id).getState() == state);
    }

    private static int written(String id) {
        int sum = 0;
        // The size is known a moment before the segments are made.
        List<DownloadSegment> segments = DownloaderManager.getInstance().getSegments(id);
        if (segments != null) {
            for (DownloadSegment segment : segments) {
                sum += segment.getDownloadSize();
            }
        }
        return sum;
    }

    /** Task 7 fetches the served file slowly and has written part of it. */
    private DownloadTaskInfo slowDownloadUnderWay(String name) throws Exception {
        // A delay of 40 per 8 KiB served slows the transfer, so the test can act while the
        // download is still under way.
        server.delayPer8k = 40;
        bind();
        DownloadTaskInfo task = TaskConverter.toDownloadTask(app(7, server.url(name)));
        service.startDownload(task);
        // State 2 with a known size and more than 50000 bytes counted in the segments means part
        // of the file is written, short of the whole.
        waitFor("bytes written", () -> task.getState() == 2 && task.getFileSize() > 0 && written("7") > 50000);
        return task;
    }

    /** Task 7 is stopped and its worker is free for it again. */
    private static void stopped() throws InterruptedException {
        waitForState("7", 3);
        // Tests resume only after the scheduler stops reporting the task as running, not just
        // after its state becomes 3.
        waitFor("the worker to let go", () -> !DownloadScheduler.getInstance().isTaskRunning("7"));
    }

    @Test
    public void downloadsInSegmentsToTheApkPath() throws Exception {
        byte[] bytes = serve("game.apk", 400 * 1024);
        bind();
        DownloadTaskInfo task = TaskConverter.toDownloadTask(app(7, server.url("game.apk")));

        service.startDownload(task);
        waitForState("7", 5);

        // The finished file must match the served bytes exactly, and the temp file must be gone.
        assertArrayEquals(bytes, Files.readAllBytes(new File(task.getFilePath()).toPath()));
        assertTrue(task.getFilePath().endsWith("/downloader/apk/com.test.app7_1.2_3.apk"));
        assertFalse(new File(task.getTempPath()).exists());
        // The 409600 bytes are fetched as two 204800-byte ranges, 0-204799 and 204800-409599,
        // along with one request that has no range.
        assertTrue(server.requests.containsAll(Arrays.asList("game.apk",
                "game.apk bytes=0-204799", "game.apk bytes=204800-409599")));
        // Idling once more delivers events posted at the end before the list is read.
        idle();
        assertTrue(events.all.containsAll(Arrays.asList("created 3", "state 1", "size 409600", "progress 409600")));
        // The last two events must be state 4 and then state 5, in that order.
        assertEquals(Arrays.asList("state 4", "state 5"), events.all.subList(events.all.size() - 2, events.all.size()));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification text is polled because it may change after the task finishes; exactly
        // one notification is expected.
        waitFor("the counts", () -> "Downloading: 0  Completed: 1".equals(shadowOf(notifications)
                .getAllNotifications().get(0).extras.getString("android.text")));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void startDownloadRefusesAKnownIdAnEmptyUrlAndMissingStorage() throws Exception {
        serve("game.apk", 1000);
        bind();
        service.startDownload(TaskConverter.toDownloadTask(app(7, server.url("game.apk"))));
        waitForState("7", 5);
        // Events from the first, successful download are cleared so that only the three refusals
        // are counted.
        events.all.clear();

        service.startDownload(TaskConverter.toDownloadTask(app(7, server.url("game.apk"))));
        service.startDownload(TaskConverter.toDownloadTask(app(8, "")));
        waitFor("two outcomes", () -> events.all.size() == 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        service.startDownload(TaskConverter.toDownloadTask(app(9, server.url("game.apk"))));
        waitFor("three outcomes", () -> events.all.size() == 3);

        // Expected outcomes are 2 for a second start of id 7, 1 for an empty URL, and 1 again for
        // id 9 once storage is removed. Neither 8 nor 9 is kept as a task.
        assertEquals(Arrays.asList("created 2", "created 1", "created 1"), events.all);
        assertNull(task("8"));
        assertNull(task("9"));
    }

    @Test
    public void pauseKeepsTheWrittenBytesAndResumeRequestsOnlyTheRest() throws Exception {
        byte[] bytes = serve("game.apk", 400 * 1024);
        DownloadTaskInfo task = slowDownloadUnderWay("game.apk");

        service.pauseTask(task);
        stopped();
        // Each segment's remaining range runs from its start plus the bytes written, to its start
        // plus its length minus 1. For example, a segment at 204800 of length 204800 with 60000
        // bytes written gives bytes=264800-409599.
        List<DownloadSegment> segments = DownloaderManager.getInstance().getSegments("7");
        List<String> ranges = new ArrayList<String>();
        for (DownloadSegment segment : segments) {
            ranges.add("game.apk bytes=" + (segment.getStartPos() + segment.getDownloadSize()) + "-"
                    + (segment.getStartPos() + segment.getLength() - 1));
        }
        assertTrue(written("7") < bytes.length);
        // The first run's requests are cleared so that only the resume's requests are compared.
        server.requests.clear();
        server.delayPer8k = 0;

        service.resumeTask(task);
        waitForState("7", 5);

        assertEquals(new HashSet<String>(ranges), new HashSet<String>(server.requests));
        assertArrayEquals(bytes, Files.readAllBytes(new File(task.getFilePath()).toPath()));
    }

    @Test
    public void removeTaskDeletesTheTaskAndItsFilesAndTheAppCanComeAgain() throws Exception {
        serve("game.apk", 1000);
        bind();
        DownloadTaskInfo task = TaskConverter.toDownloadTask(app(7, server.url("game.apk")));
        service.startDownload(task);
        waitForState("7", 5);

        service.removeTask("7", true);
        service.removeTask("nothing", true);
        waitFor("two deletes", () -> events.all.contains("deleted 7"));

        // Besides "deleted 7", the test expects "deleted 8" and "state 7" among the events from
        // the two removals.
        assertTrue(events.all.containsAll(Arrays.asList("state 7", "deleted 8")));
        // The apk, the in-memory task and the database row must all be gone.
        assertFalse(new File(task.getFilePath()).exists());
        assertNull(task("7"));
        assertNull(TaskDatabase.getInstance().queryTask("7"));
        // Id 7 is started again only after the worker lets go, and it must then run to state 5
        // like a new task.
        waitFor("the worker to let go", () -> !DownloadScheduler.getInstance().isTaskRunning("7"));
        service.startDownload(TaskConverter.toDownloadTask(app(7, server.url("game.apk"))));
        waitForState("7", 5);
    }

    @Test
    public void theServiceIntentActionsDownloadAndDeleteAUrl() throws Exception {
        byte[] bytes = serve("game.apk", 1000);
        bind();
        String url = server.url("game.apk");

        // The intent carries only a URL, which becomes the task id; the expected file name is
        // game_1.0.0_1.apk.
        service.onStartCommand(new Intent("action_9appspro_test_download").putExtra("downloadUrl", url), 0, 1);
        waitForState(url, 5);
        File apk = new File(task(url).getFilePath());
        assertEquals("game_1.0.0_1.apk", apk.getName());
        assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));

        // A delete action for the same URL must remove the apk and be reported as "deleted 8".
        service.onStartCommand(new Intent("action_9appspro_test_delete").putExtra("downloadUrl", url), 0, 2);
        waitFor("the delete", () -> events.all.contains("deleted 8"));
        assertFalse(apk.exists());
    }

    @Test
    public void aMissingFileFailsWithError11AndAnUnknownHostWithError1() throws Exception {
        bind();
        // Both tasks end in state 6. A path the server does not have gives error code 11, and a
        // host under the reserved .invalid domain, which cannot be resolved, gives error code 1.
        service.startDownload(TaskConverter.toDownloadTask(app(7, server.url("missing.apk"))));
        service.startDownload(TaskConverter.toDownloadTask(app(8, "http://no-such-host.invalid/game.apk")));
        waitForState("7", 6);
        waitForState("8", 6);
        assertEquals(11, task("7").getErrorCode());
        assertEquals(1, task("8").getErrorCode());
    }

    @Test
    public void aNewProcessPausesUnfinishedTasksAndBindingResumesThem() throws Exception {
        byte[] bytes = serve("game.apk", 400 * 1024);
        DownloadTaskInfo task = TaskConverter.toDownloadTask(app(7, server.url("game.apk")));
        // The task is built by hand: paths, size, range support and state 2 are set directly, with
        // no service involved.
        task.setFilePath(DownloadPaths.buildFilePath(task));
        task.setTempPath(DownloadPaths.buildTempPath(task));
        task.setFileSize(bytes.length);
        task.setBpSupport(true);
        task.setState(2);
        List<DownloadSegment> segments = new ArrayList<DownloadSegment>();
        new File(task.getTempPath()).getParentFile().mkdirs();
        RandomAccessFile tmp = new RandomAccessFile(task.getTempPath(), "rw");
        tmp.setLength(bytes.length);
        // The segment bounds are 0-204799 (204800 bytes), then 204800-307199 and 307200-409599
        // (102400 bytes each).
        int[] starts = {0, 204800, 307200, 409600};
        // The first segment was written in full, the second in part, and the third holds a count
        // past its length, so it is fetched again whole.
        int[] written = {204800, 2000, 0};
        for (int i = 0; i < 3; i++) {
            DownloadSegment segment = DownloadSegment.create("7", i, starts[i], starts[i + 1] - starts[i]);
            // Segment 2 gets a count of 999999, past its length of 102400, while its written[i] of
            // 0 means none of its bytes go to the temp file.
            segment.setDownloadSize(i == 2 ? 999999 : written[i]);
            segments.add(segment);
            tmp.seek(starts[i]);
            // At each segment's start, only the counted bytes are copied into the temp file, so
            // the file agrees with the counts of the first two segments.
            tmp.write(bytes, starts[i], written[i]);
        }
        tmp.close();
        // What the process that died left in the database.
        TaskDatabase.getInstance().insertTask(task);
        TaskDatabase.getInstance().insertSegments(segments);
        // Events is registered before binding, and the task is expected to be loaded and given
        // error code 13 while no service is bound.
        events = new Events();

        waitFor("the paused task", () -> task("7") != null && task("7").getErrorCode() == 13);
        service = bindDownloadService();
        waitForState("7", 5);

        // Resume must request 206800-307199 (204800 + 2000 up to the end of segment 1) and all of
        // segment 2. Segment 0 is complete and is not requested.
        assertEquals(new HashSet<String>(Arrays.asList("game.apk bytes=206800-307199", "game.apk bytes=307200-409599")),
                new HashSet<String>(server.requests));
        assertArrayEquals(bytes, Files.readAllBytes(new File(task("7").getFilePath()).toPath()));
    }

    /** Task 1 runs slowly on the only worker while task 2 waits in the queue. */
    private void oneWorkerRunsASlowDownloadAndQueuesAnother(int delayPer8k) throws Exception {
        serve("a.apk", 400 * 1024);
        serve("b.apk", 1000);
        // Setting download_count to 1 before binding leaves a single worker, so task 2 waits in
        // state 1 while task 1 runs.
        app.getSharedPreferences(PrefUtils.prefsName, 0).edit().putInt("download_count", 1).commit();
        server.delayPer8k = delayPer8k;
        bind();
        service.startDownload(TaskConverter.toDownloadTask(app(1, server.url("a.apk"))));
        waitForState("1", 2);
        service.startDownload(TaskConverter.toDownloadTask(app(2, server.url("b.apk"))));
        waitForState("2", 1);
    }

    @Test
    public void losingTheNetworkPausesQueuedTasksAndItsReturnResumesThem() throws Exception {
        oneWorkerRunsASlowDownloadAndQueuesAnother(100);

        // setNetwork alone tells nobody; only the connectivity broadcast makes the service react.
        setNetwork(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The queued task 2 goes to state 6 with error 1, while the running task 1 stays in state
        // 2.
        waitForState("2", 6);
        assertEquals(1, task("2").getErrorCode());
        assertEquals(2, task("1").getState());

        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the network is back, task 2 returns to state 1; with the delay removed, both tasks
        // then finish.
        waitForState("2", 1);
        server.delayPer8k = 0;
        waitForState("2", 5);
        waitForState("1", 5);
    }

    @Test
    public void raisingDownloadCountStartsAnotherWorker() throws Exception {
        oneWorkerRunsASlowDownloadAndQueuesAnother(1000);

        // The preference is changed while the service runs. Task 2 then finishes while task 1 is
        // still in state 2, which shows a second worker has started.
        app.getSharedPreferences(PrefUtils.prefsName, 0).edit().putInt("download_count", 2).commit();
        waitForState("2", 5);
        assertEquals(2, task("1").getState());
        waitFor("the worker to let go", () -> !DownloadScheduler.getInstance().isTaskRunning("2"));

        // Lowered, the second worker stops after its next task; raised again, it takes the one after.
        app.getSharedPreferences(PrefUtils.prefsName, 0).edit().putInt("download_count", 1).commit();
        service.startDownload(TaskConverter.toDownloadTask(app(3, server.url("b.apk"))));
        waitForState("3", 5);
        waitFor("the worker to let go", () -> !DownloadScheduler.getInstance().isTaskRunning("3"));
        Thread.sleep(200);
        app.getSharedPreferences(PrefUtils.prefsName, 0).edit().putInt("download_count", 2).commit();
        service.startDownload(TaskConverter.toDownloadTask(app(4, server.url("b.apk"))));
        waitForState("4", 5);

        // Task 1 keeps downloading through all of this and finishes only after the delay is
        // lifted.
        assertEquals(2, task("1").getState());
        server.delayPer8k = 0;
        waitForState("1", 5);
    }

    @Test
    public void aServerThatIgnoresRangesResumesAWholeFileSegmentAndFailsOthersWith12() throws Exception {
        // one.apk is 204800 bytes, half of split.apk's 409600. Against a server that ignores
        // ranges, the test expects one.apk to resume and finish, and split.apk to fail with error
        // 12.
        byte[] bytes = serve("one.apk", 200 * 1024);
        serve("split.apk", 400 * 1024);
        DownloadTaskInfo task = slowDownloadUnderWay("one.apk");
        service.pauseTask(task);
        stopped();
        // Ranges are ignored only from the resume on; the first part of one.apk was fetched
        // normally.
        server.ignoresRange = true;
        server.delayPer8k = 0;

        service.resumeTask(task);
        service.startDownload(TaskConverter.toDownloadTask(app(8, server.url("split.apk"))));
        waitForState("7", 5);
        waitForState("8", 6);

        assertArrayEquals(bytes, Files.readAllBytes(new File(task.getFilePath()).toPath()));
        assertEquals(12, task("8").getErrorCode());
    }

    @Test
    public void aBlockThatCannotBeWrittenStopsTheTask() throws Exception {
        byte[] bytes = serve("game.apk", 400 * 1024);
        DownloadTaskInfo task = slowDownloadUnderWay("game.apk");

        // The temp folder is away while blocks are written, then comes back.
        File folder = new File(task.getTempPath()).getParentFile();
        File away = new File(folder.getPath() + ".away");
        // renameTo must succeed, or no block write would fail.
        assertTrue(folder.renameTo(away));
        // With its folder gone, the task is expected to stop in state 3 and release its worker,
        // having written less than the whole file.
        stopped();
        assertTrue(away.renameTo(folder));
        assertTrue(written("7") < bytes.length);
        server.delayPer8k = 0;

        // After the folder is back, resume completes the file byte for byte.
        service.resumeTask(task);
        waitForState("7", 5);
        assertArrayEquals(bytes, Files.readAllBytes(new File(task.getFilePath()).toPath()));
    }

    @Test
    public void removingATaskWhileItsServerIsDownLeavesItRemoved() throws Exception {
        bind();
        String url = server.url("game.apk");
        // The URL is taken before the server stops, so requests to it fail; the task still reaches
        // state 2.
        stopServer();
        DownloadTaskInfo task = TaskConverter.toDownloadTask(app(7, url));
        service.startDownload(task);
        waitForState("7", 2);

        service.removeTask("7", true);
        waitFor("the delete", () -> events.all.contains("deleted 8"));
        waitFor("the worker to let go", () -> !DownloadScheduler.getInstance().isTaskRunning("7"));
        idle();

        // The removed task must not fall back to state 3 from its failing worker, and its state
        // stays 7; the event list serves as the failure message.
        assertFalse(events.all.toString(), events.all.contains("state 3"));
        assertEquals(7, task.getState());
    }
}
