/*
 * Rotates a view about a vertical axis through a fixed pivot over 500 ms, and reports each frame's
 * progress to an optional listener before building that frame's matrix. The camera is only created
 * in initialize, so applyTransformation relies on the framework calling initialize first. The two
 * directions differ only in their start angle, and past the halfway point the angle is shifted
 * back by 180 degrees.
 */
package com.velvolin.vpn.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private final float pivotX;
    private final float pivotY;
    private final boolean reverse;
    private Camera camera;
    private UpdateListener listener;

    /**
     * Class constructor
     */
    public FlipAnimation(float pivotX, float pivotY, boolean reverse) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.reverse = reverse;
        this.setDuration(500L);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Created here rather than in the constructor, so the camera exists only after the
        // framework has initialized the animation.
        this.camera = new Camera();
    }

    /**
     * Set update listener
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Runs every frame before the matrix is built, so the listener sees progress even when the
        // transformation itself is unchanged.
        if (this.listener != null)
            this.listener.onProgress(interpolatedTime);

        float fromDegrees = 0;
        float toDegrees = 0;

        if (this.reverse) {
            fromDegrees = 0;
            toDegrees = 180;
        } else {
            fromDegrees = 360;
            toDegrees = 180;
        }

        // Linear interpolation, for example reverse at t = 0.25 gives 0 + 180 * 0.25 = 45 degrees,
        // and forward gives 360 - 45 = 315.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        boolean overHalf = (interpolatedTime > 0.5f);

        // At t = 0.75 reverse gives 135 - 180 = -45 and forward gives 225 - 180 = 45, so the view
        // comes back face-on rather than mirrored.
        if (overHalf){
            degrees -= 180;
        }

        float depth = 0.0f * (0.5f - Math.abs(interpolatedTime - 0.5f));

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's rotation from piling onto the camera's state for the
        // next frame.
        this.camera.save();
        this.camera.translate(0, 0, depth);
        this.camera.rotateY(degrees);
        this.camera.getMatrix(matrix);
        this.camera.restore();

        // Moves the pivot to the origin before rotating and back afterwards, so the rotation is
        // centred on pivotX and pivotY.
        matrix.preTranslate(-this.pivotX, -this.pivotY);
        matrix.postTranslate(this.pivotX, this.pivotY);
    }


    public static interface UpdateListener {
        void onProgress(float interpolatedTime);
    }

}
