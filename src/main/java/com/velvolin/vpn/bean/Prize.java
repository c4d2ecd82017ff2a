/*
 * Pairs an int point value with an int nextTime; the constructor sets both, and the setters can
 * change either later.
 */
package com.velvolin.vpn.bean;

public class Prize {

    private int point;
    private int nextTime;

    public Prize(int point, int nextTime) {
        this.point = point;
        this.nextTime = nextTime;
    }

    public int getPoint() { return point; }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getNextTime() {
        return nextTime;
    }

    public void setNextTime(int nextTime) {
        this.nextTime = nextTime;
    }
}
