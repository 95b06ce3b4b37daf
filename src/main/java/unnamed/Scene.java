/*
 * Forwards the engine's callbacks to the current BaseApp. init lets the app configure itself, and
 * load replaces it with a fresh app from createApp and initialises that one. The other callbacks
 * down to onKey pass their arguments straight on, and the ones after it are empty.
 */
package unnamed;

/**
 * Connects the engine's callbacks to the running app. Callbacks the app has no method for do
 * nothing.
 */
public class Scene {
    public BaseApp app;

    public Scene(BaseApp app) {
        this.app = app;
    }

    public void init() {
        app.configure();
    }

    /**
     * Runs on the loader thread: a fresh app is made and initialised.
     */
    public void load() {
        // app is reassigned before init, so every callback after load reaches the new app rather
        // than the one given to the constructor.
        app = app.createApp();
        app.init();
    }

    public void onResize(int width, int height) {
        app.onResize(width, height);
    }

    /**
     * The touch carries no coordinates; the app reads its own input in updateInput.
     */
    public void onTouch() {
        app.updateInput();
    }

    public void draw() {
        app.draw();
    }

    public void pauseGame() {
        app.onPause();
    }

    public void onResume() {
        app.onResume();
    }

    public void onStateChange(int state) {
        app.onStateChange(state);
    }

    public boolean isBackConsumed() {
        return app.isBackConsumed();
    }

    public void onKey(int key, int code) {
        app.onKey(key, code);
    }

    public void onSurfaceCreated() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void resumeGame() {
    }

    public void onDirection(int x, int y) {
    }

    public void beforeDraw3D() {
    }

    public void draw3D() {
    }

    public void onScreenshot(String path) {
    }

    public void onInterstitialDone(int event) {
    }

    public void onNextScreen(int event) {
    }

    public void onEvent(int type, String data) {
    }
}
