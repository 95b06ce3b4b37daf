/*
 * Sets a device id, builds and starts MainActivity, and then drives its renderer by hand. frame
 * advances the engine's clock and draws, and the tap helpers turn grid, button and tile positions
 * into screen touches, each followed by a frame. Tests advance time only through frame, so game
 * time and the main thread's posted work move together.
 */
package com.bririmex.controlbox;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import unnamed.GameBoard;
import unnamed.GameEngine;
import unnamed.IntRect;
import unnamed.SceneRenderer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the game under Robolectric as a device would: it launches MainActivity and plays the GL
 * thread, calling the renderer frame by frame. Each frame lasts FRAME_MS of the clock, and the
 * main thread's tasks that are due by then run after it.
 */
public class GameHost {
  public static final int FRAME_MS = 16;

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final GameEngine engine;
  public final SceneRenderer renderer;

  public GameHost(int width, int height) {
    // A device always has an id; Robolectric has none until one is set.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "5d1f0c2a9e7b4c63");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    engine = GameEngine.instance;
    renderer = activity.renderer;
    // Surface creation and size are reported once before any frame, as a GL thread would do; the
    // GL object arguments are null.
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, width, height);
    // The first frame creates the surface for the engine, which loads the app on its own thread.
    for (int i = 0; i < 1000 && !engine.appLoaded; i++) {
      frame();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    // One more frame after loading, so the loaded app has run a frame before any test acts.
    frame();
  }

  public App app() {
    return (App) engine.getScene().app;
  }

  public void frame() {
    // The engine's clock runs on System.nanoTime: the frame's time is added to it.
    engine.startTime -= FRAME_MS * 1000000L;
    renderer.onDrawFrame(null);
    // Then the main looper runs the tasks that fall due within those 16 ms, such as work the frame
    // posted to the activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
  }

  public void frames(int count) {
    for (int i = 0; i < count; i++) {
      frame();
    }
  }

  public void touch(int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.gameView.dispatchTouchEvent(event);
    event.recycle();
    // Each touch event is followed by a frame, so the app handles it before the next event
    // arrives.
    frame();
  }

  /**
   * A press and a release at one point, in screen pixels.
   */
  public void tap(int x, int y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  public GameBoard board() {
    return app().pageGrid;
  }

  /**
   * Taps the centre of one of the app's buttons; below the grid's screen the banner sits above
   * the game.
   */
  public void tapButton(int index) {
    IntRect rect = app().buttonRects[index];
    // e.g. a rect at (100, 1100) sized 120 by 80 is tapped at (160, 1140) plus the banner height.
    tap(rect.x + rect.width / 2, rect.y + rect.height / 2 + engine.getBannerHeight());
  }

  /**
   * Taps a level's cell in the grid as it lies now.
   */
  public void tapLevel(int slot) {
    App app = app();
    // Columns are slot % 3 and rows slot / 3, each cell with a gap before it. e.g. slot 4 is
    // column 1, row 1: x = 2 * gap + cellSize + cellSize / 2 and y = spacing + scrollOffset +
    // margin + (spacing + cellSize) + cellSize / 2. No banner height is added on the grid.
    int x = app.gap * (slot % 3 + 1) + app.cellSize * (slot % 3) + app.cellSize / 2;
    int y = app.spacing + app.scrollOffset + app.margin + slot / 3 * (app.spacing + app.cellSize) + app.cellSize / 2;
    tap(x, y);
  }

  /**
   * Taps a tile of the board and waits until it has turned.
   */
  public void tapTile(int tile) {
    GameBoard board = board();
    // e.g. with size 4, tile 6 is column 2, row 1, tapped at the centre of that cell plus the
    // banner height.
    tap(board.left + tile % board.size * board.tileSize + board.tileSize / 2,
        board.top + tile / board.size * board.tileSize + board.tileSize / 2 + engine.getBannerHeight());
    // isBusy is true while a turn animates, so up to 100 frames let it finish before the next tap.
    for (int i = 0; i < 100 && board.isBusy(); i++) {
      frame();
    }
  }

  /**
   * Turns every tile to its solution.
   */
  public void solve() {
    GameBoard board = board();
    for (int tile = 0; tile < board.tiles.length; tile++) {
      // Taps a tile at most four times and stops as soon as it matches, so a tile that never
      // matches costs four taps and the loop moves on.
      for (int k = 0; k < 4 && board.tiles[tile] != board.solution[tile]; k++) {
        tapTile(tile);
      }
    }
  }

  /**
   * Runs frames while the app stays in the given state, at most 500.
   */
  public void waitWhile(int state) {
    // 500 frames is 8 s of game time.
    for (int i = 0; i < 500 && app().state == state; i++) {
      frame();
    }
  }

  public void back() {
    // Back is sent to the activity and then given a frame to take effect.
    activity.onBackPressed();
    frame();
  }
}
