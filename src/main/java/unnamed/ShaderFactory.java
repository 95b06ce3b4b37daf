/*
 * Holds one shared default program built from the two GLSL sources. The vertex stage maps each UV
 * into uTexRect as offset xy plus UV times size zw, e.g. UV (1, 1) with rect (0.5, 0, 0.5, 0.5)
 * gives (1, 0.5). The fragment stage multiplies the texel by the vertex colour.
 */
package unnamed;

/**
 * Builds the default textured, vertex-coloured program. init runs on the GL thread whenever a
 * context is created, because programs die with their context.
 */
public class ShaderFactory {
    public static final String VERTEX = "uniform mat4 uMatrix;\n"
            + "uniform vec4 uTexRect;\n"
            + "attribute vec3 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "attribute vec4 aColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * vec4(aPosition, 1.0);\n"
            + "  vTexCoord = uTexRect.xy + aTexCoord * uTexRect.zw;\n"
            + "  vColor = aColor;\n"
            + "}\n";
    public static final String FRAGMENT = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord) * vColor;\n"
            + "}\n";

    /**
     * Null until init runs. createDefault returns whatever init built last, so init must run on
     * each new context before the shader is used.
     */
    public static Shader defaultShader;

    public static void init() {
        defaultShader = new Shader(VERTEX, FRAGMENT);
    }

    public static Shader createDefault() {
        return defaultShader;
    }
}
