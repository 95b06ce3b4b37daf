/*
 * Mutable integer point. The no-argument constructor leaves both coordinates at 0.
 */
package unnamed;

public class IntPoint {
    public int x;
    public int y;

    public IntPoint() {
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
