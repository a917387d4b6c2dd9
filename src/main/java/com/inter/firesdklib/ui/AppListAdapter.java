/*
 * Feeds a ListView with one row per ApkAppInfo and keeps each row's download controls in step with
 * download tasks. getView builds or recycles an AppListItem, records its ViewHolder in holders
 * under the app id, and draws the row from downloadTasks through bindItemState. onTaskUpdated
 * redraws only the row that currently shows the updated task, and launches the installer once that
 * task is completed. Taps on a row or its button reach onClick, which either opens the app page or
 * starts, pauses, resumes or installs according to the task's state.
 */
package com.inter.firesdklib.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inter.firesdklib.model.ApkAppInfo;
import com.inter.firesdklib.image.loader.ImageLoader;
import com.inter.firesdklib.download.DownloadServiceConnector;
import com.inter.firesdklib.download.TaskConverter;
import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.download.segment.DownloaderManager;
import com.inter.firesdklib.manager.EventReporter;
import com.inter.firesdklib.offer.OfferManager;
import com.inter.firesdklib.util.AppCatalog;
import com.inter.firesdklib.util.AppUtils;
import com.inter.firesdklib.util.FormatUtils;
import com.inter.firesdklib.util.MarketUtils;
import com.inter.firesdklib.util.NetworkUtils;
import com.inter.firesdklib.widget.AppListItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class AppListAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<ApkAppInfo> appList;
	/**
	 * Maps an app id, as a string, to the holder last bound to it. Recycling lets one holder sit
	 * under several ids at once, so a reader must check the holder's button tag before trusting an
	 * entry.
	 */
	private HashMap<String, ViewHolder> holders = new HashMap<String, ViewHolder>();
	/**
	 * Task state keyed by task id, which getView matches against the app id; it changes only
	 * through refreshTasks.
	 */
	HashMap<String, DownloadTaskInfo> downloadTasks = new HashMap<String, DownloadTaskInfo>();

	public AppListAdapter(Context context, List<ApkAppInfo> appList) {
		this.context = context;
		this.appList = appList;
		// Seeds downloadTasks with the manager's active tasks, so rows for downloads already under
		// way open showing progress rather than the plain Download state.
		refreshTasks(null);
	}

	/**
	 * With null, replaces the whole map with the current active tasks; a null or empty result
	 * leaves it empty. With a task, inserts or overwrites just that entry. Nothing is redrawn
	 * here, because rows read the map only in getView.
	 */
	public void refreshTasks(DownloadTaskInfo info) {
		if (info == null) {
			HashMap<String, DownloadTaskInfo> allTasks = DownloaderManager
					.getInstance().getActiveTasks();
			downloadTasks.clear();
			if (allTasks != null && !allTasks.isEmpty()) {
				downloadTasks.putAll(allTasks);
			}
		} else {
			downloadTasks.put(info.getTaskId(), info);
		}
	}

	/**
	 * The install starts only when a holder has been registered for the task id, the task is
	 * completed and its file exists.
	 */
	public void onTaskUpdated(DownloadTaskInfo info) {
		ViewHolder holder = holders.get(info.getTaskId());
		if (holder != null) {
			ApkAppInfo appInfo = (ApkAppInfo) holder.downButton.getTag();
			// The holder may since have been recycled for another app. Comparing the tag's app id
			// with the task id keeps one app's progress off a different row.
			if (appInfo != null
					&& String.valueOf(appInfo.getId()).equals(info.getTaskId())) {
				this.bindItemState(holder, info);
			}

			if (info.isCompleted()) {
				File apkFile = new File(info.getFilePath());
				if (apkFile.exists()) {
					AppUtils.installApk(context, apkFile);
				}
			}
		}
	}

	public int getCount() {
		if (appList != null && !appList.isEmpty()) {
			return appList.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		return getInfo(position);
	}

	/**
	 * There is no bounds check, so callers pass positions below getCount().
	 */
	public ApkAppInfo getInfo(int position) {
		return appList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ApkAppInfo info = getInfo(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createItemView(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// This runs again on every bind, so onTaskUpdated finds whichever holder now shows this
		// app.
		holders.put(String.valueOf(info.getId()), holder);

		// Icon names with this prefix are loaded as a bitmap through AppCatalog. Any other value,
		// including an empty or null one, goes to ImageLoader.
		if (!TextUtils.isEmpty(info.getIconUrl())
				&& info.getIconUrl().startsWith("com_iinmobi_adsdk")) {
			holder.icon.setImageBitmap(AppCatalog.loadBitmap(info.getIconUrl()));
		} else {
			ImageLoader.getInstance().displayImage(info.getIconUrl(), holder.icon);
		}

		holder.name.setText(info.getTitle());

		// Tag id 1 adds the hot marker after the name. The else branch is needed because
		// AppListItem starts with that marker, and a recycled row may still carry it.
		if (info.getTagId() == 1) {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null,
					AppCatalog.loadDrawable("com_iinmobi_adsdk_ic_hot"), null);
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
		}

		holder.size.setText(" | " + FormatUtils.formatSize(info.getSize()));
		holder.description.setText(info.getBannerUrl());
		holder.ratingBar.setRating(FormatUtils.ceilHalf(info.getRateScore()));
		// When no task is stored for this app, the lookup gives null and the row draws the plain
		// Download state.
		this.bindItemState(holder, downloadTasks.get(String.valueOf(info.getId())));

		convertView.setOnClickListener(this);
		holder.downButton.setOnClickListener(this);
		// The tag carries the app to onClick, and it lets onTaskUpdated tell which app a recycled
		// holder now shows.
		holder.downButton.setTag(info);
		return convertView;
	}

	/**
	 * Builds a fresh row and caches its child views in the holder, so later binds skip the getter
	 * calls.
	 */
	private View createItemView(ViewHolder holder) {
		AppListItem appListItem = new AppListItem(context);
		holder.icon = appListItem.getIconView();
		holder.name = appListItem.getAppNameView();
		holder.detailLayout = appListItem.getAppDetailLayout();
		holder.ratingBar = appListItem.getRatingView();
		holder.size = appListItem.getAppSizeView();
		holder.description = appListItem.getAppDescView();
		holder.downLayout = appListItem.getAppDownLayout();
		holder.downProgress = appListItem.getDownProgress();
		holder.downText = appListItem.getDownTextView();
		holder.downButton = appListItem.getDownBtnView();
		holder.stateText = appListItem.getDownStateView();
		return appListItem;
	}

	private final class ViewHolder {
		public ImageView icon;
		public TextView name;
		public RelativeLayout detailLayout;
		public RatingBar ratingBar;
		public TextView size;
		public TextView description;
		public RelativeLayout downLayout;
		public ProgressBar downProgress;
		public TextView downText;
		public ImageView downButton;
		public TextView stateText;
	}

	@Override
	public void onClick(View v) {
		ImageView imageView;
		if (v instanceof AppListItem) {
			imageView = ((AppListItem) v).getDownBtnView();
		} else {
			imageView = (ImageView) v;
		}
		if (imageView.getTag() != null) {
			ApkAppInfo appInfo = (ApkAppInfo) imageView.getTag();
			// Market URLs open the app page instead of downloading. So does every app when
			// MarketUtils reports a market channel.
			if (MarketUtils.isMarketUrl(appInfo.getDownloadUrl())) {
				this.openApp(appInfo);
			} else {
				if(MarketUtils.isMarketChannel()){
					this.openApp(appInfo);
				}else{
					// The manager's existing task is used so that its current state drives the
					// switch; when there is none, a task is built from the app info.
					DownloadTaskInfo task = DownloaderManager.getInstance()
							.getTask(String.valueOf(appInfo.getId()));
					if (task == null) {
						task = TaskConverter.toDownloadTask(appInfo);
					}
					File apkFile = null;
					// The state groups match those in bindItemState, so a tap does what the label
					// says: 0 and 7 start, 1 and 2 pause, 3 and 6 resume, and 5 installs. Any
					// other state does nothing.
					switch (task.getState()) {
					case 0:
					case 7:
						if (NetworkUtils.isNetworkConnected(context)) {
							this.startDownload(task, appInfo);
						} else {
							Toast.makeText(context, "Network Unavailable.",
									Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
					case 2:
						// Tapping the row itself does not pause a running download
						if (!(v instanceof AppListItem)) {
							EventReporter.reportOperation(
									task.getPackageName(), "btn_pause");
							DownloadServiceConnector.getInstance().getService()
									.pauseTask(task);
						}
						break;
					case 3:
					case 6:
						if (NetworkUtils.isNetworkConnected(context)) {
							EventReporter.reportOperation(
									task.getPackageName(), "btn_continue");
							DownloadServiceConnector.getInstance().getService()
									.resumeTask(task);
						} else {
							Toast.makeText(context, "Network Unavailable.",
									Toast.LENGTH_SHORT).show();
						}
						break;
					// Installing needs the downloaded file on disk; if the file is gone, the user
					// only sees a toast.
					case 5:
						apkFile = new File(task.getFilePath());
						if (apkFile.exists()) {
							EventReporter.reportOperation(
									task.getPackageName(), "btn_install");
							AppUtils.installApk(context, apkFile);
						} else {
							Toast.makeText(context,
									"The file has been deleted, it will donwload again!",
									Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Any exception from opening the app page is printed and dropped, so a tap does not crash the
	 * list.
	 */
	private void openApp(ApkAppInfo appInfo){
		try{
			AppUtils.openAppPage(appInfo);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Hands the task to the download service, reports the tap, then asks OfferManager to fetch
	 * offers for the same app.
	 */
	private void startDownload(DownloadTaskInfo task, ApkAppInfo appInfo) {
		DownloadServiceConnector.getInstance().getService().startDownload(task);
		EventReporter.reportOperation(task.getPackageName(), "btn_click");
		OfferManager.getInstance().fetchOffers(appInfo);
	}

	/**
	 * Shows either the detail panel, when there is no task, or the progress panel, when there is
	 * one. Both panels occupy the same place under the name, so the method always makes exactly
	 * one of them visible.
	 */
	private void bindItemState(ViewHolder holder, DownloadTaskInfo task) {
		if (task == null) {
			holder.detailLayout.setVisibility(View.VISIBLE);
			holder.downLayout.setVisibility(View.GONE);
			holder.downButton.setImageDrawable(AppCatalog
					.loadDrawable("com_iinmobi_adsdk_ic_down_start"));
			holder.stateText.setText("Download");
		} else {
			holder.detailLayout.setVisibility(View.GONE);
			holder.downLayout.setVisibility(View.VISIBLE);

			// The 100L keeps the multiplication in long arithmetic before the division, and a zero
			// file size shows 0 rather than dividing by zero. For example, 3,000,000 of 12,000,000
			// bytes gives 300,000,000 / 12,000,000 = 25, shown as "25%".
			int progress = (task.getFileSize() == 0) ? 0 : (int) (100L
					* task.getDownloadSize() / task.getFileSize());
			holder.downProgress.setProgress(progress);
			holder.downText.setText(progress + "%");

			// States outside these cases keep the button icon and label from the previous bind of
			// this holder.
			switch (task.getState()) {
			case 0:
			case 7:
				holder.downButton.setImageDrawable(AppCatalog
						.loadDrawable("com_iinmobi_adsdk_ic_down_start"));
				holder.stateText.setText("Download");
				break;
			case 1:
			case 2:
				holder.downButton.setImageDrawable(AppCatalog
						.loadDrawable("com_iinmobi_adsdk_ic_down_stop"));
				holder.stateText.setText("Stop");
				break;
			case 3:
			case 6:
				holder.downButton.setImageDrawable(AppCatalog
						.loadDrawable("com_iinmobi_adsdk_ic_down_contine"));
				holder.stateText.setText("Continue");
				break;
			case 5:
				holder.downButton.setImageDrawable(AppCatalog
						.loadDrawable("com_iinmobi_adsdk_ic_down_install"));
				holder.stateText.setText("Install");
				break;
			}
		}
	}

}
