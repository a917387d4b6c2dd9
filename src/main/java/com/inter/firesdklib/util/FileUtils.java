package com.inter.firesdklib.util;

import java.io.File;

public class FileUtils {

    /**
     * The last path segment without query or fragment: "http://h/a/game.apk?x=1" gives "game.apk".
     */
    public static String getUrlFileName(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * "game.apk" gives "game"; a name without a dot is returned as it is.
     */
    public static String getFileNameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static void ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Creates the target's folder first; returns false when the move fails.
     */
    public static boolean renameFile(String from, String to) {
        ensureParentDir(to);
        return new File(from).renameTo(new File(to));
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }
}
