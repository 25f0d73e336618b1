package unnamed;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class ActivityScopedHolder {
    private static ActivityScopedHolder instance;
    public static RewardedVideoAd controller;

    /**
     * Replaces the shared static controller on every call, so the activity passed last wins.
     */
    public void initController(Activity activity){
        controller = MobileAds.getRewardedVideoAdInstance(activity);
    }

    public static ActivityScopedHolder getInstance() {
        if (instance == null) {
            instance = new ActivityScopedHolder();
        }
        return instance;
    }
}
