/*
 * Wraps the app's default SharedPreferences in static methods so any class can read and write
 * strings once init has run. init must come first; until then prefs and editor are null, and every
 * other method fails.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    private static int counter = 1;

    private static Context appContext = null;

    public static Context getContext() {
        return appContext;
    }

    /**
     * The first non-null context is kept, and later calls do not replace it. Each of prefs and
     * editor is created once.
     */
    public static void init(Context context){
        if (PreferenceStore.appContext == null) {
            PreferenceStore.appContext = context;
        }

        if (prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        if (editor == null) {
            editor = prefs.edit();
        }
    }

    /**
     * commit writes synchronously before returning, so a getString call right after sees the
     * value.
     */
    public static void putString(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key){
        return prefs.getString(key, null);
    }

    public static Boolean hasKey(String key){
        return prefs.contains(key);
    }

    public static void remove(String key){
        editor.remove(key);
        editor.commit();
    }
}
