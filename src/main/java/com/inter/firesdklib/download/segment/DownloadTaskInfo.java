/*
 * Holds one download task's record: URLs, sizes, final and temp paths, state and error codes, plus
 * a Bundle of typed extras. toExtendMap stores the extras as a single string and parseExtendMap
 * reads them back, with the key lists deciding each value's type. State codes 1 and 2 count as
 * active, 5 as completed and 6 as paused. A separate in-memory list of speed samples is averaged
 * for logging.
 */
package com.inter.firesdklib.download.segment;

import android.os.Bundle;
import android.text.TextUtils;

import com.inter.firesdklib.util.StatLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 此对象需要序列化到数据库
 *
 */
public class DownloadTaskInfo {
    long localId;
    String taskId;
    String downloadUrl;
    String iconUrl;
    int fileSize;
    int downloadSize;
    String filePath;
    String tempPath;
    String displayName;

    int sourceType;
    int state;
    long createTime;
    int errorCode;
    boolean bpSupport;
    String extraInfo;// 用于存储传递的额外字段


    /**
     * These arrays decide which extras are written and parsed and with which Bundle type. A key
     * that is in no list is dropped in both directions.
     */
    String[] stringKeys = {"package_name", "version_name", "sticker_shareUrl", "sticker_updatetime", "sticker_share_home_Url", "app_type"};
    String[] intKeys = {"version_code", "action_type"};
    String[] longKeys = {"public_id"};
    String[] booleanKeys = {"wifi_only", "free_download", "free_business", "silence_download"};
    String[] doubleKeys = {"download_speed"};

    /**
     * Missing entries read as defaults: null for strings, 0 for numbers and false for booleans.
     */
    Bundle extras = new Bundle();
    public DownloadTaskInfo() {

    }

    public String getTaskId() {
        return taskId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getState() {
        return state;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean getBpSupport() {
        return bpSupport;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setBpSupport(boolean bpSupport) {
        this.bpSupport = bpSupport;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * The manager sets state 1 when the scheduler accepts a task, and it stops state 2 tasks
     * through their worker. Every other state returns false.
     */
    public boolean isActive() {
        switch (getState()) {
            case 1:
            case 2:
                return true;
        }
        return false;
    }

    public boolean isCompleted() {
        return getState() == 5;
    }

    /**
     * State 6 is set by refreshTaskStates and stopAllTasks, and resumeAllPaused looks for it.
     */
    public boolean isPaused() {
        return getState() == 6;
    }

    /**
     * The temp path is always deleted and the file path only when all is true. Both paths must be
     * non-null, because new File(null) throws NullPointerException.
     */
    public void deleteFiles(boolean all) {
        File tempFile = new File(getTempPath());
        if (tempFile.exists()) {
            tempFile.delete();
        }
        if (all) {
            File file = new File(getFilePath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public String getPackageName() {
        return extras.getString("package_name");
    }

    public void setPackageName(String packageName) {
        extras.putString("package_name", packageName);
    }

    public String getVersionName() {
        return extras.getString("version_name");
    }

    public void setVersionName(String versionName) {
        extras.putString("version_name", versionName);
    }

    /**
     * Returns 0 when no version code has been set or parsed.
     */
    public int getVersionCode() {
        return extras.getInt("version_code");
    }

    public void setVersionCode(int versionCode) {
        extras.putInt("version_code", versionCode);
    }

    public void saveDownloadSpeed(double value) {
        extras.putDouble("download_speed", value);
    }

    public void setActionType(int actionType){
        extras.putInt("action_type", actionType);
    }

    public void setPublicId(long publicId) {
        extras.putLong("public_id", publicId);
    }
    
    public void setSilenceDownload(boolean silence){
        extras.putBoolean("silence_download", silence);
    }

    public boolean  isSilenceDownload(){
        return extras.getBoolean("silence_download",false);
    }

    /**
     * The input is a list of entries separated by "<>", with each key and value separated by
     * "-->". Example: "package_name-->a.b<>version_code-->3<>wifi_only-->true" stores the string
     * a.b, the int 3 and the boolean true. Entries that do not split into exactly two parts are
     * skipped, and so are keys that are in no list. Existing extras are overwritten only for keys
     * present in the input.
     */
    public void parseExtendMap(String extendMap) {
        long beginTime = System.currentTimeMillis();
        // A null or empty string leaves the extras unchanged and logs nothing.
        if (!TextUtils.isEmpty(extendMap)) {
            Map<String, String> map = new HashMap<String, String>();
            String[] array = extendMap.split("<>");
            for (String str : array) {
                String[] pairs = str.split("-->");
                if (pairs.length == 2) {
                    map.put(pairs[0], pairs[1]);
                }
            }
            for (String key : stringKeys) {
                String value = map.get(key);
                if (value != null) {
                    extras.putString(key, value);
                }
            }

            for (String key : intKeys) {
                String value = map.get(key);
                if (value != null) {
                    // Integer.valueOf throws NumberFormatException on a value that is not a
                    // number. That stops the parse partway through, after the string keys have
                    // already been stored.
                    extras.putInt(key, Integer.valueOf(value));
                }
            }

            for (String key : longKeys) {
                String value = map.get(key);
                if (value != null) {
                    extras.putLong(key, Long.valueOf(value));
                }
            }

            for (String key : booleanKeys) {
                String value = map.get(key);
                if (value != null) {
                    // Boolean.valueOf returns true only for "true" in any letter case, and every
                    // other value becomes false.
                    extras.putBoolean(key, Boolean.valueOf(value));
                }
            }


            for (String key : doubleKeys) {
                String value = map.get(key);
                if (value != null) {
                    extras.putDouble(key, Double.valueOf(value));
                }
            }

            StatLog.logVerbose("parseExtendMap cost time:" + (System.currentTimeMillis() - beginTime));

        }
    }

    /**
     * String keys are written only when they are non-empty, but every int, long, boolean and
     * double key is always written, as 0, 0.0 or false when unset. Example: with only package_name
     * a.b set, the output starts
     * "package_name-->a.b<>version_code-->0<>action_type-->0<>public_id-->0<>wifi_only-->false".
     * Passing the result to parseExtendMap restores the values as long as no value contains "<>"
     * or "-->".
     */
    public String toExtendMap() {
        long beginTime = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        for (String key : stringKeys) {
            String value = extras.getString(key);
            if (!TextUtils.isEmpty(value)) {
                // The separator goes before every entry except the first, so the result has no
                // leading or trailing "<>".
                if (builder.length() > 0) {
                    builder.append("<>");
                }
                builder.append(key).append("-->").append(value);
            }
        }

        for (String key : intKeys) {
            int value = extras.getInt(key);
            if (builder.length() > 0) {
                builder.append("<>");
            }
            builder.append(key).append("-->").append(value);
        }

        for (String key : longKeys) {
            long value = extras.getLong(key);
            if (builder.length() > 0) {
                builder.append("<>");
            }
            builder.append(key).append("-->").append(value);
        }

        for (String key : booleanKeys) {
            boolean value = extras.getBoolean(key);
            if (builder.length() > 0) {
                builder.append("<>");
            }
            builder.append(key).append("-->").append(value);
        }

        for (String key : doubleKeys) {
            double value = extras.getDouble(key);
            if (builder.length() > 0) {
                builder.append("<>");
            }
            builder.append(key).append("-->").append(value);
        }


        StatLog.logVerbose("writeExtendMap cost time:" + (System.currentTimeMillis() - beginTime));
        return builder.toString();
    }

    /**
     * Kept only in memory. Neither the extras nor the extend-map string includes these samples.
     */
    private ArrayList<Double> speedSamples = new ArrayList<Double>();

    public void addSpeed(double speed) {
        speedSamples.add(speed);
    }

    /**
     * Sums all samples and divides by their count, and returns 0 when there are no samples.
     * Example: 100, 200 and 300 average to 200.
     */
    public double getAverageSpeed() {
        double average = 0;
        int count = speedSamples.size();
        for (int i = 0; i < count; i++) {
            average += speedSamples.get(i);
        }
        if (count == 0) {
            return 0;
        }
        average = average / count;
        return average;
    }
}
