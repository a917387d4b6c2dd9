package com.inter.firesdklib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.inter.firesdklib.download.listener.DownloadListener;
import com.inter.firesdklib.download.listener.DownloadNotifier;
import com.inter.firesdklib.download.segment.DownloadTaskInfo;
import com.inter.firesdklib.util.AppCatalog;
import com.inter.firesdklib.widget.AppListLayout;

/**
 * The catalog's apps, each with its download button. Its rows follow the downloads while it is
 * open.
 */
public class AppListActivity extends Activity implements DownloadListener {

    private AppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppListLayout layout = new AppListLayout(this);
        setContentView(layout);
        adapter = new AppListAdapter(this, AppCatalog.parseAppList());
        layout.getListView().setAdapter(adapter);
        layout.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        DownloadNotifier.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        DownloadNotifier.getInstance().unregister(this);
        super.onDestroy();
    }

    private void update(DownloadTaskInfo task) {
        adapter.refreshTasks(task);
        adapter.onTaskUpdated(task);
    }

    // Events are posted, so the task may have moved on when one arrives. Only the event of the
    // task's current state rebinds it, which opens the installer once on completion.

    @Override
    public void notifyTaskCreated(DownloadTaskInfo task, int outcome) {
        // Outcome 3 is a new task; a failed or existing one changes no row.
        if (outcome == 3 && !task.isCompleted()) {
            update(task);
        }
    }

    @Override
    public void notifyTaskDeleted(DownloadTaskInfo task, int code) {
        adapter.refreshTasks(null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void notifyTaskStarted(DownloadTaskInfo task) {
        if (!task.isCompleted()) {
            update(task);
        }
    }

    @Override
    public void notifyStateChanged(DownloadTaskInfo task, int state) {
        if (task.getState() == state) {
            update(task);
        }
    }

    @Override
    public void notifyProgress(DownloadTaskInfo task, int downloadSize) {
        if (!task.isCompleted()) {
            update(task);
        }
    }
}
