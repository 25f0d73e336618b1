/*
 * Checks the static helpers of AppUtils against fixed inputs: date and timestamp formatting, file
 * names, number grouping, JSON and blank checks, content-length lookups on stream URLs, and the
 * tap intent that showNotification builds. AppTest supplies the app context used for the
 * notification checks.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridaria.AppTest;
import com.bridaria.activities.MainActivity;
import com.bridaria.helpers.URLHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppUtilsTest extends AppTest {

    @Test
    public void datesNamesAndNumbersAreFormatted() {
        // A full ISO date-time is rendered as a short month, day and year, while a bare date with
        // no time part comes back unchanged.
        assertEquals("Mar 21, 2016", AppUtils.formatIsoDate("2016-03-21T17:42:10.000Z"));
        assertEquals("2016-03-21", AppUtils.formatIsoDate("2016-03-21"));
        // 10 digits are seconds, 13 are milliseconds (noon UTC, the same day in nearly every zone)
        assertEquals("15-Nov-2023", AppUtils.formatTimestamp(1700049600L));
        assertEquals("15-Nov-2023", AppUtils.formatTimestamp(1700049600000L));
        // A null timestamp yields the literal "xx" rather than an exception.
        assertEquals("xx", AppUtils.formatTimestamp(null));
        // Spaces and dots become underscores, brackets and parentheses stay, and ".mp4" is
        // appended: "a b.c(1)[2]" turns into "a_b_c(1)[2].mp4".
        assertEquals("a_b_c(1)[2].mp4", AppUtils.toFileName("a b.c(1)[2]"));
        assertEquals("1,234,567", AppUtils.formatNumber(1234567));
        // The fraction is not shown: 999.4 formats as "999".
        assertEquals("999", AppUtils.formatNumber(999.4));
    }

    @Test
    public void jsonAndBlankChecks() {
        assertTrue(AppUtils.isValidJson("{\"a\":1}"));
        assertTrue(AppUtils.isValidJson("[1]"));
        // Only an object or an array counts as valid JSON; a bare number, truncated text and null
        // are all rejected.
        assertFalse(AppUtils.isValidJson("1"));
        assertFalse(AppUtils.isValidJson("{\"a\":"));
        assertFalse(AppUtils.isValidJson(null));
        assertTrue(AppUtils.isBlank(null));
        assertTrue(AppUtils.isBlank(" \n"));
        assertFalse(AppUtils.isBlank(" a "));
    }

    @Test
    public void contentLengthOfAKnownVideoComesFromTheServer() {
        // The expected value is the byte count the server reports for this video's stream,
        // returned as a string.
        assertEquals("19772", AppUtils.getContentLength(URLHelper.getVideoStreamUrl("GJMuHbEL31I")));
        // the unknown video's short error reply is under 500 bytes
        assertEquals("0", AppUtils.getContentLength(URLHelper.getVideoStreamUrl("unknown")));
        // A string that is not a URL also gives "0" instead of throwing.
        assertEquals("0", AppUtils.getContentLength("not a url"));
    }

    @Test
    public void notificationLeavesOutAnEmptyLinkZeroIdAndMissingExtra() {
        // An empty link, id 0 and a null extra are passed so that none of them should reach the
        // tap intent.
        AppUtils.showNotification(app, "Title", "Message", null, "", 0, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent saved inside the first notification's content PendingIntent is what a tap
        // would start.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("content_type") || open.hasExtra("remote_id") || open.hasExtra("extra_text"));
        // a later notification keeps its own target and leaves the earlier one's as it was
        AppUtils.showNotification(app, "Book", "Message", null, "book", 5, null);
        // Only the second notification carries remote_id, so the later call did not overwrite the
        // intent of the first.
        assertEquals(1, shadowOf(manager).getAllNotifications().stream()
                .filter(n -> shadowOf(n.contentIntent).getSavedIntent().hasExtra("remote_id")).count());
    }
}
