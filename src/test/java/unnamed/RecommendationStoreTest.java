/*
 * Checks RecommendationStore: getLatestRemoteId counts every row, including hidden ones, and
 * updates and deletes touch only the row with the given remote id.
 */
package unnamed;

import com.bridaria.AppTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RecommendationStoreTest extends AppTest {

    private static void insert(RecommendationStore store, long remoteId, int visibility) {
        // The twelfth argument is the visibility, and only rows with 1 are listed by
        // getVisibleRecommendations.
        store.insertRecommendation(remoteId, "P" + remoteId, "", "", "", "", "", "", "", "", 1, visibility, 0, 1L);
    }

    @Test
    public void latestIdCountsHiddenRowsAndChangesTouchOnlyTheirRemoteId() {
        RecommendationStore store = new RecommendationStore(app);
        // An empty store gives 0.
        assertEquals(0L, (long) store.getLatestRemoteId());
        insert(store, 5, 1);
        insert(store, 9, 0);
        insert(store, 7, 1);
        // The result is 9 even though row 9 is hidden and 7 was inserted last, so it is the
        // highest remote id over all rows.
        assertEquals(9L, (long) store.getLatestRemoteId());
        List<RecommendationItem> visible = store.getVisibleRecommendations();
        assertEquals(2, visible.size());
        // Rows 5 and 7 are visible. Row 7 comes first both by descending id and by reverse
        // insertion, so this does not pick one ordering.
        assertEquals(7L, (long) visible.get(0).remoteId);

        store.updateRecommendation(7L, "Renamed", "", "", "", "", "", "", "", "", 1, 1, 0, 1L);
        // No row has remote id 8, so this adds nothing: after 5 is deleted only row 7 is left
        // visible.
        store.updateRecommendation(8L, "Nobody", "", "", "", "", "", "", "", "", 1, 1, 0, 1L);
        store.deleteRecommendation(5L);
        visible = store.getVisibleRecommendations();
        assertEquals(1, visible.size());
        assertEquals("Renamed", visible.get(0).name);
        // Row 9 still counts for getLatestRemoteId, yet findByRemoteId gives no row for it.
        assertFalse(store.findByRemoteId(9).moveToFirst());
    }
}
