/*
 * Static helpers the SDK uses around the host app and other installed packages. They cover a
 * persisted random device id, cached version data, intents that install an APK, open links, open
 * Play Store listings or launch another app, a permission check, MD5 hex digests and dp-to-pixel
 * conversion. The version and device-id caches are static fields shared across the process; they
 * are filled on first success and never cleared. Methods that read SdkState.appContext instead of
 * a parameter need it set first. Most of the intent helpers swallow failures and return false or
 * nothing.
 */
package com.inter.firesdklib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.core.SdkState;

@SuppressLint("NewApi")
public class AppUtils {

    static String[] tokens = null;
    /**
     * 0 means "not loaded yet", so if a lookup fails or the real code is 0, the package manager is
     * queried again on every call.
     */
    static int versionCodeCache = 0;
    static String versionNameCache = null;
    static String deviceIdCache = null;
    public static final String SU_BINARY_PATH = File.separator + "system" + File.separator + "bin" + File.separator + "su";

    /**
     * Resolution order is the in-memory cache, then the "uid" preference, then a newly created id.
     * Because of the preference, the same id survives process restarts until app data is cleared.
     */
    public static String getDeviceId(Context context) {
        if (deviceIdCache != null) {
            return deviceIdCache;
        } else {
            deviceIdCache = PrefUtils.getString(context, "uid");
            // The assignment inside the ternary stores a freshly created id in the cache as well
            // as returning it.
            return deviceIdCache == null ? deviceIdCache = createDeviceId(context) : deviceIdCache;
        }
    }

    public static String createDeviceId(Context context) {
        String id = "";
        if (context == null) return id;
        // The id is "0000", then a 36-character random UUID, then the current time in
        // milliseconds. With a 13-digit timestamp that is 4 + 36 + 13 = 53 characters.
        id = "0000" + UUID.randomUUID().toString() + System.currentTimeMillis();
        PrefUtils.putString(context, "uid", id);
        return id;
    }

    public static String getPackageName(Context appContext) {
        return appContext.getPackageName();
    }

    public static int getVersionCode(Context appContext) {
        if (versionCodeCache != 0) return versionCodeCache;
        try {
            // Only versionCode is read from the PackageInfo. On NameNotFoundException the cache
            // stays 0 and 0 is returned.
            versionCodeCache = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCodeCache;
    }

    public static String getVersionName(Context appContext) {
        if (versionNameCache != null) return versionNameCache;
        String versionName = null;
        try {
            // The cache is set only when the lookup succeeds; on failure the local null is
            // returned and the next call tries again.
            versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
            versionNameCache = versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @SuppressWarnings("unused")
    public static String getNetworkCountry(Context appContext) {
        TelephonyManager telMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the lowercase ISO country code of the network the phone is registered on, and may
        // be empty when there is no network.
        return telMgr.getNetworkCountryIso();
    }

    /**
     * Returns true once the install screen is requested, not once installation finishes.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. A null or missing file returns
     * false without any intent.
     */
    public static boolean installApk(Context mContext, File apkFile) {
        if (apkFile != null && apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }
        return false;
    }

    public static String getMarketUrl(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append("market://details?id=").append(packageName);
        return sb.toString();
    }

    public static void openUrl(Context mContext, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    /**
     * Reads the manifest of an APK file on disk without installing it. The result is null when the
     * file cannot be parsed or an exception is thrown.
     */
    public static PackageInfo getArchiveInfo(Context context, String archiveFilePath) {
        PackageInfo apkInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            apkInfo = pm.getPackageArchiveInfo(archiveFilePath, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkInfo;
    }

    //计算MD5的算法 
    public static String md5(String s) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(s.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        // Each byte is masked with 0xFF to read it as 0 to 255, and a single hex digit gets a
        // leading zero. For example, 0x0A gives "a", which is padded to "0a", so the result is
        // always 32 lowercase hex characters. A null input throws from getBytes, since only the
        // two checked exceptions are caught.
        byte[] md5 = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < md5.length; i++) {
            if (Integer.toHexString(0xFF & md5[i]).length() == 1)
                sb.append("0").append(Integer.toHexString(0xFF & md5[i]));
            else
                sb.append(Integer.toHexString(0xFF & md5[i]));
        }
        return sb.toString();
    }

    /**
     * 这里是检测权限的
     */
    public static boolean checkPermissions(Context context) {
        // Returns true only when all three permissions are granted. If any one is missing, it also
        // shows a short toast through the application context before returning false.
        if (context == null)
            return false;
        boolean bInternet = context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        boolean bSD = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean bNetWork = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        if ((bInternet == false) || (bSD == false) || (bNetWork == false)) {
            Toast toast = Toast.makeText(context.getApplicationContext(), "Permission Limit", Toast.LENGTH_SHORT);
            toast.show();
        }
        return bInternet && bSD && bNetWork;
    }

    public static String getCurrentTime() {
        long time = System.currentTimeMillis();
        Date d1 = new Date(time);
        // Uses the device's default time zone and locale, giving a 24-hour string of the form
        // year-month-day hour:minute:second.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String t1 = format.format(d1);
        return t1;
    }

    public static int dpToPx(float dp) {
        if (SdkState.appContext == null) {
            return 0;
        }
        // applyDimension multiplies by the screen density, and the cast truncates. At density 1.5,
        // 10dp gives 15.0, so 15, and 3dp gives 4.5, so 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, SdkState.appContext.getResources()
                .getDisplayMetrics());
    }


    /**
     * When the app has neither a gpUrl nor an apkPath, a listing URI is built from its package
     * name. Otherwise the URI is chosen only if the Play Store is installed, and apkPath wins over
     * gpUrl. Either URI goes through openInPlayStore, which pins the intent to the Play Store
     * package, and its result is ignored. A null app throws.
     */
    public static void openAppPage(final ApkAppInfo app) throws Exception {
        if (TextUtils.isEmpty(app.getGpUrl()) && TextUtils.isEmpty(app.getApkPath())) {
            StatLog.logTrace("->> getGpUrl getJumpUrl 都是 null");
            String listingURI = "market://" + "details?id=" + app.getPackageName();
            openInPlayStore(SdkState.appContext, listingURI);
        } else {
            if (AppUtils.isPlayStoreInstalled(SdkState.appContext)) {

                String listingURI = TextUtils.isEmpty(app.getApkPath()) ? app.getGpUrl() : app.getApkPath();
                openInPlayStore(SdkState.appContext, listingURI);
            }
        }
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /**
     * createPackageContext succeeds only for an installed package, so NameNotFoundException means
     * "not installed". An empty name returns false without any lookup.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                if (context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY) != null) {
                    result = true;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                result = false;
            }
        }

        return result;
    }

    public static boolean openInPlayStore(Context context, String listingURI) {

        // Returns false before building an intent when the context is null, the URI is empty, or
        // PackageUtils reports Google Play as unavailable.
        if (context == null || TextUtils.isEmpty(listingURI) ||
                !PackageUtils.isGooglePlayAvailable(context) ||
                TextUtils.isEmpty(listingURI)) {
            return false;
        }
        try {
            Intent market = new Intent(Intent.ACTION_VIEW);
            market.setPackage("com.android.vending");
            // A context that is not an Activity can only start an activity in a new task. From an
            // Activity, CLEAR_WHEN_TASK_RESET instead drops the listing when the task is reset
            // from the launcher.
            if (!(context instanceof Activity)) {
                market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                market.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
            market.setData(Uri.parse(listingURI));
            return PackageUtils.startActivitySafely(context, market);
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void openLink(Context context, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            if (!isHttpUrl(uri)) {
                String fallbackLink = extractMarketFallback(uri);
                if (!TextUtils.isEmpty(fallbackLink)) {
                    openLink(context, fallbackLink);
                }
            }
        }
    }

    public static boolean isHttpUrl(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public static String extractMarketFallback(String marketUri) {
        try {
            Uri parsedUri = Uri.parse(marketUri);
            String pkgName = parsedUri.getQueryParameter("id");
            if (!TextUtils.isEmpty(pkgName)) {
                return "http://my?id=" + pkgName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing, with no signal to the caller, when the Play Store is not installed or the
     * start fails.
     */
    public static void openMarketApp(Context context, String uri) {
        try {
            if (isPlayStoreInstalled(context)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }


    /**
     * For example, "com.example.app" gives "com_example_app". If the package name is empty, the
     * app label is used, with its spaces removed. If that label is also null, the replace call
     * throws.
     */
    public static String getSafePackageKey(Context context) {
        String key = context.getPackageName();
        if (TextUtils.isEmpty(key)) {
            key = getAppLabel(context);
        }
        return key.replace(".", "_").replace(" ", "");
    }

    public static String getAppLabel(Context context) {
        String label = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            int flag = 0;
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), flag);
            // loadLabel gives the label from the manifest. Any failure leaves label null.
            label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception ignored) {
        }
        return label;
    }

    /**
     * Resolves the package's launcher activities and starts the first one in a new task. An
     * unknown package, or one with no launcher activity (next() on an empty list throws), ends in
     * the catch, and nothing is started.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pi.packageName);
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String className = ri.activityInfo.packageName;
                String name = ri.activityInfo.name;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // ComponentName takes the activity's package, held in className, and its class
                // name, held in name.
                ComponentName cn = new ComponentName(className, name);
                intent.setComponent(cn);
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }


}
