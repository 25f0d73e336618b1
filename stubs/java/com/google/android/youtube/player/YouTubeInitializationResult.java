package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's initialization result: the stand-in player always
 * initializes, so no failure result is ever given.
 */
public enum YouTubeInitializationResult {
}
