/*
 * Immutable event with two flags set once in the constructor. shouldShake is the getter for the
 * shake flag.
 */
package com.velvolin.vpn.event;

/**
 * 网络状态事件：online 决定离线横幅是否显示，shake 要求横幅抖动
 */
public class NetworkStateEvent {

    private boolean online;
    private boolean shake;

    public NetworkStateEvent(boolean online, boolean shake) {
        this.online = online;
        this.shake = shake;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean shouldShake() {
        return shake;
    }
}
