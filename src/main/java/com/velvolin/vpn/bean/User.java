/*
 * User record with a fixed device id and a mutable point balance. A new user starts at
 * START_POINTS, and toString prints both fields.
 */
package com.velvolin.vpn.bean;

/**
 * 用户：设备 id 和积分，以 JSON 保存在 user.txt
 */
public class User {

    /** 新用户的初始积分 */
    private static final int START_POINTS = 100;

    private String deviceId;
    private int point;

    public User(String deviceId) {
        this.deviceId = deviceId;
        this.point = START_POINTS;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    @Override
    public String toString() {
        return "User{deviceId=" + deviceId + ", point=" + point + "}";
    }
}
