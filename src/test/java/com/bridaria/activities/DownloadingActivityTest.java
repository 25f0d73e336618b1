/*
 * Covers the ad countdown screen that comes before a download. The screen is opened with an
 * optional caller id, time is advanced on the main looper's clock instead of waited in real time,
 * and rewarded-ad results arrive as broadcasts. The static DownloadingActivity.adFinished flag
 * records whether the countdown or the ad reached the download.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import unnamed.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadingActivityTest extends AppTest {

    /**
     * A null caller leaves the extra out entirely, which the last test relies on.
     */
    private ActivityController<DownloadingActivity> open(String caller) {
        Intent intent = new Intent(app, DownloadingActivity.class);
        if (caller != null) {
            intent.putExtra("class_unique_id", caller);
        }
        return Robolectric.buildActivity(DownloadingActivity.class, intent).setup();
    }

    /**
     * idleFor moves the looper's clock forward and runs every task due within that time, so a
     * 24-second wait takes no real time.
     */
    private void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void adStatus(String status) {
        app.sendBroadcast(new Intent("download_rewarded_video_ad").putExtra("download_rewarded_video_ad_status", status));
        // A zero duration still runs the tasks already queued, so the receiver has handled the
        // broadcast before the caller asserts.
        wait(Duration.ZERO);
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void countdownShowsTheSecondsLeftThenTheBackButton() {
        // With this flag on, the appreciation text shows during the countdown.
        PreferenceStore.putString("ad_message_enabled", "1");
        DownloadingActivity a = open("VideoListAdapter").get();
        wait(Duration.ofMillis(1500));
        // After 1.5 seconds the countdown reads 23 seconds left.
        assertEquals(a.getString(R.string.loading_ad) + 23, text(a.adTimerTextView));
        assertEquals(View.GONE, a.backButton.getVisibility());
        assertEquals(View.VISIBLE, a.appreciateTextView.getVisibility());
        // 24 more seconds take the clock past the end of the countdown.
        wait(Duration.ofSeconds(24));
        assertEquals(a.getString(R.string.download_started), text(a.adTimerTextView));
        assertEquals(View.GONE, a.adMessageTextView.getVisibility());
        assertTrue(DownloadingActivity.adFinished);
        a.backButton.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rewardBroadcastsEndOrStopTheCountdown() {
        ActivityController<DownloadingActivity> first = open("VideoListAdapter");
        DownloadingActivity a = first.get();
        // An incomplete ad stops the countdown: 30 seconds later the screen still asks for the ad
        // and offers the back button.
        adStatus("download_rewarded_video_ad_not_completed");
        wait(Duration.ofSeconds(30));
        assertEquals(a.getString(R.string.watch_ad), text(a.adTimerTextView));
        assertEquals(View.VISIBLE, a.backButton.getVisibility());
        assertFalse(DownloadingActivity.adFinished);
        // Each screen is paused before the next one opens, so only one activity is in the
        // foreground at a time.
        first.pause();

        ActivityController<DownloadingActivity> second = open("VideoListAdapter");
        adStatus("download_rewarded_video_ad_video_not_available");
        // The unavailable status puts its message on the newest screen.
        assertEquals(a.getString(R.string.video_not_available), text(second.get().adTimerTextView));
        second.pause();

        DownloadingActivity c = open("VideoListAdapter").get();
        adStatus("download_rewarded_video_ad_completed");
        assertEquals(a.getString(R.string.download_started), text(c.adTimerTextView));
        assertTrue(DownloadingActivity.adFinished);
    }

    @Test
    public void audioBookAndVideoCallersSkipTheCountdown() {
        // These callers go straight to the download-started state, with the back button already
        // shown.
        for (String caller : new String[]{"AudioBookAdapter", "VideoActivity"}) {
            DownloadingActivity a = open(caller).get();
            assertEquals(a.getString(R.string.download_started), text(a.adTimerTextView));
            assertEquals(View.VISIBLE, a.backButton.getVisibility());
        }
        // no caller: the countdown runs; without the flag, no appreciation text
        DownloadingActivity none = open(null).get();
        assertEquals(View.GONE, none.backButton.getVisibility());
        assertEquals(View.GONE, none.appreciateTextView.getVisibility());
    }
}
