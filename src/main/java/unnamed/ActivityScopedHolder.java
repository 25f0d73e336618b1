package unnamed;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class ActivityScopedHolder {
    private static ActivityScopedHolder instance;
    public static RewardedVideoAd rewardedAd;

    /**
     * Replaces the shared static rewarded ad on every call, so the activity passed last wins.
     */
    public void initRewardedAd(Activity activity){
        rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
    }

    public static ActivityScopedHolder getInstance() {
        if (instance == null) {
            instance = new ActivityScopedHolder();
        }
        return instance;
    }
}
