/*
 * Tests the recommendation grid fragment. The grid starts empty with its placeholder visible.
 * DataSyncManager's fetch fills RecommendationStore in the background, but the grid reads the
 * store only when "refresh_recommendation_list" is delivered. After the broadcast it shows five
 * visible rows. Cell 0 holds the newest item, and tapping it opens RecommendationInfoActivity with
 * that item's remote id, 7.
 */
package com.bridaria.fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bridaria.AppTest;
import com.bridaria.R;
import com.bridaria.activities.RecommendationInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AppUtils;
import unnamed.DataSyncManager;
import unnamed.RecommendationStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RecommendationFragmentTest extends AppTest {

    @Test
    public void gridShowsVisibleRowsNewestFirstRefreshedByTheBroadcast() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecommendationFragment fragment = new RecommendationFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        GridView grid = fragment.getView().findViewById(R.id.recommendationGridView);
        View empty = fragment.getView().findViewById(R.id.noRecommendationView);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Starts the sync with 1.
        DataSyncManager.getInstance().fetch(1);
        // Polling the store rather than the grid shows when the background fetch has written its
        // rows.
        waitFor(() -> new RecommendationStore(app).getLatestRemoteId() == 7);
        // The grid is still empty although the store is filled, so stored data alone does not
        // redraw it.
        assertEquals(0, grid.getAdapter().getCount());
        app.sendBroadcast(new Intent("refresh_recommendation_list"));
        // Idling delivers the broadcast, after which the grid shows the five visible rows and
        // hides the placeholder.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
        // A new view for position 0 shows its name and the timestamp formatted by AppUtils.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Marking Gauge", ((TextView) cell.findViewById(R.id.name_text_view)).getText().toString());
        assertEquals(AppUtils.formatTimestamp(1704665600L), ((TextView) cell.findViewById(R.id.date_text_view)).getText().toString());

        // The tapped cell's item has remote id 7, the same id the store reported as latest.
        grid.performItemClick(cell, 0, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RecommendationInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("recommendation_id", 0));
    }
}
