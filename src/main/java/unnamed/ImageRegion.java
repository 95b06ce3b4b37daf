/*
 * One atlas entry. prepare fills u, v, uSize and vSize from rect as fractions of the texture size,
 * so textureSize must be set first.
 */
package unnamed;

/**
 * One atlas entry: its pixel rectangle in the layer's texture and the UVs made from it.
 */
public class ImageRegion {
    public String name;
    public IntRect rect = new IntRect(0, 0, 0, 0);
    public int layer;
    public int textureSize;
    public float u;
    public float v;
    public float uSize;
    public float vSize;

    /**
     * Atlases are square, so the texture width divides both axes.
     */
    public void updateUv() {
        // With textureSize 1024, a 128-wide region at x 256 gives u 0.25 and uSize 0.125.
        u = rect.x / (float) textureSize;
        v = rect.y / (float) textureSize;
        uSize = rect.width / (float) textureSize;
        vSize = rect.height / (float) textureSize;
    }

    public void prepare() {
        updateUv();
    }

    public int getWidth() {
        return rect.width;
    }

    public int getHeight() {
        return rect.height;
    }
}
