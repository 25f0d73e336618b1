/*
 * Tests the splash screen's start-up decision. It fetches app settings from the server, stores
 * them as flags in PreferenceStore and triggers background sync, then opens MainActivity or, when
 * a forced update is flagged, shows an update dialog instead. When offline it decides from the
 * stored flag without making any request.
 */
package com.bridaria.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bridaria.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashScreenActivityTest extends AppTest {

    /**
     * Waits until either outcome appears, then returns the started intent, or null when the dialog
     * was shown instead.
     */
    private Intent launch() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void fetchesSettingsStoresFlagsSyncsAndOpensMain() throws Exception {
        PreferenceStore.putString("app_force_update", "1");
        // The fetched settings replace the stored flags, so the stored force-update value is
        // cleared because these settings leave it unset.
        server.setSetting("app_under_maintains", "1");
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", PreferenceStore.getString("app_under_maintains"));
        assertEquals("1", PreferenceStore.getString("video_play_enabled"));
        assertNull(PreferenceStore.getString("app_force_update"));
        // Channel sync runs after MainActivity is opened, so its request is polled.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/youtube/v3/channels")));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/mobile-app/recommendation/network.php")));
    }

    @Test
    public void answerThatIsNotJsonOpensMainOnce() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The first opening is cleared so that the checks below see only what onResult does.
        shadowOf(app).clearNextStartedActivities();
        splash.onResult("<html>Service Unavailable</html>");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second null proves MainActivity was started once, not twice.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateShowsThePromptInstead() throws Exception {
        server.setSetting("app_force_update", "1");
        assertNull(launch());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(com.bridaria.R.string.update_message), shadowOf(dialog).getMessage().toString());
        // The fetched flag is stored, so it also applies on a later offline start.
        assertEquals("1", PreferenceStore.getString("app_force_update"));
    }

    @Test
    public void offlineOpensMainOrThePromptWhenForceFlagIsStored() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        PreferenceStore.putString("app_force_update", "1");
        assertNull(launch());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // No request of any kind reached the server while offline.
        assertTrue(server.requests().isEmpty());
    }
}
