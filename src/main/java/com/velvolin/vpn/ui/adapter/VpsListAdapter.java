/*
 * Feeds the server picker. Row 0 is a made-up smart entry, so every server lookup uses position -
 * 1 against the servers list. Each holder gets one click listener that reads the holder's current
 * position at click time, saves the chosen ip or the smart marker, and then posts the event.
 * Binding fills the flag, title, subtitle and ping text from the SShost at that offset.
 */
package com.velvolin.vpn.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.manager.RegionFlagLoader;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.PrefUtils;
import com.orgvpn.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 服务器列表：第一项为 smart（自动选择最快的服务器），其后为各服务器。
 * A tap saves the choice under key_vpn_select_ip and posts ClickEvent(vps_item_onclick).
 */
public class VpsListAdapter extends RecyclerView.Adapter<VpsListAdapter.ViewHolder> {

    /**
     * The caller's list is kept as given, so changing it without calling setServers leaves the
     * rows stale until the next refresh.
     */
    private List<SShost> servers;

    /**
     * Null shows an empty list; otherwise the smart entry comes first.
     */
    public void setServers(List<SShost> servers) {
        this.servers = servers;
        // A full refresh is used because both the row count and every row may change.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vps, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, because the
                // holder is reused for other rows. NO_POSITION means the row has no current
                // adapter position, for example while it is being removed.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Position 0 is the smart entry; VpnFragment reads "smart" as "pick the fastest".
                String selectIp = position == 0 ? "smart" : servers.get(position - 1).getSs_ip();
                // The choice is saved before the post, so event receivers can read the new value.
                PrefUtils.put(AppHolder.getAppContext(), "key_vpn_select_ip", selectIp);
                EventBus.getDefault().post(new ClickEvent(R.id.vps_item_onclick));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            // An empty code gives the default flag.
            holder.flag.setImageBitmap(RegionFlagLoader.getInstance().loadFlag(null));
            holder.title.setText(R.string.vps_smart_title);
            holder.subtitle.setText(R.string.vps_smart_desc);
            // Cleared explicitly because a recycled holder may still show a server's ping.
            holder.ping.setText("");
        } else {
            SShost host = servers.get(position - 1);
            holder.flag.setImageBitmap(RegionFlagLoader.getInstance().loadFlag(host.getCy_code()));
            holder.title.setText(host.getCy_title());
            // The region title and server title are joined with one space.
            holder.subtitle.setText(host.getRgn_title() + " " + host.getSs_title());
            holder.ping.setText(holder.itemView.getContext()
                    .getString(R.string.vps_ping_value, host.getSs_ping_value()));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for smart: 3 servers give 4 rows and an empty list gives 1 (smart only),
        // while null gives 0 and hides smart too.
        return servers == null ? 0 : servers.size() + 1;
    }

    /**
     * Looks up the four views once per holder, so binding needs no findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView flag;
        TextView title;
        TextView subtitle;
        TextView ping;

        ViewHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.iv_vps_flag);
            title = itemView.findViewById(R.id.tv_vps_title);
            subtitle = itemView.findViewById(R.id.tv_vps_subtitle);
            ping = itemView.findViewById(R.id.tv_vps_ping);
        }
    }
}
