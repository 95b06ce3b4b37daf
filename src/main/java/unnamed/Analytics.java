/*
 * Handles analytics calls by writing them to the Android log under the tag Analytics.
 */
package unnamed;

import android.util.Log;

/**
 * No analytics service is reachable here: screens, events and the store are written to the log.
 */
public class Analytics {
    public void setScreen(GameActivity activity, String screenName) {
        Log.i("Analytics", "screen " + screenName);
    }

    public void logEvent(String name, String category, String action, long value) {
        // A call comes out as a line such as "event level_won (game, finish) 3".
        Log.i("Analytics", "event " + name + " (" + category + ", " + action + ") " + value);
    }

    public void setStore(GameActivity activity, String store) {
        Log.i("Analytics", "store " + store);
    }
}
