/*
 * Converts between the app-info models and DownloadTaskInfo and opens preconfigured HTTP
 * connections. Both forward converters build an APK task (source type 0, action type 2) whose task
 * id is the app id as text, and toApkInfo maps the shared fields back. openConnection returns an
 * unconnected HttpURLConnection with user agent, accept header, timeouts and keep-alive already
 * set.
 */
package com.inter.firesdklib.download;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.model.DownloadAppInfo;
import com.inter.firesdklib.util.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TaskConverter {

    public static DownloadTaskInfo toDownloadTask(ApkAppInfo info) {
        DownloadTaskInfo task = new DownloadTaskInfo();
        task.setTaskId(String.valueOf(info.getId()));
        task.setDownloadUrl(info.getDownloadUrl());
        task.setIconUrl(info.getIconUrl());
        task.setDisplayName(info.getTitle());
        // Source type 0 selects the apk folder and the package_versionName_versionCode.apk naming
        // in DownloadPaths.
        task.setSourceType(0);
        task.setActionType(2);
        int version = 0;
        // A zero or negative version code is stored as 0.
        if (info.getVersionCode() > 0) {
            version = info.getVersionCode();
        }
        task.setVersionCode(version);
        task.setVersionName(info.getVersionName());
        task.setPackageName(info.getPackageName());
        task.setPublicId(info.getId());
        return task;
    }

    public static ApkAppInfo toApkInfo(DownloadTaskInfo task) {
        ApkAppInfo info = new ApkAppInfo();
        // parseInt throws NumberFormatException for non-numeric ids, such as the URL ids set by
        // the intent action in DownloadService.
        info.setId(Integer.parseInt(task.getTaskId()));
        info.setDownloadUrl(task.getDownloadUrl());
        info.setIconUrl(task.getIconUrl());
        info.setTitle(task.getDisplayName());
        info.setVersionCode(task.getVersionCode());
        info.setVersionName(task.getVersionName());
        info.setPackageName(task.getPackageName());
        return info;
    }

    public static DownloadTaskInfo toDownloadTaskFromDetail(DownloadAppInfo info) {
        DownloadTaskInfo task = new DownloadTaskInfo();
        task.setTaskId(String.valueOf(info.getId()));
        task.setDownloadUrl(info.getDownloadUrl());
        task.setIconUrl(info.getIconUrl());
        task.setDisplayName(info.getTitle());
        task.setSourceType(0);
        task.setActionType(2);
        int version = 0;
        if (info.getVersionCode() > 0) {
            version = info.getVersionCode();
        }
        task.setVersionCode(version);
        task.setVersionName(info.getVersionName());
        task.setPackageName(info.getPackageName());
        task.setPublicId(info.getId());
        return task;
    }


    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = null;
        // Returns null without opening anything when the SDK has no app context, so callers must
        // check the result.
        if (SdkState.appContext == null) {
            return connection;
        }
        connection = (HttpURLConnection) url.openConnection();
        String userAgent = "ANDROID/9AppsClient/" + AppUtils.getVersionCode(SdkState.appContext) + "/" + AppUtils.getVersionName(SdkState.appContext) + "/adsdk";
        connection.addRequestProperty("User-Agent", userAgent);
        connection.addRequestProperty("Accept", "text/xml,text/javascript,text/html,*/*");
        // Timeouts are in milliseconds: 40 s to read, 30 s to connect. Nothing is connected yet,
        // so callers can still add headers before connecting.
        connection.setReadTimeout(40000);
        connection.setConnectTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        return connection;
    }

}
