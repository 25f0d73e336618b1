/*
 * Checks AppConfig: which YouTube API key it picks for the local hour, and how its property
 * getters and init behave.
 */
package unnamed;

import com.bridaria.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class AppConfigTest extends AppTest {

    @Test
    public void apiKeyFollowsTheLocalHourSharedBoundariesGoingToTheEarlierKey() {
        TimeZone saved = TimeZone.getDefault();
        int day = 24 * 3600000;
        // Each pair is a local hour and the key suffix expected then; for example hour 3 gives key
        // 1 and hour 4 gives key 2.
        int[][] hourToKey = {{0, 1}, {3, 1}, {4, 2}, {6, 2}, {7, 3}, {12, 4}, {14, 5}, {18, 6}, {21, 7}, {22, 8}, {23, 8}};
        try {
            for (int[] pair : hourToKey) {
                // A zone whose local time is now half past the hour.
                int offset = (int) (((pair[0] * 60 + 30) * 60000L - Calendar.getInstance().getTimeInMillis() % day + day) % day);
                // Offsets over twelve hours are shifted by a day so the zone stays between -12 and
                // +12 hours; the same local time results either way.
                TimeZone.setDefault(new SimpleTimeZone(offset > day / 2 ? offset - day : offset, "test"));
                assertEquals("hour " + pair[0], "placeholder-youtube-api-key-" + pair[1], AppConfig.getYoutubeApiKey());
            }
        } finally {
            // Restores the JVM default zone so later tests do not run in the last test zone.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void gettersGiveNullForAnAbsentKeyOrBeforeInitAndInitKeepsTheFirstContext() {
        assertNull(AppConfig.getProperty("no_such_key"));
        Object first = AppConfig.getContext();
        // Clearing the static properties puts AppConfig back in its uninitialised state, in which
        // getters give null.
        ReflectionHelpers.setStaticField(AppConfig.class, "properties", null);
        assertNull(AppConfig.getYoutubeChannelId());
        AppConfig.init(RuntimeEnvironment.getApplication().getBaseContext());
        assertEquals("UCbridariaChannel0000001", AppConfig.getYoutubeChannelId());
        // init reloaded the properties but kept the context it already had, so the same object
        // comes back.
        assertSame(first, AppConfig.getContext());
    }
}
