package unnamed;

import android.app.Activity;

/**
 * Stand-in for Google Mobile Ads' rewarded video ad instance: one rewarded ad for the process,
 * whichever activity asks.
 */
public class RewardedAdProvider {

    private static RewardedVideoAd instance;

    public static RewardedVideoAd getInstance(Activity activity) {
        if (instance == null) {
            instance = new RewardedVideoAd();
        }
        return instance;
    }
}
