package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for Crashlytics, the crash-reporting kit: reports nothing; starting it only keeps the
 * application context.
 */
public class Crashlytics {

    private Context context;

    public void start(Context context) {
        this.context = context.getApplicationContext();
    }
}
