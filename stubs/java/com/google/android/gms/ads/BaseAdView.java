package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;


/**
 * Stand-in for Google Mobile Ads' ad views: no ad network. A load reports loaded a moment later on
 * the main thread, and the view then draws a plain placeholder that reads "Ad", sized by its
 * AdSize (in dp) or else by that text.
 */
public abstract class BaseAdView extends View {

    private static final String PLACEHOLDER = "Ad";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final VideoController videoController = new VideoController();
    private AdSize adSize;
    private String adUnitId;
    private VideoOptions videoOptions;
    private AdListener adListener;
    private boolean loaded;

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setVideoOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Ignores the request and never reports a failure. The real view throws IllegalStateException
     * when loadAd runs before the ad size and ad unit id are set, and this view does not check
     * that.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                invalidate();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize != null ? (int) (adSize.getWidth() * density) : (int) (textPaint.measureText(PLACEHOLDER) + 2 * textPaint.getTextSize());
        int height = adSize != null ? (int) (adSize.getHeight() * density) : (int) (3 * textPaint.getTextSize());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) {
            canvas.drawColor(Color.LTGRAY);
            canvas.drawText(PLACEHOLDER, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
        }
    }
}
