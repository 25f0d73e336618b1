package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;


/**
 * Stand-in for the YouTube Android Player API's player view: a black area that layouts can hold.
 * initialize hands a new stand-in player to the listener; tapping the view plays that player.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    private YouTubePlayer player;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    player.play();
                }
            }
        });
    }

    /**
     * Calls the listener back at once, on the calling thread, and ignores apiKey. The real view
     * initializes asynchronously.
     */
    @Override
    public void initialize(String apiKey, YouTubePlayer.OnInitializedListener listener) {
        player = new YouTubePlayer();
        listener.onInitializationSuccess(this, player, false);
    }
}
