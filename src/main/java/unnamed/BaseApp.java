/*
 * Abstract game that the engine runs through a Scene. Subclasses supply setup, per-frame input and
 * drawing, and the responses to state changes, resizes, keys, back and pause.
 */
package unnamed;

/**
 * A game run by the engine through a Scene.
 */
public abstract class BaseApp {
    /**
     * Engine settings (orientation, premium, analytics, ad account), before the engine reads them.
     */
    public abstract void configure();

    /**
     * Loads the game's images and sounds and its first state, on the loader thread.
     */
    public abstract void init();

    public abstract BaseApp createApp();

    public abstract void loadSettings();

    public abstract void onStateChange(int state);

    public abstract void onResize(int width, int height);

    public abstract void updateInput();

    public abstract void draw();

    /**
     * When this is true, the activity passes back to onKey instead of leaving. It is asked while
     * the engine lock is held.
     */
    public abstract boolean isBackConsumed();

    public abstract void onKey(int key, int code);

    public abstract void onPause();

    public abstract void onResume();
}
