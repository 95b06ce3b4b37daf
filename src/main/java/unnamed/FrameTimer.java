/*
 * Stores a surface start time, given to init as int milliseconds.
 */
package unnamed;

/**
 * Holds the time in milliseconds at which the current surface began.
 */
public class FrameTimer {
    public int startTime;

    public void init(int now) {
        startTime = now;
    }
}
