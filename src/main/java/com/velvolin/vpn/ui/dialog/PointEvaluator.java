/*
 * Linear interpolation of Point values for a ValueAnimator.
 */
package com.velvolin.vpn.ui.dialog;

import android.animation.TypeEvaluator;

import com.velvolin.vpn.bean.Point;

/**
 * Moves a Point in a straight line between two key points; with more key points, ValueAnimator
 * calls it once per segment.
 */
public class PointEvaluator implements TypeEvaluator<Point> {

    @Override
    public Point evaluate(float fraction, Point startValue, Point endValue) {
        // For example, fraction 0.25 from (0,0) to (8,4) gives (2,1). A fresh Point for each frame
        // leaves the key points untouched.
        float x = startValue.x + fraction * (endValue.x - startValue.x);
        float y = startValue.y + fraction * (endValue.y - startValue.y);
        return new Point(x, y);
    }
}
