package com.lorvilia.android.tivo;

/**
 * Turns the leaving page away. The direction, +1 towards the next page and -1 towards the
 * previous, is carried by the angles.
 */
public class AnimOut extends Rotate3dAnimation {
    public AnimOut(float fromDegrees, float toDegrees, float centerX, float centerY, float direction) {
        super(fromDegrees, toDegrees, centerX, centerY);
    }
}
