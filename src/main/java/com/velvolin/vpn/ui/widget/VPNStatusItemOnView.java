/*
 * Connected-state card showing the current host's flag and ping and how many apps are proxied.
 * loadStatusInfo asks SockServiceManager to connect and fills the labels inside the pending
 * callback from the bound service. Taps on the main button and on the region area are turned into
 * EventBus events.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.manager.RegionFlagLoader;
import com.velvolin.vpn.manager.SockServiceManager;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.util.AppHolder;
import com.orgvpn.R;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VPNStatusItemOnView extends RelativeLayout implements View.OnClickListener {

    private TextView mainButton;
    private ImageView regionFlag;
    private TextView infoText;
    private TextView proxyAppsText;

    private LinearLayout regionWrapper; //region select wrapper

    public VPNStatusItemOnView(Context context) {
        super(context);
        initViews(context);
    }

    public VPNStatusItemOnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VPNStatusItemOnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vpn_status_on, this);
        mainButton = findViewById(R.id.main_btn_tv);
        // This view is the click listener for both the main button and the region wrapper, and
        // onClick tells them apart by id.
        mainButton.setOnClickListener(this);
        regionFlag = findViewById(R.id.region_flag_iv);
        regionWrapper = findViewById(R.id.region_wrapper);
        regionWrapper.setOnClickListener(this);
        infoText = findViewById(R.id.info_tv);
        proxyAppsText = findViewById(R.id.proxy_apps_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_btn_tv:
                // Posts a VPNEvent with code 3. What the code means is decided by its subscriber.
                EventBus.getDefault().post(new VPNEvent(3));
                break;
            case R.id.region_wrapper:
                EventBus.getDefault().post(new ClickEvent(R.id.region_select_onclick));
                break;
        }
    }

    public void loadStatusInfo() {
        // 显示连接的 Host 地区、Ping 值及代理的应用数量
        SockServiceManager.getInstance().connect(new SockServiceManager.PendingCallback() {
            @Override
            public void run() {
                try {
                    SShost currentSSHost = SockServiceManager.getInstance().getService().getCurrentHost();
                    // With no current host, the flag and ping text keep their earlier values, but
                    // the proxy line is still updated.
                    if (currentSSHost != null) {
                        Bitmap b = RegionFlagLoader.getInstance().loadFlag(currentSSHost.getCy_code());
                        regionFlag.setImageBitmap(b);
                        infoText.setText("Ping: " + currentSSHost.getSs_ping_value() + "ms");
                    }
                    if (SockServiceManager.getInstance().getService().isPerAppProxyEnabled()) {
                        // With per-app proxy on, proxy_apps.txt in the app's files dir is parsed
                        // as a JSON array, and its size fills the label. E.g. three entries show
                        // "3 APPs Proxy".
                        File proxyAppsFile = new File(AppHolder.getAppContext().getFilesDir(), "proxy_apps.txt");
                        Gson gson = new Gson();
                        ArrayList<String> list = gson.fromJson(FileUtils.readFileToString(proxyAppsFile, "utf-8"), new ArrayList<String>().getClass());
                        proxyAppsText.setText(list.size() + " APPs Proxy");
                    } else {
                        proxyAppsText.setText("All APPs Proxy");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
