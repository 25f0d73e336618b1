package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Performance's app start trace: reports nothing, only records when each
 * activity reached onCreate, onStart and onResume.
 */
public class AppStartTrace {

    private static final Map<String, Long> times = new HashMap<>();

    public static synchronized void setLauncherActivityOnCreateTime(String activity) {
        times.put(activity + " onCreate", SystemClock.uptimeMillis());
    }

    public static synchronized void setLauncherActivityOnStartTime(String activity) {
        times.put(activity + " onStart", SystemClock.uptimeMillis());
    }

    public static synchronized void setLauncherActivityOnResumeTime(String activity) {
        times.put(activity + " onResume", SystemClock.uptimeMillis());
    }
}
