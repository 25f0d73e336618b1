/*
 * Tests the main screen. The tabs that exist follow the feature flags in PreferenceStore, a banner
 * ad can be hidden and shown again, the floating menu opens feedback, about and share, and back
 * moves the task to the background. The second test opens the screen with notification extras and
 * checks that content_type picks the tab, loads a blog post, opens a recommendation or starts a
 * view intent for a link.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Storage permission is granted before the activity is built so that setup does not stop to
     * ask for it.
     */
    private MainActivity open(Intent intent) {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns and removes the oldest started intent, or null when none is queued.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tabsByFlagsBannerAdFloatingMenuAndBack() {
        PreferenceStore.putString("video_download_enabled", "1");
        PreferenceStore.putString("blog_enabled", "0");
        PreferenceStore.putString("recommendation_enabled", "1");
        PreferenceStore.putString("app_under_maintains", "1");
        PreferenceStore.putString("ad_message_enabled", "1");
        MainActivity main = open(new Intent());
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // Offline is present because downloads are on, and there is no Blog tab because the blog
        // is off.
        assertEquals(Arrays.asList("Home", "Offline", "Recommended"), titles);
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_under_maintains_textView).getVisibility());

        // The ad loads asynchronously, so the container's visibility is polled.
        waitFor(() -> main.findViewById(R.id.adContainer).getVisibility() == View.VISIBLE);
        TextView closeAd = main.findViewById(R.id.closeAd);
        // With ad_message_enabled set, the appreciation text follows the button text in both
        // states.
        String thanks = " " + main.getString(R.string.appreciate_ad);
        assertEquals(main.getString(R.string.close_ad) + thanks, closeAd.getText().toString());
        // Each click toggles: the first hides the ad and offers to show it, the next does the
        // reverse.
        closeAd.performClick();
        assertEquals(main.getString(R.string.show_ad) + thanks, closeAd.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        closeAd.performClick();
        assertEquals(main.getString(R.string.close_ad) + thanks, closeAd.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        main.findViewById(R.id.ask).performClick();
        assertEquals("ask", next().getStringExtra("type"));
        main.findViewById(R.id.report).performClick();
        Intent report = next();
        assertEquals(FeedbackActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("report", report.getStringExtra("type"));
        main.findViewById(R.id.about).performClick();
        assertEquals(AboutUsActivity.class.getName(), next().getComponent().getClassName());

        // The share click goes through a chooser, so a plain-text handler must exist; the shared
        // intent is read from EXTRA_INTENT.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), new ResolveInfo());
        main.findViewById(R.id.share).performClick();
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.recommend_message) + "https://play.google.com/store/apps/details?id=com.bridaria",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Back does not finish the screen; it moves the task behind others.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void notificationContentTypeOpensItsTabOrScreen() {
        for (String flag : new String[]{"blog_enabled", "recommendation_enabled", "audio_books_enabled"}) {
            PreferenceStore.putString(flag, "1");
        }
        // with the Offline tab off, each tab stands one place earlier
        PreferenceStore.putString("video_download_enabled", "0");
        String post = "https://www.videoapp.example/blog/post-7/";
        MainActivity main = open(new Intent().putExtra("content_type", "blog").putExtra("extra_text", post));
        // Here the tabs are Home 0, Blog 1, Recommended 2 and books 3.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(post, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

        // A remote id also starts the recommendation's info screen with that id; without one, only
        // the tab changes.
        main = open(new Intent().putExtra("content_type", "recommendation").putExtra("remote_id", 5));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        Intent info = next();
        assertEquals(RecommendationInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(5, info.getIntExtra("recommendation_remote_id", 0));
        main = open(new Intent().putExtra("content_type", "recommendation"));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertNull(next());

        main = open(new Intent().putExtra("content_type", "book"));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.org/page"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        open(new Intent().putExtra("content_type", "link").putExtra("extra_text", "www.example.org/page"));
        assertTrue(view.filterEquals(next()));
        // a link notification without its text opens the main screen and nothing else
        main = open(new Intent().putExtra("content_type", "link"));
        assertFalse(main.isFinishing());
        assertNull(next());
    }
}
