package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the ad SDK's load callback, which is not served here.
 */
public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
