/*
 * Tests what happens when a download completes. Rows in OfflineVideoStore and
 * OfflineAudioBookDatabase are updated from the status the shadow DownloadManager holds,
 * broadcasts tell screens to refresh, and successes are reported to the test server. download
 * enqueues a request and fixes its status. complete sends the completion intent for each id to
 * every receiver the manifest declares, then drains the main looper so posted work finishes before
 * the assertions. The third test checks that opening MainActivity does the same reconciliation
 * with no broadcast at all.
 */
package com.bridaria.adapters;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.bridaria.AppTest;
import com.bridaria.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import unnamed.OfflineAudioBookDatabase;
import unnamed.OfflineVideoStore;
import unnamed.PreferenceStore;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two manifest receivers on DOWNLOAD_COMPLETE, and the screens catching up when they open. */
public class DownloadCompletionTest extends AppTest {

    /**
     * This id is never enqueued, so the shadow holds no request for it. The assertions show it is
     * handled like a failed download.
     */
    private static final long GONE = 4242;

    private long download(int status) {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://www.videoapp.example/file")));
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        return id;
    }

    /** Delivers DOWNLOAD_COMPLETE as the system does, to each receiver the manifest declares for it. */
    private void complete(long... ids) throws Exception {
        for (long id : ids) {
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(done, 0);
            // The manifest must declare exactly two receivers for this action, so adding or
            // removing one breaks this check first.
            assertEquals(2, receivers.size());
            for (ResolveInfo receiver : receivers) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, done);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int videoStatus(OfflineVideoStore store, String videoId) {
        Cursor c = store.findByVideoId(videoId);
        // Returns -1 when the row no longer exists, which is how a dropped video shows in the
        // assertions.
        return c.moveToFirst() ? c.getInt(c.getColumnIndex("download_status")) : -1;
    }

    private int bookStatus(OfflineAudioBookDatabase books, long remoteId) {
        Cursor c = books.getBookByRemoteId(remoteId);
        c.moveToFirst();
        // Unlike videoStatus, this assumes the row exists, because failed books are reset rather
        // than deleted.
        return c.getInt(c.getColumnIndex("download_status"));
    }

    private boolean sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void videoIsMarkedDownloadedOrDroppedWhenFailedOrGone() throws Exception {
        OfflineVideoStore store = new OfflineVideoStore(app);
        long done = download(STATUS_SUCCESSFUL), failed = download(STATUS_FAILED), paused = download(STATUS_PAUSED);
        store.insertVideo("Done", "", "GJMuHbEL31I", "", done, 1);
        store.insertVideo("Failed", "", "HPcHyGcFRl1", "", failed, 1);
        store.insertVideo("Paused", "", "nXNYvMIHa_2", "", paused, 1);
        store.insertVideo("Gone", "", "6umfXfKm_r5", "", GONE, 1);
        complete(done, failed, paused, GONE);
        // A successful download moves the video to status 2 and a paused one keeps status 1. A
        // failed or unknown id removes the video row entirely.
        assertEquals(2, videoStatus(store, "GJMuHbEL31I"));
        assertEquals(-1, videoStatus(store, "HPcHyGcFRl1"));
        assertEquals(1, videoStatus(store, "nXNYvMIHa_2"));
        assertEquals(-1, videoStatus(store, "6umfXfKm_r5"));
        assertTrue(sent("new_video_downloaded") && sent("video_list_modified"));
        assertFalse(sent("new_audio_book_downloaded"));
        // waitFor polls until the test server has recorded one report for the finished video.
        waitFor(() -> server.reportCount("GJMuHbEL31I", 0) == 1);
    }

    @Test
    public void bookIsMarkedDownloadedOrResetWhenFailedOrGone() throws Exception {
        OfflineAudioBookDatabase books = new OfflineAudioBookDatabase(app);
        long done = download(STATUS_SUCCESSFUL), failed = download(STATUS_FAILED), paused = download(STATUS_PAUSED);
        long[] ids = {done, failed, paused, GONE};
        for (int i = 0; i < ids.length; i++) {
            books.insertBook(i + 1L, "Book " + i, "", "1:00:00", 1, "", ids[i], "", 1);
        }
        // Book 5 has download id 0 and status 0. No completion names it, and it must come out
        // unchanged.
        books.insertBook(5L, "Never downloaded", "", "1:00:00", 0, "", 0L, "", 1);
        complete(ids);
        // Books are never deleted. A successful download moves the book to 2 and a paused one
        // keeps 1. A failed or unknown download goes back to 0.
        assertEquals(0, bookStatus(books, 5));
        assertEquals(2, bookStatus(books, 1));
        assertEquals(0, bookStatus(books, 2));
        assertEquals(1, bookStatus(books, 3));
        assertEquals(0, bookStatus(books, 4));
        assertTrue(sent("new_audio_book_downloaded"));
        waitFor(() -> server.reportCount("1", 4) == 1);
    }

    @Test
    public void homeAndAudioBookScreensCatchUpWhenTheyOpen() {
        PreferenceStore.putString("audio_books_enabled", "1");
        OfflineVideoStore store = new OfflineVideoStore(app);
        OfflineAudioBookDatabase books = new OfflineAudioBookDatabase(app);
        store.insertVideo("Done", "", "GJMuHbEL31I", "", download(STATUS_SUCCESSFUL), 1);
        store.insertVideo("Running", "", "HPcHyGcFRl1", "", download(STATUS_RUNNING), 1);
        String image = "https://www.videoapp.example/mobile-app/images/audio-books/";
        books.insertBook(1L, "Moby-Dick", image + "1.jpg", "21:06:00", 1, "", download(STATUS_SUCCESSFUL), "", 1);
        books.insertBook(4L, "Walden", image + "4.jpg", "4:00:00", 1, "", download(STATUS_RUNNING), "", 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Launching MainActivity alone brings the successful video and book to status 2, while the
        // running ones stay at 1.
        assertEquals(2, videoStatus(store, "GJMuHbEL31I"));
        assertEquals(1, videoStatus(store, "HPcHyGcFRl1"));
        assertEquals(2, bookStatus(books, 1));
        assertEquals(1, bookStatus(books, 4));
        waitFor(() -> server.reportCount("GJMuHbEL31I", 0) == 1 && server.reportCount("1", 4) == 1);
        // Once the successful reports have arrived, the test checks that the running video was
        // never reported.
        assertFalse(server.reportCount("HPcHyGcFRl1", 0) > 0);
    }
}
