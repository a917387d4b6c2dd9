package com.inter.firesdklib.model;

import java.util.List;

/**
 * An ad banner; a tap on it acts on the first app of its list.
 */
public class BannerInfo {
    private List<ApkAppInfo> appList;

    public List<ApkAppInfo> getAppList() {
        return appList;
    }

    public void setAppList(List<ApkAppInfo> appList) {
        this.appList = appList;
    }
}
