/*
 * Shows the floating ball from FloatManager on a Robolectric activity's content view and checks
 * its layout, animations, tap and removal. With shake on, the ball gets a translate animation and
 * the yellow circle replays on a timer driven by advancing the main looper. A tap hides the ring
 * and opens AppListActivity in a new task. After hide(), the ball is gone and the timer adds no
 * more animations. hide() before show() is harmless, and with shake off the ball stays still.
 */
package com.inter.firesdklib.widget;

import static com.inter.firesdklib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.inter.firesdklib.floatlib.model.FloatConfig;
import com.inter.firesdklib.ui.AppListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatManagerTest {

    private Activity host;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        newProcess();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        content = host.findViewById(android.R.id.content);
    }

    /**
     * Scans only the content view's direct children and returns null when no FloatView is
     * attached, which is how the tests see that hide() removed it.
     */
    private FloatView ball() {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatView) {
                return (FloatView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theBallShowsShakesAnimatesAndATapOpensTheAppList() {
        FloatManager manager = new FloatManager().show(host, new FloatConfig.FloatSettings(), true);

        FloatView ball = ball();
        assertNotNull(ball);
        // A positive top margin shows the ball is placed below the top edge instead of being left
        // at zero.
        assertTrue(((ViewGroup.MarginLayoutParams) ball.getLayoutParams()).topMargin > 0);
        assertTrue(shadowOf(ball).getAnimations().get(0) instanceof TranslateAnimation);
        ViewGroup circles = (ViewGroup) ball.getChildAt(0);
        // Seven stacked children: index 1 is taken as the yellow circle and index 6 as the ring.
        assertEquals(7, circles.getChildCount());
        ImageView yellow = (ImageView) circles.getChildAt(1);
        ImageView ring = (ImageView) circles.getChildAt(6);
        assertNotNull(ring.getDrawable());
        assertTrue(shadowOf(yellow).getAnimations().isEmpty());
        // The yellow animation starts only as time passes. There is none at first, one after 1000
        // ms, and a second after another 4000 ms, 5000 ms in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, shadowOf(yellow).getAnimations().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(2, shadowOf(yellow).getAnimations().size());

        ball.performClick();

        // The tap hides the ring view as well as opening the list.
        assertEquals(View.GONE, ring.getVisibility());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        manager.hide();
        assertNull(ball());
        // Counts what played so far. Another 8000 ms would cover at least one more replay if the
        // timer were still running after hide().
        int played = shadowOf(yellow).getAnimations().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals("no replay once hidden", played, shadowOf(yellow).getAnimations().size());
    }

    @Test
    public void withoutShakeTheBallStaysStillAndHideBeforeShowDoesNothing() {
        FloatManager manager = new FloatManager();
        // hide() on a manager that has never shown must not throw.
        manager.hide();

        manager.show(host, new FloatConfig.FloatSettings(), false);

        assertTrue(shadowOf(ball()).getAnimations().isEmpty());
    }
}
