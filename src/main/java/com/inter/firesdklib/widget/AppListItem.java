/*
 * Builds one list row entirely in code, as an 80dp-high RelativeLayout, and exposes its child
 * views through getters so an adapter can fill them. The icon sits at the left, the name to its
 * right, and a 60dp button column with a state label at the right edge. Under the name two panels
 * occupy the same place. One is a detail panel with rating, size and description, hidden at first.
 * The other is a download panel with a progress bar and percent text, visible at first; the caller
 * toggles which one shows. Later parts position themselves by ids given to earlier ones.
 */
package com.inter.firesdklib.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inter.firesdklib.util.AppCatalog;
import com.inter.firesdklib.util.AppUtils;

public class AppListItem extends RelativeLayout {
	private ImageView iconView;
	private TextView appNameView;
	
	private RelativeLayout appDetailLayout;
	private RatingBar ratingView;
	private TextView appSizeView;
	private TextView appDescView;
	
	private RelativeLayout appDownLayout;
	private ProgressBar downProgress;
	private TextView downTextView;
	
	private ImageView downBtnView;
	private TextView downStateView;
	
	public AppListItem(Context context) {
		super(context);
		initViews();
	}

	public AppListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

    /**
     * All three constructors build the same child views; XML attributes and style go only to the
     * superclass.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AppListItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
	
	private void initViews(){
		// AbsListView.LayoutParams, the params type for list rows, fixes each row at the full list
		// width and 80dp high.
		setLayoutParams(new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				AppUtils.dpToPx(80)));
		setBackgroundColor(Color.WHITE);
		
		initIconAndName();
		initDetailLayout();
		initDownLayout();
		initDownButton();
	}
	
	/**
	 * The 64dp icon is centred vertically, which leaves 8dp above and below it in the 80dp row.
	 * Its id 0x101 is what the name and both lower panels align to the right of.
	 */
	private void initIconAndName(){
		iconView = new ImageView(getContext());
		LayoutParams iconLayParams = new LayoutParams(
				AppUtils.dpToPx(64), AppUtils.dpToPx(64));
		iconLayParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconLayParams.leftMargin = AppUtils.dpToPx(6);
		iconLayParams.rightMargin = AppUtils.dpToPx(6);
		iconView.setLayoutParams(iconLayParams);
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// This placeholder stays until the adapter sets the real icon.
		iconView.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_default_icon"));
		iconView.setId(0x101);
		addView(iconView);
		
		appNameView = new TextView(getContext());
		LayoutParams nameLayParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		nameLayParams.addRule(RelativeLayout.RIGHT_OF, 0x101);
		// The 72dp right margin keeps the name clear of the button column, which takes 6 + 60 + 3
		// = 69dp from the right edge. The detail and download panels use the same margin.
		nameLayParams.rightMargin = AppUtils.dpToPx(72);
		nameLayParams.leftMargin = AppUtils.dpToPx(3);
		appNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		appNameView.setIncludeFontPadding(false);
		appNameView.setTextColor(0xff333333);
		appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The hot marker is shown by default; the adapter clears it for items that should not have
		// it.
		appNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, 
				AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_hot"), null);
		appNameView.setCompoundDrawablePadding(AppUtils.dpToPx(5));
		appNameView.setPadding(0, AppUtils.dpToPx(10), 0, 0);
		appNameView.setLayoutParams(nameLayParams);
		appNameView.setSingleLine(true);
		// Id 0x102 lets both lower panels sit below the name.
		appNameView.setId(0x102);
		addView(appNameView);
	}
	
	/**
	 * This panel starts GONE. The adapter shows it when the row has no download task, in place of
	 * the download panel.
	 */
	private void initDetailLayout(){
		appDetailLayout = new RelativeLayout(getContext());
		LayoutParams detailParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		detailParams.topMargin = AppUtils.dpToPx(6);
		detailParams.rightMargin = AppUtils.dpToPx(72);
		detailParams.addRule(RelativeLayout.RIGHT_OF, 0x101);
		detailParams.addRule(RelativeLayout.BELOW, 0x102);
		detailParams.leftMargin = AppUtils.dpToPx(3);
		appDetailLayout.setLayoutParams(detailParams);
		appDetailLayout.setVisibility(View.GONE);
		addView(appDetailLayout);
		
		// The small-style bar only displays a rating. It is neither clickable nor focusable, so
		// taps fall through to the row. With a step size of 1.0, RatingBar snaps a value such as
		// 3.5 to a whole number of stars.
		ratingView = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);
		LayoutParams ratingParams = new LayoutParams(AppUtils.dpToPx(60), LayoutParams.WRAP_CONTENT);
		ratingParams.topMargin = AppUtils.dpToPx(3);
		ratingView.setLayoutParams(ratingParams);
		ratingView.setClickable(false);
		ratingView.setFocusable(false);
		ratingView.setNumStars(5);
		ratingView.setStepSize(1.0f);
		// Id 0x103 anchors the size text to its right and the description below it, both inside
		// this same panel.
		ratingView.setId(0x103);
		appDetailLayout.addView(ratingView);
		
		appSizeView = new TextView(getContext());
		LayoutParams sizeLayParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		sizeLayParams.addRule(RelativeLayout.RIGHT_OF, 0x103);
		sizeLayParams.leftMargin = AppUtils.dpToPx(3);
		sizeLayParams.topMargin = AppUtils.dpToPx(3);
		appSizeView.setLayoutParams(sizeLayParams);
		appSizeView.setSingleLine(true);
		appSizeView.setTextColor(0xff666666);
		appSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		appSizeView.setGravity(Gravity.FILL);
		appDetailLayout.addView(appSizeView);
		
		appDescView = new TextView(getContext());
		LayoutParams descLayParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		descLayParams.addRule(RelativeLayout.BELOW, 0x103);
		descLayParams.leftMargin = AppUtils.dpToPx(3);
		descLayParams.topMargin = AppUtils.dpToPx(12);
		appDescView.setIncludeFontPadding(false);
		appDescView.setLayoutParams(descLayParams);
		appDescView.setSingleLine(true);
		appDescView.setTextColor(0xff808080);
		appDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		appDescView.setGravity(Gravity.FILL);
		appDetailLayout.addView(appDescView);
	}
	
	/**
	 * The download panel starts visible and sits 20dp below the name, compared with 6dp for the
	 * detail panel.
	 */
	private void initDownLayout(){
		appDownLayout = new RelativeLayout(getContext());
		LayoutParams downParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		downParams.topMargin = AppUtils.dpToPx(20);
		downParams.rightMargin = AppUtils.dpToPx(72);
		downParams.addRule(RelativeLayout.RIGHT_OF, 0x101);
		downParams.addRule(RelativeLayout.BELOW, 0x102);
		downParams.leftMargin = AppUtils.dpToPx(3);
		appDownLayout.setLayoutParams(downParams);
		addView(appDownLayout);
		
		downProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(4));
		progressParams.rightMargin = AppUtils.dpToPx(20);
		downProgress.setLayoutParams(progressParams);
		downProgress.setIndeterminate(false);
		// A maximum of 100 matches the whole-number percent that the adapter passes to
		// setProgress.
		downProgress.setMax(100);
		// Id 0x104 lets the percent text sit below the bar.
		downProgress.setId(0x104);
		appDownLayout.addView(downProgress);
		
		downTextView = new TextView(getContext());
		LayoutParams progTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progTextParams.addRule(RelativeLayout.BELOW, 0x104);
		progTextParams.leftMargin = AppUtils.dpToPx(3);
		progTextParams.topMargin = AppUtils.dpToPx(6);
		downTextView.setIncludeFontPadding(false);
		downTextView.setLayoutParams(progTextParams);
		downTextView.setTextColor(0xff666666);
		downTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		downTextView.setGravity(Gravity.FILL);
		appDownLayout.addView(downTextView);
	}
	
	/**
	 * Builds the right-hand column: a 60dp wrapper pinned to the right edge and centred
	 * vertically, holding a 40dp button image and its label. The adapter tags that image with the
	 * app and listens for clicks on it.
	 */
	private void initDownButton(){
		RelativeLayout downLayout = new RelativeLayout(getContext());
		LayoutParams btnParams = new LayoutParams(AppUtils.dpToPx(60), 
				LayoutParams.WRAP_CONTENT);
		btnParams.rightMargin = AppUtils.dpToPx(6);
		btnParams.addRule(CENTER_VERTICAL);
		btnParams.addRule(ALIGN_PARENT_RIGHT);
		btnParams.leftMargin = AppUtils.dpToPx(3);
		downLayout.setLayoutParams(btnParams);
		addView(downLayout);
		
		downBtnView = new ImageView(getContext());
		LayoutParams btnImgParams = new LayoutParams(AppUtils.dpToPx(40), AppUtils.dpToPx(40));
		btnImgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		downBtnView.setLayoutParams(btnImgParams);
		downBtnView.setImageDrawable(AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_down_start"));
		downBtnView.setId(0x105);
		downLayout.addView(downBtnView);
		
		downStateView = new TextView(getContext());
		LayoutParams btnTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The label sits below the 0x105 image and is centred horizontally in the column.
		btnTextParams.addRule(RelativeLayout.BELOW, 0x105);
		btnTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btnTextParams.leftMargin = AppUtils.dpToPx(3);
		btnTextParams.topMargin = AppUtils.dpToPx(3);
		downStateView.setIncludeFontPadding(false);
		downStateView.setLayoutParams(btnTextParams);
		downStateView.setTextColor(0xff949494);
		downStateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		downStateView.setGravity(Gravity.FILL);
		downStateView.setText("Download");
		downLayout.addView(downStateView);
	}

	/**
	 * These views are built once in initViews; the adapter reads each of them one time per row to
	 * fill its holder.
	 */
	public ImageView getIconView() {
		return iconView;
	}

	public TextView getAppNameView() {
		return appNameView;
	}

	public RelativeLayout getAppDetailLayout() {
		return appDetailLayout;
	}

	public RatingBar getRatingView() {
		return ratingView;
	}

	public TextView getAppSizeView() {
		return appSizeView;
	}

	public TextView getAppDescView() {
		return appDescView;
	}

	public RelativeLayout getAppDownLayout() {
		return appDownLayout;
	}

	public ProgressBar getDownProgress() {
		return downProgress;
	}

	public TextView getDownTextView() {
		return downTextView;
	}

	public ImageView getDownBtnView() {
		return downBtnView;
	}

	public TextView getDownStateView() {
		return downStateView;
	}
	
}
