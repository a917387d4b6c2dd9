/*
 * Tests crash reporting and operation counting by reading the log records that the stub server
 * receives at LogRequest.serverUrl. setUp points that URL at the server and replaces the default
 * uncaught-exception handler, so a deliberate crash ends up in handedOn; tearDown restores both.
 * crash throws on a new thread and joins it, so the handlers have run by the time it returns, and
 * waitFor then polls server.logRecords.
 */
package com.inter.firesdklib.log;

import static com.inter.firesdklib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.inter.firesdklib.manager.EventReporter;
import com.inter.firesdklib.request.LogRequest;
import com.inter.firesdklib.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LogServerTest {

    /**
     * Saved at construction, before setUp replaces it, and restored in tearDown so that later
     * tests keep the runner's handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private Throwable handedOn;

    @Before
    public void setUp() throws Exception {
        newProcess();
        startServer();
        LogRequest.serverUrl = server.url("log");
        // This handler records the exception in handedOn; an installed CrashHandler is expected to
        // pass the exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn = e);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        LogRequest.serverUrl = null;
        stopServer();
    }

    private static Throwable crash() throws InterruptedException {
        RuntimeException boom = new IllegalStateException("boom");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        // join returns once the thread has ended, which is after the uncaught-exception handlers
        // have run.
        thread.join();
        return boom;
    }

    /** Counted keys of earlier tests' threads may reach the server too. */
    private static List<String> crashReports() {
        return server.logRecords.stream().filter(r -> r.contains("content=sdkCrash")).collect(Collectors.toList());
    }

    @Test
    public void anUncaughtExceptionIsReportedAndHandedOn() throws Exception {
        int[] reportsWhenHandedOn = new int[1];
        // Recording the report count at the moment the exception is handed on checks that the
        // report was sent first.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            reportsWhenHandedOn[0] = crashReports().size();
            handedOn = e;
        });
        CrashHandler.install(app);

        Throwable boom = crash();

        waitFor("the crash report", () -> crashReports().size() == 1);
        String record = crashReports().get(0);
        StringWriter trace = new StringWriter();
        boom.printStackTrace(new PrintWriter(trace));
        assertTrue(record, record.contains("&count=1&content=sdkCrashstart\r\nlogTime:"));
        assertTrue(record, record.contains("exception:java.lang.IllegalStateException: boom\r\n"));
        // The crashMD5 line must be the MD5 of the full printStackTrace text, which is computed
        // here the same way.
        assertTrue(record, record.contains("crashMD5:" + AppUtils.md5(trace.toString()) + "\r\n"));
        assertTrue(record, record.endsWith("}\r\nend\r\n"));
        assertSame(boom, handedOn);
        assertEquals("sent before the process may end", 1, reportsWhenHandedOn[0]);
    }

    @Test
    public void aFailedReportIsKeptAndTheNextInstallSendsIt() throws Exception {
        // With the server stopped the report cannot be sent, so it is expected to be kept in
        // logfile.log under the files dir.
        stopServer();
        CrashHandler.install(app);
        crash();
        File logFile = new File(app.getFilesDir(), "logfile.log");
        waitFor("the kept report", () -> logFile.length() > 0);
        String kept = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(kept.contains("exception:java.lang.IllegalStateException: boom"));

        // The next process, with its permissions granted.
        newProcess();
        startServer();
        LogRequest.serverUrl = server.url("log");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        CrashHandler.install(app);

        waitFor("the kept report sent", () -> crashReports().size() == 1);
        // The sent content is the kept file with each CRLF turned into LF, and the file is deleted
        // afterwards.
        assertTrue(crashReports().get(0).contains("content=sdkCrash" + kept.replace("\r\n", "\n")));
        assertFalse(logFile.exists());
        // A further install finds no kept report, so the count stays at 1.
        CrashHandler.install(app);
        assertEquals(1, crashReports().size());
    }

    @Test
    public void operationsAreCountedAndSentAfterTheFlush() throws Exception {
        EventReporter.reportOperation("com.test.app", "btn_click");
        EventReporter.reportOperation("com.test.app", "btn_click");
        EventReporter.reportDownloadStart("com.test.app");
        EventReporter.reportDownloadStart("com.test.app");

        // The test waits for two records ending in a1=com.test.app. It expects the btn_click
        // record to carry count=2 and a downloadstart record to carry count=1.
        waitFor("two counted keys", () -> server.logRecords.stream().filter(r -> r.endsWith("a1=com.test.app")).count() == 2);

        assertTrue(server.logRecords.toString(), server.logRecords.contains(
                "uid=" + AppUtils.getDeviceId(app) + "&pkg=com.inter.firesdklib&channel=&count=2&content=sdk2gp=0`action=btn_click`a1=com.test.app"));
        assertTrue(server.logRecords.toString(), server.logRecords.stream().anyMatch(
                r -> r.endsWith("&count=1&content=sdk2gp=0`action=downloadstart`a1=com.test.app")));
    }

    @Test
    public void theWholeCountOfAFailedSendGoesOutWithTheNextOne() throws Exception {
        // The nolog path makes the first send fail.
        LogRequest.serverUrl = server.url("nolog");
        EventReporter.reportOperation("com.test.app", "btn_retry");
        EventReporter.reportOperation("com.test.app", "btn_retry");
        Thread.sleep(500);
        Thread handler = LogOperationHandler.getInstance(app);

        // Woken from its 30 s sleep, the handler flushes and sends at once.
        waitFor("the failed send", () -> {
            // Interrupting on every poll keeps waking the handler until its send reaches the
            // server.
            handler.interrupt();
            return server.requests.contains("nolog");
        });
        LogRequest.serverUrl = server.url("log");
        waitFor("the send", () -> {
            handler.interrupt();
            return server.logRecords.stream().anyMatch(r -> r.contains("btn_retry"));
        });

        // Both btn_retry calls arrive in one record with count=2, so the failed send lost none of
        // the count.
        assertTrue(server.logRecords.toString(), server.logRecords.stream().anyMatch(
                r -> r.endsWith("&count=2&content=sdk2gp=0`action=btn_retry`a1=com.test.app")));
    }
}
