/*
 * Carries one LoadState value; AdManager posts it as the rewarded ad moves through loading.
 */
package com.velvolin.vpn.event;

import com.velvolin.vpn.config.LoadState;

public class LoadStateEvent {

    private LoadState state;

    public LoadStateEvent(LoadState state) {
        this.state = state;
    }

    public LoadState getState() {
        return state;
    }
}
