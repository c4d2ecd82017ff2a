/*
 * Full-screen picker flow. onCreate lays out the list, wires the OK button and asks
 * ProxyAppManager for the apps asynchronously. When the apps arrive it builds the adapter, and row
 * taps then flip each AppInfo's proxied flag in place. On OK, the checked items are collected from
 * the adapter and passed to the listener set through setListener, and the dialog closes.
 * pickerAdapter doubles as the loaded marker, since it stays null until the load callback runs.
 */
package com.velvolin.vpn.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvolin.vpn.task.AsyncTaskRunner;
import com.velvolin.vpn.task.ProxyAppManager;
import com.velvolin.vpn.util.AppUtil;
import com.orgvpn.R;
import com.recycler.adapter.helper.base.QuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择走代理的应用：列出已安装的应用（已选的在前），确定后把选中的应用交给监听器
 */
public class AppPickerDialog extends BaseDialog {

    private RecyclerView appList;
    /**
     * Stays null until the load callback runs; onOkClicked checks it for that reason.
     */
    private PickerAdapter pickerAdapter;
    /**
     * May stay null, in which case OK only closes the dialog.
     */
    private AppPickerListener listener;

    public interface AppPickerListener {
        void onAppsSelected(List<AppUtil.AppInfo> data);
    }

    public AppPickerDialog(Activity activity) {
        super(activity);
    }

    public void setListener(AppPickerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_picker);
        // Makes the window fill the screen rather than wrap its layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        appList = findViewById(R.id.rv_app_picker);
        appList.setLayoutManager(new LinearLayoutManager(activity));
        findViewById(R.id.tv_app_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        // The list stays empty until the installed apps have been loaded.
        ProxyAppManager.getInstance().loadAppsWithSelection(new AsyncTaskRunner.ResultCallback<List<AppUtil.AppInfo>>() {
            @Override
            public void onResult(List<AppUtil.AppInfo> result) {
                // Creating the adapter here is what marks the list as loaded for onOkClicked.
                pickerAdapter = new PickerAdapter(result);
                pickerAdapter.setOnItemClickListener(new QuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(QuickAdapter adapter, View view, int position) {
                        // A tap on the row toggles the app's check box.
                        AppUtil.AppInfo app = pickerAdapter.getItem(position);
                        // Flips the flag on the AppInfo object itself, so the dialog keeps no
                        // separate selection state.
                        app.setProxied(!app.isProxied());
                        // Rebinds only this row, so its check box shows the new flag.
                        pickerAdapter.notifyItemChanged(position);
                    }
                });
                appList.setAdapter(pickerAdapter);
            }
        });
    }

    /**
     * Hands the checked apps, in list order, to the listener and closes the dialog. Before the
     * list has loaded, it only closes, so the saved choice is kept.
     */
    private void onOkClicked() {
        if (pickerAdapter != null && listener != null) {
            List<AppUtil.AppInfo> selected = new ArrayList<>();
            // Walks the adapter in order, so the listener gets checked apps in display order. An
            // empty list is still delivered when nothing is checked.
            for (int i = 0; i < pickerAdapter.getItemCount(); i++) {
                AppUtil.AppInfo app = pickerAdapter.getItem(i);
                if (app.isProxied()) {
                    selected.add(app);
                }
            }
            listener.onAppsSelected(selected);
        }
        // Runs in every case, including before loading and without a listener.
        dismiss();
    }

    /**
     * Static, so it holds no reference to the dialog.
     */
    private static class PickerAdapter extends QuickAdapter<AppUtil.AppInfo> {

        PickerAdapter(List<AppUtil.AppInfo> data) {
            super(R.layout.item_app_picker, data);
        }

        @Override
        protected void convert(ViewHolder holder, AppUtil.AppInfo item) {
            ImageView icon = holder.getView(R.id.iv_app_picker_icon);
            TextView label = holder.getView(R.id.tv_app_picker_label);
            CheckBox check = holder.getView(R.id.cb_app_picker_check);
            icon.setImageDrawable(item.getIcon());
            label.setText(item.getLabel());
            // Set on every bind, because recycled rows may still show another app's state.
            check.setChecked(item.isProxied());
        }
    }
}
