/*
 * Runs the home feed of MainActivity against the test server from AppTest. Setup grants storage
 * permission, enables playback, stores one unlisted video and waits for 21 video rows. The tests
 * then cover several features. Paging is tracked through SharedState.nextPageToken. A broadcast
 * puts newly stored unlisted videos on top, and refresh reloads the first page. Tapping a row
 * opens VideoActivity, and only while playback is enabled. Offline refresh and paging are covered,
 * and so are search mode, its empty-result text and back navigation. titles() is the only view of
 * the list: it keeps VideoItem rows and skips any other adapter item.
 */
package com.bridaria.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridaria.AppTest;
import com.bridaria.R;
import com.bridaria.activities.MainActivity;
import com.bridaria.activities.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.PreferenceStore;
import unnamed.SharedState;
import unnamed.UnlistedVideoStore;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends AppTest {

    /**
     * Set up fresh in openHome() before each test.
     */
    private UnlistedVideoStore unlisted;
    private MainActivity main;
    private ListView list;

    @Before
    public void openHome() {
        // Granted before the activity is built, so MainActivity starts with the permission already
        // in place.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "1" lets a row tap start a video; the first test later writes "0" and expects the same
        // tap to start nothing.
        PreferenceStore.putString("video_play_enabled", "1");
        unlisted = new UnlistedVideoStore(app);
        unlisted.insertUnlistedVideo(1L, "BJg3UHKwkfl", "Members Preview: Walnut Desk Build",
                "https://www.videoapp.example/mobile-app/images/unlisted/1.jpg", "2024-03-10T19:00:00.000Z");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.videoListView);
        // 21 rows means the one stored unlisted video plus a first page of 20, the maxResults the
        // feed URL asks for.
        waitFor(() -> titles().size() == 21);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Until the list has an adapter this returns an empty list, so waitFor keeps polling
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof VideoItem) {
                titles.add(((VideoItem) list.getAdapter().getItem(i)).title);
            }
        }
        return titles;
    }

    @Test
    public void unlistedFirstThenLatestPagesRefreshesAndTapOpensVideo() {
        assertEquals(Arrays.asList("Members Preview: Walnut Desk Build", "Router Table Build", "Bent Lamination Rocking Chair Part 2"),
                titles().subList(0, 3));
        // After the first page the token is "20", the value the next page request must carry.
        assertEquals("20", SharedState.nextPageToken);

        // A touch comes before the jump to row 20, the last of 21, so the move reads as a user
        // scroll that should fetch the next page.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        list.setSelection(20);
        // 31 is 21 plus a second page of 10; the token then becomes empty, meaning no further
        // page.
        waitFor(() -> titles().size() == 31);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("order=date") && r.contains("pageToken=20&")));
        assertEquals("", SharedState.nextPageToken);

        // Two more unlisted videos with later publish dates, so in newest-first order they land
        // above the first one.
        unlisted.insertUnlistedVideo(2L, "XUi5AhuqpfE", "Unlisted: Sharpening Station Walkthrough",
                "https://www.videoapp.example/mobile-app/images/unlisted/2.jpg", "2024-04-11T19:00:00.000Z");
        unlisted.insertUnlistedVideo(3L, "tXAqwK8jZfA", "Behind the Scenes: Filming the Tool Chest",
                "https://www.videoapp.example/mobile-app/images/unlisted/3.jpg", "2024-05-12T19:00:00.000Z");
        // new unlisted videos go on top in the store's order, newest first
        app.sendBroadcast(new Intent("video_list_modified").putExtra("unlisted_video_broadcast_added", "1"));
        // Idling the main looper delivers the broadcast to the receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> newest = Arrays.asList("Behind the Scenes: Filming the Tool Chest", "Unlisted: Sharpening Station Walkthrough",
                "Members Preview: Walnut Desk Build");
        assertEquals(newest, titles().subList(0, 3));
        // Assumes the home fragment is the first one the activity's fragment manager holds.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
        home.onRefresh();
        // Refresh drops the extra page: 23 is three unlisted rows plus one fresh page of 20, with
        // the unlisted rows still on top.
        waitFor(() -> titles().size() == 23);
        assertEquals(newest, titles().subList(0, 3));

        // Position 3 is the first row after the three unlisted ones, here "Router Table Build".
        list.performItemClick(null, 3, 0);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("zr1ZtoLuCr6", video.getStringExtra("video_id"));
        assertEquals("Router Table Build", video.getStringExtra("video_title"));
        // Waits until the server's reportCount for this video id and 3 reaches exactly one, so the
        // tap is also reported once.
        waitFor(() -> server.reportCount("zr1ZtoLuCr6", 3) == 1);
        // With playback set to "0" the same tap must start no activity.
        PreferenceStore.putString("video_play_enabled", "0");
        list.performItemClick(null, 3, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Removing the active network makes the refresh toast no_internet and keep all 23 rows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.onRefresh();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(23, titles().size());
        // an offline page request takes its spinner down again
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Row 22 is the last one; after the looper runs, no footer may remain, so the failed page
        // request removed its loading footer.
        list.setSelection(22);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFooterViewsCount());
    }

    /**
     * Search replaces the feed with results and shows the up arrow. Each new query replaces the
     * previous results, and "zzz" shows the no-results text. Back press leaves search and returns
     * to the feed rather than sending the task to the back.
     */
    @Test
    public void searchShowsResultsOrNoResultsTextAndBackReturnsToFeed() {
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // "dovetail" yields exactly two rows, and the up arrow appears while searching.
        search.setQuery("dovetail", true);
        waitFor(() -> titles().size() == 2);
        assertTrue(titles().containsAll(Arrays.asList("Dovetail Joints by Hand for Beginners", "Hand-Cut Half-Blind Dovetails")));
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        search.setQuery("walnut", true);
        waitFor(() -> titles().contains("Carving a Walnut Bowl"));
        assertEquals(new HashSet<>(Arrays.asList("Making a Walnut Cutting Board", "Carving a Walnut Bowl")), new HashSet<>(titles()));

        // a long search pages on through its own results; a refresh ends the search
        search.setQuery("in", true);
        waitFor(() -> titles().size() == 20);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        list.setSelection(19);
        // Scrolling to row 19 of 20 loads two more results; the set check shows none of the 22
        // repeats.
        waitFor(() -> titles().size() == 22);
        assertEquals(22, new HashSet<>(titles()).size());
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("order=viewCount") && r.contains("pageToken=20&")));
        ((HomeFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        waitFor(() -> titles().size() == 21);
        // Refresh leaves search, so the feed returns to 21 rows and the up arrow is cleared.
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        search.setQuery("zzz", true);
        TextView noResults = main.findViewById(R.id.noResultsTextView);
        waitFor(() -> titles().isEmpty() && noResults.getVisibility() == View.VISIBLE);
        // The message is the no_results string followed directly by the query.
        assertEquals(app.getString(R.string.no_results) + "zzz", noResults.getText().toString());

        // Back press from a search brings the feed back, unlisted video first, and hides the text.
        main.onBackPressed();
        waitFor(() -> titles().size() == 21);
        assertEquals("Members Preview: Walnut Desk Build", titles().get(0));
        assertEquals(View.GONE, noResults.getVisibility());
        assertFalse(shadowOf(main).isTaskMovedToBack());
    }
}
