/*
 * Shows the VPN connect control with either a loading spinner or a ripple, the selected region's
 * flag and title, and a line telling how many apps go through the proxy. Clicks are posted on
 * EventBus instead of being handled here. The region comes from the saved server IP, looked up in
 * the ObjectBox store at construction and on each updateRegion call. The proxy line is read again
 * from preferences and a file each time the window becomes visible.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.manager.RegionFlagLoader;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.model.SShost_;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.PrefUtils;
import com.orgvpn.R;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 展示VPN状态的View
 *
 */
public class VPNStatusView extends RelativeLayout implements View.OnClickListener {

    private Context context;
    private RelativeLayout shadowLayout;
    private PointToLineRotate loadingView;
    private RippleView rippleView;

    private View regionSelectView;
    private ImageView regionImage;
    private TextView regionDesc;

    private View proxyAppsView;
    private TextView proxyAppsTitle;

    public VPNStatusView(Context context) {
        super(context);
        initViews(context);
    }

    public VPNStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Inflates the layout into this view itself, so the findViewById calls below search its
        // children and need the layout to hold these ids.
        LayoutInflater.from(context).inflate(R.layout.layout_vpn_status, this);

        shadowLayout = findViewById(R.id.rl_shadow);
        shadowLayout.setOnClickListener(this);

        loadingView = findViewById(R.id.pl_loading);
        rippleView = findViewById(R.id.shape_ripple);

        regionSelectView = findViewById(R.id.vpn_region_select);
        regionImage = findViewById(R.id.img_region);
        regionSelectView.setOnClickListener(this);

        regionDesc = findViewById(R.id.tv_region_desc);

        proxyAppsView = findViewById(R.id.proxy_apps_setting);
        proxyAppsView.setOnClickListener(this);
        proxyAppsTitle = findViewById(R.id.proxy_apps_setting_title);
        // Runs last, after regionImage and regionDesc are found, because it writes into them.
        updateRegion();
    }

    /**
     * No click is handled here. Each one is posted on the default EventBus for a subscriber to act
     * on. The region tap posts a ClickEvent carrying a resource id, not a VPNEvent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_shadow:
                EventBus.getDefault().post(new VPNEvent(7));
                break;
            case R.id.vpn_region_select:
                EventBus.getDefault().post(new ClickEvent(R.id.region_select_onclick));
                break;
            case R.id.proxy_apps_setting:
                EventBus.getDefault().post(new VPNEvent(9));

        }
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        // The ripple is stopped while loading and restarted when loading ends, so only one of the
        // two animates. INVISIBLE keeps the ripple's space in the layout.
        rippleView.setVisibility(INVISIBLE);
        rippleView.stopRipple();
    }

    public void hideLoading() {
        loadingView.setVisibility(INVISIBLE);
        rippleView.setVisibility(VISIBLE);
        rippleView.startRipple();
    }

    public void updateRegion() {
        // If there is no saved IP, or no host matches it, the flag and title keep whatever they
        // showed before.
        String ip = PrefUtils.getString(getContext(), "key_vpn_select_ip");
        if (ip != null) {
            // findFirst takes the first host whose ss_ip equals the saved IP, so when several
            // hosts share that IP only one of them is shown.
            SShost host = AppHolder.getBoxStore().boxFor(SShost.class).query().equal(SShost_.ss_ip, ip).build().findFirst();
            if (host != null) {
                regionImage.setImageBitmap(RegionFlagLoader.getInstance().loadFlag(host.getCy_code()));
                regionDesc.setText(host.getCy_title());
            }
        }
    }

    /**
     * 每次回到这个 status 页面显示一下状态,为了刷新
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            if (PrefUtils.getBoolean(AppHolder.getAppContext(), "proxy_by_app", false)) {
                try {
                    // The file holds a JSON array of strings, and its length goes into the title;
                    // for example, three entries give "3 APPs Proxy". If reading fails, the stack
                    // trace is printed and the title keeps its previous text.
                    String proxyApps = FileUtils.readFileToString(
                            new File(AppHolder.getAppContext().getFilesDir(), "proxy_apps.txt"),
                            "utf-8");
                    ArrayList<String> list =
                            new Gson().fromJson(proxyApps, new ArrayList<String>().getClass());
                    proxyAppsTitle.setText(list.size() + " APPs Proxy");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                proxyAppsTitle.setText(R.string.all_apps_proxy);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach only log; nothing is started or released here.
        Logger.log("onAttached");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.log("onDetached");
    }
}
