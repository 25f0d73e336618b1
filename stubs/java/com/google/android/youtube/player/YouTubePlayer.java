package com.google.android.youtube.player;

import android.os.SystemClock;

/**
 * Stand-in for the YouTube Android Player API's player: plays nothing, only remembers the cued
 * video and the position, which runs on with the clock while playing. The view it belongs to
 * calls play() when tapped.
 */
public class YouTubePlayer {

    private PlaybackEventListener playbackEventListener;
    private String videoId;
    private int positionMillis;
    private long playingSince;
    private boolean playing;
    private boolean released;

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackEventListener = listener;
    }

    public void cueVideo(String videoId, int timeMillis) {
        this.videoId = videoId;
        positionMillis = timeMillis;
        playing = false;
    }

    /**
     * After release() this does nothing, where the real player throws IllegalStateException. It
     * also does nothing while no video is cued.
     */
    public void play() {
        if (!released && videoId != null && !playing) {
            playing = true;
            playingSince = SystemClock.uptimeMillis();
            if (playbackEventListener != null) {
                playbackEventListener.onPlaying();
            }
        }
    }

    public void pause() {
        if (playing) {
            positionMillis = getCurrentTimeMillis();
            playing = false;
            if (playbackEventListener != null) {
                playbackEventListener.onPaused();
            }
        }
    }

    public void release() {
        playing = false;
        released = true;
    }

    public int getCurrentTimeMillis() {
        return playing ? positionMillis + (int) (SystemClock.uptimeMillis() - playingSince) : positionMillis;
    }

    public interface Provider {
        void initialize(String apiKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int positionMillis);
    }
}
