/*
 * Drives the VPN connect screen, flipping between an offline and an online view and running the
 * connection as a chain of VPNEvent codes posted over EventBus. A connect request (7) checks the
 * network and the user's points, gets VpnService permission and binds the socks service; its
 * callback posts 1. Code 1 logs the proxy mode and posts 5, which onBackgroundEvent handles off
 * the main thread by choosing a stored host, posting 6 and starting the proxy. Codes 2, 3 and 4
 * switch the views, and ping records drive a progress dialog and a result dialog. Subscriptions
 * last from onCreate to onDestroy.
 */
package com.velvolin.vpn.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.event.NetworkStateEvent;
import com.velvolin.vpn.event.PingRecord;
import com.velvolin.vpn.manager.AdManager;
import com.velvolin.vpn.manager.SockServiceManager;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.model.SShost_;
import com.velvolin.vpn.service.ISocksService;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.ui.activity.AppProxySettingActivity;
import com.velvolin.vpn.ui.activity.SSListActivity;
import com.velvolin.vpn.ui.base.BaseFragment;
import com.velvolin.vpn.ui.dialog.CommonDialog;
import com.velvolin.vpn.ui.widget.VPNOfflineView;
import com.velvolin.vpn.ui.widget.VPNOnlineView;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.NetworkUtil;
import com.velvolin.vpn.util.PrefUtils;
import com.orgvpn.R;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * vpn 模块
 */
public class VpnFragment extends BaseFragment {
    /**
     * Child index 1 is shown when connected and index 0 when not, as set in showFlipperChild.
     */
    private ViewFlipper viewFlipper;
    private VPNOfflineView offlineView;
    private VPNOnlineView onlineView;
    /**
     * At most one progress dialog is kept; showProgressDialog cancels the previous one before
     * storing a new one.
     */
    private ProgressDialog progressDialog;//ping的显示
    /**
     * Dialogs are replaced, not stacked: showPingResult dismisses any earlier dialog first.
     */
    private CommonDialog messageDialog;//通用弹出框

    /**
     * 实例化
     */
    public static VpnFragment newInstance() {
        return new VpnFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both onEvent and onBackgroundEvent subscribe to VPNEvent, so every posted VPNEvent
        // reaches both methods, and each acts only on the codes it lists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_vpn;
    }

    @Override
    public void initViews(View view) {
        viewFlipper = findView(R.id.main_flipper);
        offlineView = findView(R.id.main_offline);
        onlineView = findView(R.id.main_online);

        // If the service is already running when the view is built, the online view is shown at
        // once. A null service, or one that is not running, leaves the flipper on its default
        // child.
        try {
            ISocksService service = SockServiceManager.getInstance().getService();
            if (service != null && service.isRunning()) {
                showFlipperChild(true);
                offlineView.stopStatusAnimation();
                onlineView.refreshStatus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面切换   是否连接
     */
    private void showFlipperChild(final boolean isConnected) {
        // The work is posted to the UI thread so callers on any thread can use this method.
        // Animations are cleared so the switch happens at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int childIndex = isConnected ? 1 : 0;
                viewFlipper.setAnimateFirstView(false);
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
                viewFlipper.setDisplayedChild(childIndex);
            }
        });
    }

    /**
     * 开启vpn服务
     */
    private void startVpnService() {
        // prepare returns an intent only when the user still has to grant VPN permission. A null
        // intent means permission is already held, so the result handler is called directly with
        // request code 1 and RESULT_OK, the same path as an approved dialog.
        Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            startActivityForResult(intent, 1);//跳转
        } else {
            onActivityResult(1, Activity.RESULT_OK, null);//直接回调
        }
    }

    /**
     * VPN 状态事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VPNEvent event) {
        switch (event.getCode()) {
            case 1:    //服务绑定上
                Logger.info(" Receive VPNEvent: SERVICE_BOUND");
                // The ByApps label needs both Lollipop or later and the proxy_by_app preference
                // set to true; otherwise the mode is logged as Global. Only the analytics
                // attribute differs between the branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PrefUtils.get(AppHolder.getAppContext(), "proxy_by_app", false)) {//根据app代理状态 实行代理
                    //埋点，代理模式
                    Answers.getInstance().logCustom(new CustomEvent("vpn_connect_trigger")
                                    .putCustomAttribute("vpn_proxy_mode", "ByApps")
                    );
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("vpn_connect_trigger")
                                    .putCustomAttribute("vpn_proxy_mode", "Global")
                    );
                }
                offlineView.startStatusAnimation();
                // Code 5 is not handled here; onBackgroundEvent takes it on a background thread
                // because server selection queries the store and sorts.
                EventBus.getDefault().post(new VPNEvent(5));
                break;
            case 2:   //VPN 连接
                Logger.info(" Receive VPNEvent: VPN_CONNECTED");
                showFlipperChild(true);//垂直视图的切换
                offlineView.stopStatusAnimation();
                onlineView.refreshStatus();
                AdManager.getInstance().showBanner("unit_connected");//占位横幅展示
                break;
            case 3:   //VPN 断线
                Logger.info(" Receive VPNEvent: VPN_DISCONNECT");
                // A VPN drop stops the proxy before showing the offline view, while a service
                // disconnect (code 4) only switches the view.
                SockServiceManager.getInstance().stopProxy();//关闭代理
                showFlipperChild(false);
                break;
            case 4:  //服务断开
                showFlipperChild(false);
                break;
            case 6:    //数据准备结束
                // connectVpn posts this code once a host is chosen, just before the proxy starts.
                offlineView.resetStatus();
                break;
            case 7:     //请求连接
                if (!NetworkUtil.isOnline()) {
                    EventBus.getDefault().post(new NetworkStateEvent(false, true));
                } else {
                    // A balance of zero or less refuses the connection and shows a toast.
                    if (UserManager.getInstance().getUser().getPoint() > 0) {//积分大于0
                        startVpnService();
                    } else {
                        Toast.makeText(getContext(), R.string.points_not_enough, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 9:
                Intent intent = new Intent(getContext(), AppProxySettingActivity.class);
                getContext().startActivity(intent);
                break;
            case 10:
                Logger.info("restart");
                // Disconnects from the stored host whose ss_ip equals the saved key, which
                // defaults to "smart"; as in connectVpn, smart or a gone host takes the fastest.
                String vpnIP = PrefUtils.get(AppHolder.getAppContext(), "key_vpn_select_ip", "smart");
                //在ssIP 中找出所 用店的ip
                SShost sShost = AppHolder.getBoxStore().boxFor(SShost.class).query().equal(SShost_.ss_ip, vpnIP).build().findFirst();
                if (null == sShost) {
                    sShost = pickFastestServer();
                }
                try {
                    SockServiceManager.getInstance().getService().reconnect(sShost);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /** 切换服务器
     * 点击事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ClickEvent clickEvent) {
        switch (clickEvent.getViewId()) {
            case R.id.region_select_onclick:   //列表切换国家
                Intent intent = new Intent(getContext(), SSListActivity.class);
                getContext().startActivity(intent);
                break;
        }
    }

    /**
     * @param pingRecord
     *  代理测试
     */
    @Subscribe(threadMode = ThreadMode.MAIN)  //主线程--》ProgressDialog
    public void onPingEvent(PingRecord pingRecord) {
        // PingStart shows a progress dialog that cannot be cancelled. Success and failure close it
        // and show result code 2 or 1 with the ping time.
        switch (pingRecord.getStatus()) {
            case PingStart:
                Logger.info("代理连通性测试开始！");
                this.showProgressDialog(getString(R.string.ping_testing_msg), false);
                break;
            case PingSuccess:
                Logger.info("代理连通性测试完成！ ping = " + pingRecord.getPingTime() + "ms");
                this.dismissProgressDialog();
                showPingResult(2, pingRecord.getPingTime());
                break;
            case PingFailed:
                Logger.info("代理连通性测试失败！");
                this.dismissProgressDialog();
                showPingResult(1, pingRecord.getPingTime());
                break;
        }

    }

    /**
     * 后台线程环境选择ip
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBackgroundEvent(VPNEvent vpnEvent) {
        switch (vpnEvent.getCode()) {
            case 5:
                // This runs on an EventBus background thread, so the store query, sort and proxy
                // start stay off the main thread. Code 6, posted from here, is handled on the main
                // thread by onEvent.
                connectVpn();
                break;
        }
    }

    /**
     * 连接vpn
     */
    private void connectVpn() {
        String vpnKey = PrefUtils.get(AppHolder.getAppContext(), "key_vpn_select_ip", "smart");
        SShost sShost = null;
        //如果是国家列表中的第一项为SMART,那么后台处理延迟短的ip，并做存储
        if ("smart".equals(vpnKey)) {
            sShost = pickFastestServer();
            PrefUtils.put(AppHolder.getAppContext(), "key_vpn_select_ip", vpnKey);
        }
        else {
            // 在ssIP 中找出所 用店的ip
            sShost = AppHolder.getBoxStore().boxFor(SShost.class).query().equal(SShost_.ss_ip, vpnKey).build().findFirst();
        }
        //如果没找到,取排序后的第一个
        if (null == sShost) {
            sShost = pickFastestServer();
            PrefUtils.put(AppHolder.getAppContext(), "key_vpn_select_ip", vpnKey);
        }
        EventBus.getDefault().post(new VPNEvent(6));//数据准备结束
        Logger.info("selected vps："+sShost.toString());
        SockServiceManager.getInstance().startProxy(sShost);
    }

    /**
     * 使用内部排序的方式
     */
    private SShost pickFastestServer() {
        //BoxStore 获取数据
        List<SShost> sShosts = AppHolder.getBoxStore().boxFor(SShost.class).getAll();
        // The order comes from SShost's own compareTo, and the first element after sorting is
        // returned. An empty store makes get(0) throw IndexOutOfBoundsException.
        Collections.sort(sShosts);
        Logger.info("after sort:" + sShosts) ;
        return sShosts.get(0);
    }

    /**
     * 进度条对话框显示
     */
    public ProgressDialog showProgressDialog(String msg, boolean cancel) {
        // When the activity is finishing, nothing is shown and null is returned.
        if (getActivity().isFinishing()) {
            return null;
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // The dialog is indeterminate and has no title. The cancel argument decides whether back
        // dismisses it; the ping test passes false.
        progressDialog = ProgressDialog.show(getActivity(), null, msg, true, cancel);
        return progressDialog;
    }

    /**
     * 关闭进度条对话框显示
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.cancel();
                } catch (Exception e) {
                }
            }
            // Clearing the field lets the next showProgressDialog start without touching an old
            // dialog.
            progressDialog = null;
        }
    }

    /**
     * 显示代理测试结果
     */
    private void showPingResult(int resultCode, long time) {
        // Ping results can arrive after the activity is gone or finishing; in that case nothing is
        // shown.
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }
        String resultMessage = null;
        // Codes other than 1 and 2 leave resultMessage null, and no dialog is shown. For success,
        // time is formatted into the message string.
        if (resultCode == 1) {
            resultMessage = getString(R.string.vpn_connect_test_no_connect);
        } else if (resultCode == 2) {
            // For example, a time of 120 is formatted into the vpn_connect_test_connect string.
            resultMessage = getString(R.string.vpn_connect_test_connect, time);
        }
        if (!TextUtils.isEmpty(resultMessage)) {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new CommonDialog(getActivity());
            messageDialog.setTitleResId(R.string.vpn_connect_test_title);
            messageDialog.setMessage(resultMessage);
            messageDialog.setCancelable(false);
            // The dialog is not cancelable, so OK is the only way out; it closes the dialog and
            // requests the proxy-test banner.
            messageDialog.setOkButton(R.string.common_btn_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("这里触发广告显示");
                    messageDialog.dismiss();
                    //展示横幅广告
                    AdManager.getInstance().showBanner("unit_proxy_test");
                }
            });
            messageDialog.show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Request code 1 covers both the permission screen and the direct call from
                // startVpnService. A refusal is only logged, and the connect chain stops there.
                if (resultCode == Activity.RESULT_OK) {
                    Logger.info("VpnService Authorized success");
                    // Once the service connection is made, VPNEvent 1 continues the flow in
                    // onEvent.
                    SockServiceManager.getInstance().connect(new SockServiceManager.PendingCallback() {
                        @Override
                        public void run() {
                            Logger.info("from onActivityResult");
                            EventBus.getDefault().post(new VPNEvent(1));
                        }
                    });
                } else {
                    Logger.error("VpnService Authorized fail");
                }
                break;
        }
    }
}
