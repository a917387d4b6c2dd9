/*
 * Looks up drawable and other resources by name in the host package, and turns a built-in JSON
 * catalog into a list of ApkAppInfo objects. Each resource loader reads SdkState.appContext,
 * resolves the name to an id with getIdentifier, then loads it. Each one returns null, or 0, when
 * the context is not set or a lookup throws. So the SDK must store its application context before
 * any call. parseAppList only reads the embedded string and builds a fresh list on every call.
 */
package com.inter.firesdklib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.core.SdkState;

/**
 * Assets 工具类
 */
public class AppCatalog {
    /**
     * The JSON holds a "packages" array of app entries with fields such as id, packageName,
     * packageType, title, iconUrl, size, versionCode, downloadUrl, rateScore and gpUrl, which
     * ApkAppInfo.fromJson reads. The iconUrl values are bare names without a file extension, the
     * form that loadBitmap and loadDrawable expect.
     */
    private static String catalogJson = "{\"packages\":[{\"id\":7765,\"packageName\":\"com.eterno\",\"packageType\":2,\"title\":\"NewsHunt : India News | eBooks\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_news_hunt\",\"size\":5767168,\"categoryId\":0,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":74,\"versionName\":\"3.5.0\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M01/08/46/oYYBAFQ3h7qAJRBoAFfSpzwetR4445.apk?pid=7765&m=8rzeWcOD_z4kzRkhnMj8jg&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":0,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":126671,\"packageName\":\"com.coconuttec.teenpatti\",\"packageType\":2,\"title\":\"Teen Patti - Lucky Club\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_teen_patti\",\"size\":5557452,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":7,\"versionName\":\"3.5.0\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M00/05/94/poYBAFTcBXuAOtfkAFVuGi9VY-U782.apk?pid=126671&m=hQDCfJ-Ml-9lKasFrqyq7A&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":0,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":119390,\"packageName\":\"com.Write.Pictures.App\",\"packageType\":1,\"title\":\"Write on Pictures App\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_write\",\"size\":3774873,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":10000,\"versionName\":\"10000.10\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M01/01/56/pIYBAFRh5AuAaeSaADpKTox0WsA277.apk?pid=119390&m=FImGzHjFXepsaWchhgupfA&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":9,\"rateNum\":10,\"tagId\":1,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":121698,\"packageName\":\"com.ninegame.booster\",\"packageType\":2,\"title\":\"9Game - Powerful Game Booster\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_nine_games\",\"size\":1992294,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":1067,\"versionName\":\"2.8.1\",\"downloadUrl\":\"http://203.0.113.10:7080/group1/M01/0D/91/pYYBAFUTa32ATeQUAB8k-PyOF2I182.apk?m=2dz0yTauxUCTW8_-0dzXoA&t=1428451200\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":1,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":211,\"packageName\":\"com.SuperPower.SexyGoWallpaper56\",\"packageType\":1,\"title\":\"Sexy photo(Limit)\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_sexy\",\"size\":3984588,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":10005,\"versionName\":\"1.2\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M00/00/50/ooYBAFQSYD-Aa50dAD0Dcswq2cU397.apk?pid=8268&m=PUa7ByeCuKDc9xleYijmdg&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":0,\"tagName\":\"\",\"gpUrl\":\"\"}]}";

    /**
     * @param resName 注意：资源文件不要带后缀了
     */
    public static Bitmap loadBitmap(String resName) {
        Bitmap bitmap = null;
        // Checked before touching resources, so a call made before the SDK stores its context
        // gives null instead of a NullPointerException.
        if (SdkState.appContext == null) {
            return null;
        }
        try {
            // getIdentifier returns 0 when no drawable of that name exists. The name must be given
            // without its extension, for example "icon" and not "icon.png", or the lookup misses.
            int id = SdkState.appContext.getResources().getIdentifier(resName,
                    "drawable", SdkState.appContext.getPackageName());
            bitmap = BitmapFactory.decodeResource(
                    SdkState.appContext.getResources(), id);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller sees only a null bitmap.
            StatLog.logInfo("AssetsUtil", "getBitmap->"
                    + resName + " 无法找到资源，" + e.getMessage());
        }

        return bitmap;
    }

    /**
     * @param resName 注意：资源文件不要带后缀了
     */
    public static Drawable loadDrawable(String resName) {
        Drawable drawable = null;
        if (SdkState.appContext == null) {
            return null;
        }
        try {
            int id = SdkState.appContext.getResources().getIdentifier(resName,
                    "drawable", SdkState.appContext.getPackageName());
            // For an id of 0, getDrawable throws Resources.NotFoundException, which the catch
            // below turns into a null result.
            drawable = SdkState.appContext.getResources().getDrawable(id);
        } catch (Exception e) {
            StatLog.logInfo("AssetsUtil", "getBitmap->" + resName + " 无法找到资源，" + e.getMessage());
        }

        return drawable;
    }

    /**
     * Works for any resource type, for example defType "layout" or "string". Both a missing
     * context and an unknown name give 0, so callers cannot tell the two cases apart.
     */
    public static int getResourceId(String resName, String defType) {
        if (SdkState.appContext == null) {
            return 0;
        }

        int id = 0;
        try {
            id = SdkState.appContext.getResources().getIdentifier(resName, defType, SdkState.appContext.getPackageName());
        } catch (Exception e) {
            StatLog.logInfo("AssetsUtil", "id->" + resName + " 无法找到资源，" + e.getMessage());
        }

        return id;
    }

    public static List<ApkAppInfo> parseAppList() {
        List<ApkAppInfo> appList = null;
        try {
            // If the string does not parse, the exception comes before the list exists, and the
            // method returns null.
            JSONObject response = new JSONObject(catalogJson);
            // optJSONArray gives null when "packages" is missing. The length() call then throws
            // inside the try, and because the list was already created, the method returns an
            // empty list rather than null.
            JSONArray jOpts = response.optJSONArray("packages");
            appList = new ArrayList<ApkAppInfo>();

            for (int i = 0; i < jOpts.length(); i++) {
                JSONObject o = jOpts.optJSONObject(i);
                ApkAppInfo app = new ApkAppInfo();
                // fromJson fills the new object from one catalog entry. Entries are added in array
                // order, so the list keeps the catalog's order.
                app.fromJson(o);
                appList.add(app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appList;
    }
}
