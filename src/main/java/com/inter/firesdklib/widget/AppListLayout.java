/*
 * Builds a full vertical screen in code. It has a 50dp title bar with a back image at the left and
 * a centred pair of title images, a ListView that takes the remaining height, and a hidden 36dp
 * "loading..." footer with a spinning indicator. Callers get the list, the back view and the
 * footer through getters, to attach an adapter, a click handler and footer visibility.
 * Construction also stores the application context in SdkState when none is set yet, and the
 * divider setup reads screen density from that stored context.
 */
package com.inter.firesdklib.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.util.AppCatalog;
import com.inter.firesdklib.util.AppUtils;

public class AppListLayout extends LinearLayout {
	private ImageView backView;
	private ListView listView;
	private LinearLayout loadMoreView;
	
	public AppListLayout(Context context) {
		super(context);
		initViews(context);
	}

	public AppListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AppListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	private void initViews(Context context){
		// With a null context nothing is built, and every getter returns null.
		if (context != null) {
			// Only the first layout built stores the context; later ones keep the one already
			// stored.
			if (SdkState.appContext == null) {
				SdkState.appContext = context.getApplicationContext();
			}
			setOrientation(LinearLayout.VERTICAL);

			RelativeLayout titleLayout = new RelativeLayout(getContext());
			LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					AppUtils.dpToPx(50));
			titleLayout.setBackgroundColor(0xfff14638);
			titleLayout.setLayoutParams(titleParams);
			addView(titleLayout);

			backView = new ImageView(getContext());
			RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
					AppUtils.dpToPx(60), AppUtils.dpToPx(50));
			backView.setLayoutParams(backParams);
			backView.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_back"));
			// The padding shrinks the drawn icon area to 25 × 14dp (60 − 35 wide, 50 − 18 − 18
			// high) at the left, while the view keeps its full 60 × 50dp bounds.
			backView.setPadding(0, AppUtils.dpToPx(18), AppUtils.dpToPx(35), AppUtils.dpToPx(18));
			backView.setId(0x120);
			titleLayout.addView(backView);

			LinearLayout appAdLayout = new LinearLayout(getContext());
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			appAdLayout.setLayoutParams(adParams);
			appAdLayout.setOrientation(LinearLayout.HORIZONTAL);
			appAdLayout.setGravity(Gravity.CENTER_VERTICAL);
			titleLayout.addView(appAdLayout);

			ImageView adImg = new ImageView(getContext());
			LayoutParams imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imgParams.rightMargin = AppUtils.dpToPx(4);
			adImg.setLayoutParams(imgParams);
			adImg.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_small_diamond"));
			appAdLayout.addView(adImg);

			ImageView adImgTitle = new ImageView(getContext());
			LayoutParams titleImgParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			adImgTitle.setLayoutParams(titleImgParams);
			adImgTitle.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_top_title"));
			appAdLayout.addView(adImgTitle);

			listView = new ListView(getContext());
			// A zero height with weight 1 gives the list whatever height is left after the title
			// bar and, when shown, the footer.
			LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
			listParams.weight = 1.0f;
			listView.setLayoutParams(listParams);
			listView.setBackgroundColor(0xffe3e3e3);
			// A transparent cache color hint lets the list's grey background show while scrolling.
			listView.setCacheColorHint(0x00000000);
			listView.setDivider(new ColorDrawable(0xffe3e3e3));
			// Thicker divider on low-density screens
			if (DisplayMetrics.DENSITY_MEDIUM >= SdkState.appContext
					.getResources().getDisplayMetrics().densityDpi) {
				listView.setDividerHeight(AppUtils.dpToPx(1.75f));
			} else {
				listView.setDividerHeight(AppUtils.dpToPx(0.75f));
			}
			listView.setDrawSelectorOnTop(false);
			listView.setScrollbarFadingEnabled(true);
			listView.setFastScrollEnabled(false);
			listView.setHeaderDividersEnabled(false);
			addView(listView);

			loadMoreView = new LinearLayout(getContext());
			LayoutParams moreParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, AppUtils.dpToPx(36));
			loadMoreView.setLayoutParams(moreParams);
			loadMoreView.setOrientation(LinearLayout.HORIZONTAL);
			loadMoreView.setGravity(Gravity.CENTER);
			// The footer starts GONE, and callers show it through getLoadMoreView.
			loadMoreView.setVisibility(View.GONE);
			loadMoreView.setBackgroundColor(0xffe3e3e3);
			addView(loadMoreView);

			ProgressBar proBar = new ProgressBar(getContext());
			proBar.setLayoutParams(new LinearLayout.LayoutParams(
					AppUtils.dpToPx(28), AppUtils.dpToPx(28)));
			proBar.setIndeterminateDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_loading"));
			// Turns the bar from 0 to 340 degrees about its own centre every 800 ms and repeats
			// without end. It starts here even though the footer is still hidden.
			RotateAnimation rotaAnimation = new RotateAnimation(0, 340,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotaAnimation.setDuration(800);
			rotaAnimation.setRepeatCount(Animation.INFINITE);
			proBar.setAnimation(rotaAnimation);
			rotaAnimation.start();
			loadMoreView.addView(proBar);

			TextView textView = new TextView(getContext());
			LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = AppUtils.dpToPx(4);
			textView.setLayoutParams(textParams);
			textView.setText("loading...");
			textView.setTextColor(0xff666666);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loadMoreView.addView(textView);
		}
	}

	public ListView getListView() {
		return listView;
	}

	public ImageView getBackView() {
		return backView;
	}

	public LinearLayout getLoadMoreView() {
		return loadMoreView;
	}

}
