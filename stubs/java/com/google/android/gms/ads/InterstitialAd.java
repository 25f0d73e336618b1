package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd: no ad network. A load reports loaded a moment
 * later on the main thread; show() only opens the ad. The ad never closes by itself: close() is
 * the user's action, which a test calls.
 */
public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private boolean opened;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Does not check that the ad unit id is set, which the real InterstitialAd requires before
     * loading, and never reports a failed load.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Tells the listener nothing on opening, unlike the real ad, which reports onAdOpened.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            opened = true;
        }
    }

    /** The user's action (a test calls it): closes the open ad. */
    public void close() {
        if (opened) {
            opened = false;
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }
}
