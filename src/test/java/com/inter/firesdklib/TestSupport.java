/*
 * Gives each Robolectric test a fresh SDK state, a stub HTTP server, served files, catalog-style
 * apps and a recorder for download events. newProcess must run first: it nulls the SDK's singleton
 * fields by reflection, points SdkState at the Robolectric application, and marks storage mounted
 * and the network up. startServer, serve, app and bindDownloadService all read the app field that
 * newProcess sets. Events records listener callbacks as short strings, and waitFor polls a
 * condition while pumping the main looper so that posted callbacks run.
 */
package com.inter.firesdklib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.DownloadService;
import com.inter.firesdklib.download.DownloadServiceConnector;
import com.inter.firesdklib.download.listener.DownloadListener;
import com.inter.firesdklib.download.listener.DownloadNotifier;
import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.model.ApkAppInfo;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * A fresh process for each test: the SDK's singletons are dropped, the device has storage and a
 * network, and the stub server serves a folder of its own.
 */
public class TestSupport {

    /**
     * Each entry is a class name relative to com.inter.firesdklib and a static field in that
     * class. newProcess sets each field to null, or to false when it is a boolean, so no object
     * from an earlier test is reached through these fields. LogOperationHandler appears twice
     * because its running flag is cleared as well as its instance.
     */
    private static final String[][] SINGLETONS = {
            {"download.segment.DownloaderManager", "instance"},
            {"download.segment.DownloadScheduler", "instance"},
            {"download.segment.TaskDatabase", "instance"},
            {"download.DownloadServiceConnector", "instance"},
            {"download.listener.DownloadNotifier", "instance"},
            {"manager.DownloadObservable", "instance"},
            {"log.CrashHandler", "instance"},
            {"log.LogFileStore", "instance"},
            {"log.LogOperationHandler", "instance"},
            {"log.LogOperationHandler", "running"},
            {"log.LogSender", "instance"},
    };

    public static Application app;
    public static StubServer server;
    public static File served;

    public static void newProcess() throws Exception {
        for (String[] singleton : SINGLETONS) {
            setStatic("com.inter.firesdklib." + singleton[0], singleton[1], null);
        }
        // The app context is set only after the singletons are dropped. The channel is reset to
        // empty, which the log tests expect to see as "channel=" in sent records.
        app = RuntimeEnvironment.getApplication();
        SdkState.appContext = app;
        SdkState.channel = "";
        SdkState.showCount = 0;
        // Mounted storage and a connected network are the defaults; tests that need something else
        // change them afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(true);
    }

    /** Drops a static field, as a new process would have it. */
    public static void setStatic(String className, String field, Object value) throws Exception {
        // getDeclaredField finds only fields that the class itself declares, so each entry must
        // name the declaring class. A wrong name throws and fails the test.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        // A primitive boolean field cannot take null, so it is set to false whatever value is
        // passed; any other field gets the value as given.
        f.set(null, f.getType() == boolean.class ? Boolean.FALSE : value);
    }

    public static StubServer startServer() throws IOException {
        // Files are served from a "served" folder under the app's internal files dir. serve writes
        // into this folder, so startServer must run before serve.
        served = new File(app.getFilesDir(), "served");
        served.mkdirs();
        server = new StubServer(served, 0);
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.delayPer8k = 0;
            server.stop();
            // Nulling server makes a second call do nothing, as when tearDown runs after a test
            // has already stopped the server.
            server = null;
        }
    }

    /** A file of random bytes in the served folder. */
    public static byte[] serve(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding the generator with the size makes the content repeatable: every call with size
        // 1000 gives the same bytes, and two files of equal size hold equal content.
        new Random(size).nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(new File(served, name));
        out.write(bytes);
        out.close();
        return bytes;
    }

    /** An app as the catalog's JSON gives it. */
    public static ApkAppInfo app(int id, String downloadUrl) throws JSONException {
        ApkAppInfo app = new ApkAppInfo();
        // The JSON size is always 409600, the 400 KiB that several download tests serve.
        // DownloadServiceTest expects id 7 to be saved as com.test.app7_1.2_3.apk, a name built
        // from these package and version fields.
        app.fromJson(new JSONObject().put("id", id).put("packageName", "com.test.app" + id)
                .put("title", "App " + id).put("downloadUrl", downloadUrl).put("size", 409600)
                .put("versionCode", 3).put("versionName", "1.2").put("rateScore", 9)
                .put("iconUrl", "com_iinmobi_adsdk_app_default_icon_write"));
        return app;
    }

    /** Sets the connectivity without telling anyone, as the device's state before a broadcast. */
    public static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // A null active network info is how the shadow ConnectivityManager reports no connection;
        // connected gives a Wi-Fi network in the CONNECTED state.
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** Creates DownloadService as Android does and binds it through DownloadServiceConnector. */
    public static DownloadService bindDownloadService() {
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Robolectric has no real binding, so the service's binder is registered for its
        // component; the connector's bindService then connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        DownloadServiceConnector.getInstance().bindService();
        // The connection callback is delivered on the main looper, so the looper is idled before
        // getService is read.
        idle();
        return DownloadServiceConnector.getInstance().getService();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while waiting, since the SDK posts its events there. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits up to 60 s and checks every 10 ms. fail throws an AssertionError, which ends the
        // loop.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Every event that DownloadNotifier passes on, as "created 3", "state 2", "deleted 8" and so on. */
    public static class Events implements DownloadListener {
        /**
         * A copy-on-write list lets tests read, clear and search the events while callbacks add to
         * it, without a ConcurrentModificationException.
         */
        public final List<String> all = new CopyOnWriteArrayList<String>();

        public Events() {
            // Registering in the constructor means only events that come after construction are
            // recorded.
            DownloadNotifier.getInstance().register(this);
        }

        public void notifyTaskCreated(DownloadTaskInfo task, int outcome) {
            all.add("created " + outcome);
        }

        public void notifyTaskDeleted(DownloadTaskInfo task, int code) {
            all.add("deleted " + code);
        }

        public void notifyTaskStarted(DownloadTaskInfo task) {
            // The started callback is recorded as the file size, for example "size 409600" for a
            // 400 KiB file.
            all.add("size " + task.getFileSize());
        }

        public void notifyStateChanged(DownloadTaskInfo task, int state) {
            all.add("state " + state);
        }

        public void notifyProgress(DownloadTaskInfo task, int downloadSize) {
            all.add("progress " + downloadSize);
        }
    }
}
