/*
 * Keeps a menu's text, the view size and the current touch point but draws nothing. parse, resize
 * and the touch calls only store their arguments, and update and draw do nothing.
 */
package unnamed;

/**
 * A menu described by a text file. It keeps the text, its size and the touch; this game has no
 * menu file, so nothing is drawn.
 */
public class MenuLayout {
    public String content = "";
    public int width;
    public int height;
    /**
     * (-1, -1) means no finger is down, and onTouchUp puts this value back after any moves.
     */
    public IntPoint touch = new IntPoint(-1, -1);

    public void parse(String content) {
        this.content = content;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void onTouchMove(int x, int y) {
        touch.x = x;
        touch.y = y;
    }

    public void onTouchUp() {
        touch.x = -1;
        touch.y = -1;
    }

    public void update() {
    }

    public void draw() {
    }
}
