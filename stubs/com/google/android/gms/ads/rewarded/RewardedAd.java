package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the ad SDK's rewarded ad, which is not served here and has no ad server to reach:
 * a load succeeds at once unless noFill is set, and the one show opens the ad, grants one reward
 * and closes it.
 */
public class RewardedAd {
    /**
     * Set by a test while there is no ad to fill a request with: a load then fails with error 3.
     */
    public static boolean noFill;

    public final String adUnitId;
    public boolean loaded;
    public boolean shown;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded && !shown;
    }

    /**
     * The request and context are ignored, and the callback runs before loadAd returns. The SDK
     * instead fetches over the network and calls back later.
     */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        if (noFill) {
            callback.onRewardedAdFailedToLoad(3);
            return;
        }
        loaded = true;
        callback.onRewardedAdLoaded();
    }

    /**
     * Error 1 is a second show of the same ad, 2 a show before it loaded.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!isLoaded()) {
            callback.onRewardedAdFailedToShow(shown ? 1 : 2);
            return;
        }
        shown = true;
        callback.onRewardedAdOpened();
        // Type and amount are fixed here. The SDK takes them from the ad unit's reward settings.
        callback.onUserEarnedReward(new RewardItem() {
            @Override
            public String getType() {
                return "reward";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
        callback.onRewardedAdClosed();
    }
}
