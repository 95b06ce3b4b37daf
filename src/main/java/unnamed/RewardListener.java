/*
 * Two callbacks: onRewarded carries the earned item's name and amount, and onClosed takes no data.
 */
package unnamed;

/**
 * Told by RewardedAdController when the player earns a reward and when the ad closes.
 */
public interface RewardListener {
    void onRewarded(String item, int amount);

    void onClosed();
}
