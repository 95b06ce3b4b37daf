package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the ad SDK's reward, which is not served here.
 */
public interface RewardItem {
    String getType();

    int getAmount();
}
