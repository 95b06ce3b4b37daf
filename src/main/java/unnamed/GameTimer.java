/*
 * Adds up running time over start-stop pairs in totalTime. The clock is elapsedRealtime, which
 * keeps counting while the device is in deep sleep.
 */
package unnamed;

import android.os.SystemClock;

/**
 * Counts the time the game runs, from start to stop.
 */
public class GameTimer {
    public long startTime;
    public long totalTime;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        totalTime += SystemClock.elapsedRealtime() - startTime;
    }
}
