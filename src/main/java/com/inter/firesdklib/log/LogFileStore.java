/*
 * Single instance that keeps crash reports in one file, logfile.log, in the app's internal files
 * directory. writeLog appends to it, getLogFile tells whether it exists, and deleteLogFile removes
 * it; CrashHandler reads it back and resends it.
 */
package com.inter.firesdklib.log;

import android.content.Context;

import com.inter.firesdklib.util.StatLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 功能：本地存储日志策略
 */

public class LogFileStore {

    private Context context;

    private static LogFileStore instance;

    private LogFileStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A null context gives null. The first non-null context creates the instance, and later
     * contexts are ignored.
     */
    public synchronized static LogFileStore getInstance(Context context) {
        if (context == null) {
            StatLog.logTrace("Context is null");
            return null;
        }

        if (instance == null) {
            instance = new LogFileStore(context);
        }
        return instance;
    }

    public File getLogFile() {
        File appDir = context.getFilesDir();
        File logFile = new File(appDir, "logfile.log");
        // Null rather than a File tells callers that nothing is cached.
        if (!logFile.exists()) {
            return null;
        }
        return logFile;
    }

    public boolean deleteLogFile() {
        File appDir = context.getFilesDir();
        File logFile = new File(appDir, "logfile.log");
        return logFile.delete();
    }
    
    public boolean writeLog(String content) {

        boolean result = true;

        try {
            File appDir = context.getFilesDir();
            if (!appDir.exists()) {
                appDir.mkdirs(); // 创建应用本地存储目录
            }

            File logFile = new File(appDir, "logfile.log");
            // Append mode, so several failed reports build up in the one file, each written as
            // UTF-8 bytes.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            fos.write(content.getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            StatLog.logTrace("saveLogFile2Internal failed!");
            result = false;
        }

        // False only when an exception was caught, which is printed and traced.
        return result;
    }
}
