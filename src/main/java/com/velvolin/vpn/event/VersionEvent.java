/*
 * Wraps one NewVersion object, fixed at construction, to be passed around as an event.
 */
package com.velvolin.vpn.event;

import com.velvolin.vpn.bean.NewVersion;

public class VersionEvent {

    private NewVersion version;

    public VersionEvent(NewVersion version) {
        this.version = version;
    }

    public NewVersion getVersion() {
        return version;
    }
}
