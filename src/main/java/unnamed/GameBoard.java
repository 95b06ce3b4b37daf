/*
 * Generates, plays and draws one wire-rotation puzzle level. loadLevel builds a solved board from
 * a seeded random tree, scrambles it into start and resets the live tiles. On each animated frame,
 * draw calls update, which runs the turns, takes a new press and moves the current one step per
 * STEP_TIME. step decides the outcome, and finish saves progress and sends App to the result
 * state. Progress is an int setting per page that counts the levels solved.
 */
package unnamed;

import com.bririmex.controlbox.App;

import java.util.Arrays;
import java.util.Random;

/**
 * The puzzle: a square grid of wire tiles joined from a power source to lamps. A level is a random
 * spanning tree of the grid, made from a fixed seed, with every tile but the source turned. The
 * player turns tiles a quarter at a time, then presses the source: the current spreads one ring
 * of tiles per step, and the level is won when it reaches every tile without an open end.
 * Wire ends are bits: up 1, right 2, down 4, left 8.
 */
public class GameBoard {
    /**
     * Levels per page; every page has the same count.
     */
    public static final int LEVEL_COUNT = 30;
    /**
     * Directions are indexed by end bit: 0 up, 1 right, 2 down, 3 left. y grows downwards.
     */
    public static final int[] DX = {0, 1, 0, -1};
    public static final int[] DY = {-1, 0, 1, 0};
    /**
     * The five wire shapes, each in its unturned form: end, straight, corner, tee, cross.
     */
    public static final int[] SHAPES = {1, 5, 3, 7, 15};
    public static final String[] SHAPE_NAMES = {"wire_end", "wire_straight", "wire_corner", "wire_tee", "wire_cross"};
    /**
     * Milliseconds for a quarter turn and for the current to pass one ring.
     */
    public static final float TURN_TIME = 120.0f;
    public static final float STEP_TIME = 120.0f;

    public App app;
    public int page;
    public int level;
    public int size = 4;
    /**
     * Index of the source tile in row-major order: tile = y * size + x.
     */
    public int source;
    /**
     * solution holds the ends of the solved board, start the scrambled board a level opens with,
     * and tiles the board the player turns.
     */
    public int[] solution = new int[0];
    public int[] start = new int[0];
    public int[] tiles = new int[0];
    // share of the last quarter turn still to show, 1 down to 0
    public float[] turning = new float[0];
    // ring in which the current reached the tile, -1 while dark
    public int[] powered = new int[0];
    /**
     * current is true while the current spreads. ring counts its steps, and stepTime holds the
     * milliseconds built up toward the next step.
     */
    public boolean current;
    public int ring;
    public float stepTime;
    /**
     * Tiles joined to the source after the last finished turn; a rise in this count plays the
     * connection sound.
     */
    public int joined;
    /**
     * Touch state on the last frame, so a press acts only on the frame the finger goes down.
     */
    public boolean wasDown;

    /**
     * Screen size, the grid's top-left pixel and the tile edge in pixels.
     */
    public int width;
    public int height;
    public int left;
    public int top;
    public int tileSize;

    public ImageRegion[] shapeImages = new ImageRegion[SHAPES.length];
    public ImageRegion lampImage;
    public ImageRegion sourceImage;

    public GameBoard(App app) {
        this.app = app;
        for (int i = 0; i < SHAPES.length; i++) {
            shapeImages[i] = GameEngine.instance.getImage(SHAPE_NAMES[i]);
        }
        lampImage = GameEngine.instance.getImage("lamp");
        sourceImage = GameEngine.instance.getImage("source");
    }

    /**
     * A quarter turn clockwise: up becomes right, right down, down left and left up.
     */
    public static int turn(int ends) {
        // Rotates the 4-bit mask left by one and carries bit 3 into bit 0. For example, 9 (up and
        // left) gives 18 | 1 = 19, which masks to 3 (up and right).
        return ((ends << 1) | (ends >> 3)) & 15;
    }

    /**
     * The shape and the quarter turns that give these ends, as shape * 4 + turns.
     */
    public static int shapeOf(int ends) {
        // Tries each shape in each of its four turns. It returns -1 only for 0, since every
        // non-zero mask matches a shape. For example, 6 (right and down) is the corner 3 turned
        // once, giving 2 * 4 + 1 = 9. drawTiles uses shape / 4 for the image and shape % 4 for the
        // angle.
        for (int shape = 0; shape < SHAPES.length; shape++) {
            int form = SHAPES[shape];
            for (int k = 0; k < 4; k++, form = turn(form)) {
                if (form == ends) {
                    return shape * 4 + k;
                }
            }
        }
        return -1;
    }

    public int getLevelCount(int page) {
        return LEVEL_COUNT;
    }

    public int getProgress(int page) {
        // Solved levels on the page, read from the setting progress_<page>; 0 when the setting is
        // unset.
        return GameEngine.instance.getSettingInt("progress_" + page, 0);
    }

    public boolean isLevelSolved(int page, int level) {
        // Levels are solved in order, so every level below the count is solved.
        return level < getProgress(page);
    }

    /**
     * The first unsolved level, -1 when every level of the page is solved.
     */
    public int getCurrentLevel(int page) {
        int progress = getProgress(page);
        return progress < getLevelCount(page) ? progress : -1;
    }

    /**
     * Index of the tile next to the given one in direction d, -1 off the board.
     */
    public int neighbour(int tile, int d) {
        // Row-major lookup. On a 4-wide board, tile 6 is x 2, y 1, and d 0 gives y 0, which is
        // tile 2.
        int x = tile % size + DX[d];
        int y = tile / size + DY[d];
        if (x < 0 || y < 0 || x >= size || y >= size) {
            return -1;
        }
        return y * size + x;
    }

    /**
     * True when the tile has an end in direction d that meets an end of its neighbour.
     */
    public boolean isLinked(int[] ends, int tile, int d) {
        int next = neighbour(tile, d);
        // (d + 2) % 4 is the facing side: a right end (d 1) must meet the neighbour's left end,
        // bit 8. The next >= 0 test runs before ends[next], so index -1 is never read.
        return (ends[tile] & (1 << d)) != 0 && next >= 0 && (ends[next] & (1 << ((d + 2) % 4))) != 0;
    }

    /**
     * True when the tile has an end that meets nothing: the board's edge or a neighbour without
     * the matching end.
     */
    public boolean isOpen(int tile) {
        for (int d = 0; d < 4; d++) {
            // An end that points off the board counts as open, because isLinked fails there.
            if ((tiles[tile] & (1 << d)) != 0 && !isLinked(tiles, tile, d)) {
                return true;
            }
        }
        return false;
    }

    public void loadLevel(int page, int level) {
        this.page = page;
        this.level = level;
        // The grid grows with the page: page 0 is 4 by 4 and page 2 is 6 by 6.
        size = 4 + page;
        int count = size * size;
        // The seed comes from page and level, so a level is the same on every run. Page 1 level 7
        // seeds 1007.
        Random random = new Random(page * 1000 + level);
        solution = new int[count];
        source = random.nextInt(count);
        boolean[] inTree = new boolean[count];
        inTree[source] = true;
        // The tree grows from a random tile of it to a random free neighbour.
        for (int added = 1; added < count; ) {
            int tile = random.nextInt(count);
            int d = random.nextInt(4);
            int next = neighbour(tile, d);
            if (inTree[tile] && next >= 0 && !inTree[next]) {
                // Both tiles get the facing ends, so every link in the solution matches from both
                // sides.
                solution[tile] |= 1 << d;
                solution[next] |= 1 << ((d + 2) % 4);
                inTree[next] = true;
                added++;
            }
        }
        start = new int[count];
        // Each tile except the source turns 0 to 3 quarters; the source never turns. The scramble
        // is redrawn until some mask differs from the solution, so a level never opens already
        // solved.
        do {
            for (int i = 0; i < count; i++) {
                start[i] = solution[i];
                for (int k = i == source ? 0 : random.nextInt(4); k > 0; k--) {
                    start[i] = turn(start[i]);
                }
            }
        } while (Arrays.equals(start, solution));
        // reset copies start into tiles, and layout places the new grid size on screen.
        reset();
        layout();
    }

    public void reset() {
        // A copy, so turning tiles never changes start and a restart gets the scrambled board
        // back.
        tiles = start.clone();
        turning = new float[tiles.length];
        powered = new int[tiles.length];
        // -1 marks every tile dark.
        Arrays.fill(powered, -1);
        current = false;
        // Baseline for the connection sound: a turn sounds only if it joins more tiles than are
        // joined now.
        joined = countJoined();
    }

    public void restartLevel() {
        reset();
        app.setState(App.PLAY_GAME);
    }

    /**
     * Switches the current off and goes back to play with the tiles as they stand.
     */
    public void resumeLevel() {
        current = false;
        Arrays.fill(powered, -1);
        app.playResultSound(0);
        app.setState(App.PLAY_GAME);
    }

    public boolean isBusy() {
        // While any tile is still turning, update takes no new press.
        for (float t : turning) {
            if (t > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of tiles joined to the source by meeting ends.
     */
    public int countJoined() {
        // Breadth-first search from the source over linked ends. The queue array is also the
        // visited list, and count is its length. The source is always counted, so the result is
        // between 1 and tiles.length.
        boolean[] seen = new boolean[tiles.length];
        int[] queue = new int[tiles.length];
        int count = 0;
        queue[count++] = source;
        seen[source] = true;
        for (int head = 0; head < count; head++) {
            for (int d = 0; d < 4; d++) {
                int next = neighbour(queue[head], d);
                // isLinked is false when next is -1, so seen is only indexed with a real tile.
                if (isLinked(tiles, queue[head], d) && !seen[next]) {
                    seen[next] = true;
                    queue[count++] = next;
                }
            }
        }
        return count;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    /**
     * The grid is centred between the top row and the bottom row of buttons.
     */
    public void layout() {
        int margin = app.getMargin();
        // The grid gets the smaller of the width and the height left between the two margin rows.
        // For 1080 by 1920 with margin 200, that is min(1080, 1520) = 1080; at size 5, tileSize is
        // 216, left is 0 and top is 200 + 220 = 420.
        int space = Math.min(width, height - 2 * margin);
        // Integer division leaves a remainder, which left and top split evenly around the grid.
        tileSize = space / size;
        left = (width - tileSize * size) / 2;
        top = margin + (height - 2 * margin - tileSize * size) / 2;
    }

    /**
     * A press on the source switches the current on; a press on another tile turns it.
     */
    public void press(int x, int y) {
        // Ignores a press made before layout gives a tile size, and any press off the grid.
        if (tileSize <= 0 || x < left || y < top || x >= left + tileSize * size || y >= top + tileSize * size) {
            return;
        }
        // Row, then column. With left 0, top 420, tileSize 216 and size 5, a press at (500, 700)
        // is row 1, column 2, which is tile 7.
        int tile = (y - top) / tileSize * size + (x - left) / tileSize;
        if (tile == source) {
            // Pressing the source starts a fresh run: all tiles go dark, the source becomes ring 0
            // and the state moves to PLAY_STOP, so update takes no more presses.
            current = true;
            ring = 0;
            stepTime = 0.0f;
            Arrays.fill(powered, -1);
            powered[source] = 0;
            app.setState(App.PLAY_STOP);
            app.playLoopSound();
            return;
        }
        // The mask turns at once and turning starts at 1. The drawing therefore shows the tile a
        // quarter back and eases it forward.
        tiles[tile] = turn(tiles[tile]);
        turning[tile] = 1.0f;
    }

    public void update(float delta) {
        // busy is read before the turns advance, so the frame on which the last turn ends is seen
        // as going from busy to idle.
        boolean busy = isBusy();
        for (int i = 0; i < turning.length; i++) {
            // A turn lasts TURN_TIME ms. After a 60 ms frame, 1 drops to 0.5, and the value never
            // goes below 0.
            turning[i] = Math.max(0.0f, turning[i] - delta / TURN_TIME);
        }
        // Joined tiles are counted only once every turn has ended, so a burst of quick turns
        // sounds once.
        if (busy && !isBusy()) {
            int count = countJoined();
            if (count > joined) {
                app.playConnectionSound();
            }
            joined = count;
        }
        boolean down = GameEngine.instance.isTouchDown() > 0;
        // A press acts on the frame the touch goes down, not while it is held. It acts only when
        // no tile is turning and the game is in play.
        if (down && !wasDown && !busy && app.state == App.PLAY_GAME) {
            press(GameEngine.instance.getTouchX(), GameEngine.instance.getTouchY());
        }
        wasDown = down;
        if (current) {
            stepTime += delta;
            // A long frame runs several steps: 300 ms gives two steps and leaves 60 ms over. The
            // current check stops the loop once finish switches the current off.
            while (current && stepTime >= STEP_TIME) {
                stepTime -= STEP_TIME;
                step();
            }
        }
    }

    /**
     * One step of the current: the ring just reached shorts on an open end; otherwise the current
     * passes to the next ring. When no tile is left to reach, the level is won if none stayed
     * dark.
     */
    public void step() {
        // Only the newest ring is checked for open ends, since earlier rings were checked on
        // earlier steps.
        for (int i = 0; i < tiles.length; i++) {
            if (powered[i] == ring && isOpen(i)) {
                finish(false);
                return;
            }
        }
        boolean spread = false;
        for (int i = 0; i < tiles.length; i++) {
            // Only tiles of the current ring spread. A newly reached tile gets ring + 1, so it
            // does not spread again in the same pass.
            for (int d = 0; d < 4 && powered[i] == ring; d++) {
                int next = neighbour(i, d);
                if (isLinked(tiles, i, d) && powered[next] < 0) {
                    powered[next] = ring + 1;
                    spread = true;
                }
            }
        }
        if (spread) {
            ring++;
            return;
        }
        // When nothing spreads and a tile is still dark, part of the board is not joined to the
        // source, and the level is lost.
        for (int p : powered) {
            if (p < 0) {
                finish(false);
                return;
            }
        }
        finish(true);
    }

    public void finish(boolean won) {
        current = false;
        if (won) {
            // Progress only rises, so replaying an earlier level leaves it as it is. Winning level
            // 4 with progress 4 saves 5.
            if (level >= getProgress(page)) {
                GameEngine.instance.saveSettingInt("progress_" + page, level + 1);
            }
            // Result sound 1 is a win, 2 a loss, and 0 is the switch-off in resumeLevel.
            app.playResultSound(1);
            app.setState(App.PLAY_FINISH);
        } else {
            app.playResultSound(2);
            app.setState(App.PLAY_GAMEOVER_CONFIRM);
        }
    }

    /**
     * Draws the tiles as they stand, or as solved for a hint. With animate, turns and the current
     * go on by the frame's time and presses are taken.
     */
    public void draw(boolean showTiles, boolean showSolution, boolean animate) {
        GameEngine engine = GameEngine.instance;
        if (animate) {
            // Time passes only on animated frames, so a board drawn without animation stays as it
            // is.
            update((float) engine.getFrameDelta());
        }
        if (showTiles) {
            drawTiles(tiles, true);
        }
        if (showSolution) {
            drawTiles(solution, false);
        }
        // level number, centred in the top row
        int number = level + 1;
        // Digits are half the margin high. Their top is at a quarter margin, which centres them in
        // the top row.
        int digitHeight = app.getMargin() / 2;
        int x = width / 2;
        // The first pass moves x right by half of each digit's width, so the whole number ends up
        // centred on width / 2.
        for (int n = number; n > 0; n /= 10) {
            x += digitWidth(n % 10, digitHeight) / 2;
        }
        // Digits are drawn from the last one leftwards. For 12, the 2 is drawn first on the right,
        // then the 1 to its left.
        for (int n = number; n > 0; n /= 10) {
            int w = digitWidth(n % 10, digitHeight);
            x -= w;
            engine.drawImageAt(app.getDigitImage(n % 10), x, digitHeight / 2, w, digitHeight);
        }
    }

    public int digitWidth(int digit, int digitHeight) {
        ImageRegion image = app.getDigitImage(digit);
        // Scales the image to the given height while keeping its aspect. The max keeps an image of
        // zero height from dividing by zero.
        return image.getWidth() * digitHeight / Math.max(1, image.getHeight());
    }

    /**
     * Powered tiles are yellow and dark ones grey; a solution shown as a hint is green.
     */
    public void drawTiles(int[] ends, boolean live) {
        GameEngine engine = GameEngine.instance;
        for (int i = 0; i < ends.length; i++) {
            // Tile i sits at column i % size and row i / size.
            int x = left + i % size * tileSize;
            int y = top + i / size * tileSize;
            if (!live) {
                engine.setColorRgb(0.5f, 1.0f, 0.5f);
            } else if (powered[i] >= 0) {
                engine.setColorRgb(1.0f, 0.85f, 0.2f);
            } else {
                engine.setColorRgb(0.6f, 0.6f, 0.65f);
            }
            int shape = shapeOf(ends[i]);
            // shape % 4 quarter turns give the angle, and a tile mid-turn lags by its turning
            // share. A corner at turn 2 with turning 0.25 is drawn at 90 * 1.75 = 157.5 degrees.
            float angle = 90.0f * (shape % 4 - (live ? turning[i] : 0.0f));
            engine.drawImageRotated(shapeImages[shape / 4], x, y, tileSize, tileSize, angle);
            // Lamps go on the leaves of the solution tree, the tiles with exactly one end, and
            // never on the source.
            if (i != source && Integer.bitCount(solution[i]) == 1) {
                engine.drawImageAt(lampImage, x, y, tileSize, tileSize);
            }
        }
        // The source is drawn last, untinted, over its own tile.
        engine.resetColor();
        engine.drawImageAt(sourceImage, left + source % size * tileSize, top + source / size * tileSize, tileSize, tileSize);
    }
}
