/*
 * Mutable clip bounds. set overwrites all four edges in one call.
 */
package unnamed;

/**
 * Clip edges of the sprite batch, in screen pixels.
 */
public class ClipRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
