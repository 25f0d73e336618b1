/*
 * Tests the offline-videos page of MainActivity, reached by switching its pager to page 1.
 * Fixtures write rows straight into OfflineVideoStore with add(). They also create empty files at
 * the paths AppUtils derives from titles, so some rows have a file and some do not. explorer()
 * makes the package manager resolve an intent, so Robolectric records the activity start. The
 * tests cover listing, search, playing, dropping rows whose file is gone, sharing, opening the
 * folder and deleting.
 */
package com.bridaria.fragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridaria.AppTest;
import com.bridaria.R;
import com.bridaria.activities.MainActivity;
import com.bridaria.activities.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.AppUtils;
import unnamed.DownloadEntry;
import unnamed.OfflineVideoStore;
import unnamed.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineFragmentTest extends AppTest {

    private MainActivity main;
    private ListView list;

    /**
     * Enables downloads before the activity is built, then shows the offline page without
     * animation.
     */
    private void open() {
        unnamed.PreferenceStore.putString("video_download_enabled", "1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.audioBookListView);
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // Idles the main looper so the offline page finishes loading its list before a test reads
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads the row's DownloadEntry; the adapter order is not fixed, which is why the first test
     * looks up Walden's index.
     */
    private String title(int position) {
        return ((DownloadEntry) list.getAdapter().getItem(position)).title;
    }

    /**
     * Builds a new row view with no view to reuse, so its image buttons can be clicked without the
     * list laying it out.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Makes an empty file at the app's path for that title, creating missing folders first;
     * existence is all the fragment checks.
     */
    private static File file(String title) throws Exception {
        File file = new File(AppUtils.getVideoPath(title));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Only the id, title, download id and status vary; the thumbnail URL is built from the id and
     * the publish date is fixed.
     */
    private static void add(OfflineVideoStore store, String id, String title, long downloadId, int status) {
        store.insertVideo(title, "https://i.ytimg.example/vi/" + id + "/mqdefault.jpg", id, "2023-01-01T08:00:00.000Z", downloadId, status);
    }

    /**
     * Without a resolver the intent would not resolve, and the fragment's startActivity could not
     * be checked.
     */
    private static void explorer(Intent intent) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
    }

    /**
     * Only rows of status 2 are listed, so the status 1 "Pending" row is left out and the list
     * shows 2 of 3. Search narrows the list and home clears it. A tap plays a row whose file
     * exists and drops a row whose file is gone, from the list and from the store.
     */
    @Test
    public void listsSearchesPlaysAndDropsMissingFiles() throws Exception {
        OfflineVideoStore store = new OfflineVideoStore(app);
        add(store, "GJMuHbEL31I", "Walden Pond", 11, 2);
        add(store, "HPcHyGcFRl1", "Moby-Dick", 12, 2);
        add(store, "nXNYvMIHa_2", "Pending", 13, 1);
        file("Walden Pond");
        open();
        assertEquals(2, list.getAdapter().getCount());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        // The search view is the last item in the toolbar menu.
        SearchView search = (SearchView) menu.getItem(menu.size() - 1).getActionView();
        search.setQuery("walden", true);
        assertEquals(1, list.getAdapter().getCount());
        // A query with no match shows the empty view with "No results for" and the query.
        search.setQuery("nothing", true);
        TextView empty = main.findViewById(R.id.noOfflineVideoTextView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No results for nothing", empty.getText().toString());
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(2, list.getAdapter().getCount());

        int walden = title(0).equals("Walden Pond") ? 0 : 1;
        list.performItemClick(null, walden, 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(AppUtils.getVideoPath("Walden Pond"), play.getStringExtra("path"));

        // Moby-Dick has no file, so the tap is expected to toast file_missing and delete its row.
        list.performItemClick(null, 1 - walden, 0);
        assertEquals(app.getString(R.string.file_missing), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, store.searchCompletedVideos(null).size());
    }

    @Test
    public void rowDeletesSharesAndOpensFolder() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder intent must match exactly what the fragment starts, with the storage root as
        // data and "resource/folder" as its type.
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(StoragePaths.storageRoot), "resource/folder");
        explorer(folder);
        explorer(new Intent(Intent.ACTION_SEND).setType("video/*"));
        OfflineVideoStore store = new OfflineVideoStore(app);
        add(store, "GJMuHbEL31I", "Walden", 11, 2);
        File walden = file("Walden");
        open();

        // One row is used for all three button clicks.
        View row = row(0);
        row.findViewById(R.id.openInFolderImageView).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.filterEquals(folder));

        // Share starts a chooser wrapping an ACTION_SEND whose stream is the file URI of the
        // video.
        row.findViewById(R.id.shareImageView).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + walden.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing is also reported once to the server for this id with 1.
        waitFor(() -> server.reportCount("GJMuHbEL31I", 1) == 1);

        // The status button asks for confirmation; the positive button removes the row and the
        // file, and then the empty view shows.
        row.findViewById(R.id.statusImageView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(walden.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noOfflineVideoTextView).getVisibility());
    }
}
