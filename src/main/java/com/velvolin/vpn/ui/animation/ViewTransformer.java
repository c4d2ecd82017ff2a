/*
 * Attaches a zero-duration, fill-after Animation to a view and applies alpha, rotation, scale and
 * translation through its Transformation matrix. getInstance keeps one transformer per view in a
 * weak map and reuses it only while it is still the view's current animation. The pivot setters
 * record the view's mapped bounds before a change, apply it, and then invalidate the parent over
 * the union of old and new bounds. buildMatrix is shared by per-frame drawing and by that bounds
 * computation. isLegacy records whether the platform API level is below Honeycomb.
 */
package com.velvolin.vpn.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformer extends Animation {
    public static boolean isLegacy = false;
    /**
     * Keys are held weakly, and each value refers to its view only through viewRef, so an entry
     * does not keep its view alive.
     */
    private static WeakHashMap animations = null;
    private final Camera camera = new Camera();
    /**
     * Weak so the transformer does not keep the view alive, and every use checks for null.
     */
    private final WeakReference viewRef;
    private float alpha;
    private float translationX;
    private float translationY;
    private float scaleX;
    private float scaleY;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    /**
     * lastBounds and currentBounds are reused buffers, so recomputing the bounds allocates
     * nothing.
     */
    private final RectF lastBounds;
    private final RectF currentBounds;
    /**
     * Scratch matrix for computeBounds, separate from the Transformation matrix used while
     * drawing.
     */
    private final Matrix matrix;
    private float pivotX;
    private float pivotY;
    /**
     * Until a pivot setter runs, buildMatrix uses the view's centre. Setting either pivot marks
     * both as explicit, so the other one then takes its stored value, 0 until set, instead of the
     * centre.
     */
    private boolean pivotSet;

    private ViewTransformer(View view) {
        super();
        this.alpha = 1.0F;
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.lastBounds = new RectF();
        this.currentBounds = new RectF();
        this.matrix = new Matrix();
        // Zero duration with fill-after makes the transformation take effect at once and remain
        // applied after the animation ends.
        this.setDuration(0L);
        this.setFillAfter(true);
        // Registering with the view is what makes the framework call applyTransformation when the
        // view draws.
        view.setAnimation(this);
        this.viewRef = new WeakReference(view);
    }

    static {
        isLegacy = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;
        animations = new WeakHashMap();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // If the view has been collected, nothing is applied to the transformation.
        View view = (View) this.viewRef.get();
        if (view != null) {
            t.setAlpha(this.alpha);
            this.buildMatrix(t.getMatrix(), view);
        }

    }

    /**
     * Maps the view's local rectangle through the same matrix used for drawing, then offsets it by
     * left and top into parent coordinates. A mirroring rotation such as rotationY of 180 leaves
     * right below left, so the edges are swapped back.
     */
    private void computeBounds(RectF bounds, View view) {
        bounds.set(0.0F, 0.0F, (float) view.getWidth(), (float) view.getHeight());
        Matrix m = this.matrix;
        m.reset();
        this.buildMatrix(m, view);
        m.mapRect(bounds);
        bounds.offset((float) view.getLeft(), (float) view.getTop());
        if (bounds.right < bounds.left) {
            float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }

        if (bounds.bottom < bounds.top) {
            float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }

    }

    private void invalidateChangedArea() {
        View view = (View) this.viewRef.get();
        if (view != null && view.getParent() != null) {
            RectF currentBounds = this.currentBounds;
            this.computeBounds(currentBounds, view);
            // The union also covers the area the view has just left. floor and ceil round outward,
            // so partly covered pixels are redrawn too.
            currentBounds.union(this.lastBounds);
            ((View) view.getParent()).invalidate((int) Math.floor((double) currentBounds.left), (int) Math.floor((double) currentBounds.top), (int) Math.ceil((double) currentBounds.right), (int) Math.ceil((double) currentBounds.bottom));
        }

    }

    private void updateLastBounds() {
        View view = (View) this.viewRef.get();
        if (view != null) {
            this.computeBounds(this.lastBounds, view);
        }

    }

    public void setPivotX(float pivotX) {
        if (!this.pivotSet || this.pivotX != pivotX) {
            // Old bounds must be captured before the field changes, and the invalidation must come
            // after it, or one of the two regions is missed.
            this.updateLastBounds();
            this.pivotSet = true;
            this.pivotX = pivotX;
            this.invalidateChangedArea();
        }

    }

    public void setPivotY(float pivotY) {
        if (!this.pivotSet || this.pivotY != pivotY) {
            this.updateLastBounds();
            this.pivotSet = true;
            this.pivotY = pivotY;
            this.invalidateChangedArea();
        }

    }

    /**
     * Builds rotation first, then scale, then translation. camera.getMatrix overwrites m, and the
     * Z rotation is negated before it is applied.
     */
    private void buildMatrix(Matrix m, View view) {
        float width = (float) view.getWidth();
        float height = (float) view.getHeight();
        float pivotX = this.pivotSet ? this.pivotX : width / 2.0F;
        float pivotY = this.pivotSet ? this.pivotY : height / 2.0F;
        float rotationX = this.rotationX;
        float rotationY = this.rotationY;
        float rotationZ = this.rotationZ;
        // The camera is skipped when there is no rotation, so m then only receives the post-scale
        // and post-translate steps.
        if (rotationX != 0.0F || rotationY != 0.0F || rotationZ != 0.0F) {
            Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(m);
            camera.restore();
            m.preTranslate(-pivotX, -pivotY);
            m.postTranslate(pivotX, pivotY);
        }

        float scaleX = this.scaleX;
        float scaleY = this.scaleY;
        if (scaleX != 1.0F || scaleY != 1.0F) {
            m.postScale(scaleX, scaleY);
            // postScale scales about the origin, so this shift keeps the pivot in place. With
            // width 100, scaleX 2 and pivotX 50, x = 50 scales to 100 and is shifted by -(50/100)
            // * 100 = -50, back to 50.
            m.postTranslate(-(pivotX / width) * (width * scaleX - width), -(pivotY / height) * (height * scaleY - height));
        }

        m.postTranslate(this.translationX, this.translationY);
    }

    public static ViewTransformer getInstance(View view) {
        ViewTransformer ta = (ViewTransformer) animations.get(view);
        // A new instance is made when none is cached or when the view's animation has been
        // replaced or cleared, because only the current animation gets applied.
        if (ta == null || ta != view.getAnimation()) {
            ta = new ViewTransformer(view);
            animations.put(view, ta);
        }

        return ta;
    }


}
