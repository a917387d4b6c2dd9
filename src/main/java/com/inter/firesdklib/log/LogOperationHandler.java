/*
 * Counts events by key in memory, stores them in a binary file and uploads them from a background
 * thread. count() adds to a concurrent map. Every 30 seconds run() drains the map into a new block
 * appended to .stat5. When no send is running, the network is up, the interval has passed and
 * .stat5 holds data, .stat5 becomes .stat5.sdi and a worker thread reads it, sums the counts per
 * key, sends one request per key and deletes the file. The file starts with a 4-byte int giving
 * the end of the written data, followed by blocks made of an int length and then pairs of a
 * writeUTF key and an int count.
 */
package com.inter.firesdklib.log;

import android.content.Context;

import com.inter.firesdklib.request.LogRequest;
import com.inter.firesdklib.request.Request;
import com.inter.firesdklib.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogOperationHandler extends Thread {

    /**
     * Static, so only the first handler thread to start loops; the run() of any other instance
     * returns at once.
     */
    private static boolean running   = false;

    /**
     * Set by sendStats and cleared by its worker, so run() starts no new send while one is in
     * progress.
     */
    private boolean        sending;

    private static LogOperationHandler instance;

    private DataOutputStream  bufferStream;

    private ByteArrayOutputStream buffer;

    /**
     * Counts not yet written to the file; flushToFile removes each entry as it writes it.
     */
    private ConcurrentHashMap<String, Integer> counts;

    private File              logFile;

    private File              indexFile;

    /**
     * Stays open between flushes; renameLogFile closes and nulls it, so the next flush opens a new
     * .stat5.
     */
    private RandomAccessFile file;

    private Context           context;

    /**
     * Zero until the first successful or empty send; zero lets the first send go at once.
     */
    private long              lastSendTime;

    private static String     prefsName = "nineapps"; // 用户配置文件名称

    /**
     * Minimum milliseconds between sends, read from preferences with a default of 1000; the loop's
     * 30-second sleep sets the real pace when this value is small.
     */
    private int               sendIntervalMs;

    public LogOperationHandler(Context context) {
        buffer = new ByteArrayOutputStream();
        bufferStream = new DataOutputStream(buffer);
        counts = new ConcurrentHashMap<String, Integer>();
        this.setName("LogOperationHandler");
        this.context = context;
        logFile = new File(context.getFilesDir(), ".stat5");
        indexFile = new File(context.getFilesDir(), ".stat5.sdi");
        sendIntervalMs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("setting_state_time", 1000);
        // The constructor starts the thread, so each new instance begins running.
        start();
    }

    public synchronized static LogOperationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LogOperationHandler(context);
        }
        return instance;
    }

    /**
     * A new key starts at 1. For keys shouldCount rejects, later calls leave it at 1, so such an
     * event counts once per flush period.
     */
    public void count(String key) {
        Integer count = counts.get(key);
        if (count == null) {
            counts.put(key, 1);
        } else {
            if (shouldCount(key)) {
                counts.replace(key, count + 1);
            }
        }
    }

    @Override
    public void run() {

        if (running)
            return;
        running = true;
        while (true) {
            try {
                sleep(30 * 1000);
            } catch (InterruptedException e) {
                // 什么都不用处理
            }

            if (counts.size() > 0) {
                flushToFile();
            }

            // A send needs all four conditions: no send in progress, network connected, interval
            // elapsed or never sent, and .stat5 not empty.
            if (!sending && NetworkUtils.isNetworkConnected(context) && (lastSendTime == 0 || lastSendTime + sendIntervalMs < System.currentTimeMillis()) && logFile.length() > 0) {
                // If .stat5.sdi is still there from an earlier send that did not delete it, that
                // file is sent again, and .stat5 keeps growing in the meantime.
                if (!indexFile.exists()) {
                    renameLogFile();
                }
                sendStats();
            }
        }

    }

    private void renameLogFile() {
        File logFrom = new File(logFile.getAbsolutePath());
        File logTo = new File(indexFile.getAbsolutePath());
        if (logFrom.exists()) {
            // Moves the current data to the file sendStats reads, so later flushes start a new
            // .stat5.
            logFrom.renameTo(logTo);
        }
        if (file != null) {
            try {
                // Without closing, the open handle would keep writing into the renamed file.
                file.close();
                file = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendStats() {

        sending = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream bis = new DataInputStream(new FileInputStream(indexFile));
                    // 文件头记录数据结尾位置（含 4 字节文件头）
                    int bytesToRead = bis.readInt() - 4;
                    if (bytesToRead <= 0) {
                        indexFile.delete();
                        lastSendTime = System.currentTimeMillis();
                        return;
                    }
                    byte[] body;
                    Map<String, Integer> stat = new HashMap<String, Integer>();

                    // Stops when the header's byte count is used up or when readBlock refuses a
                    // length.
                    while (bytesToRead > 0 && (body = readBlock(bis)) != null) {
                        bytesToRead -= (4 + body.length);
                        DataInputStream bais = new DataInputStream(new ByteArrayInputStream(body, 0, body.length));

                        String key;
                        // readString gives null at the end of a block, which ends this loop.
                        while ((key = readString(bais)) != null) {
                            int count = bais.readInt();
                            Integer result = stat.get(key);
                            if (result == null) {
                                stat.put(key, count);
                            } else {
                                // Keys that shouldCount rejects keep the count from their first
                                // block, without adding the rest.
                                if (shouldCount(key)) {
                                    stat.put(key, result + count);
                                }
                            }
                        }
                    }

                    if (stat.size() > 0) {
                        // Sends each distinct key with its summed count.
                        for (final Map.Entry<String, Integer> entry : stat.entrySet()) {

                            LogRequest.create(context, entry.getKey(), entry.getValue(), new Request.Callback<String>() {
                                @Override
                                public void onSuccess(String response, Object userData) {
                                    // Any success resets the interval to the time of the latest
                                    // reply.
                                    lastSendTime = System.currentTimeMillis();
                                }

                                @Override
                                public void onError(Exception exception, Object userData) {
                                    // 服务器异常的情况，需要重新统计
                                    for (int i = 0; i < entry.getValue(); i++) {
                                        // Counts are added back one at a time; for keys that
                                        // shouldCount rejects this restores at most a count of 1.
                                        count(entry.getKey());
                                    }
                                }
                            }).execute();
                        }
                        // Deleted once every request is started, without waiting for callbacks;
                        // failures come back through count(), once for each count they held.
                        indexFile.delete();
                    }

                    // A file that gives no entries is dropped and still counts as a send for the
                    // interval.
                    if (!(stat.size() > 0)) {
                        indexFile.delete();
                        lastSendTime = System.currentTimeMillis();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even after an exception; .stat5.sdi is then left in place and sent
                    // again on a later cycle.
                    sending = false;
                }
            }
        }, "SendStat").start();

    }

    /**
     * Keys containing any of these download markers are not summed, so repeats of them count once.
     */
    private boolean shouldCount(String key) {
        return !(key.contains("downloadstart") || key.contains("downloadsuccess") || key.contains("slientdownloadstart") || key.contains("slientdownloadsuccess"));
    }

    private void flushToFile() {
        try {
            // Opened on first use, and opened again after renameLogFile has closed it.
            if (file == null) {
                file = new RandomAccessFile(logFile, "rw");
            }

            // 文件头的 int 记录已写入数据的结尾位置
            int offset = 4;

            // A file of 4 bytes or fewer has no header yet, so data starts right after the header
            // slot.
            if (file.length() > 4) {
                file.seek(0);
                offset = file.readInt();
            }

            if (offset > 4) {
                file.seek(offset);
            } else {
                file.seek(4);
            }

            buffer.reset();

            // Each key is removed as it is written; a count that arrives after its key has been
            // removed waits for the next flush.
            for (String key : counts.keySet()) {
                int num = counts.remove(key);
                bufferStream.writeUTF(key);
                bufferStream.writeInt(num);
            }

            bufferStream.flush();

            byte[] body = buffer.toByteArray();
            // Example: with offset 28 and a 15-byte body, the block takes bytes 28 to 46 and the
            // header becomes 15+28+4=47.
            file.writeInt(body.length);
            file.write(buffer.toByteArray());

            file.seek(0);
            file.writeInt(body.length + offset + 4);
            // Forces the block and header to storage before the next cycle.
            file.getFD().sync();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives null at end of stream instead of throwing, and the caller uses that null to end a
     * block.
     */
    private String readString(DataInputStream dis) throws Exception {
        String result = null;
        try {
            result = dis.readUTF();
        } catch (EOFException ee) {
            // 什么也不用处理
        }
        return result;
    }

    /**
     * Stops early at end of stream, leaving the rest of dst as zeros.
     */
    private void readFully(InputStream is, byte[] dst) throws Exception {
        int size = dst.length;
        int read = 0;
        while (read < size) {
            int n = is.read(dst, read, size - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
    }

    private byte[] readBlock(DataInputStream dis) throws Exception {
        int size = dis.readInt();
        // A length of -1 or over 1 MiB ends reading, so a bad length cannot allocate a huge array.
        if (size == -1 || size > 1024 * 1024) {
            return null;
        }
        byte[] dst = new byte[size];
        readFully(dis, dst);
        return dst;
    }
}
