/*
 * Tests the recommendation details screen, opened by local row id or by remote id, with rows read
 * from RecommendationStore. A store button is shown only when its link is present and has a
 * scheme, and clicking it starts a view intent for that link. An unknown id, or one whose row is
 * hidden, closes the screen with a toast.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.RecommendationStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecommendationInfoActivityTest extends AppTest {

    /**
     * Opens the screen with a single id extra, local or remote according to the extra's name.
     */
    private RecommendationInfoActivity open(String extra, int id) {
        return Robolectric.buildActivity(RecommendationInfoActivity.class,
                new Intent(app, RecommendationInfoActivity.class).putExtra(extra, id)).setup().get();
    }

    private static int visibility(RecommendationInfoActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensByLocalOrRemoteIdShowingOnlyStoresWithValidLinks() {
        RecommendationStore store = new RecommendationStore(app);
        // The rows go in with remote ids 11 and 12 and get local ids 1 and 2 in insertion order;
        // the second differs in the twelfth argument, 0 instead of 1, which hides it.
        store.insertRecommendation(11L, "Dovetail Saw", "", "Short", "Long", "https://www.flipkart.example/saw",
                "amazon.example/no-scheme", "", "", "https://www.pinehollow.example/saw", 10, 1, 0, 1700000000L);
        store.insertRecommendation(12L, "Hidden Saw", "", "", "", "", "", "", "", "", 10, 0, 0, 1700000000L);
        RecommendationInfoActivity activity = open("recommendation_id", 1);
        assertEquals("Dovetail Saw", ((TextView) activity.findViewById(R.id.recommendation_name)).getText().toString());
        assertEquals("Long", ((TextView) activity.findViewById(R.id.recommendation_long_description)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.flipkart_container));
        // The address without a scheme counts as invalid, and the empty one as missing.
        assertEquals(View.GONE, visibility(activity, R.id.amazon_container));
        assertEquals(View.GONE, visibility(activity, R.id.ebay_container));
        assertEquals(View.VISIBLE, visibility(activity, R.id.custom_container));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flipkart.example/saw"));
        // Registering the handler lets the click start the view intent; only its data is compared.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        activity.findViewById(R.id.recommendation_flipkart_button).performClick();
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // the remote id wins over the local id of the hidden row
        Intent both = new Intent(app, RecommendationInfoActivity.class).putExtra("recommendation_id", 2)
                .putExtra("recommendation_remote_id", 11);
        // Local id 2 would be the hidden row, so a found title proves the remote id was used.
        activity = Robolectric.buildActivity(RecommendationInfoActivity.class, both).setup().get();
        assertEquals("Dovetail Saw", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void unknownOrHiddenIdClosesWithAMessage() {
        new RecommendationStore(app).insertRecommendation(12L, "Hidden Saw", "", "", "", "", "", "", "", "", 10, 0, 0, 1L);
        // The screen is already finishing after setup(), and the toast explains why.
        assertTrue(open("recommendation_remote_id", 12).isFinishing());
        assertEquals(app.getString(R.string.recommendation_not_found), ShadowToast.getTextOfLatestToast());
    }
}
