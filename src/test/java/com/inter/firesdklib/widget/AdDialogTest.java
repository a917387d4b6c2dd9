/*
 * Drives AdDialog on a Robolectric activity with a one-app BannerInfo and checks where a tap on
 * its banner leads. A set link opens as a VIEW intent, and a market link or a nonzero
 * SdkState.showCount goes to Google Play. An empty link opens AppListActivity and queues a
 * download from the local test server. It also checks that back leaves the dialog up while the
 * close image cancels it. Each test starts from newProcess(), and tearDown calls stopServer
 * whether or not the test started a server.
 */
package com.inter.firesdklib.widget;

import static com.inter.firesdklib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.segment.DownloaderManager;
import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.model.BannerInfo;
import com.inter.firesdklib.ui.AppListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdDialogTest {

    private Activity host;
    /**
     * One shared bitmap, so the banner test can check by identity that the dialog shows this very
     * object.
     */
    private Bitmap banner = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        newProcess();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * The app becomes the only entry of the BannerInfo's list. The dialog is shown at once so its
     * views can be looked up by id.
     */
    private AdDialog show(ApkAppInfo app) {
        BannerInfo info = new BannerInfo();
        info.setAppList(Collections.singletonList(app));
        AdDialog dialog = new AdDialog(host, info, banner);
        dialog.show();
        return dialog;
    }

    /**
     * Builds the app through fromJson with id 31, and the download test later finds its task under
     * the key "31".
     */
    private static ApkAppInfo app(String linkUrl, String downloadUrl) throws Exception {
        ApkAppInfo app = new ApkAppInfo();
        app.fromJson(new JSONObject().put("id", 31).put("packageName", "com.test.banner")
                .put("linkUrl", linkUrl).put("downloadUrl", downloadUrl));
        return app;
    }

    /**
     * Registers a package named com.android.vending with the shadow package manager, so the dialog
     * finds Google Play installed.
     */
    private static void installGooglePlay() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(play);
    }

    @Test
    public void aTapOnTheBannerOpensItsLink() throws Exception {
        AdDialog dialog = show(app("https://ads.example/offer", ""));
        // 1000001 is the id of the banner image, the view whose click every test here uses to
        // follow the link.
        ImageView image = dialog.findViewById(1000001);
        assertSame(banner, ((BitmapDrawable) image.getDrawable()).getBitmap());

        image.performClick();

        // One tap both dismisses the dialog and starts a VIEW intent for linkUrl.
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ads.example/offer", intent.getDataString());
    }

    @Test
    public void onlyTheCloseImageCancelsTheDialog() throws Exception {
        AdDialog dialog = show(app("", ""));
        boolean[] cancelled = {false};
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelled[0] = true;
            }
        });

        // Back must leave the dialog showing. Only the click on view 1000000 below ends it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(1000000).performClick();
        // Dialog delivers its cancel listener through a posted message, so the main looper is run
        // before the flag is checked.
        idle();

        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
        // Cancelling starts no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMarketLinkOrTheFirstShowOpensGooglePlay() throws Exception {
        installGooglePlay();
        show(app("market://details?id=com.test.banner", "")).findViewById(1000001).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", market.getPackage());
        assertEquals("market://details?id=com.test.banner", market.getDataString());

        // With showCount set to 1, even a plain https link goes to the Play package, as the next
        // assertion checks.
        SdkState.showCount = 1;
        show(app("https://ads.example/offer", "")).findViewById(1000001).performClick();
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void withoutALinkTheAppListOpensAndTheDownloadIsQueued() throws Exception {
        startServer();
        // The server must hold banner.apk and the download service must be bound before the tap,
        // since the tap itself queues the download.
        serve("banner.apk", 1000);
        bindDownloadService();

        show(app("", server.url("banner.apk"))).findViewById(1000001).performClick();

        assertEquals(AppListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Polls until task "31", the app id as a string, exists and reaches state 5, the state the
        // wait message calls downloaded.
        waitFor("the banner app downloaded", () -> DownloaderManager.getInstance().getTask("31") != null
                && DownloaderManager.getInstance().getTask("31").getState() == 5);
    }
}
