/*
 * Writes any object's string form to the log at info level under a fixed tag, with a placeholder
 * message when the object is null.
 */
package unnamed;

import android.util.Log;

public class AppLog {
    static String infoTag = "YES-INFO", errorTag = "YES-ERROR", verboseTag = "YES-VERBOSE";
    public static void info(Object o) {
        if (o != null) {
            Log.i(infoTag, o.toString());
        } else {
            Log.i(infoTag, "info is null");
        }
    }
}
