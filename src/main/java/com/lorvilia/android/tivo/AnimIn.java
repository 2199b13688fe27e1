package com.lorvilia.android.tivo;

/**
 * Brings the next page in. The direction, +1 towards the next page and -1 towards the previous,
 * is carried by the angles.
 */
public class AnimIn extends Rotate3dAnimation {
    public AnimIn(float fromDegrees, float toDegrees, float centerX, float centerY, float direction) {
        super(fromDegrees, toDegrees, centerX, centerY);
    }
}
