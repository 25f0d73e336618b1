/*
 * Exercises the feedback form, opened as "report" or "ask" through the type extra. Sending
 * validates field by field, stops at the first bad field with an error and focus there, and
 * otherwise posts the form to the server, finishes, and opens DownloadingActivity with a thank-you
 * message. Contact fields come from PreferenceStore when stored; otherwise the dialling code
 * follows the network country.
 */
package com.bridaria.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import unnamed.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends AppTest {

    private FeedbackActivity activity;

    /**
     * The country ISO is set on the activity's telephony service before setup() so that onCreate
     * already sees it; "in" gives the prefilled code "+91".
     */
    private void open(String type, String countryIso) {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class).putExtra("type", type));
        shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(countryIso);
        activity = controller.setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Sending is the toolbar menu action, clicked through the activity shadow.
     */
    private void send() {
        shadowOf(activity).clickMenuItem(R.id.action_send);
    }

    @Test
    public void reportChecksEachFieldInOrderThenSendsAndThanksTheSender() {
        open("report", "in");
        assertEquals(app.getString(R.string.title_report), activity.getTitle().toString());
        assertEquals("+91", field(R.id.codeEditText).getText().toString());
        // Each row names a field, its layout and its expected error; the matching row of values
        // holds a bad entry, then a good one.
        int[][] checks = {{R.id.nameEditText, R.id.nameEditTextLayout, R.string.error_name},
                {R.id.emailEditText, R.id.emailEditTextLayout, R.string.error_email},
                {R.id.codeEditText, R.id.codeEditTextLayout, R.string.error_code},
                {R.id.phoneEditText, R.id.phoneEditTextLayout, R.string.error_phone},
                {R.id.subjectEditText, R.id.subjectEditTextLayout, R.string.error_subject},
                {R.id.messagetEditText, R.id.messagetEditTextLayout, R.string.error_message}};
        String[][] values = {{"", " Ana Ruiz "}, {"ana@", "ana@example.com"}, {"", "+91"}, {"12345", "9876543210"},
                {" ", "App crash"}, {"", "It closes at start"}};
        // Fields before i already hold good values, so each send stops at field i; with i = 1,
        // "ana@" raises the email error and clears the name error left from the round before.
        for (int i = 0; i < checks.length; i++) {
            field(checks[i][0]).setText(values[i][0]);
            send();
            TextInputLayout layout = activity.findViewById(checks[i][1]);
            assertEquals(app.getString(checks[i][2]), String.valueOf(layout.getError()));
            assertTrue(field(checks[i][0]).hasFocus());
            if (i > 0) {
                assertNull(((TextInputLayout) activity.findViewById(checks[i - 1][1])).getError());
            }
            // The good value goes in only after the checks, so the next round reaches the next
            // field.
            field(checks[i][0]).setText(values[i][1]);
        }
        send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Map<String, String> sent = server.feedback().get(0);
        // The name is sent trimmed, and the phone is sent as code, space, number.
        assertEquals("Ana Ruiz", sent.get("name"));
        assertEquals("+91 9876543210", sent.get("phone"));
        assertEquals("report", sent.get("type"));
        assertTrue(activity.isFinishing());
        // The thank-you screen is built from the intent the form started, and its message uses the
        // trimmed name.
        DownloadingActivity thanks = Robolectric.buildActivity(DownloadingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Thank you Ana Ruiz for your feedback and suggestion.",
                ((TextView) thanks.findViewById(R.id.adMessageTextView)).getText().toString());
    }

    @Test
    public void askRestoresStoredContactFieldsAndShowsFailures() {
        PreferenceStore.putString("name", "Ana");
        PreferenceStore.putString("email", "ana@example.com");
        // A stored code and phone take precedence over the code the country would give.
        PreferenceStore.putString("code", "+44");
        PreferenceStore.putString("phone", "7700900123");
        open("ask", "in");
        assertEquals(app.getString(R.string.title_ask), activity.getTitle().toString());
        assertEquals("+44", field(R.id.codeEditText).getText().toString());
        assertEquals("7700900123", field(R.id.phoneEditText).getText().toString());
        field(R.id.subjectEditText).setText("Plans");
        field(R.id.messagetEditText).setText("Where are the plans?");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved so it can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        send();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Online but with the server stopped, sending fails: a toast appears, the form stays open
        // and nothing is recorded.
        server.stop();
        send();
        waitFor(() -> app.getString(R.string.sending_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(server.feedback().isEmpty());
    }
}
