/*
 * Wraps a 16-float array for android.opengl.Matrix calls, which write the result into that array
 * in place.
 */
package unnamed;

import android.opengl.Matrix;

/**
 * A 4x4 column-major matrix as GL expects it.
 */
public class Matrix4 {
    public static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public final float[] values = new float[16];

    public Matrix4(float[] source) {
        // Copies the first 16 values, so later changes to source do not reach this matrix. A
        // shorter array makes the copy throw.
        System.arraycopy(source, 0, values, 0, 16);
    }

    public void setIdentity() {
        Matrix.setIdentityM(values, 0);
    }

    public void ortho(float left, float right, float bottom, float top, float near, float far) {
        // Overwrites all 16 values with an orthographic projection and keeps nothing of the
        // earlier contents.
        Matrix.orthoM(values, 0, left, right, bottom, top, near, far);
    }

    public void frustum(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(values, 0, left, right, bottom, top, near, far);
    }
}
