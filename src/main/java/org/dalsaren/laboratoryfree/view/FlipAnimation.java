/*
 * Animates a view turning about its vertical axis around a given pivot, like a card being flipped
 * over. Each frame, applyTransformation interpolates the angle, pushes the view deeper toward
 * mid-flip and builds the frame's matrix with one shared Camera. An optional Listener hears of the
 * second half and of the end.
 */
package org.dalsaren.laboratoryfree.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Class to show a rotation animation, like flipping over a card
 */
public class FlipAnimation extends Animation {
    private float startDegree;
    private float endDegree;
    private int pivotX;
    private int pivotY;
    private int depth;
    private Camera camera;
    private Listener listener;

    public FlipAnimation(float startDegree, float endDegree, int pivotX, int pivotY, Listener listener) {
        this.startDegree = startDegree;
        this.endDegree = endDegree;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = pivotX;
        this.camera = new Camera();
        this.listener = listener;
        setDuration(500);
    }

    public FlipAnimation(float startDegree, float endDegree, int pivotX, int pivotY, Listener listener, long duration) {
        this.startDegree = startDegree;
        this.endDegree = endDegree;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = pivotX;
        this.camera = new Camera();
        this.listener = listener;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (listener != null) {
            // onMidway runs on every frame past the halfway mark, not just once, so the listener
            // must tolerate repeats; onEnd runs when the time is exactly 1.
            if (interpolatedTime == 1) {
                listener.onEnd();
            } else if (interpolatedTime > 0.5F) {
                listener.onMidway();
            }
        }
        float degrees = startDegree + (endDegree - startDegree) * interpolatedTime;
        if (interpolatedTime > 0.5F) {
            // In the second half the angle is shifted by 180 degrees so the far side is not drawn
            // mirrored; for example, going from 0 to 180 at time 0.75 gives 135 - 180 = -45.
            degrees -= 180F;
        }
        // Rises from 0 at both ends to depth / 2 at the midpoint; with depth 100, time 0.25 gives
        // 25.
        float z = (0.5F - Math.abs(interpolatedTime - 0.5F)) * depth;
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0, 0, z);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Shifting the pivot to the origin before the rotation and back after makes the turn
        // happen about (pivotX, pivotY) rather than the top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    public interface Listener {

        void onMidway();

        void onEnd();
    }
}
