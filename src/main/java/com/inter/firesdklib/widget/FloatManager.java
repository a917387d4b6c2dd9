/*
 * Puts a floating ball over an activity and opens the app list screen when it is tapped. show
 * measures the screen and stores the height in FloatView's shared static field. It then builds a
 * FloatConfig from the white circle drawable and the caller's settings, and creates and shows a
 * FloatWindowController. The tap listener is attached only when the controller reports state 0.
 * hide dismisses only the controller from the latest show, and does nothing before the first one.
 */
package com.inter.firesdklib.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.floatlib.FloatWindowController;
import com.inter.firesdklib.floatlib.ScreenUtil;
import com.inter.firesdklib.floatlib.model.FloatConfig;
import com.inter.firesdklib.floatlib.model.FloatHolder;
import com.inter.firesdklib.floatlib.util.FloatLayoutUtil;
import com.inter.firesdklib.util.AppCatalog;
import com.inter.firesdklib.ui.AppListActivity;

public class FloatManager {

    /**
     * Replaced on every show, and null until the first call.
     */
    private FloatWindowController floatWindow;

    public FloatManager show(Activity activity, FloatConfig.FloatSettings settings, boolean shake) {
        int screenHeight = ScreenUtil.getScreenHeight(activity);
        int heightOffset = FloatLayoutUtil.calculateOffset(activity, screenHeight);
        // This field is static, so the new value is seen by every FloatView; its default is 45.
        FloatView.screenOffset = screenHeight;
        Drawable icon = AppCatalog.loadDrawable("com_iinmobi_adsdk_bg_white_solid_circle");
        FloatConfig floatConfig = new FloatConfig(heightOffset, icon, settings);
        floatConfig.setShake(shake);
        floatWindow = new FloatWindowController(activity, floatConfig);
        // For any other state the window is still shown, but without this tap handler.
        if (floatWindow.getState() == 0) {
            floatWindow.setOnFloatClickListener(new FloatWindowController.FloatClickListener() {

                @Override
                public void onClick() {
                    // Each step is null-checked, so a tap still opens the list when the ball is
                    // missing. The red dot is hidden on the first tap, and nothing here shows it
                    // again.
                    if (floatWindow != null) {
                        FloatHolder holder = floatWindow.getFloatHolder();
                        if (holder != null) {
                            FloatView ball = holder.getFloatView();
                            if (ball != null) {
                                ball.setRingVisible(View.GONE);
                            }
                        }
                    }
                    Intent it = new Intent(SdkState.appContext, AppListActivity.class);
                    // NEW_TASK lets the application context start the activity.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SdkState.appContext.startActivity(it);
                }
            });
        }
        floatWindow.show();
        // Returning the instance lets a caller keep it for a later hide.
        return this;
    }

    public void hide() {
        if (floatWindow != null) {
            floatWindow.dismiss();
        }
    }

}
