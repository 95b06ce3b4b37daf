/*
 * Answers every plugin call with nothing to do: onActivityResult returns false, taking no result,
 * and isActive is always false.
 */
package unnamed;

import android.content.Intent;

/**
 * This game has no plugins: nothing handles a result and nothing is active.
 */
public class PluginManager {
    public void init() {
    }

    public void onResume() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isActive() {
        return false;
    }
}
