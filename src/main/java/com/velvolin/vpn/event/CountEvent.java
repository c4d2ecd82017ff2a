package com.velvolin.vpn.event;

/**
 * SockServiceManager.startProxy posts one with count 2; toString omits the count.
 */
public class CountEvent {

    private int count;

    public CountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
