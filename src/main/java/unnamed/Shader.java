/*
 * Compiles and links one vertex and one fragment program and looks up its attribute and uniform
 * locations once. It then feeds the program a matrix, a texture rectangle and interleaved vertex
 * data. setVertices points all three attributes into one buffer, and disableAttributes turns them
 * off again after drawing.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program for the sprite batch's vertices: 9 floats each, x y z, u v, r g b a.
 */
public class Shader {
    public int program;
    public int positionHandle;
    public int texCoordHandle;
    public int colorHandle;
    public int matrixHandle;
    public int texRectHandle;

    public Shader(String vertexSource, String fragmentSource) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        colorHandle = GLES20.glGetAttribLocation(program, "aColor");
        matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");
        texRectHandle = GLES20.glGetUniformLocation(program, "uTexRect");
        // A new program starts with the whole texture as its rectangle (offset 0,0, size 1,1), so
        // quad UVs pass through unchanged until setTexRect is called.
        setTexRect(0.0f, 0.0f, 1.0f, 1.0f);
    }

    public static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // A failed compile is only logged and the handle is still returned, so linking goes
            // ahead either way.
            GameEngine.logError("Shader", GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public void unuse() {
        GLES20.glUseProgram(0);
    }

    public void setMatrix(Matrix4 matrix) {
        // glUniform writes to the program in use, which is why use() comes first here and in
        // setTexRect.
        use();
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix.values, 0);
    }

    /**
     * Maps the quads' UVs into the given part of the texture: offset u v, size w h.
     */
    public void setTexRect(float u, float v, float w, float h) {
        use();
        GLES20.glUniform4f(texRectHandle, u, v, w, h);
    }

    public void setVertices(FloatBuffer vertices) {
        vertices.position(0);
        // A stride of 36 bytes is 9 floats of 4 bytes. Position is 3 floats at float offset 0, UV
        // is 2 at offset 3 and colour is 4 at offset 5, so each vertex reads x y z, u v, r g b a
        // in order.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 36, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertices.position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 36, vertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        vertices.position(5);
        GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, 36, vertices);
        GLES20.glEnableVertexAttribArray(colorHandle);
        // The pointer is taken at each call from the buffer's position, so the position is put
        // back to 0 for whoever uses the buffer next.
        vertices.position(0);
    }

    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisableVertexAttribArray(colorHandle);
    }
}
