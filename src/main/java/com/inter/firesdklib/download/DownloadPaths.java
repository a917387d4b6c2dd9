/*
 * Builds storage locations for downloads: a per-resource-type folder under the app cache dir, an
 * APK file name from a task's package, version name and version code, and a temp path in a shared
 * tmp folder. buildFilePath joins getDownloadDir and buildFileName for the task's source type.
 * buildTempPath reads the task's filePath and ensureFileExists reads its tempPath, so those fields
 * must be set on the task before each call.
 */
package com.inter.firesdklib.download;

import android.content.Context;
import android.text.TextUtils;

import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.util.FileUtils;
import com.inter.firesdklib.util.PrefUtils;
import com.inter.firesdklib.util.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * 下载路径相关工具
 */
public class DownloadPaths {

    /**
     * Reads the stored "download_count" preference and falls back to 3 when nothing is stored.
     */
    public static final int getDownloadCount(Context context) {
        return PrefUtils.getInt(context, "download_count", 3);
    }

    /**
     *  返回用于保存临时文件的路径。
     */
    public static String getTempDir() {
        // Shared by every task; buildTempPath puts each temp file directly in this folder under
        // the final file's name.
        return StorageUtils.getAppCacheDir() + "/downloader/tmp";
    }

    /**
     * 根据资源类型返回下载路径, 未知类型返回 null.
     */
    public static String getDownloadDir(int resourceType) {
        String dir = null;

        String targetDir = StorageUtils.getAppCacheDir();

        if (targetDir != null) {

            // Only resource type 0 maps to a folder, "<cache>/downloader/apk"; any other type, or
            // a null cache dir, returns null.
            switch (resourceType) {
                case 0: {
                    dir = targetDir + "/downloader/apk";
                    break;
                }
                default:
                    break;
            }
        }

        return dir;
    }

    public static String buildFileName(final DownloadTaskInfo taskInfo) {

        String fileName = null;
        StringBuilder builder = new StringBuilder();

        // Only source type 0 yields a name: package "com.x", version name "1.2" and code 12 give
        // "com.x_1.2_12.apk". Other types return null.
        switch (taskInfo.getSourceType()) {
            case 0: {
                fileName = builder.append(taskInfo.getPackageName()).append("_")
                        .append(taskInfo.getVersionName()).append("_")
                        .append(taskInfo.getVersionCode()).append(".apk").toString();
                break;
            }
            default:
                break;
        }
        return fileName;
    }

    /**
     * filePath为 文件的绝对路径+文件名
     */
    public static String buildFilePath(final DownloadTaskInfo taskInfo) {
        String targetPath;

        String fileDir = getDownloadDir(taskInfo.getSourceType());
        String fileName = buildFileName(taskInfo);
        // Plain concatenation turns a null folder or name into the text "null", so the result is
        // only meaningful for source type 0.
        targetPath = fileDir + File.separator + fileName;

        return targetPath;
    }

    /**
     * 用于指定临时文件的路径
     * 如果 taskInfo.filePath 为空，返回 null；否则返回临时目录下同名文件加 .tmp 后缀的路径
     * @param taskInfo 下载任务的下载信息
     * @return 临时文件的绝对路径, 包含 .tmp 后缀
     */
    public static String buildTempPath(final DownloadTaskInfo taskInfo) {
        String path = null;
        // Only the last name segment of filePath is kept. For example, "/a/b/app.apk" becomes
        // "<tempDir>/app.apk.tmp".
        if (!TextUtils.isEmpty(taskInfo.getFilePath())) {
            path =  getTempDir()
                    +	File.separator + new File(taskInfo.getFilePath()).getName() + ".tmp";
        }
        return path;
    }

    /**
     * 确保文件存在，返回状态
     */
    public static int ensureFileExists(DownloadTaskInfo info) {
        // Returns 0 when the temp file already exists or was just created, 4 when the IOException
        // message mentions ENOSPC or "No space", and 9 for any other IOException.
        int returnStatus = 0;
        final String targetFile = info.getTempPath();
        File file = new File(targetFile);

        if (file == null || !file.exists()) {
            try {
                // Parent folders are made first because createNewFile fails when the tmp folder is
                // missing.
                FileUtils.ensureParentDir(targetFile);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                String reasonString = e.getMessage();
                if (reasonString != null
                        && (reasonString.contains("ENOSPC")
                        || reasonString.contains("No space"))) {
                    // ENOSPC = No space left on device
                    returnStatus = 4;
                } else {
                    returnStatus = 9;
                }
            }
        }

        return returnStatus;
    }

}
