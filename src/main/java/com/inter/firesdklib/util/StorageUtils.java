package com.inter.firesdklib.util;

import android.os.Environment;

import com.inter.firesdklib.core.SdkState;

import java.io.File;

public class StorageUtils {

    /**
     * The app's external cache folder, or its internal one when external storage has none. Null
     * while SdkState.appContext is unset.
     */
    public static String getAppCacheDir() {
        if (SdkState.appContext == null) {
            return null;
        }
        File dir = SdkState.appContext.getExternalCacheDir();
        if (dir == null) {
            dir = SdkState.appContext.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
