package unnamed;

import android.content.Context;

/**
 * Stand-in for Crashlytics, the crash-reporting kit: reports nothing; starting it only keeps the
 * application context.
 */
public class nl {

    private Context context;

    void a(Context context) {
        this.context = context.getApplicationContext();
    }
}
