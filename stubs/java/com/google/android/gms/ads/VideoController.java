package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoController: the stand-in ads are plain placeholders with no
 * video, so there is never video content and the callbacks are only kept.
 */
public class VideoController {

    private VideoLifecycleCallbacks videoLifecycleCallbacks;

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        videoLifecycleCallbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
