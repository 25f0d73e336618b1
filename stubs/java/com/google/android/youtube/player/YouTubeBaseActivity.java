package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's base activity: a plain Activity, as the stand-in
 * player view needs nothing from its activity.
 */
public class YouTubeBaseActivity extends Activity {
}
