/*
 * Checks UnlistedVideoStore: listing order, getLatestRemoteId before and after a delete, and
 * lookups by video id and by remote id, including null.
 */
package unnamed;

import com.bridaria.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UnlistedVideoStoreTest extends AppTest {

    private static List<String> ids(UnlistedVideoStore store) {
        List<String> ids = new ArrayList<>();
        for (VideoItem video : store.getUnlistedVideos()) {
            ids.add(video.videoId);
        }
        return ids;
    }

    @Test
    public void newestInsertFirstLatestRemoteIdAndLookups() {
        UnlistedVideoStore store = new UnlistedVideoStore(app);
        assertEquals(Long.valueOf(0), store.getLatestRemoteId());
        store.insertUnlistedVideo(5L, "a", "A", "", "");
        store.insertUnlistedVideo(3L, "b", "B", "", "");
        // "b" comes first although its remote id 3 is below 5, so the list follows insertion,
        // newest first, not remote id.
        assertEquals(Arrays.asList("b", "a"), ids(store));
        // The result is 5 although 3 was inserted last, so it is the highest remote id.
        assertEquals(Long.valueOf(5), store.getLatestRemoteId());
        assertTrue(store.existsByVideoId("a"));
        assertFalse(store.existsByVideoId("zz"));
        // A null remote id gives an empty cursor rather than throwing.
        assertFalse(store.findByRemoteId(null).moveToFirst());
        assertTrue(store.findByRemoteId(3L).moveToFirst());
        store.deleteByRemoteId(5L);
        assertEquals(Arrays.asList("b"), ids(store));
        // After row 5 is deleted the result falls to 3, so it is worked out from the rows that
        // remain.
        assertEquals(Long.valueOf(3), store.getLatestRemoteId());
    }
}
