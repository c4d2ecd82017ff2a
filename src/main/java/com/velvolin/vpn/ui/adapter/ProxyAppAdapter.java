/*
 * The list is handed to QuickAdapter in the constructor, and convert fills one cell from one
 * AppInfo. Only the icon and label are set, so the proxied flag is not shown in this grid.
 */
package com.velvolin.vpn.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.velvolin.vpn.util.AppUtil;
import com.orgvpn.R;
import com.recycler.adapter.helper.base.QuickAdapter;

import java.util.List;

/**
 * Grid of the proxied apps: one cell per app with its icon and label.
 */
public class ProxyAppAdapter extends QuickAdapter<AppUtil.AppInfo> {

    public ProxyAppAdapter(List<AppUtil.AppInfo> data) {
        super(R.layout.item_proxy_app, data);
    }

    @Override
    protected void convert(ViewHolder holder, AppUtil.AppInfo item) {
        // Both views are looked up through the holder for every bind, using the ids in
        // item_proxy_app.
        ImageView icon = holder.getView(R.id.iv_proxy_app_icon);
        TextView label = holder.getView(R.id.tv_proxy_app_label);
        icon.setImageDrawable(item.getIcon());
        label.setText(item.getLabel());
    }
}
