/*
 * Draws an animated badge of three stacked circles, a diamond, two stars and a small red dot, and
 * replays a staggered scale animation on them in a loop. Only the one-argument constructor builds
 * the children and starts the loop. The other two constructors add no children, so the child
 * fields stay null for views made through them. The loop runs on animHandler: initViews posts the
 * first message, each message runs startAnimations and posts the next, and onDetachedFromWindow
 * removes any pending one. The static margin fields are read only while building, so changing them
 * affects only views built afterwards.
 */
package com.inter.firesdklib.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.inter.firesdklib.util.AppCatalog;
import com.inter.firesdklib.util.AppUtils;

public class FloatView extends RelativeLayout{
    /**
     * Layers in the order they are added to the container, so each later one is drawn over the
     * earlier ones.
     */
    private ImageView whiteCircle;
    private ImageView yellowCircle;
    private ImageView smallYellowCircle;
    private ImageView diamond;
    private ImageView bigStar;
    private ImageView smallStar;
    private ImageView redRing;
    private RelativeLayout container;

    /**
     * FloatManager overwrites this with the screen height on every show; it starts at 45.
     */
    public static int screenOffset = 45;

    /**
     * Offsets in dp from the container's top-left corner, converted with dpToPx when the view is
     * built.
     */
    public static int starLeftMargin = 32;
    public static int starTopMargin = 34;
    public static int smallStarLeftMargin = 36;
    public static int smallStarTopMargin = 30;
    public static int ringLeftMargin = 65;
    public static int ringTopMargin = 15;

    public FloatView(Context context) {
        super(context);

        initViews(context);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Replays the animations every 4 seconds
    private Handler animHandler = new Handler() {
        // Handler() binds to the looper of the thread that creates this view, so the view must be
        // built on a thread with a looper, normally the main one. Field initialisers run before
        // the constructor body, so the handler already exists when initViews posts to it.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            startAnimations();

            // Re-posts itself after each run, so the cycle repeats until onDetachedFromWindow
            // removes it; the full timeline ends at 2200 ms, well inside the 4000 ms gap.
            animHandler.sendEmptyMessageDelayed(0,4000);
        };
    };

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves its window once, when hidden or when its screen goes, and the cycle
        // ends with it, so the handler no longer keeps the view and its activity.
        animHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void initViews(Context activity) {
        // The first run comes 1000 ms after construction, counted from here rather than from when
        // the view is attached.
        animHandler.sendEmptyMessageDelayed(0, 1000);

        // The int is ARGB with an alpha byte of 0, so the background is fully transparent despite
        // its yellow RGB part.
        setBackgroundColor(0xFFFF00);
        // Right gravity pushes the container to the right edge, while its own rule centres it
        // vertically.
        setGravity(Gravity.RIGHT);

        container = new RelativeLayout(activity);
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerParams.addRule(CENTER_VERTICAL);
        container.setLayoutParams(containerParams);
        addView(container);

        whiteCircle = new ImageView(activity);
        // The white circle is 85 dp against 83 dp for the yellow one, leaving a 1 dp white rim on
        // each side. All four round layers are centred on one another.
        LayoutParams whiteCircleParams = new LayoutParams(AppUtils.dpToPx(85.0f), AppUtils.dpToPx(85.0f));
        whiteCircleParams.addRule(CENTER_IN_PARENT);
        whiteCircle.setLayoutParams(whiteCircleParams);
        whiteCircle.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_bg_white_solid_circle"));
        container.addView(whiteCircle);

        yellowCircle = new ImageView(activity);
        LayoutParams yellowCircleParams = new LayoutParams(AppUtils.dpToPx(83.0f), AppUtils.dpToPx(83.0f));
        yellowCircleParams.addRule(CENTER_IN_PARENT);
        yellowCircle.setLayoutParams(yellowCircleParams);
        yellowCircle.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_bg_yellow_solid_circle"));
        container.addView(yellowCircle);

        smallYellowCircle = new ImageView(activity);
        LayoutParams smallYellowCircleParams = new LayoutParams(AppUtils.dpToPx(75.0f), AppUtils.dpToPx(75.0f));
        smallYellowCircleParams.addRule(CENTER_IN_PARENT);
        smallYellowCircle.setLayoutParams(smallYellowCircleParams);
        smallYellowCircle.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_bg_yellow_solid_circle"));
        container.addView(smallYellowCircle);

        diamond = new ImageView(activity);
        LayoutParams diamondParams = new LayoutParams(AppUtils.dpToPx(80.0f), AppUtils.dpToPx(80.0f));
        diamondParams.addRule(CENTER_IN_PARENT);
        diamond.setLayoutParams(diamondParams);
        diamond.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_diamond"));
        container.addView(diamond);

        bigStar = new ImageView(activity);
        LayoutParams bigStarLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The stars are not centred; they sit at fixed dp offsets from the container's top-left
        // corner.
        bigStarLP.leftMargin = AppUtils.dpToPx(starLeftMargin);
        bigStarLP.topMargin = AppUtils.dpToPx(starTopMargin);
        bigStar.setLayoutParams(bigStarLP);
        bigStar.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_big_star"));
        container.addView(bigStar);

        smallStar = new ImageView(activity);
        LayoutParams smallStarLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        smallStarLP.leftMargin = AppUtils.dpToPx(smallStarLeftMargin);
        smallStarLP.topMargin = AppUtils.dpToPx(smallStarTopMargin);
        smallStar.setLayoutParams(smallStarLP);
        smallStar.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_small_star"));
        container.addView(smallStar);

        redRing = new ImageView(activity);
        // The 6.3 dp dot spans 65 to 71.3 dp across, so it stays inside the 85 dp white circle
        // near its top-right.
        LayoutParams redRingParams = new LayoutParams(AppUtils.dpToPx(6.3f), AppUtils.dpToPx(6.3f));
        redRingParams.leftMargin = AppUtils.dpToPx(ringLeftMargin);
        redRingParams.topMargin = AppUtils.dpToPx(ringTopMargin);
        redRing.setLayoutParams(redRingParams);
        redRing.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_red_ring"));
        container.addView(redRing);
    }

    /**
     * Takes a View visibility constant such as View.GONE and changes only the red dot. It needs a
     * view built by the one-argument constructor, since only that one creates redRing.
     */
    public void setRingVisible(int visible){
        redRing.setVisibility(visible);
    }

    /**
     * Starts five sets at once, and their start offsets chain them so each layer pops after the
     * one before. Every scale pivots on the view's centre (0.5 of its own width and height).
     * AnimationSet(true) shares one interpolator across the steps of each set.
     */
    public void startAnimations(){
        // 黄色大圆
        AnimationSet yellowAs = new AnimationSet(true);
        // Yellow circle: 0 to 1.04 over 200-280 ms, down to 0.94 by 400 ms, then back to 1.0 by
        // 520 ms. fillAfter on the last step keeps the layer at full size afterwards.
        ScaleAnimation ys1 = new ScaleAnimation(0.0f, 1.04f, 0.0f, 1.04f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ys1.setDuration(80);
        ys1.setStartOffset(200);
        ScaleAnimation ys2 = new ScaleAnimation(1.04f, 0.94f, 1.04f, 0.94f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ys2.setDuration(120);
        ys2.setStartOffset(280);
        ScaleAnimation ys3 = new ScaleAnimation(0.94f, 1.0f, 0.94f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ys3.setFillAfter(true);
        ys3.setDuration(120);
        ys3.setStartOffset(400);
        yellowAs.addAnimation(ys1); yellowAs.addAnimation(ys2); yellowAs.addAnimation(ys3);
        yellowAs.setRepeatCount(1);
        yellowCircle.startAnimation(yellowAs);

        // 黄色小一些的圆
        AnimationSet smallYellowAs = new AnimationSet(true);
        // Starts at 520 ms, where the large circle ends: 0 to 1.06 by 640 ms, 0.93 by 840 ms, and
        // 1.0 by 960 ms.
        ScaleAnimation sys1 = new ScaleAnimation(0.0f, 1.06f, 0.0f, 1.06f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sys1.setDuration(120);
        sys1.setStartOffset(520);
        ScaleAnimation sys2 = new ScaleAnimation(1.06f, 0.93f, 1.06f, 0.93f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sys2.setDuration(200);
        sys2.setStartOffset(640);
        ScaleAnimation sys3 = new ScaleAnimation(0.93f, 1.0f, 0.93f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sys3.setDuration(120);
        sys3.setStartOffset(840);
        sys3.setFillAfter(true);
        smallYellowAs.addAnimation(sys1); smallYellowAs.addAnimation(sys2); smallYellowAs.addAnimation(sys3);
        smallYellowAs.setRepeatCount(1);
        smallYellowCircle.startAnimation(smallYellowAs);

        // 钻石
        AnimationSet diamondAs = new AnimationSet(true);
        // The diamond follows at 960 ms: 0 to 1.09 by 1080 ms, 0.92 by 1280 ms, and 1.0 by 1400
        // ms.
        ScaleAnimation ds1 = new ScaleAnimation(0.0f, 1.09f, 0.0f, 1.09f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ds1.setDuration(120);
        ds1.setStartOffset(960);
        ScaleAnimation ds2 = new ScaleAnimation(1.09f, 0.92f, 1.09f, 0.92f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ds2.setDuration(200);
        ds2.setStartOffset(1080);
        ScaleAnimation ds3 = new ScaleAnimation(0.92f, 1.0f, 0.92f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ds3.setDuration(120);
        ds3.setStartOffset(1280);
        ds3.setFillAfter(true);
        diamondAs.addAnimation(ds1); diamondAs.addAnimation(ds2); diamondAs.addAnimation(ds3);
        diamondAs.setRepeatCount(1);
        diamond.startAnimation(diamondAs);

        // 大星星
        AnimationSet bigStarAs = new AnimationSet(true);
        // The stars use two steps with a larger overshoot: 0 to 1.5 over 1400-1600 ms, then 1.5
        // back to 1.0 by 1800 ms.
        ScaleAnimation bs1 = new ScaleAnimation(0.0f, 1.5f, 0.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bs1.setDuration(200);
        bs1.setStartOffset(1400);
        ScaleAnimation bs2 = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bs2.setDuration(200);
        bs2.setFillAfter(true);
        bs2.setStartOffset(1600);
        bigStarAs.addAnimation(bs1); bigStarAs.addAnimation(bs2);
        bigStarAs.setRepeatCount(1);
        bigStar.startAnimation(bigStarAs);

        // 小星星
        AnimationSet smallStarAs = new AnimationSet(true);
        // The small star repeats the big star's curve 400 ms later, running from 1800 to 2200 ms.
        ScaleAnimation ss1 = new ScaleAnimation(0.0f, 1.5f, 0.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ss1.setDuration(200);
        ss1.setStartOffset(1800);
        ScaleAnimation ss2 = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ss2.setDuration(200);
        ss2.setFillAfter(true);
        ss2.setStartOffset(2000);
        smallStarAs.addAnimation(ss1); smallStarAs.addAnimation(ss2);
        smallStarAs.setRepeatCount(1);
        smallStar.startAnimation(smallStarAs);


    }
}
