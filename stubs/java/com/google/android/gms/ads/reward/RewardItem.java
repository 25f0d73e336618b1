package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' RewardItem: the reward handed to onRewarded. The app reads
 * nothing from it.
 */
public class RewardItem {
}
