/*
 * Checks the channel information screen against the local server and ChannelMetaDatabase.
 * onRefresh fetches channel data and stores it, and the screen is drawn from what is stored, so a
 * later activity shows the stored values even offline. A failed refresh leaves the store and the
 * screen as they were, and onResult accepts a channel that lacks optional fields. Social rows
 * depend on config entries and open their page in WebViewActivity or an email chooser, but only
 * while a network is present.
 */
package com.bridaria.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

import unnamed.ChannelMetaDatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AboutUsActivityTest extends AppTest {

    /**
     * Reads a TextView by id as a plain string.
     */
    private static String text(AboutUsActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshStoresChannelDataAndTheScreenShowsWhatIsStored() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Before any refresh the store is empty, so the text fields start blank.
        assertEquals("", text(about, R.id.aboutDescriptionTextView));
        assertEquals("", text(about, R.id.subscribersTextView));

        about.onRefresh();
        // The answer arrives off the main thread, so the test polls for the formatted count
        // instead of checking at once.
        waitFor(() -> text(about, R.id.subscribersTextView).equals("184,300 subscribers"));
        assertEquals("7,017,412 views", text(about, R.id.viewsTextView));
        assertEquals("Joined Mar 21, 2016", text(about, R.id.aboutJoinedTextView));
        assertEquals("Bridaria", about.getSupportActionBar().getTitle());
        ChannelMetaDatabase stored = new ChannelMetaDatabase(app);
        assertEquals("Pine Hollow Workshop", stored.getMeta("title"));
        assertEquals("US", stored.getMeta("country_code"));
        assertEquals("30", stored.getMeta("videos_count"));

        // Overwrites only the stored subscriber count, so seeing "12 subscribers" below proves the
        // new screen reads the store and not the network.
        stored.updateMeta("value", "12", "key", "subscribers");
        // Clearing the active network makes the device appear offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AboutUsActivity offline = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("12 subscribers", text(offline, R.id.subscribersTextView));
        assertEquals(text(about, R.id.aboutDescriptionTextView), text(offline, R.id.aboutDescriptionTextView));
        // Offline, refresh shows the no-internet toast instead of fetching.
        offline.onRefresh();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRefreshKeepsWhatIsStoredAndCountryIsOptional() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.onRefresh();
        waitFor(() -> text(about, R.id.subscribersTextView).equals("184,300 subscribers"));

        AboutUsActivity again = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) again.findViewById(R.id.swipe_refresh_layout);
        // With the server stopped the request fails; the spinner is switched on first so that its
        // turning off marks the end of the failure path.
        server.stop();
        spinner.setRefreshing(true);
        again.onRefresh();
        waitFor(() -> !spinner.isRefreshing());
        ChannelMetaDatabase stored = new ChannelMetaDatabase(app);
        assertEquals("UCbridariaChannel0000001", stored.getMeta("channel_id"));
        assertEquals("Pine Hollow Workshop", stored.getMeta("title"));
        assertEquals("184,300 subscribers", text(again, R.id.subscribersTextView));

        // a channel without country or custom url still stores all the rest
        again.onResult("{\"items\":[{\"id\":\"UCbridariaChannel0000001\",\"snippet\":{\"title\":\"Pine Hollow Workshop\","
                + "\"thumbnails\":{\"medium\":{\"url\":\"https://yt3.ggpht.example/a.jpg\"}},\"description\":\"Hand tools.\","
                + "\"publishedAt\":\"2016-03-21T17:42:10.000Z\"},\"statistics\":{\"viewCount\":\"9\",\"subscriberCount\":\"12\",\"videoCount\":\"31\"}}]}");
        assertEquals("12 subscribers", text(again, R.id.subscribersTextView));
        assertEquals("Hand tools.", text(again, R.id.aboutDescriptionTextView));
        // getMeta gives an empty string for the missing country.
        assertEquals("", stored.getMeta("country_code"));
    }

    @Test
    public void socialRowsNeedNameAndUrlAndOpenTheirPageOrEmail() {
        ((Properties) ReflectionHelpers.getStaticField(unnamed.AppConfig.class, "properties")).remove("tumblr_address");
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.tumblr_container).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.fb_container).getVisibility());
        assertEquals("bridaria", text(about, R.id.fb_name));

        about.findViewById(R.id.fb_container).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.facebook.com/bridaria", page.getStringExtra("url"));

        // Registering a handler for plain-text sends lets the email click start its chooser, which
        // carries the email intent in EXTRA_INTENT.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), new ResolveInfo());
        about.findViewById(R.id.emailTextView).performClick();
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"contact@bridaria.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Without a network the click starts nothing and only toasts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        about.findViewById(R.id.fb_container).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
