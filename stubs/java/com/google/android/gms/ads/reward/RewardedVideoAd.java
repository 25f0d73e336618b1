package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd: no ad network. A load reports loaded a moment
 * later on the main thread; show() only opens the ad. The ad never rewards or closes by itself:
 * earnReward() and close() are the user's actions, which a test calls.
 */
public class RewardedVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean opened;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the ad unit id and the request, and never reports onRewardedVideoAdFailedToLoad.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Never reports onRewardedVideoStarted, which the real ad sends once its video begins.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            opened = true;
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
            }
        }
    }

    /** The user's action (a test calls it): watches the open ad to its end and earns the reward. */
    public void earnReward() {
        if (opened && listener != null) {
            listener.onRewarded(new RewardItem());
        }
    }

    /** The user's action (a test calls it): closes the open ad. */
    public void close() {
        if (opened) {
            opened = false;
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }
    }
}
