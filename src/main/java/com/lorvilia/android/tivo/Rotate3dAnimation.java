package com.lorvilia.android.tivo;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a page about the vertical axis through (centerX, centerY), from fromDegrees to toDegrees.
 * The three pages stand as the faces of a three-sided prism, 120 degrees apart, so the axis lies
 * behind the page by the prism's apothem, and a face that is turned away is not drawn.
 */
public class Rotate3dAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final Camera camera = new Camera();

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        // Half the page's width over tan 60
        float depth = centerX / (float) Math.sqrt(3);
        Matrix matrix = t.getMatrix();

        camera.save();
        camera.translate(0.0f, 0.0f, depth);
        camera.rotateY(degrees);
        camera.translate(0.0f, 0.0f, -depth);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
        t.setAlpha(Math.cos(Math.toRadians(degrees)) < 0 ? 0.0f : 1.0f);
    }
}
