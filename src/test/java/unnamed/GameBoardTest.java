/*
 * Each test launches the game and then drives the GameBoard directly. It sets tiles, presses in
 * board coordinates and steps update by fixed times. It checks the level data, how the current
 * spreads, the win and loss states and the saved progress.
 */
package unnamed;

import com.bririmex.controlbox.App;
import com.bririmex.controlbox.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The puzzle's rules: how levels are made, how the current decides a level, and progress.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
    GameHost host;
    App app;
    /**
     * board is the app's own pageGrid, so loading a level here changes what the app plays.
     */
    GameBoard board;

    @Before
    public void launch() {
        host = new GameHost(720, 1280);
        app = host.app();
        board = host.board();
    }

    int poweredCount() {
        int count = 0;
        for (int p : board.powered) {
            // A negative powered entry marks an unlit tile, and any other value is lit.
            count += p >= 0 ? 1 : 0;
        }
        return count;
    }

    void pressTile(int tile) {
        // Presses the tile's top-left corner, which press counts as inside. No banner offset is
        // needed, since press takes board coordinates directly.
        board.press(board.left + tile % board.size * board.tileSize, board.top + tile / board.size * board.tileSize);
    }

    int firstLamp() {
        int lamp = 0;
        // The first tile other than the source whose solution has exactly one connection bit; a
        // level without one would run off the end of solution.
        while (lamp == board.source || Integer.bitCount(board.solution[lamp]) != 1) {
            lamp++;
        }
        return lamp;
    }

    /**
     * Plays the level from its current tiles: the source is pressed and the current runs out.
     */
    void run(int[] tiles) {
        // The state is set first, because pressing the source is expected to move PLAY_GAME to
        // PLAY_STOP.
        app.setState(App.PLAY_GAME);
        board.tiles = tiles;
        pressTile(board.source);
        assertEquals(App.PLAY_STOP, app.state);
        // Steps of STEP_TIME, at most 100, until the current stops.
        for (int i = 0; i < 100 && board.current; i++) {
            board.update(GameBoard.STEP_TIME);
        }
    }

    @Test
    public void everyLevelIsASpanningTreeTurnedAwayFromItsSolution() {
        for (int page = 0; page < 3; page++) {
            for (int level = 0; level < board.getLevelCount(page); level++) {
                board.loadLevel(page, level);
                int count = board.size * board.size;
                // Page p has a (4 + p) by (4 + p) board.
                assertEquals(4 + page, board.size);
                int ends = 0;
                for (int tile = 0; tile < count; tile++) {
                    ends += Integer.bitCount(board.solution[tile]);
                    // Start and solution tiles agree in shapeOf / 4, the check that each start
                    // tile is its solution piece turned.
                    assertEquals(GameBoard.shapeOf(board.solution[tile]) / 4, GameBoard.shapeOf(board.start[tile]) / 4);
                }
                // Each link counts once from each end, and a spanning tree of count tiles has
                // count - 1 links: a 4x4 level has 15 links, so 30 ends.
                assertEquals(2 * (count - 1), ends);
                // The source starts solved, yet the start as a whole is never already the
                // solution.
                assertEquals(board.solution[board.source], board.start[board.source]);
                assertFalse(Arrays.equals(board.start, board.solution));
                assertArrayEquals(board.start, board.tiles);

                board.tiles = board.solution.clone();
                // Laid out as the solution, all tiles join and none has an open end.
                assertEquals(count, board.countJoined());
                for (int tile = 0; tile < count; tile++) {
                    assertFalse(board.isOpen(tile));
                }
            }
        }
        // Page 2 level 29 is the last one looped over, and loading it again gives the same
        // solution, so levels come out alike each time; level 28 differs.
        int[] solution = board.solution.clone();
        board.loadLevel(2, 29);
        assertArrayEquals(solution, board.solution);
        board.loadLevel(2, 28);
        assertFalse(Arrays.equals(solution, board.solution));
    }

    @Test
    public void theCurrentPassesOneRingAStepAndWinsWhenEveryTileIsLit() {
        board.loadLevel(0, 0);
        app.setState(App.PLAY_GAME);
        board.tiles = board.solution.clone();
        pressTile(board.source);
        // Right after the press only the source is lit; one STEP_TIME lights one more tile per
        // connection bit of the source.
        assertEquals(1, poweredCount());
        board.update(GameBoard.STEP_TIME);
        assertEquals(1 + Integer.bitCount(board.solution[board.source]), poweredCount());
        assertEquals(App.PLAY_STOP, app.state);

        run(board.solution.clone());
        assertEquals(App.PLAY_FINISH, app.state);
        // All 16 tiles of the 4x4 level are lit at the win, level 0 counts as solved and level 1
        // becomes current.
        assertEquals(16, poweredCount());
        assertTrue(board.isLevelSolved(0, 0));
        assertEquals(1, board.getCurrentLevel(0));
    }

    @Test
    public void aShortLosesWhereTheCurrentMeetsIt() {
        board.loadLevel(0, 3);
        int lamp = firstLamp();
        int[] tiles = board.solution.clone();
        // One turn of a lamp, a tile with a single connection, in an otherwise solved level.
        tiles[lamp] = GameBoard.turn(tiles[lamp]);
        run(tiles);
        assertEquals(App.PLAY_GAMEOVER_CONFIRM, app.state);
        assertFalse(board.current);
        // The turned lamp stays unlit, the current stops and the level is not recorded.
        assertTrue(board.powered[lamp] < 0);
        assertFalse(board.isLevelSolved(0, 3));
    }

    @Test
    public void aDarkTileLosesWithoutAShort() {
        board.loadLevel(1, 0);
        int d = 0;
        // d is the first direction from the source that has a neighbour; (d + 2) % 4 is its
        // opposite, e.g. d = 1 pairs with 3.
        while (board.neighbour(board.source, d) < 0) {
            d++;
        }
        // All other tiles are 0, with no connections, so only the source and its neighbour join
        // and nothing shorts.
        int[] tiles = new int[board.solution.length];
        tiles[board.source] = 1 << d;
        tiles[board.neighbour(board.source, d)] = 1 << ((d + 2) % 4);
        run(tiles);
        assertEquals(App.PLAY_GAMEOVER_CONFIRM, app.state);
        // Just those 2 light and the rest stay dark, so the game is lost and page 1 keeps progress
        // 0.
        assertEquals(2, poweredCount());
        assertEquals(0, host.engine.getSettingInt("progress_1", 0));
    }

    @Test
    public void aTurnIsAnimatedAndSoundsWhenItJoinsATileToTheSource() {
        board.loadLevel(0, 3);
        app.setState(App.PLAY_GAME);
        int lamp = firstLamp();
        board.tiles = board.solution.clone();
        // Three turns from the solution, so one more press brings the tile back.
        board.tiles[lamp] = GameBoard.turn(GameBoard.turn(GameBoard.turn(board.solution[lamp])));
        board.joined = board.countJoined();
        // Only the turned lamp is cut off: 15 of 16 tiles are joined.
        assertEquals(15, board.joined);

        pressTile(lamp);
        // tiles changes at once, while the animation runs on for TURN_TIME.
        assertEquals(board.solution[lamp], board.tiles[lamp]);
        board.update(GameBoard.TURN_TIME / 2);
        assertTrue(board.isBusy());
        board.update(GameBoard.TURN_TIME / 2);
        assertFalse(board.isBusy());
        // When the turn ends, joined is recounted to 16, and the next host frame plays the
        // connection sound.
        assertEquals(16, board.joined);
        host.frame();
        assertNotEquals(0, host.engine.soundManager.get(app.connectionSound).streamId);

        // A point just left of the board and one just below its last row hit no tile.
        board.press(board.left - 1, board.top);
        board.press(board.left, board.top + board.size * board.tileSize);
        assertFalse(board.isBusy());
        assertArrayEquals(board.solution, board.tiles);
    }

    @Test
    public void progressIsTheFirstUnsolvedLevelAndNeverGoesBack() {
        // progress_2 of 5 marks levels 0 to 4 as solved, so 5 is current.
        host.engine.saveSettingInt("progress_2", 5);
        assertTrue(board.isLevelSolved(2, 4));
        assertFalse(board.isLevelSolved(2, 5));
        assertEquals(5, board.getCurrentLevel(2));
        board.loadLevel(2, 1);
        // Solving an earlier level leaves the progress at 5.
        run(board.solution.clone());
        assertEquals(App.PLAY_FINISH, app.state);
        assertEquals(5, board.getCurrentLevel(2));

        host.engine.saveSettingInt("progress_2", 29);
        board.loadLevel(2, 29);
        run(board.solution.clone());
        // After solving level 29, the last one, no level of page 2 is left unsolved, so the answer
        // is -1; page 1 is untouched at 0.
        assertEquals(-1, board.getCurrentLevel(2));
        assertEquals(0, board.getCurrentLevel(1));
    }
}
