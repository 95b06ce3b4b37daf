/*
 * Keeps the engine from init until shutdown clears it and answers purchase queries. isUnlocked
 * returns the public unlocked flag, isRewardAvailable is always false, and showRewardedVideo only
 * logs a line.
 */
package unnamed;

/**
 * Stand-in for the store's billing and rewarded videos. No store is reachable here, so it always
 * answers unpaid: nothing is unlocked and no rewarded video is on offer. Only a test's own code may
 * set unlocked.
 */
public class PurchaseManager {
    public GameEngine engine;
    public boolean unlocked;

    public void init(GameEngine engine) {
        this.engine = engine;
    }

    public void onResume() {
    }

    public void shutdown() {
        // After this, engine stays null until init runs again.
        engine = null;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isRewardAvailable() {
        return false;
    }

    public void showRewardedVideo() {
        GameEngine.logInfo("Purchase", "no rewarded video on offer");
    }
}
