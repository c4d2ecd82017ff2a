/*
 * Routes the app's VPN broadcasts to actions. Stop requests from the service or the notification
 * post VPNEvent(4) on the EventBus. The notification path also asks the bound ISocksService to
 * disconnect. Traffic broadcasts are formatted into speed and total strings for the service's
 * notification. A per-process counter is turned into UserManager points in whole 1048576-byte
 * units. Every service call goes through SockServiceManager and is skipped when no service is
 * bound.
 */
package com.velvolin.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.manager.SockServiceManager;
import com.velvolin.vpn.service.ISocksService;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.util.ByteFormatter;
import com.velvolin.vpn.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class OrganicReceiver extends BroadcastReceiver {

    /**
     * Static, so a remainder below 1048576 carries across broadcasts and receiver instances for
     * the life of the process; only the modulo step in onTrafficStats shrinks it.
     */
    private static long dxTotal = 0;

    /**
     * 广播接收器
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions not listed fall to default and are ignored.
        switch (action) {
            case "com.velvolin.action.STOP_VPN_FROM_SERVICE":
                stopFromService();
                break;
            case "com.velvolin.vpn.action.Traffic":
                onTrafficStats(intent);
                break;
            case "com.velvolin.vpn.action.NOTIFICATION_CANCEL":
                notificationCancel();
                break;
            case "com.velvolin.action.STOP_VPN_FROM_NOTIFICATION":
                stopFromNotification();
                break;
            default:
                break;
        }
    }

    /**
     * 服务主动关闭VPN时执行的操作
     */
    private void stopFromService() {
        Logger.info("service主动关闭vpn了");
        postVpnStopped();
    }

    // EventBus stop VPN
    private void postVpnStopped() {
        EventBus.getDefault().post(new VPNEvent(4));
    }

    /**
     * 通知栏点击关闭时
     */
    private void stopFromNotification() {
        Logger.info("Stop ss from notification");
        // stop ss
        postVpnStopped();
        ISocksService service = SockServiceManager.getInstance().getService();
        if (null != service) {
            try {
                service.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 流量状态改变的时候执行
     *
     * @param intent
     */
    private void onTrafficStats(Intent intent) {
        long txRate = intent.getLongExtra("txRate", 0);
        long rxRate = intent.getLongExtra("rxRate", 0);
        long txTotal = intent.getLongExtra("txTotal", 0);
        long rxTotal = intent.getLongExtra("rxTotal", 0);
        // 新增流量统计
        long dxDelta = intent.getLongExtra("dxTotal", 0);
        dxTotal += dxDelta;

        String speed = "↑ " + ByteFormatter.format(txRate) + "/s, ↓ " + ByteFormatter.format(rxRate) + "/s";
        String alltraffic = "发送：" + ByteFormatter.format(txTotal) + ", " + "接收：" + ByteFormatter.format(rxTotal);

        ISocksService service = SockServiceManager.getInstance().getService();
        if (null != service) {
            try {
                //更新通知栏显示
                service.updateNotification(speed, alltraffic);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The test is strictly greater, so exactly 1048576 waits for the next broadcast. Example:
        // a counter of 2621440 charges 2 points and keeps 524288.
        if (dxTotal > 1048576L) {
            UserManager.getInstance().consumePoints((int) (dxTotal / 1048576L));
            dxTotal %= 1048576L;
        }
    }

    private void notificationCancel() {
        Logger.info("Stop notification");
        ISocksService service = SockServiceManager.getInstance().getService();
        if (null != service) {
            try {
                service.cancelNotification();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
