package com.velvolin.vpn.event;

/**
 * Holds one int that is fixed at construction; there is no setter.
 */
public class CountHolder {

    private int value;

    public CountHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
