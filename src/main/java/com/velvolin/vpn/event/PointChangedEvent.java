/*
 * Immutable event carrying one point value set in the constructor.
 */
package com.velvolin.vpn.event;

/**
 * Wraps the user's points; toString gives only the class name, not the points.
 */
public class PointChangedEvent {

    private int point;

    public PointChangedEvent(int point) {
        this.point = point;
    }

    public int getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
