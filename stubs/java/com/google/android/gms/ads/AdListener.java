package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: the app overrides the events it wants; each does
 * nothing by default.
 */
public abstract class AdListener {

    /**
     * There are only three events here: the real AdListener also has onAdOpened and
     * onAdLeftApplication.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
