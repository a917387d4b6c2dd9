package com.inter.firesdklib.manager;

import com.inter.firesdklib.log.EventType;
import com.inter.firesdklib.log.LogEntry;
import com.inter.firesdklib.log.LogSender;
import com.inter.firesdklib.util.MarketUtils;

/**
 * Reports the user's operations as counted log entries (LogSender).
 */
public class EventReporter {

    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance() {
        return instance;
    }

    /**
     * One operation on an app: the action with the package name as a1, gp 1 on the Google Play
     * channel.
     */
    public static void reportOperation(String packageName, String action) {
        LogEntry entry = new LogEntry();
        entry.type = EventType.TYPE_OPERATION;
        entry.action = action;
        entry.param1 = packageName;
        entry.gp = MarketUtils.isMarketChannel() ? 1 : 0;
        LogSender.send(entry);
    }

    /**
     * Counted once per key by LogOperationHandler.
     */
    public static void reportDownloadStart(String packageName) {
        reportOperation(packageName, "downloadstart");
    }
}
