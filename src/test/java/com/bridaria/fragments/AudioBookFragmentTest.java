/*
 * Robolectric tests of the audio book grid in MainActivity, which the "audio_books_enabled"
 * preference switches on. open starts a fresh MainActivity and waits until the grid holds an
 * expected number of books. That count is how the first test tells a server fetch from a list
 * taken only from OfflineAudioBookDatabase. The other tests tap views inside rows the grid adapter
 * builds. These taps start, cancel and delete downloads, play files, and open info and search
 * pages. Dialogs are confirmed through yes, and refreshes are pushed through changed.
 */
package com.bridaria.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.bridaria.AppTest;
import com.bridaria.R;
import com.bridaria.activities.DownloadingActivity;
import com.bridaria.activities.MainActivity;
import com.bridaria.activities.VideoPlayerActivity;
import com.bridaria.activities.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.AppUtils;
import unnamed.AudioBook;
import unnamed.OfflineAudioBookDatabase;
import unnamed.PreferenceStore;
import unnamed.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioBookFragmentTest extends AppTest {

    private GridView grid;
    private OfflineAudioBookDatabase books;

    /**
     * Each call launches a new activity. Database rows and preferences left by earlier calls carry
     * over while the grid is rebuilt.
     */
    private void open(int count) {
        PreferenceStore.putString("audio_books_enabled", "1");
        grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.audioBookGridView);
        books = new OfflineAudioBookDatabase(app);
        waitFor(() -> grid.getAdapter().getCount() == count);
    }

    private int position(String title) {
        // The loop has no end condition, so it returns only for a title that is present in the
        // grid.
        for (int i = 0; ; i++) {
            if (book(i).title.equals(title)) {
                return i;
            }
        }
    }

    private AudioBook book(int position) {
        return (AudioBook) grid.getAdapter().getItem(position);
    }

    private View click(String title, int id) {
        // Builds a new row for the book with no recycled view, clicks the child with the given id,
        // and returns the row so callers can check its other views.
        View row = grid.getAdapter().getView(position(title), null, grid);
        row.findViewById(id).performClick();
        return row;
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the button posts finishes before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private int status(long remoteId) {
        try (Cursor cursor = books.getBookByRemoteId(remoteId)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("download_status"));
        }
    }

    private void changed() {
        // The tests send this after changing rows directly in the database, so the grid shows the
        // new state.
        app.sendBroadcast(new Intent("new_audio_book_downloaded"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchedWhenTheHashChangesKeptLocalOtherwise() throws Exception {
        // Stores a local book with status 2 and download id 77 before any fetch. These values must
        // survive when the server list is merged in.
        new OfflineAudioBookDatabase(app).insertBook(1L, "Old title", "https://www.videoapp.example/mobile-app/images/audio-books/1.jpg", "", 2, "", 77L, "", 1);
        PreferenceStore.putString("audio_book_hash", "h1");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Offline, only the one local book shows and audio_book_old_hash is never set.
        shadowOf(network).setActiveNetworkInfo(null);
        open(1);
        assertNull(PreferenceStore.getString("audio_book_old_hash"));
        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, the fetch brings four books and records the current hash "h1" as the old
        // hash.
        open(4);
        assertEquals("h1", PreferenceStore.getString("audio_book_old_hash"));
        AudioBook moby = book(position("Moby-Dick"));
        assertEquals(2, moby.status);
        assertEquals(77L, (long) moby.downloadId);

        server.addRow("audio_books", new JSONObject().put("id", 6).put("title", "Emma").put("thumbnail_link", "https://www.videoapp.example/mobile-app/images/audio-books/6.jpg")
                .put("run_time", "1:00:00").put("wiki_link", "").put("download_link", "").put("visibility", 1));
        // While the hash is unchanged, the new server row is not fetched and the grid still holds
        // four books. Changing the hash to "h2" makes the next open show five.
        open(4);
        PreferenceStore.putString("audio_book_hash", "h2");
        open(5);
        // Of the four opens, only the two shown to fetch (the first online one and the one after
        // the hash change) requested the list.
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("/mobile-app/audio_books.php")).count());
    }

    @Test
    public void downloadsAndCancels() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(4);
        click("Walden", R.id.statusImageView);
        Intent downloading = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadingActivity.class.getName(), downloading.getComponent().getClassName());
        assertEquals("AudioBookAdapter", downloading.getStringExtra("class_unique_id"));
        // Starting a download marks book 4 as pending (status 1).
        assertEquals(1, status(4));
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Looks up the request by the download id stored on the grid item, which ties the database
        // row to the DownloadManager entry.
        DownloadManager.Request request = manager.getRequest(book(position("Walden")).downloadId);
        assertEquals("Walden", shadowOf(request).getTitle());
        assertEquals(Uri.parse("https://www.videoapp.example/mobile-app/audio-books/4.mp3"), shadowOf(request).getUri());

        changed();
        View row = click("Walden", R.id.downloadProgressBarView);
        // While the book downloads, the row hides its status icon. Confirming the cancel sets the
        // status back to 0 and removes the only queued request.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.statusImageView).getVisibility());
        yes();
        assertEquals(0, status(4));
        assertEquals(0, manager.getRequestCount());
    }

    @Test
    public void playsDeletesAndOpensPages() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a handler for the folder intent so the open-in-folder button has an activity
        // to start.
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(StoragePaths.storageRoot), "resource/folder");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(folder, new ResolveInfo());
        open(4);
        // Walden is marked downloaded and gets a file. Book 3 is marked downloaded but has no
        // file, and book 2 is pending. The clicks below cover each of these cases.
        books.updateDownloadStatusAndId(4, 2, 40);
        books.updateDownloadStatusAndId(3, 2, 30);
        books.updateDownloadStatusAndId(2, 1, 20);
        // The audio file for a book is the path AppUtils.getVideoPath gives for its title, and the
        // same path is passed to VideoPlayerActivity.
        File walden = new File(AppUtils.getVideoPath("Walden"));
        walden.getParentFile().mkdirs();
        walden.createNewFile();
        changed();

        grid.performItemClick(null, position("Walden"), 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(walden.getPath(), play.getStringExtra("path"));
        assertEquals(1, play.getIntExtra("type", 0));
        // A downloaded book whose file is missing shows a not-found toast and is reset to status
        // 0.
        grid.performItemClick(null, position("The Adventures of Sherlock Holmes"), 0);
        assertEquals(app.getString(R.string.audio_book_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, book(position("The Adventures of Sherlock Holmes")).status);
        grid.performItemClick(null, position("Pride and Prejudice"), 0);
        assertEquals(app.getString(R.string.audio_book_downloading), ShadowToast.getTextOfLatestToast());

        click("Walden", R.id.openInFolderImageView);
        assertTrue(shadowOf(app).getNextStartedActivity().filterEquals(folder));
        // On a downloaded book the status icon deletes. After confirmation the file is gone and
        // the status is 0.
        click("Walden", R.id.statusImageView);
        yes();
        assertFalse(walden.exists());
        assertEquals(0, status(4));

        click("Walden", R.id.infoImageView);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The info page is built from the title, so "Walden" ends in "/wiki/Walden".
        assertEquals("https://en.wikipedia.org/wiki/Walden", page.getStringExtra("url"));
        assertEquals("Walden", page.getStringExtra("title"));
        click("Pride and Prejudice", R.id.googleImageView);
        // The search query encodes spaces as "+", so "Pride and Prejudice" becomes
        // "Pride+and+Prejudice".
        assertEquals("http://www.google.com/search?q=Pride+and+Prejudice", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        // With no active network, the search button starts nothing and shows the no-internet
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click("Walden", R.id.googleImageView);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
