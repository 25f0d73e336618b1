package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric: a(Context, kits...) starts the kits; h() is the logger, which writes to
 * android.util.Log.
 */
public class bbt {

    private static final Logger logger = new Logger();

    public static void a(Context context, nl... kits) {
        for (nl kit : kits) {
            kit.a(context);
        }
    }

    public static Logger h() {
        return logger;
    }

    public static class Logger {

        public void a(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
