/*
 * Immutable event carrying one int code that is set in the constructor and read with getCode.
 */
package com.velvolin.vpn.event;

/**
 * SockServiceManager.startProxy posts one with code 2; toString omits the code.
 */
public class VPNEvent {

    private int code;

    public VPNEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
