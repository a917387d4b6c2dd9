/*
 * Holds one app record as plain fields. fromJson fills every field from a JSON object, and the
 * getters and setters read and change them one by one.
 */
package com.inter.firesdklib.model;

import org.json.JSONObject;

/**
 * One app of the catalog (AppCatalog.catalogJson) or of an ad banner.
 */
public class ApkAppInfo {
    /**
     * The String fields have no initialisers, so their getters return null until fromJson or a
     * setter runs.
     */
    private int id;
    private String packageName;
    private String title;
    private String iconUrl;
    private long size;
    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private int rateScore;
    private int tagId;
    private String gpUrl;
    private String bannerUrl;
    private String apkPath;
    private String linkUrl;

    /**
     * Reads the catalog's field names; a missing field leaves 0 or an empty string.
     */
    public void fromJson(JSONObject json) {
        // optInt and optLong also accept numbers sent as strings, such as "12", and give 0 for a
        // missing or non-numeric value. A missing string field becomes "".
        id = json.optInt("id");
        packageName = json.optString("packageName");
        title = json.optString("title");
        iconUrl = json.optString("iconUrl");
        size = json.optLong("size");
        versionCode = json.optInt("versionCode");
        versionName = json.optString("versionName");
        downloadUrl = json.optString("downloadUrl");
        rateScore = json.optInt("rateScore");
        tagId = json.optInt("tagId");
        gpUrl = json.optString("gpUrl");
        bannerUrl = json.optString("bannerUrl");
        apkPath = json.optString("apkPath");
        linkUrl = json.optString("linkUrl");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * size, rateScore, tagId, gpUrl, bannerUrl, apkPath and linkUrl have no setters, so only
     * fromJson fills them.
     */
    public long getSize() {
        return size;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getRateScore() {
        return rateScore;
    }

    public int getTagId() {
        return tagId;
    }

    public String getGpUrl() {
        return gpUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
