/*
 * Reports crashes the app does not catch, chaining them to whatever uncaught-exception handler was
 * registered before. install() makes a single instance the default handler and keeps the previous
 * one. On a crash it builds a text report and uploads it on a separate thread, waiting for that
 * thread to finish; a failed upload appends the report to the LogFileStore file. On install, when
 * permissions pass, any cached report is read back, the file is deleted and the report is sent
 * again.
 */
package com.inter.firesdklib.log;

import android.annotation.SuppressLint;
import android.content.Context;

import com.inter.firesdklib.request.LogRequest;
import com.inter.firesdklib.request.Request;
import com.inter.firesdklib.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 功能：捕获未处理的异常并上报崩溃日志
 */
@SuppressLint("NewApi")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Set once by install(); while it is non-null, later install calls do nothing.
     */
    private static CrashHandler instance;

    /**
     * Handler that was registered before install(); each crash is passed on to it after reporting.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context appContext;

    private CrashHandler(Context context) {
        // Keeps the application context, not the caller's, so an Activity passed in is not held by
        // the static instance.
        this.appContext = context.getApplicationContext();
    }

    /**
     * A null context does nothing, and only the first call with a non-null context installs the
     * handler.
     */
    public static void install(Context context) {
        if (context != null && instance == null) {
            instance = new CrashHandler(context);
            // 获取默认的处理器
            instance.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // 设置自己的处理器为默认的
            Thread.setDefaultUncaughtExceptionHandler(instance);

            // Cached reports are only resent when AppUtils.checkPermissions passes; otherwise they
            // stay on disk for a later install.
            if(AppUtils.checkPermissions(context)){
                instance.sendCachedLog();
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is built and its send is awaited before the trace is printed and the crash is
        // passed on, so the upload runs before the process can end.
        handleException(ex);
        ex.printStackTrace();

        // Passes the crash on to the earlier handler; with none, the process kills itself rather
        // than carry on after an uncaught error.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void handleException(Throwable ex) {
        String logBody = buildCrashReport(ex);
        // Waits for the upload, or its fallback write, before the process may be ended.
        try {
            sendCrashLog(logBody).join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds lines "start", "logTime:…", "appVerName:…", "appVerCode:…", "exception:" plus
     * ex.toString(), "crashMD5:" plus the trace hash, "crashDump:{trace}" and "end", each ending
     * in "\r\n".
     */
    private String buildCrashReport(Throwable ex) {
        StringBuilder report = new StringBuilder();

        String logTime = "logTime:" + AppUtils.getCurrentTime();
        String execName = "exception:" + ex.toString();
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        ex.printStackTrace(printWriter);
        // The hash is taken over the full printed stack trace, so identical traces give the same
        // value.
        String crashMD5 = "crashMD5:" + AppUtils.md5(stackTrace.toString());
        String crashDump = "crashDump:{" + stackTrace.toString() + "}";

        printWriter.close();

        report.append("start").append("\r\n");
        report.append(logTime).append("\r\n");
        report.append("appVerName:" + AppUtils.getVersionName(appContext)).append("\r\n");
        report.append("appVerCode:" + AppUtils.getVersionCode(appContext)).append("\r\n");
        report.append(execName).append("\r\n");
        report.append(crashMD5).append("\r\n");
        report.append(crashDump).append("\r\n");
        report.append("end").append("\r\n");

        return report.toString();
    }

    /**
     * Returns the started thread so a caller can join it; sendCachedLog starts it without waiting.
     */
    private Thread sendCrashLog(String logBody) {
        final String crashLog = logBody;
        // The report is prefixed with the TYPE_CRASH event value and sent with a count of 1.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {

                // Sent on its own thread, as the thread that crashed may be the main thread, where
                // network calls are refused.
                LogRequest.create(appContext, EventType.TYPE_CRASH.getValue() + crashLog, 1, new Request.Callback<String>() {
                    @Override
                    public void onSuccess(String response, Object userData) {
                    }

                    @Override
                    public void onError(Exception exception, Object userData) {
                        // A failed upload appends the report to the local file, which
                        // sendCachedLog picks up on a later install.
                        LogFileStore.getInstance(appContext).writeLog(crashLog);
                    }
                }).execute();
            }
        });
        sender.start();
        return sender;
    }

    public void sendCachedLog() {
        // getLogFile returns null when no cached file exists, in which case nothing is sent.
        File file = LogFileStore.getInstance(appContext).getLogFile();
        if (null != file) {
            String logContent = readFile(file.getPath());
            // Deleted before the asynchronous send starts, so if that send fails, the content
            // that onError writes back stays.
            LogFileStore.getInstance(appContext).deleteLogFile();
            sendCrashLog(logContent);
        }
    }

    /**
     * readLine drops line endings and each line gets "\n", so the report's "\r\n" comes back as
     * "\n"; a directory gives null, and an IO error gives whatever was read so far.
     */
    private static String readFile(String strFilePath) {
        String content = "";
        File file = new File(strFilePath);
        if (file.isDirectory()) {
            return null;
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                if (instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    while (null != (line = buffreader.readLine())) {
                        content += line + "\n";
                    }
                    inputreader.close();
                }
                instream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }
}
