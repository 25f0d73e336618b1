package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for Google Mobile Ads' AdView, the banner: a plain placeholder that layouts can hold
 * (see BaseAdView).
 */
public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
