/*
 * Event categories, each holding the string that prefixes the keys and crash reports this package
 * sends.
 */
package com.inter.firesdklib.log;

/**
 * 功能：日志事件类型
 * 
 */
public enum EventType {
    TYPE_ACTIVATION("sdk1"), TYPE_OPERATION("sdk2"), TYPE_SILENT_DOWNLOAD("sdkSilentDownload"), TYPE_SETSHORTCUT("sdk4"), TYPE_CRASH("sdkCrash");

    private String value;

    private EventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
