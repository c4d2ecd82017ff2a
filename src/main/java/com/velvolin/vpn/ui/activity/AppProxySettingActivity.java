/*
 * Screen for choosing which apps go through the proxy, plus a switch that turns per-app proxying
 * on or off. initData relies on the grid and switch found in initView. It lays the grid out,
 * starts an asynchronous load of the saved app list through ProxyAppManager, and binds the switch
 * to the "proxy_by_app" preference. After the list arrives, tapping a grid cell opens an
 * AppPickerDialog. The apps picked there are saved through ProxyAppManager and shown in the grid.
 */
package com.velvolin.vpn.ui.activity;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.velvolin.vpn.task.AsyncTaskRunner;
import com.velvolin.vpn.task.ProxyAppManager;
import com.velvolin.vpn.ui.adapter.ProxyAppAdapter;
import com.velvolin.vpn.ui.base.BaseActivity;
import com.velvolin.vpn.ui.dialog.AppPickerDialog;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.AppUtil;
import com.velvolin.vpn.util.PrefUtils;
import com.orgvpn.R;
import com.recycler.adapter.helper.base.QuickAdapter;

import java.util.List;

public class AppProxySettingActivity extends BaseActivity implements AppPickerDialog.AppPickerListener{

    private RecyclerView proxyAppsGrid;
    /**
     * Null until loadProxyApps delivers its result. onAppsSelected only comes from a picker, and a
     * picker only opens from an item click on this adapter, so the adapter is set by then.
     */
    private ProxyAppAdapter proxyAppAdapter;
    private SwitchCompat proxySwitch;

    /**
     * Replaced by a new dialog on every tap, and the earlier reference is dropped.
     */
    private AppPickerDialog appPickerDialog;

    @Override
    protected void initView() {
        proxyAppsGrid = findView(R.id.proxy_apps_gridview);
        proxySwitch = findViewById(R.id.proxy_apps_switch_btn);
    }

    @Override
    protected void initData() {

        // Three cells per row. setHasFixedSize lets RecyclerView skip resizing the grid itself
        // when its items change.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        proxyAppsGrid.setLayoutManager(gridLayoutManager);
        proxyAppsGrid.setHasFixedSize(true);

        // The grid's adapter is set only when the proxied-app list arrives in the callback, so
        // until then the grid has no adapter.
        initComponents();

        // The flag defaults to false if it was never saved. It is applied before the listener is
        // attached, so this setChecked does not fire onCheckedChanged and write the value straight
        // back.
        boolean isEnable = PrefUtils.getBoolean(AppHolder.getAppContext(),
                "proxy_by_app", false);
        proxySwitch.setChecked(isEnable);
        proxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is stored at once under the same key read above.
                PrefUtils.putBoolean(AppHolder.getAppContext(),
                                "proxy_by_app", isChecked);
            }
        });
    }

    private void initComponents() {

        // The callback builds a new adapter from the list and attaches it. A tap on any position
        // opens the same picker, whichever cell it was.
        ProxyAppManager.getInstance().loadProxyApps(new AsyncTaskRunner.ResultCallback<List<AppUtil.AppInfo>>() {
            @Override
            public void onResult(List<AppUtil.AppInfo> result) {

                proxyAppAdapter = new ProxyAppAdapter(result);
                proxyAppsGrid.setAdapter(proxyAppAdapter);
                proxyAppAdapter.setOnItemClickListener(new QuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(QuickAdapter quickAdapter, View view, int position) {
                        showAppPickerDialog();
                    }
                });
            }
        });
    }


    private void showAppPickerDialog() {

        // A new picker each time, with this activity as listener, so the choice comes back through
        // onAppsSelected.
        appPickerDialog = new AppPickerDialog(this);
        appPickerDialog.setListener(this);
        appPickerDialog.show();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_appproxysetting;
    }

    @Override
    public void onAppsSelected(List<AppUtil.AppInfo> data) {
        // The selection is saved first and then shown, so the grid matches what was stored.
        ProxyAppManager.getInstance().saveSelection(data);
        proxyAppAdapter.setData(data);
    }
}
