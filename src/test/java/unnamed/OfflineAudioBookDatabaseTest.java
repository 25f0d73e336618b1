/*
 * Checks OfflineAudioBookDatabase against four seeded books: which books the visible and completed
 * lists hold and in what order, lookups by remote id and by download id, and how the three update
 * calls change those results. Both tests seed through books() and then read only through the
 * public query methods.
 */
package unnamed;

import com.bridaria.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfflineAudioBookDatabaseTest extends AppTest {

    private OfflineAudioBookDatabase books() {
        OfflineAudioBookDatabase books = new OfflineAudioBookDatabase(app);
        // Each row gives a remote id, a visibility and a status, and insertBook gets download id
        // remote id × 10. For example, row {3, 1, 2} inserts book 3 as visible, with status 2 and
        // download id 30.
        int[][] rows = {{1, 1, 1}, {3, 1, 2}, {2, 0, 1}, {4, 1, 0}}; // remote id, visibility, status
        for (int[] row : rows) {
            books.insertBook((long) row[0], "Book " + row[0], "", "", row[2], "", row[0] * 10L, "", row[1]);
        }
        return books;
    }

    private static List<Long> ids(List<AudioBook> list) {
        List<Long> ids = new ArrayList<>();
        for (AudioBook book : list) {
            ids.add(book.remoteId);
        }
        return ids;
    }

    @Test
    public void visibleBooksNewestFirstAndCompletedOnesVisibleAndDownloading() {
        OfflineAudioBookDatabase books = books();
        // Books 1, 3 and 4 have visibility 1. The order 4, 3, 1 is both descending remote id and
        // reverse insertion (1, 3, 4), so this data cannot tell those two orderings apart. Only
        // book 1 is completed: book 2 also has status 1 but is hidden.
        assertEquals(List.of(4L, 3L, 1L), ids(books.getVisibleBooks()));
        assertEquals(List.of(1L), ids(books.getCompletedBooks()));
    }

    @Test
    public void findsAndUpdatesByRemoteAndDownloadId() {
        OfflineAudioBookDatabase books = books();
        assertTrue(books.hasBook(2L));
        assertFalse(books.hasBook(9L));
        assertEquals(3L, (long) books.getRemoteIdByDownloadId(30));
        // An unknown download id gives 0, not null.
        assertEquals(0L, (long) books.getRemoteIdByDownloadId(99));

        // Gives book 4 status 1 and download id 99, which is why it alone is completed afterwards.
        books.updateDownloadStatusAndId(4, 1, 99);
        // The arguments here are (status, download id), the other way round from the call above:
        // download id 10 is book 1, which gets status 2.
        books.updateStatusByDownloadId(2, 10);
        books.updateBook(3L, "Renamed", "", "", 0, "", 0L, "", 0);
        assertEquals(4L, (long) books.getRemoteIdByDownloadId(99));
        assertEquals(List.of(4L), ids(books.getCompletedBooks()));
        assertEquals(List.of(4L, 1L), ids(books.getVisibleBooks()));
        assertEquals(2, books.getVisibleBooks().get(1).status);
        // Book 3 is now hidden yet still found, so hasBook ignores visibility, as hidden book 2
        // showed above.
        assertTrue(books.hasBook(3L));
    }
}
