/*
 * Event carrying one view id. VpsListAdapter posts it with vps_item_onclick when a server row is
 * tapped.
 */
package com.velvolin.vpn.event;

/**
 * Holds one int that is fixed at construction; there is no setter.
 */
public class ClickEvent {

    private int viewId;

    public ClickEvent(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }
}
