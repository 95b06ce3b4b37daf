/*
 * Hosts a game. onCreate builds the engine from the subclass's scene, then the GL view, and stacks
 * the ad layout and a loading bar over the view before the engine initialises. Each lifecycle
 * callback is passed to the engine. The engine is paused and stopped before the activity's own
 * handling runs, and it is shut down after the game hears it is destroyed. The loader thread
 * reports progress through methods that switch to the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bririmex.core.ASView;

/**
 * The activity that runs a game: it makes the engine, the GL view, the banner's ad layout and a
 * loading bar, and hands the activity's lifecycle to the engine.
 */
public abstract class GameActivity extends Activity {
    public GameEngine engine;
    public SceneRenderer renderer;
    public ASView gameView;
    public FrameLayout adLayout;
    public ProgressBar progressBar;
    public Handler handler;

    /**
     * The game to run.
     */
    public abstract Scene createScene();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A handler on the main looper, so post and postDelayed run their tasks on the UI thread
        // whichever thread calls them.
        handler = new Handler(Looper.getMainLooper());
        engine = new GameEngine(this, createScene());
        renderer = new SceneRenderer();
        gameView = new ASView(this, renderer);
        adLayout = new FrameLayout(this);
        // A horizontal bar centred over the game while it loads; onAppLoaded hides it.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout root = new FrameLayout(this);
        // The game view is added first, so it sits underneath and the ad layout and the bar are
        // drawn over it.
        root.addView(gameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The banner starts at the top; AdManager.setup may move it to the bottom.
        root.addView(adLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        // The ad layout must be in place before initApp hands it to the ad manager.
        engine.initApp();
        engine.startBackgroundWork();
        renderer.requestStart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        engine.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        engine.onAppResumed();
    }

    @Override
    protected void onPause() {
        // The engine pauses while the activity is still fully resumed, before super.onPause runs.
        engine.onPauseScene();
        super.onPause();
    }

    @Override
    protected void onStop() {
        engine.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The game is told it is being destroyed before the engine shuts down.
        engine.onDestroyGame();
        engine.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        engine.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes to the game while it consumes it; otherwise it leaves as usual.
     */
    @Override
    public void onBackPressed() {
        boolean consumed;
        // The lock is held across both the question and the key, so other holders of the lock see
        // them as one step.
        engine.lock.lock();
        try {
            consumed = engine.getScene().isBackConsumed();
            if (consumed) {
                // Back reaches the game as KEYCODE_BACK with code 1.
                engine.getScene().onKey(KeyEvent.KEYCODE_BACK, 1);
            }
        } finally {
            engine.lock.unlock();
        }
        if (!consumed) {
            // The default back action runs only after the lock is released.
            super.onBackPressed();
        }
    }

    /**
     * Called from the loader thread.
     */
    public void setLoadProgress(final int current, final int max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The max is raised to current when current is past it. With current 12 and max
                // 10, the bar shows 12 of 12, full.
                progressBar.setMax(Math.max(current, max));
                progressBar.setProgress(current);
            }
        });
    }

    /**
     * Called from the loader thread once the app is loaded: the loading bar goes.
     */
    public void onAppLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(Runnable task, int delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public FrameLayout getAdLayout() {
        return adLayout;
    }

    public boolean supportsCutout() {
        // Display cutouts are available from API level 28.
        return Build.VERSION.SDK_INT >= 28;
    }

    public ASView getGameView() {
        return gameView;
    }
}
