/*
 * Runs under Robolectric, and each test works on a new engine built before it, so counters and
 * queues never carry over between tests. Inside a test, the engine's counters quadCount and
 * drawCalls are zeroed by hand just before the steps being measured. Those steps would otherwise
 * also count the draws that came before them.
 */
package unnamed;

import com.bririmex.controlbox.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

/**
 * The engine's rules that the game rests on: atlas parsing and image lookup, the sprite batch's
 * clipping and flushing, and the input queue.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    GameEngine engine;

    @Before
    public void launch() {
        // A 720 by 1280 host is built for every test, and the test keeps only its engine.
        engine = new GameHost(720, 1280).engine;
    }

    @Test
    public void atlasLinesBecomeImagesFoundByNameInAnyCase() {
        ImageRegion stop = engine.getImageFor("stop", 1);
        assertEquals(1, stop.layer);
        assertSame(stop, engine.getImage("STOP"));

        // The atlas size of 128 divides the pixel fields, so wire gives u 64/128 = 0.5, v 32/128 =
        // 0.25 and uSize 16/128 = 0.125. The CR LF ending, the extra spaces and the equals sign in
        // the lamp line are all accepted. Lamp's third field, 3, becomes its width.
        engine.parseAtlas("wire 64 32 16 8\r\nlamp  =  1 2 3 4\nbroken 1 2\n", 1, 128);
        // Only wire and lamp count toward layer 1, because the two-field broken line adds no
        // region.
        assertEquals(2, engine.imageCounts[1]);
        ImageRegion wire = engine.getImageFor("Wire", 1);
        assertEquals(16, wire.getWidth());
        assertEquals(8, wire.getHeight());
        assertEquals(0.5f, wire.u, 0.0f);
        assertEquals(0.25f, wire.v, 0.0f);
        assertEquals(0.125f, wire.uSize, 0.0f);
        assertEquals(3, engine.getImageFor("lamp", 1).rect.width);
        // layer 0 is searched first, and a layer of its own is searched alone
        assertNotSame(engine.getImageFor("lamp", 1), engine.getImage("lamp"));
        assertSame(engine.getImageFor("lamp", 0), engine.getImage("lamp"));

        // A line with too few fields falls back to the same object that stop resolves to, rather
        // than failing.
        ImageRegion missing = engine.getImageFor("broken", 1);
        assertSame(missing, engine.getImage("stop"));
        assertEquals(1, missing.getWidth());
        // A field that is present but not numeric throws instead of falling back.
        assertThrows(NumberFormatException.class, () -> engine.parseAtlas("bad 1 2 x 4", 1, 128));
    }

    @Test
    public void theBatchDropsOnlyQuadsWhollyOutsideTheClipAndFlushesBeforeItOverflows() {
        GameEngine.SpriteBatch batch = engine.spriteBatch;
        batch.begin();
        batch.setClip(0, 0, 100, 100);
        // No colour has been set yet, so this quad is not queued even though it lies inside the
        // clip.
        batch.drawQuad(10, 10, 10, 10, 0);
        assertEquals(0, batch.quadCount);

        batch.setColor(1, 1, 1, 1);
        engine.quadCount = 0;
        // The clip spans 0 to 100. A left edge at 101 lies past the right side, and a quad at y
        // -11 with height 10 ends at -1, so both are dropped.
        batch.drawQuad(101, 40, 10, 10, 0);
        batch.drawQuad(40, -11, 10, 10, 0);
        assertEquals(0, engine.quadCount);
        // A quad counts if any part overlaps the clip, as at 95 to 105. A 45 degree rotation keeps
        // a quad whose unrotated box lies outside.
        batch.drawQuad(95, 95, 10, 10, 0);
        batch.drawQuad(101, 40, 10, 10, 45);
        assertEquals(2, engine.quadCount);
        batch.setOffset(new IntPoint(-50, 0));
        // The offset shifts x 140 to 90, which is inside.
        batch.drawQuad(140, 40, 10, 10, 0);
        assertEquals(3, engine.quadCount);

        batch.setOffset(new IntPoint(0, 0));
        engine.drawCalls = 0;
        // Three quads are already queued, so these 28 bring the total to 31. That must cause
        // exactly one flush, which empties the count and rewinds the vertex buffer.
        for (int i = 3; i < 31; i++) {
            batch.drawQuad(10, 10, 10, 10, 0);
        }
        assertEquals(1, engine.drawCalls);
        assertEquals(0, batch.quadCount);
        assertEquals(0, batch.vertexBuffer.position());
        batch.end();
    }

    @Test
    public void theInputQueueMergesRepeatsAndReplaysInOrder() {
        engine.queueInput(100, 200, 0, 0);
        // Consecutive action-2 events merge into one entry holding the latest position. The
        // pointer 1 event is not queued at all, which leaves two entries.
        engine.queueInput(110, 210, 2, 0);
        engine.queueInput(120, 220, 2, 0);
        engine.queueInput(300, 300, 0, 1);
        assertEquals(2, engine.queuedInputs);
        assertEquals(120, engine.inputQueue[1].posX);

        engine.processInputQueue();
        assertEquals(0, engine.queuedInputs);
        assertEquals(1, engine.isTouchDown());
        assertEquals(120, engine.getTouchX());
        assertEquals(100, engine.getTouchDownX());
        // Action 1 releases the touch, and the down position then reads -1.
        engine.queueInput(120, 220, 1, 0);
        engine.processInputQueue();
        assertEquals(0, engine.isTouchDown());
        assertEquals(-1, engine.getTouchDownX());

        // The queue holds at most 299 entries. Once it is full, each new event replaces the last
        // slot, so slot 298 ends with the final x of 399.
        for (int i = 0; i < 400; i++) {
            engine.queueInput(i, i, i % 2, 0);
        }
        assertEquals(299, engine.queuedInputs);
        assertEquals(399, engine.inputQueue[298].posX);
    }

    @Test
    public void minFloatGivesTheSmallerOfTwo() {
        // Both argument orders are checked, so a version that always returns one fixed argument
        // fails.
        assertEquals(1.0f, GameEngine.minFloat(1.0f, 2.0f), 0.0f);
        assertEquals(1.0f, GameEngine.minFloat(2.0f, 1.0f), 0.0f);
    }
}
