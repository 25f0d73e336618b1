/*
 * Checks that OfflineVideoStore finds, updates and deletes a row only through its own video id or
 * download id. It also covers the answers for unknown, null and quoted inputs, and how a row moves
 * from the pending list to the completed search when its status changes.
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

public class OfflineVideoStoreTest extends AppTest {

    private static List<String> ids(List<DownloadEntry> entries) {
        List<String> ids = new ArrayList<>();
        for (DownloadEntry entry : entries) {
            ids.add(entry.videoId);
        }
        return ids;
    }

    @Test
    public void rowsAreFoundChangedAndDroppedOnlyByTheirOwnIds() {
        OfflineVideoStore store = new OfflineVideoStore(app);
        // The last two arguments are the download id and the status. Both videos start with status
        // 1, which getPendingVideos lists. Status 2 later puts "a" among the completed videos.
        store.insertVideo("It's a Vise", "", "a", "", 11L, 1);
        store.insertVideo("Two", "", "b", "", 12L, 1);
        assertEquals("b", store.getVideoIdByDownloadId(12));
        // An unknown download id gives the empty string, not null.
        assertEquals("", store.getVideoIdByDownloadId(99));
        // Returns true only when a row was changed. Download id 99 matches no row, so the next
        // call is false.
        assertTrue(store.updateDownloadStatus(11, 2));
        assertFalse(store.updateDownloadStatus(99, 2));
        // the filter is a bound value, quote and all
        assertEquals(Arrays.asList("a"), ids(store.searchCompletedVideos("it's")));
        assertEquals(Arrays.asList("b"), ids(store.getPendingVideos()));
        // A null download id deletes nothing and returns false rather than throwing.
        assertFalse(store.deleteByDownloadId(null));
        assertFalse(store.deleteByVideoId("zz"));
        assertTrue(store.deleteByDownloadId(12L));
        assertTrue(store.deleteByVideoId("a"));
        // Both lists are empty, and a null search filter is accepted without throwing.
        assertEquals(0, store.getPendingVideos().size() + store.searchCompletedVideos(null).size());
    }
}
