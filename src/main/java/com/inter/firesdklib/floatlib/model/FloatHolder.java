package com.inter.firesdklib.floatlib.model;

import com.inter.firesdklib.widget.FloatView;

/**
 * Holds the ball that a FloatWindowController shows.
 */
public class FloatHolder {
    private final FloatView floatView;

    public FloatHolder(FloatView floatView) {
        this.floatView = floatView;
    }

    public FloatView getFloatView() {
        return floatView;
    }
}
