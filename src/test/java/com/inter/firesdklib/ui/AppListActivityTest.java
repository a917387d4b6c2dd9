/*
 * Drives AppListActivity through Robolectric and checks the catalog rows, the download button,
 * install intents, toasts and store links. setUp resets the process, starts the stub server and
 * binds DownloadService before the screen opens, so a button press finds the service already
 * bound. Tests point a catalog item's download URL at a served file with servedApp, press views on
 * its row, and poll the row's text with waitFor while downloads run on worker threads. Started
 * activities are read one at a time from the shadow application.
 */
package com.inter.firesdklib.ui;

import static com.inter.firesdklib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.segment.DownloadScheduler;
import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.download.segment.DownloaderManager;
import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.widget.AppListItem;
import com.inter.firesdklib.widget.AppListLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    private AppListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        newProcess();
        startServer();
        bindDownloadService();
        open();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private void open() {
        activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The list is read from the AppListLayout that is child 0 of the activity's content frame.
        list = ((AppListLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0)).getListView();
        idle();
    }

    private AppListItem row(int position) {
        // getChildAt indexes the visible children, so it matches the adapter position only while
        // the list is not scrolled.
        return (AppListItem) list.getChildAt(position);
    }

    private ApkAppInfo servedApp(int position, String name) throws Exception {
        // The adapter's own item is changed in place, so its row's button uses the served URL; the
        // served file is 300 KiB, or 307200 bytes.
        ApkAppInfo app = (ApkAppInfo) list.getAdapter().getItem(position);
        serve(name, 300 * 1024);
        app.setDownloadUrl(server.url(name));
        return app;
    }

    private static DownloadTaskInfo task(ApkAppInfo app) {
        return DownloaderManager.getInstance().getTask(String.valueOf(app.getId()));
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns and gives null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsTheFiveCatalogAppsUnderTheTitleBar() {
        // The test expects five rows, with row 0 showing the size text " | 5.5MB", a rating of 4
        // and an icon.
        assertEquals(5, list.getChildCount());
        assertEquals("NewsHunt : India News | eBooks", row(0).getAppNameView().getText().toString());
        assertEquals(" | 5.5MB", row(0).getAppSizeView().getText().toString());
        assertEquals(4f, row(0).getRatingView().getRating(), 0f);
        assertEquals("Sexy photo(Limit)", row(4).getAppNameView().getText().toString());
        assertNotNull(row(0).getIconView().getDrawable());
        // Index 2 of getCompoundDrawables is the right-hand drawable: row 0 has none and row 2 has
        // one.
        assertNull(row(0).getAppNameView().getCompoundDrawables()[2]);
        assertNotNull(row(2).getAppNameView().getCompoundDrawables()[2]);
        assertEquals(View.VISIBLE, row(0).getAppDetailLayout().getVisibility());
        assertEquals("Download", row(0).getDownStateView().getText().toString());
        AppListLayout layout = (AppListLayout) list.getParent();
        // The load-more view is hidden, and a click on the back view finishes the activity.
        assertEquals(View.GONE, layout.getLoadMoreView().getVisibility());

        layout.getBackView().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theButtonDownloadsTheAppAndOpensTheInstaller() throws Exception {
        ApkAppInfo app = servedApp(0, "news.apk");

        row(0).getDownBtnView().performClick();
        // The row is polled because its text changes only after the download finishes on another
        // thread.
        waitFor("Install on the row", () -> "Install".equals(row(0).getDownStateView().getText().toString()));

        assertEquals("100%", row(0).getDownTextView().getText().toString());
        assertEquals(View.VISIBLE, row(0).getAppDownLayout().getVisibility());
        File apk = new File(task(app).getFilePath());
        // The file on disk holds 307200 bytes, the size that servedApp wrote.
        assertEquals(300 * 1024, Files.size(apk.toPath()));
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // The second read returns null, so the installer intent was started exactly once.
        assertNull("the installer opens once", nextStarted());
        assertFalse(ShadowLog.getLogsForTag("OfferManager").isEmpty());

        // The screen opened again shows the task as DownloaderManager knows it.
        open();
        assertEquals("Install", row(0).getDownStateView().getText().toString());
        // With the apk present, a click on the row opens the installer again; once the apk is
        // deleted, the click shows a toast instead.
        row(0).performClick();
        assertEquals(apk.getPath(), nextStarted().getData().getPath());
        apk.delete();
        row(0).performClick();
        assertEquals("The file has been deleted, it will donwload again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theButtonPausesARunningDownloadAndContinuesIt() throws Exception {
        ApkAppInfo app = servedApp(1, "teen.apk");
        // A delay of 100 per 8 KiB keeps the download running long enough to press the row.
        server.delayPer8k = 100;
        row(1).getDownBtnView().performClick();
        waitFor("Stop on the row", () -> task(app) != null && task(app).getState() == 2
                && "Stop".equals(row(1).getDownStateView().getText().toString()));

        // A click on the row, unlike the button, leaves a running task in state 2.
        row(1).performClick();
        assertEquals(2, task(app).getState());
        row(1).getDownBtnView().performClick();
        waitFor("Continue on the row", () -> "Continue".equals(row(1).getDownStateView().getText().toString()));
        // The button stops the task: the row shows Continue and the task's state is 3.
        assertEquals(3, task(app).getState());

        server.delayPer8k = 0;
        // The button is pressed again only after the worker lets go, and the download then runs
        // until the row shows Install.
        waitFor("the worker to let go", () -> !DownloadScheduler.getInstance().isTaskRunning(String.valueOf(app.getId())));
        row(1).getDownBtnView().performClick();
        waitFor("Install on the row", () -> "Install".equals(row(1).getDownStateView().getText().toString()));
    }

    @Test
    public void withoutANetworkTheButtonOnlyShowsAToast() throws Exception {
        ApkAppInfo app = servedApp(0, "news.apk");
        setNetwork(false);

        row(0).getDownBtnView().performClick();
        idle();

        // The press gives only the toast: no task is made and the server gets no request.
        assertEquals("Network Unavailable.", ShadowToast.getTextOfLatestToast());
        assertNull(task(app));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void marketLinksAndTheMarketChannelOpenGooglePlayInsteadOfDownloading() throws Exception {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // com.android.vending is installed in the shadow package manager, and the test expects the
        // market intent to be addressed to that package.
        shadowOf(app.getPackageManager()).installPackage(play);
        ApkAppInfo market = (ApkAppInfo) list.getAdapter().getItem(0);
        market.setDownloadUrl("market://details?id=com.eterno");

        row(0).getDownBtnView().performClick();
        Intent intent = nextStarted();
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals("market://details?id=com.eterno", intent.getDataString());

        SdkState.channel = "555";
        ApkAppInfo onChannel = servedApp(1, "teen.apk");
        row(1).getDownBtnView().performClick();
        idle();
        assertEquals("market://details?id=com.coconuttec.teenpatti", nextStarted().getDataString());
        assertNull(task(market));
        assertNull(task(onChannel));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aRemoteIconLoadsThroughImageLoader() throws Exception {
        ApkAppInfo remote = new ApkAppInfo();
        // The PNG is read from the project's resources, relative to the working directory, and
        // served as icon.png.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/com_iinmobi_adsdk_ic_hot.png").toPath());
        Files.write(new File(served, "icon.png").toPath(), png);
        // Only id and iconUrl are set, so the icon has to come from the server.
        remote.fromJson(new org.json.JSONObject().put("id", 1).put("iconUrl", server.url("icon.png")));
        AppListAdapter adapter = new AppListAdapter(activity, Collections.singletonList(remote));

        AppListItem item = (AppListItem) adapter.getView(0, null, list);

        waitFor("the icon request", () -> server.requests.contains("icon.png"));
        // A drawable alone is not enough; the test waits until one reports an intrinsic width of
        // 24.
        waitFor("the icon", () -> item.getIconView().getDrawable() != null
                && item.getIconView().getDrawable().getIntrinsicWidth() == 24);
    }
}
