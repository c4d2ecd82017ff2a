/*
 * Mutable pair of float coordinates; PointEvaluator creates a new one for each animated frame.
 */
package com.velvolin.vpn.bean;

/**
 * 动画用的二维坐标
 */
public class Point {

    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
