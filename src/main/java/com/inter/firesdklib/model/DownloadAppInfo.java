package com.inter.firesdklib.model;

/**
 * An app's detail, which carries the same data as ApkAppInfo (TaskConverter.toDownloadTaskFromDetail
 * reads the same fields).
 */
public class DownloadAppInfo extends ApkAppInfo {
}
