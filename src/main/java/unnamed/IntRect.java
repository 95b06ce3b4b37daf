/*
 * Mutable pixel rectangle with a half-open hit test.
 */
package unnamed;

/**
 * A pixel rectangle: x and y are the top-left corner.
 */
public class IntRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public IntRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The left and top edges are inside, the right and bottom edges are not.
     */
    public boolean contains(int px, int py) {
        // At x 10 with width 5, px 10 to 14 are inside and 15 is not. A rectangle of zero width
        // contains no point.
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
