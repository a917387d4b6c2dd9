/*
 * Shows a banner ad as a dialog holding a stretched image and a close button. Neither the back key
 * nor an outside touch can cancel it. The constructor stores the banner and bitmap and builds the
 * view tree with buildLayout, which gives both views the fixed ids that onClick switches on. A tap
 * on the close button cancels the dialog. A tap on the image dismisses it and runs performAction,
 * which picks one action for the banner's first app from SdkState.showCount and the app's link,
 * and uses SdkState.appContext to start screens.
 */
package com.inter.firesdklib.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.model.BannerInfo;
import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.download.TaskConverter;
import com.inter.firesdklib.download.DownloadServiceConnector;
import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.manager.EventReporter;
import com.inter.firesdklib.util.AppCatalog;
import com.inter.firesdklib.util.AppUtils;
import com.inter.firesdklib.ui.AppListActivity;

import java.util.List;

public class AdDialog extends Dialog implements View.OnClickListener {

    private ImageView closeButton;
    private ImageView adImage;
    private Bitmap bitmap;
    /**
     * The banner handed to performAction when the image is tapped.
     */
    private BannerInfo adInfo;

    public AdDialog(Context context, BannerInfo ad, Bitmap bitmap) {
        super(context);
        this.adInfo = ad;
        this.bitmap = bitmap;
        // The no-title feature has to be requested before setContentView below, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // With both flags off, only the two click paths in onClick can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(buildLayout(context));
    }

    /**
     * Acts only on the first app in the banner's list, and does nothing if the list is null or
     * empty. When SdkState.showCount is 1, the app page opens whatever the link is. Otherwise a
     * link starting with market opens the app page, any other non-empty link opens as a URL, and
     * an empty or null link opens the app list and starts a download. Any exception from these
     * calls is printed and swallowed.
     */
    private void performAction(BannerInfo ad) {
        List<ApkAppInfo> apps = ad.getAppList();
        if (apps != null && apps.size() > 0) {
            ApkAppInfo appInfo = apps.get(0);
            EventReporter.getInstance();
            try {
                if (SdkState.showCount == 1) {
                    AppUtils.openAppPage(appInfo);
                } else {
                    if (!TextUtils.isEmpty(appInfo.getLinkUrl()) && appInfo.getLinkUrl().startsWith("market")) {
                        AppUtils.openAppPage(appInfo);
                    } else if (!TextUtils.isEmpty(appInfo.getLinkUrl())) {
                        // Without an application context this branch does nothing at all.
                        if (SdkState.appContext != null) {
                            AppUtils.openUrl(SdkState.appContext, appInfo.getLinkUrl());
                        }
                    } else {
                        openAppList();
                        // The download task is built from the same app info, after the list screen
                        // has been requested.
                        DownloadTaskInfo task = TaskConverter.toDownloadTask(appInfo);
                        DownloadServiceConnector.getInstance().getService().startDownload(task);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openAppList() {
        if (SdkState.appContext != null) {
            Intent launchIntent = new Intent(SdkState.appContext, AppListActivity.class);
            // NEW_TASK is needed because the launch comes from the application context, not from
            // an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SdkState.appContext.startActivity(launchIntent);
        }
    }

    private View buildLayout(Context context) {
        int margin = 20;
        RelativeLayout rl = new RelativeLayout(context);
        // Padding of 80 dp at the top and 30 dp at the bottom keeps the whole ad clear of the
        // screen edges vertically.
        rl.setPadding(0, AppUtils.dpToPx(80.0f), 0, AppUtils.dpToPx(30.0f));
        rl.setGravity(Gravity.CENTER);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The image gets 20 dp margins on the left, top and right, and none at the bottom. The
        // close button is aligned to the right edge and added after the image, so it is drawn over
        // that top-right corner.
        adLayout.setMargins(AppUtils.dpToPx(margin), AppUtils.dpToPx(margin), AppUtils.dpToPx(margin), 0);
        adImage = new ImageView(context);
        // These ids are the keys onClick switches on, so changing one here means changing its case
        // too.
        adImage.setId(1000001);
        // FIT_XY stretches the bitmap over the whole area without keeping its aspect ratio, and
        // white shows behind any transparent pixels.
        adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        adImage.setBackgroundColor(Color.parseColor("#ffffff"));
        adImage.setImageBitmap(bitmap);
        adImage.setOnClickListener(this);
        adImage.setLayoutParams(adLayout);
        rl.addView(adImage);

        RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton = new ImageView(context);
        closeButton.setId(1000000);
        closeButton.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_close"));
        closeButton.setLayoutParams(closeLayout);
        closeButton.setOnClickListener(this);
        rl.addView(closeButton);
        return rl;
    }

    @Override
    public void onClick(View v) {
        // Close re-enables cancelling and then cancels, so a cancel listener runs. The image path
        // dismisses first and then acts, so the dialog is gone before another screen opens.
        switch (v.getId()) {
            case 1000000:
                setCancelable(true);
                cancel();
                break;
            case 1000001:
                dismiss();
                performAction(adInfo);
                break;
        }
    }
}
