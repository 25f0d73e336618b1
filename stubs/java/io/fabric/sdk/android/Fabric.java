/*
 * Logger.d always prints here, whereas Fabric's default logger prints debug lines only when its
 * log level allows them.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric: with(Context, kits...) starts the kits; getLogger() is the logger, which
 * writes to android.util.Log.
 */
public class Fabric {

    private static final Logger logger = new Logger();

    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            kit.start(context);
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    public static class Logger {

        public void d(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
