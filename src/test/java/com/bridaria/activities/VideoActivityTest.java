/*
 * Tests the video screen: details, the channel header and suggested videos from the server,
 * sharing, the description toggle, and opening another video. Downloads go through DownloadManager
 * with a row in OfflineVideoStore, are preceded by an interstitial that leads to
 * DownloadingActivity, and can be cancelled by a second click. Unlisted videos stored in
 * UnlistedVideoStore play only after a rewarded ad has paid out; the ad is reached through
 * ActivityScopedHolder.
 */
package com.bridaria.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.bridaria.AppTest;
import com.bridaria.R;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubs.server.BackendServer;

import unnamed.ActivityScopedHolder;
import unnamed.ChannelMetaDatabase;
import unnamed.OfflineVideoStore;
import unnamed.PreferenceStore;
import unnamed.UnlistedVideoStore;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoActivityTest extends AppTest {

    private static final String ID = "GJMuHbEL31I";

    /**
     * The title and date extras are fixed, and only the id varies between tests.
     */
    private VideoActivity open(String id) {
        Intent intent = new Intent(app, VideoActivity.class).putExtra("video_id", id).putExtra("video_title", "Workbench")
                .putExtra("video_published_at", "2023-01-01T08:00:00.000Z");
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    /**
     * Runs every task already queued on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in server with only the first five of its videos. */
    private void fiveVideos() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        JSONArray videos = new JSONArray();
        // get(i) throws if the file holds fewer than five videos.
        for (int i = 0; i < 5; i++) {
            videos.put(data.getJSONArray("videos").get(i));
        }
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.put("videos", videos).toString().getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts, and stub.port is set to the new
        // server's port so later requests reach it.
        server.stop();
        server = BackendServer.start(file.toString());
        System.setProperty("stub.port", String.valueOf(server.port()));
    }

    private Intent shared(View button) {
        // Sharing goes through a chooser, which needs a registered plain-text handler; the shared
        // intent comes back in EXTRA_INTENT.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), new ResolveInfo());
        button.performClick();
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsDetailsChannelSuggestionsShareAndSeeMore() throws Exception {
        ChannelMetaDatabase meta = new ChannelMetaDatabase(app);
        // The channel header reads these stored values and formats the count, so 184300 shows as
        // "184,300 subscribers".
        meta.insertMeta("title", "Pine Hollow Workshop");
        meta.insertMeta("subscribers", "184300");
        meta.insertMeta("image_url", "https://yt3.ggpht.example/pine-hollow-workshop/avatar.jpg");
        fiveVideos();
        VideoActivity a = open(ID);
        // The suggestion list and the header both fill asynchronously, so the wait covers both.
        waitFor(() -> !a.videos.isEmpty() && a.subscribersView.getText().length() > 0);
        assertEquals("Workbench", a.titleView.getText().toString());
        // Two spaces come before "views" in the view count.
        assertEquals("170,981  views", a.viewCountView.getText().toString());
        assertEquals("7,771", a.likeCountView.getText().toString());
        assertEquals("194", a.dislikeCountView.getText().toString());
        assertEquals("Pine Hollow Workshop", a.channelView.getText().toString());
        assertEquals("184,300 subscribers", a.subscribersView.getText().toString());

        // every search of a five-video channel returns the current video too: it is left out
        Set<String> shown = new HashSet<>();
        for (VideoItem video : a.videos) {
            shown.add(video.videoId);
        }
        assertEquals(new HashSet<>(Arrays.asList("HPcHyGcFRl1", "nXNYvMIHa_2", "6umfXfKm_r5", "1VrT-1FJors")), shown);
        assertEquals(4, a.videos.size());

        a.seeMoreView.performClick();
        assertEquals(View.VISIBLE, a.descriptionView.getVisibility());
        assertEquals(a.getString(R.string.see_less), a.seeMoreView.getText().toString());
        a.seeMoreView.performClick();
        assertEquals(View.GONE, a.descriptionView.getVisibility());

        assertEquals("https://www.youtube.com/watch?v=" + ID, shared(a.forwardLayout).getStringExtra(Intent.EXTRA_TEXT));

        // an ungated video plays without the ad prompt
        a.playerView.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Clicking the first suggestion opens it in a new VideoActivity and finishes this one.
        a.videoListView.performItemClick(null, 0, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(a.videos.get(0).videoId, next.getStringExtra("video_id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void closesWithoutAVideoId() {
        // the platform goes no further than onCreate with an activity that finished there
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)).create().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void downloadShowsProgressCancelsAndTheInterstitialLeadsToDownloading() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        OfflineVideoStore store = new OfflineVideoStore(app);
        VideoActivity a = open(ID);
        // The save click is made only once the interstitial has loaded, and closing the
        // interstitial below is what opens DownloadingActivity.
        waitFor(() -> a.mInterstitialAd.isLoaded());
        a.saveLayout.performClick();
        assertEquals(View.VISIBLE, a.downloadProgressBar.getVisibility());
        // The request's address carries the file path with its slash encoded, so "videos/<id>.mp4"
        // appears as "videos%2F<id>.mp4".
        assertTrue(shadowOf(shadowOf(dm).getRequest(a.downloadId)).getUri().toString().contains("videos%2F" + ID + ".mp4"));
        Cursor row = store.findByVideoId(ID);
        assertTrue(row.moveToFirst());
        // The store row exists as soon as the download is queued, with download_status 1.
        assertEquals(1, row.getInt(row.getColumnIndex("download_status")));

        a.mInterstitialAd.close();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadingActivity.class.getName(), next.getComponent().getClassName());
        // The caller id "VideoActivity" makes DownloadingActivity skip its countdown.
        assertEquals("VideoActivity", next.getStringExtra("class_unique_id"));

        // A second click while downloading asks for confirmation, and accepting cancels the
        // download.
        a.saveLayout.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling deletes the store row, removes the request and shows the save icon again.
        assertFalse(store.findByVideoId(ID).moveToFirst());
        assertNull(shadowOf(dm).getRequest(a.downloadId));
        assertEquals(View.VISIBLE, a.saveImageView.getVisibility());
    }

    @Test
    public void downloadRefusedWhenDisabledOrUnavailable() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // "0" disables downloads, so the click only toasts.
        PreferenceStore.putString("video_download_enabled", "0");
        open(ID).saveLayout.performClick();
        assertEquals(app.getString(R.string.download_disable), ShadowToast.getTextOfLatestToast());
        PreferenceStore.putString("video_download_enabled", "1");
        // An id unknown to the server gets video_not_available.
        open("unknownVid01").saveLayout.performClick();
        assertEquals(app.getString(R.string.video_not_available), ShadowToast.getTextOfLatestToast());
        // Neither refused click queued a request.
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void unlistedVideoPlaysOnlyAfterTheRewardedAd() {
        // Only a video stored as unlisted is gated by the rewarded ad.
        new UnlistedVideoStore(app).insertUnlistedVideo(1L, "BJg3UHKwkfl", "Members Preview", "", "2024-03-10T19:00:00.000Z");
        VideoActivity a = open("BJg3UHKwkfl");
        idle();
        // The ad is read from the static holder where the activity placed it.
        RewardedVideoAd ad = ActivityScopedHolder.rewardedAd;
        // the first ad opened by itself; closed unrewarded, the video stays locked
        ad.close();
        // The player is clicked only once the ad has loaded again.
        waitFor(() -> ad.isLoaded());
        a.playerView.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please watch full ad to unlock video!", shadowOf(prompt).getMessage().toString());
        // Accepting the prompt shows the ad, and idle lets that run before the reward.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ad.earnReward();
        assertEquals(app.getString(R.string.rewarded), ShadowToast.getTextOfLatestToast());
        // reset clears the earlier prompt so that the null check below would catch only a new one.
        ShadowAlertDialog.reset();
        a.playerView.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Sharing an unlisted video sends the app's recommendation text instead of a watch link.
        assertTrue(shared(a.forwardLayout).getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.recommend_message)));
    }
}
