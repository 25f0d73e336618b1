/*
 * Robolectric tests of the download flow on the home video list. Tapping a row's status icon
 * enqueues a download, stores it as pending in OfflineVideoStore and opens DownloadingActivity. A
 * rewarded ad shown afterwards decides whether the download stays. openHome grants storage
 * permission, starts MainActivity and waits for items before it unwraps the adapter. pending reads
 * a row's stored status and download id, and broadcast searches the sent intents for an ad
 * outcome.
 */
package com.bridaria.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bridaria.AppTest;
import com.bridaria.R;
import com.bridaria.activities.DownloadingActivity;
import com.bridaria.activities.MainActivity;
import com.bridaria.activities.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unnamed.ActivityScopedHolder;
import unnamed.OfflineVideoStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoListAdapterTest extends AppTest {

    private ListView list;
    private VideoListAdapter adapter;
    private DownloadManager dm;
    private OfflineVideoStore store;

    @Before
    public void openHome() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dm = app.getSystemService(DownloadManager.class);
        store = new OfflineVideoStore(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.videoListView);
        // The list fills asynchronously, so the test waits before reading items. The count here
        // includes any header views.
        waitFor(() -> list.getAdapter().getCount() > 2);
        // Unwraps the HeaderViewListAdapter. Positions passed to row and getItem then index the
        // wrapped adapter, not the ListView.
        adapter = (VideoListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private View row(int position) {
        // Passes no recycled view, so every call builds a new row from the adapter's current
        // state.
        return adapter.getView(position, null, list);
    }

    /** The stored download id of a pending row, or null when there is no row. */
    private Long pending(int position) {
        Cursor c = store.findByVideoId(adapter.getItem(position).videoId);
        if (!c.moveToFirst()) {
            return null;
        }
        // If the stored row is not at status 1, the test fails here instead of returning an id.
        assertEquals(1, c.getInt(c.getColumnIndex("download_status")));
        return c.getLong(c.getColumnIndex("download_id"));
    }

    private boolean broadcast(String status) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> status.equals(i.getStringExtra("download_rewarded_video_ad_status")));
    }

    @Test
    public void startedDownloadIsPendingOpensDownloadingAndAnUnrewardedAdCancelsIt() {
        row(0).findViewById(R.id.statusImageView).performClick();
        long id = pending(0);
        assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getUri().toString().contains(adapter.getItem(0).videoId));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadingActivity.class.getName(), next.getComponent().getClassName());
        // The started intent names the adapter as the caller and carries the same download id that
        // was stored for the row.
        assertEquals("VideoListAdapter", next.getStringExtra("class_unique_id"));
        assertEquals(id, next.getLongExtra("video_download_id", 0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.downloadProgressBarView).getVisibility());

        // the ad opens 5 s later; closed without the reward, the download goes
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(DownloadingActivity.keepReceiver);
        ActivityScopedHolder.rewardedAd.close();
        // Closing the ad without a reward deletes both the stored row and the DownloadManager
        // request.
        assertNull(pending(0));
        assertNull(shadowOf(dm).getRequest(id));
        assertTrue(broadcast("download_rewarded_video_ad_not_completed"));
    }

    @Test
    public void rewardedDownloadStaysUntilItsRowIsTapped() {
        // a video screen opened and left first sets the shared ad's listener to its own
        Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra("video_id", "GJMuHbEL31I").putExtra("video_title", "Workbench")).setup().pause().stop().destroy();
        // This row is kept so it can be tapped again after the rewarded download has been stored.
        View drawnBefore = row(0);
        drawnBefore.findViewById(R.id.statusImageView).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Earning the reward before the close keeps the download. The completed broadcast and the
        // row still being pending confirm it.
        ActivityScopedHolder.rewardedAd.earnReward();
        ActivityScopedHolder.rewardedAd.close();
        assertTrue(broadcast("download_rewarded_video_ad_completed"));
        long id = pending(0);
        // the row drawn before the download re-reads the status when tapped
        drawnBefore.findViewById(R.id.statusImageView).performClick();
        assertNull(pending(0));
        assertNull(shadowOf(dm).getRequest(id));

        // the progress bar of a pending row asks first
        row(1).findViewById(R.id.statusImageView).performClick();
        long second = pending(1);
        row(1).findViewById(R.id.downloadProgressBarView).performClick();
        // For pending row 1 the progress bar shows a confirmation first. The positive button
        // cancels, and the looper is drained so the cancellation finishes before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pending(1));
        assertNull(shadowOf(dm).getRequest(second));
    }
}
