/*
 * Adds one FloatView to an activity's content view. The view sits at the top-right corner, pushed
 * down by the config's height offset. show() also records the view in a FloatHolder and shakes it
 * if the config asks, and dismiss() removes it again. The click listener is read at tap time, so
 * it can be set before or after show().
 */
package com.inter.firesdklib.floatlib;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.inter.firesdklib.floatlib.model.FloatConfig;
import com.inter.firesdklib.floatlib.model.FloatHolder;
import com.inter.firesdklib.widget.FloatView;

/**
 * Shows a FloatView over an activity's content, at the config's height offset on the right edge.
 */
public class FloatWindowController {

    public interface FloatClickListener {
        void onClick();
    }

    private final Activity activity;
    private final FloatConfig config;
    private FloatHolder floatHolder;
    private FloatClickListener listener;

    public FloatWindowController(Activity activity, FloatConfig config) {
        this.activity = activity;
        this.config = config;
    }

    /**
     * 0 when the ball can be shown, 1 when the activity is finishing or has been destroyed.
     */
    public int getState() {
        // isDestroyed() needs API level 17 or later.
        return activity.isFinishing() || activity.isDestroyed() ? 1 : 0;
    }

    public void setOnFloatClickListener(FloatClickListener listener) {
        this.listener = listener;
    }

    public FloatHolder getFloatHolder() {
        return floatHolder;
    }

    public void show() {
        // The holder check keeps repeated show() calls from adding a second ball until dismiss()
        // clears it.
        if (getState() != 0 || floatHolder != null) {
            return;
        }
        FloatView floatView = new FloatView(activity);
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        params.topMargin = config.getHeightOffset();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(floatView, params);
        floatHolder = new FloatHolder(floatView);
        if (config.isShake()) {
            // The view moves 10 px to the right and back. CycleInterpolator(3) makes it swing
            // three times within 600 ms and end where it started.
            TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
            shake.setDuration(600);
            shake.setInterpolator(new CycleInterpolator(3));
            floatView.startAnimation(shake);
        }
    }

    public void dismiss() {
        if (floatHolder != null) {
            FloatView floatView = floatHolder.getFloatView();
            // Stops any shake that is still running before the view leaves its parent.
            floatView.clearAnimation();
            ((ViewGroup) floatView.getParent()).removeView(floatView);
            // Clearing the holder lets a later show() add the ball again.
            floatHolder = null;
        }
    }
}
