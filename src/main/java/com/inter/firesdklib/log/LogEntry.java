/*
 * Mutable record of one event, turned into a count key by LogSender.
 */
package com.inter.firesdklib.log;

/**
 * 功能：日志实体类
 * 
 */
public class LogEntry {
    public EventType type;
    public String    param1;
    public String    param2;
    public String    param3;
    public String    action;
    public int gp = 0;

}
