/*
 * Server-list screen. It shows the stored servers, refreshes them behind a blocking progress
 * dialog, and reacts to a server tap by closing and posting a VPNEvent. It registers on the
 * default EventBus in initView and unregisters in onDestroy, and both subscribers run on the main
 * thread in between. initData and the refresh handler both read every SShost row from the store.
 * When there are none, they pass null to the adapter.
 */
package com.velvolin.vpn.ui.activity;

import android.app.ProgressDialog;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.event.ServerListRefreshedEvent;
import com.velvolin.vpn.manager.SockServiceManager;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.service.ISocksService;
import com.velvolin.vpn.task.ProcessSequence;
import com.velvolin.vpn.ui.adapter.VpsListAdapter;
import com.velvolin.vpn.ui.base.BaseActivity;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the servers held in the local box store. Refresh restarts ProcessSequence, and the list
 * reloads when a ServerListRefreshedEvent arrives.
 */
public class SSListActivity extends BaseActivity {

    private RecyclerView serverList;
    private VpsListAdapter serverAdapter;

    /**
     * At most one dialog is held. showProgress cancels any current one before replacing it, and
     * dismissProgress clears the field.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void initView() {

        // Registration is needed to receive the ServerListRefreshedEvent that ends a refresh and
        // the item-click ClickEvent.
        EventBus.getDefault().register(this);

        serverList = findView(R.id.vpn_server_list_view);
    }

    @Override
    protected void initData() {

        // Turns the toolbar's main image into a refresh button and hides the text to the right of
        // the title.
        toolbar.setMainImg(R.drawable.ic_refresh);
        toolbar.setMainTitleRightVisible(View.GONE);
        toolbar.getMainImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshServers();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        serverList.setLayoutManager(layoutManager);

        serverAdapter = new VpsListAdapter();

        // Reads every stored server. An empty or null result is passed on as null, so the adapter
        // gets null, not an empty list, for "no servers".
        List<SShost> servers = AppHolder.getBoxStore().boxFor(SShost.class).getAll();
        if (servers == null || servers.size() == 0) {
            serverAdapter.setServers(null);
        } else {
            serverAdapter.setServers(servers);
        }

        serverList.setAdapter(serverAdapter);
    }

    private void refreshServers() {
        // The dialog is not cancelable and stays until the ServerListRefreshedEvent handler
        // dismisses it.
        showProgress(getString(R.string.sslist_update_available), false);
        ProcessSequence.getInstance().restart();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_vps_slector;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClickEvent clickEvent) {
        switch (clickEvent.getViewId()) {
            // On an item tap, the list closes, then VPNEvent 7 is posted if the service is
            // missing or not running, else VPNEvent 10.
            case R.id.vps_item_onclick:
                // finish only schedules the close. The rest of this handler still runs, so the
                // VPNEvent is posted while the activity is still registered.
                finish();
                Logger.log("vps select");
                ISocksService mService = SockServiceManager.getInstance().getService();
                try {
                    // isRunning is a remote call; if it throws RemoteException, the service is
                    // taken as missing and VPNEvent 7 is posted.
                    if(mService == null || !mService.isRunning()) {
                        EventBus.getDefault().post(new VPNEvent(7));
                    }else {
                        EventBus.getDefault().post(new VPNEvent(10));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new VPNEvent(7));
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServerListRefreshedEvent event) {

        // Same reload as in initData, now reading whatever the refresh left in the store.
        List<SShost> servers = AppHolder.getBoxStore().boxFor(SShost.class).getAll();
        if (servers == null || servers.size() == 0) {
            serverAdapter.setServers(null);
        } else {
            serverAdapter.setServers(servers);
        }

        // Dismisses only after the adapter is refilled. If no dialog is held, this does nothing.
        dismissProgress();

    }

    /**
     * When the activity is finishing, nothing is shown and null is returned, since a closing
     * window cannot host a dialog. Otherwise any current dialog is cancelled first. The true
     * argument makes the spinner indeterminate.
     */
    public ProgressDialog showProgress(String msg, boolean cancelable) {
        if (!isFinishing()) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            progressDialog = ProgressDialog.show(this, null, msg, true, cancelable);
            return progressDialog;
        }
        return null;
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            // Only a dialog that is showing gets cancelled. Exceptions from cancel are ignored,
            // and the field is cleared either way.
            if(progressDialog.isShowing()) {
                try {
                    progressDialog.cancel();
                } catch (Exception e) {
                }
            }
            progressDialog = null;
        }
    }



}
