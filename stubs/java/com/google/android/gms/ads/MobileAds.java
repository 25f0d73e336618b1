package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for Google Mobile Ads' MobileAds: one rewarded video ad instance for the process,
 * whichever context asks.
 */
public class MobileAds {

    private static RewardedVideoAd instance;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (instance == null) {
            instance = new RewardedVideoAd();
        }
        return instance;
    }
}
