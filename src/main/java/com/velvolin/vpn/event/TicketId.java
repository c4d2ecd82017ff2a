package com.velvolin.vpn.event;

/**
 * Wraps one int id; toString gives only the class name, not the id.
 */
public class TicketId {

    private int id;

    public TicketId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
