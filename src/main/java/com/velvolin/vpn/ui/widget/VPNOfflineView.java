/*
 * Disconnected-state panel inflated from layout_vpn_offline. A tap on its extra item becomes a
 * ClickEvent on EventBus, and the loading and region calls pass straight through to its
 * VPNStatusView.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvolin.vpn.event.ClickEvent;
import com.orgvpn.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 断开连接状态
 */
public class VPNOfflineView extends RelativeLayout {

    private ItemView extraItem;
    private VPNStatusView statusView;

    public VPNOfflineView(Context context) {
        super(context);
        init(context);
    }

    public VPNOfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VPNOfflineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        // Only the three-argument constructor requests a redraw. postInvalidate may be called from
        // any thread.
        postInvalidate();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vpn_offline, this);
        statusView = findViewById(R.id.vpn_status);
        extraItem = findViewById(R.id.item_extra);
        extraItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is on the whole item, but the event is posted only while the item's
                // button view is enabled. It carries the get_point_for_free id so subscribers can
                // tell it apart from other clicks.
                if (extraItem.getBtnView().isEnabled()) {
                    EventBus.getDefault().post(new ClickEvent(R.id.get_point_for_free));
                }
            }
        });
    }

    /**
     * Stop status running icon
     */
    public void stopStatusAnimation() {
        statusView.hideLoading();
    }

    /**
     * Start status running icon
     */
    public void startStatusAnimation() {
        statusView.showLoading();
    }

    /**
     * Asks the status view to refresh its region display.
     */
    public void resetStatus() {
        statusView.updateRegion();
    }
}
