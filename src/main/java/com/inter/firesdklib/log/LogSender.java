/*
 * Queues LogEntry events from any thread for one background thread. That thread turns each entry
 * into a key string and adds it to the counts in LogOperationHandler. The first send() creates the
 * sender and starts its thread.
 */
package com.inter.firesdklib.log;

import com.inter.firesdklib.core.SdkState;

import java.util.concurrent.LinkedBlockingQueue;

public class LogSender {
    private static LogSender instance = null;
    /**
     * Static and unbounded, shared with the sender thread; add() never blocks the caller.
     */
    private static volatile LinkedBlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();
    private LogSenderThread senderThread;

    static class LogSenderThread extends Thread {
        LinkedBlockingQueue<LogEntry> queue;

        public LogSenderThread(LinkedBlockingQueue<LogEntry> queue) {
        	this.setName("LogSenderThread");
            this.queue = queue;
        }

        @Override
        public void run() {
            // Background priority, so counting does not compete with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    // Blocks until an entry arrives; an exception on one entry is printed and the
                    // loop goes on.
                    LogEntry entry = queue.take();
                    LogOperationHandler.getInstance(SdkState.appContext).count(format(entry));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private LogSender() {
        senderThread = new LogSenderThread(queue);
        senderThread.start();
    }

    public static void send(LogEntry logEntry) {
        if (instance == null) {
            synchronized (LogSender.class) {
                // The second check, made under the class lock, stops two first calls that race
                // from each creating a sender.
                if (instance == null) {
                    instance = new LogSender();
                }
            }
        }
        queue.add(logEntry);
    }

    /**
     * Example: TYPE_OPERATION with gp 0, action "open" and param1 "x" gives
     * "sdk2gp=0`action=open`a1=x"; null fields are left out.
     */
    private static String format(LogEntry logEntry) {
        StringBuilder sb = new StringBuilder();
        sb.append(logEntry.type.getValue());
        sb.append("gp=");
        sb.append(logEntry.gp);

        if (logEntry.action != null) {
        	sb.append("`");
            sb.append("action=");
            sb.append(logEntry.action);
        }

        if (logEntry.param1 != null) {
            sb.append("`");
            sb.append("a1=");
            sb.append(logEntry.param1);
        }        
        
        if (logEntry.param2 != null) {
        	sb.append("`");
            sb.append("a2=");
            sb.append(logEntry.param2);
        }
        
        if (logEntry.param3 != null) {
            sb.append("`");
            sb.append("a3=");
            sb.append(logEntry.param3);
        }

        return sb.toString();
    }
}
