/*
 * Converts 0..255 channels to 0..1 floats by dividing by 255, so 51 becomes 0.2; alpha always
 * starts at 1.
 */
package unnamed;

/**
 * An opaque colour from 0..255 components, kept as 0..1 floats.
 */
public class RgbaColor {
    public float r;
    public float g;
    public float b;
    public float a = 1.0f;

    public RgbaColor(int r255, int g255, int b255) {
        r = r255 / 255.0f;
        g = g255 / 255.0f;
        b = b255 / 255.0f;
    }
}
