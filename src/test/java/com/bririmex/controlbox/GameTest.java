/*
 * Each test starts a fresh host in launch and drives the game only by taps, drags, frames and back
 * presses. It then checks the app's state, saved settings, sound streams and the intents and
 * dialogs the activity raises. The button indices are positions in the app's buttonRects, and
 * their meaning depends on the screen shown.
 */
package com.bririmex.controlbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import unnamed.AdManager;
import unnamed.GameBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job, each through MainActivity on a 720x1280 screen, as a player would go.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
  GameHost host;

  @Before
  public void launch() {
    host = new GameHost(720, 1280);
  }

  App app() {
    return host.app();
  }

  /**
   * Opens a level from the grid.
   */
  void play(int slot) {
    // tapLevel only touches, so two frames let the tap be handled before the state is checked.
    host.tapLevel(slot);
    host.frames(2);
    assertEquals(App.PLAY_GAME, app().state);
  }

  /**
   * Presses the source and lets the current run out.
   */
  void runCurrent() {
    // Tapping the source starts the current, and waitWhile runs up to 500 frames until the app
    // leaves PLAY_STOP.
    host.tapTile(host.board().source);
    host.waitWhile(App.PLAY_STOP);
  }

  @Test
  public void launchShowsTheGridOfPageZeroWithItsCurrentLevel() {
    // A fresh launch is on the grid of page 0 with level 0 current and the progress bar hidden.
    assertEquals(App.GAME_START, app().state);
    assertEquals("Main", host.engine.currentPage);
    assertEquals(0, app().pageIndex);
    assertEquals(0, app().currentLevel);
    assertFalse(host.activity.progressBar.isShown());

    // Once the renderer is asked to stop, frames no longer run the game.
    host.renderer.requestStop();
    // Level 0 is open, so only the stopped renderer keeps this tap from starting it.
    host.tapLevel(0);
    host.frames(2);
    assertEquals(App.GAME_START, app().state);
  }

  @Test
  public void draggingScrollsTheGridWithinItsRows() {
    host.touch(MotionEvent.ACTION_DOWN, 360, 1000);
    host.touch(MotionEvent.ACTION_MOVE, 360, 900);
    host.touch(MotionEvent.ACTION_MOVE, 360, 700);
    // After moves to 900 and 700 the offset is -200, the distance between the two moves; the first
    // 100 px of the drag do not scroll.
    assertEquals(-200, app().scrollOffset);
    host.touch(MotionEvent.ACTION_MOVE, 360, 100);
    host.touch(MotionEvent.ACTION_MOVE, 360, 1);
    host.touch(MotionEvent.ACTION_UP, 360, 1);
    // Dragged past the end, the grid settles at minScroll within 60 frames, about a second of game
    // time. minScroll below -800 means more than 800 px of rows lie below the view.
    host.frames(60);
    assertTrue(app().minScroll < -800);
    assertEquals(app().minScroll, app().scrollOffset);

    host.touch(MotionEvent.ACTION_DOWN, 360, 200);
    host.touch(MotionEvent.ACTION_MOVE, 360, 300);
    // Dragging down from near the top far past the start brings the grid back to 0, and neither
    // drag counts as a tap on a level.
    host.touch(MotionEvent.ACTION_MOVE, 360, 1100);
    host.touch(MotionEvent.ACTION_MOVE, 360, 1130);
    host.touch(MotionEvent.ACTION_UP, 360, 1130);
    host.frames(60);
    assertEquals(0, app().scrollOffset);
    assertEquals(App.GAME_START, app().state);
  }

  @Test
  public void swipeAndTheArrowsChangeThePageWrappingAmongThree() {
    // A 250 px drag to the left turns to page 1 and saves it in the setting page.
    host.touch(MotionEvent.ACTION_DOWN, 500, 600);
    host.touch(MotionEvent.ACTION_MOVE, 400, 600);
    host.touch(MotionEvent.ACTION_MOVE, 250, 600);
    host.touch(MotionEvent.ACTION_UP, 250, 600);
    // 80 frames, 1.28 s of game time, let the page change finish.
    host.frames(80);
    assertEquals(1, app().pageIndex);
    assertEquals(1, host.engine.getSettingInt("page", 0));

    // Button 13 steps forward and wraps from 2 to 0; button 14 steps back and wraps from 0 to 2.
    host.tapButton(13);
    host.frames(80);
    assertEquals(2, app().pageIndex);
    host.tapButton(13);
    host.frames(80);
    assertEquals(0, app().pageIndex);
    host.tapButton(14);
    host.frames(80);
    assertEquals(2, app().pageIndex);
    assertEquals(App.GAME_START, app().state);
  }

  @Test
  public void theSettingsButtonOpensAndClosesTheMenuAndBackClosesIt() {
    // Button 6 toggles the settings menu. While it is open, sound (8) and about (15) are enabled
    // and share (4) is not.
    host.tapButton(6);
    assertTrue(app().menuOpen);
    assertTrue(app().buttonEnabled[8]);
    assertTrue(app().buttonEnabled[15]);
    assertFalse(app().buttonEnabled[4]);
    host.tapButton(6);
    assertFalse(app().menuOpen);
    assertTrue(app().buttonEnabled[4]);

    // With the menu open, back closes it instead of finishing the activity.
    host.tapButton(6);
    host.back();
    assertFalse(app().menuOpen);
    assertFalse(host.activity.isFinishing());
  }

  @Test
  public void theSoundButtonTurnsSoundOffAndOnSaved() {
    // A nonzero streamId shows the background loop has been playing since launch.
    assertTrue(host.engine.soundManager.get(app().backgroundSound).streamId != 0);
    host.tapButton(6);
    host.tapButton(8);
    assertFalse(app().soundEnabled);
    // Each getSettingInt default differs from the value expected, so the check proves the setting
    // was written: 0 after off, 1 after on.
    assertEquals(0, host.engine.getSettingInt("sound", 1));
    assertFalse(AdManager.soundEnabled);
    // stop resets streamId to 0, so 0 shows the loop was stopped.
    assertEquals(0, host.engine.soundManager.get(app().backgroundSound).streamId);

    host.tapButton(8);
    assertTrue(app().soundEnabled);
    assertEquals(1, host.engine.getSettingInt("sound", 0));
    assertTrue(host.engine.soundManager.get(app().backgroundSound).streamId != 0);
  }

  @Test
  public void theAboutButtonShowsTheAboutDialog() {
    host.tapButton(6);
    // About is reached only through the open settings menu.
    host.tapButton(15);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Wire Puzzle", shadowOf(dialog).getTitle().toString());
    assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void theShareButtonSendsAChooserWithTheScreenshot() {
    // The share tap only asks for a screenshot; the next frame takes it, writes the file and
    // starts the chooser.
    host.tapButton(4);
    host.frame();
    Intent chooser = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("image/png", share.getType());
    // The image goes out as a content URI of the app's provider for the file written under
    // share_images in the external cache.
    assertEquals(Uri.parse("content://com.bririmex.controlbox.provider/share_images/screen2share.png"),
        share.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Wire Puzzle "));
    assertTrue(new File(host.activity.getExternalCacheDir(), "share_images/screen2share.png").length() > 0);
    // The pending flag is cleared once the screenshot has been sent.
    assertFalse(host.engine.shareManager.isBusy());
  }

  @Test
  public void theMoreGamesButtonOpensTheStore() {
    // Button 5 is more games, so it opens the store's publisher search rather than this app's
    // page.
    host.tapButton(5);
    Intent intent = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://search?q=pub:Bririmex", intent.getDataString());
  }

  @Test
  public void anOpenLevelStartsAndALockedOneDoesNot() {
    // Level 3 lies beyond the current level 0, so tapping it leaves the grid in place.
    host.tapLevel(3);
    host.frames(2);
    assertEquals(App.GAME_START, app().state);

    play(0);
    // Page 0 is Easy with a 4x4 board, and a level starts with three hints.
    assertEquals("Easy", host.engine.currentPage);
    assertEquals(0, host.board().level);
    assertEquals(4, host.board().size);
    assertEquals(3, app().hintCount);
  }

  @Test
  public void startingTheCurrentShowsTheStopScreenAndStopGoesBack() {
    play(0);
    GameBoard board = host.board();
    // Any tile but the source; one tap turns it once.
    int tile = board.source == 0 ? 1 : 0;
    int before = board.tiles[tile];
    host.tapTile(tile);
    assertEquals(GameBoard.turn(before), board.tiles[tile]);

    // Starting the current shows the stop screen and plays the loop sound. Button 0 there stops
    // both and keeps the tile as turned.
    host.tapTile(board.source);
    assertEquals(App.PLAY_STOP, app().state);
    assertTrue(board.current);
    assertTrue(host.engine.soundManager.get(app().loopSound).streamId != 0);
    host.tapButton(0);
    assertEquals(App.PLAY_GAME, app().state);
    assertFalse(board.current);
    assertEquals(0, host.engine.soundManager.get(app().loopSound).streamId);
    assertEquals(GameBoard.turn(before), board.tiles[tile]);
  }

  @Test
  public void aSolvedLevelFinishesIsSavedAndOpensTheNext() {
    play(0);
    host.solve();
    runCurrent();
    assertEquals(App.PLAY_FINISH, app().state);
    assertEquals("Finish", host.engine.currentPage);
    // progress_0 of 1 records that level 0 of page 0 is solved.
    assertEquals(1, host.engine.getSettingInt("progress_0", 0));
    assertTrue(host.engine.soundManager.get(app().winSound).streamId != 0);

    // NEXT_LEVEL_BUTTON loads level 1 straight from the finish screen.
    host.tapButton(App.NEXT_LEVEL_BUTTON);
    assertEquals(App.PLAY_GAME, app().state);
    assertEquals(1, host.board().level);
    host.solve();
    runCurrent();
    // Button 2 on the finish screen replays the level from its start tiles.
    host.tapButton(2);
    assertEquals(App.PLAY_GAME, app().state);
    assertArrayEquals(host.board().start, host.board().tiles);

    host.solve();
    runCurrent();
    // Button 0 on the finish screen goes to the grid, where level 2 is current now that levels 0
    // and 1 are solved.
    host.tapButton(0);
    assertEquals(App.GAME_START, app().state);
    assertEquals(2, app().currentLevel);
  }

  @Test
  public void aShortEndsTheGameRetryKeepsTheTilesAndLeaveGoesToTheGrid() {
    play(0);
    GameBoard board = host.board();
    // A copy of the start tiles, which are never the solution, so running them ends the game.
    int[] tiles = board.tiles.clone();
    runCurrent();
    assertEquals(App.PLAY_GAMEOVER_CONFIRM, app().state);
    assertEquals("GameOver", host.engine.currentPage);
    assertTrue(host.engine.soundManager.get(app().loseSound).streamId != 0);
    assertEquals(0, host.engine.getSettingInt("progress_0", 0));

    // Button 2 on the game-over screen retries with the tiles the run ended with.
    host.tapButton(2);
    assertEquals(App.PLAY_GAME, app().state);
    assertArrayEquals(tiles, board.tiles);
    runCurrent();
    // After a second loss, button 0 leaves to the grid.
    host.tapButton(0);
    assertEquals(App.GAME_START, app().state);
  }

  @Test
  public void hintsCountDownThenTheHintAdGivesUnlimitedHints() {
    play(0);
    // Each of the three hints is opened with button 2, which saves the count left as 2, 1, then 0;
    // button 0 closes the hint screen.
    for (int left = 2; left >= 0; left--) {
      host.tapButton(2);
      assertEquals(App.GAME_HINT, app().state);
      assertEquals(left, host.engine.getSettingInt("hintCount", -1));
      host.tapButton(0);
      assertEquals(App.PLAY_GAME, app().state);
    }
    // The hint ad is loaded a second after the level started.
    host.frames(70);
    // 70 frames is 1.12 s of game time, just past that second.
    assertTrue(app().hasHintAd());
    // With no hints left, button 2 plays the hint ad instead. Its reward sets the count to 1000
    // and shows the Congratulations dialog without opening the hint screen.
    host.tapButton(2);
    host.frame();
    assertEquals(App.PLAY_GAME, app().state);
    assertEquals(1000, host.engine.getSettingInt("hintCount", -1));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Congratulations", shadowOf(dialog).getTitle().toString());

    // With hints restored, button 2 opens the hint screen again.
    host.tapButton(2);
    assertEquals(App.GAME_HINT, app().state);
    assertEquals(1000, app().hintCount);
  }

  @Test
  public void aHintAdWithNoFillIsLoadedAgainWhenTheNextLevelStarts() {
    // noFill makes rewarded ads fail to load. It is static, so it is cleared before any assertion,
    // and a failing assertion cannot leave it set for later tests.
    RewardedAd.noFill = true;
    play(0);
    host.frames(70);
    RewardedAd.noFill = false;
    // Clearing the flag does not bring the ad back within the same level.
    assertFalse(app().hasHintAd());
    // Two taps of button 0, pause then leave, go to the grid; starting the level again loads the
    // ad anew.
    host.tapButton(0);
    host.tapButton(0);
    play(0);
    host.frames(70);
    assertTrue(app().hasHintAd());
  }

  @Test
  public void thePauseScreenLeavesContinuesAndReplays() {
    play(0);
    GameBoard board = host.board();
    int tile = board.source == 0 ? 1 : 0;
    host.tapTile(tile);
    // Button 0 in play opens the Pause screen. There, button 1 continues with the turned tile,
    // button 2 replays from the start tiles and button 0 leaves.
    host.tapButton(0);
    assertEquals(App.PLAY_FINISH_CONFIRM, app().state);
    assertEquals("Pause", host.engine.currentPage);
    host.tapButton(1);
    assertEquals(App.PLAY_GAME, app().state);
    assertNotEquals(board.start[tile], board.tiles[tile]);

    host.tapButton(0);
    host.tapButton(2);
    assertEquals(App.PLAY_GAME, app().state);
    assertArrayEquals(board.start, board.tiles);

    host.tapButton(0);
    host.tapButton(0);
    assertEquals(App.GAME_START, app().state);
    assertEquals("Main", host.engine.currentPage);
  }

  @Test
  public void backDoesWhatEachStateSays() {
    play(0);
    // Back pauses from play and continues from the pause screen.
    host.back();
    assertEquals(App.PLAY_FINISH_CONFIRM, app().state);
    host.back();
    assertEquals(App.PLAY_GAME, app().state);
    // Back closes the hint screen.
    host.tapButton(2);
    host.back();
    assertEquals(App.PLAY_GAME, app().state);
    // Back while the current runs stops it and returns to play.
    host.tapTile(host.board().source);
    host.back();
    assertEquals(App.PLAY_GAME, app().state);
    runCurrent();
    // After a run of the unsolved tiles ends the game, back goes to the grid.
    host.back();
    assertEquals(App.GAME_START, app().state);

    play(0);
    host.solve();
    runCurrent();
    // On the finish screen back goes to the grid, and on the grid it finishes the activity.
    host.back();
    assertEquals(App.GAME_START, app().state);
    host.back();
    assertTrue(host.activity.isFinishing());
  }
}
