/*
 * Turns depth testing on, with a cleared depth buffer, for the 3D pass, and turns it off after the
 * pass. begin and end are meant to be called in pairs.
 */
package unnamed;

import android.opengl.GLES20;

/**
 * GL state of the 3D pass: depth testing is on between begin and end.
 */
public class GameRenderer {
    public void begin() {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public void end() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }
}
