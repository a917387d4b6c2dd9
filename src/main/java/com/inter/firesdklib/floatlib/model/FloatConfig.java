package com.inter.firesdklib.floatlib.model;

import android.graphics.drawable.Drawable;

/**
 * Where the ball sits and whether it shakes when shown. The ball draws its own images, so the
 * icon and the host's settings are not kept.
 */
public class FloatConfig {

    /**
     * The host's float settings. The controller reads none of them yet.
     */
    public static class FloatSettings {
    }

    private final int heightOffset;
    private boolean shake;

    public FloatConfig(int heightOffset, Drawable icon, FloatSettings settings) {
        this.heightOffset = heightOffset;
    }

    public int getHeightOffset() {
        return heightOffset;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }
}
