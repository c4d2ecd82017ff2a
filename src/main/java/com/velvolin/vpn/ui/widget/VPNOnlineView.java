/*
 * Connected-state panel. Its connection test button times a ping request and reports start and
 * outcome as PingRecord events on EventBus. refreshStatus reloads the host details shown by the
 * embedded VPNStatusItemOnView.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvolin.vpn.event.PingRecord;
import com.velvolin.vpn.util.HttpClient;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

import org.greenrobot.eventbus.EventBus;

import okhttp3.Call;

/**
 * 连接状态
 */
public class VPNOnlineView extends RelativeLayout {

    private ItemView connectionTestButton;
    private VPNStatusItemOnView connectedItem;

    public VPNOnlineView(Context context) {
        super(context);
        init(context);
    }

    public VPNOnlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vpn_online, this);
        connectedItem = findViewById(R.id.item_connected_view);
        connectionTestButton = findViewById(R.id.item_connection_test_btn);
        connectionTestButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wall-clock start time captured before the start event and the request, so the
                // measured time also covers posting that event.
                final long startTime = System.currentTimeMillis();
                // PingStart goes out first so subscribers can show progress before a PingFailed or
                // PingSuccess record arrives from the callback.
                EventBus.getDefault().post(new PingRecord(PingRecord.PingStatus.PingStart));
                HttpClient.ping(new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onError(Call call, Exception error, int id) {
                        // The error callback also reports elapsed time, so listeners get a
                        // ping time whether or not the request failed.
                        Logger.logError(error.getMessage());

                        // Elapsed time is the end minus the captured start, e.g. start at 1000 and
                        // failure at 1230 reports 230 ms.
                        long end = System.currentTimeMillis();
                        PingRecord record = new PingRecord(PingRecord.PingStatus.PingFailed);
                        record.setPingTime(end - startTime);
                        EventBus.getDefault().post(record);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Same timing as the error path, e.g. a response 180 ms after the tap
                        // reports 180.
                        long end = System.currentTimeMillis();
                        PingRecord record = new PingRecord(PingRecord.PingStatus.PingSuccess);
                        record.setPingTime(end - startTime);
                        EventBus.getDefault().post(record);
                    }
                });
            }
        });
    }

    public void refreshStatus() {
        connectedItem.loadStatusInfo();
    }
}
