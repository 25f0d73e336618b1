/*
 * Robolectric tests of VideoPlayerActivity. Each test starts the activity through play, giving it
 * a path and a title built by AppUtils, and can flag the launch as a book. It then checks what the
 * VideoView, the action bar and the window show. The first test writes a thumbnail file before the
 * launch and drives the prepare callback and orientation changes by hand. The second test feeds an
 * error to the player, which must close the buffering dialog.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.VideoView;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerActivityTest extends AppTest {

    /**
     * Launches through setup(). A "type" extra of 1 marks the title as a book; without it, the
     * test expects the VideoView to have no background.
     */
    private VideoPlayerActivity play(String title, boolean book) {
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("path", AppUtils.getVideoPath(title)).putExtra("title", title);
        if (book) {
            intent.putExtra("type", 1);
        }
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /**
     * The cast assumes the background is a BitmapDrawable, so call this only on book launches.
     */
    private static Bitmap background(VideoPlayerActivity activity) {
        return ((BitmapDrawable) activity.findViewById(R.id.videoView).getBackground()).getBitmap();
    }

    @Test
    public void playsThePathWithTheBookThumbnailBehindAndHidesTheBarInLandscape() throws Exception {
        // Writes a 30 by 20 JPEG where AppUtils places the "Walden" thumbnail. The width of 30
        // checked later shows the activity used this file and not the default image.
        File thumbnail = new File(AppUtils.getThumbnailPath("Walden"));
        thumbnail.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        VideoPlayerActivity activity = play("Walden", true);
        assertEquals("Walden", activity.getSupportActionBar().getTitle());
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        assertEquals(AppUtils.getVideoPath("Walden"), video.getVideoURIString());
        activity.mediaController.setMediaPlayer((VideoView) activity.findViewById(R.id.videoView)); // a real player's openVideo attaches it
        // The shadow view never prepares on its own, so the prepared callback is fired directly
        // with a null player.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(30, background(activity).getWidth());

        // Copies the current configuration so that only the orientation differs between the
        // landscape and portrait calls.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(landscape);
        assertTrue(activity.getSupportActionBar().isShowing());

        // A book with no thumbnail file falls back to the default thumbnail drawable, and the test
        // compares the two by width.
        Bitmap standard = android.graphics.BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_book_default_thumbnail);
        assertEquals(standard.getWidth(), background(play("Unknown book", true)).getWidth());
        assertNull(play("Walden", false).findViewById(R.id.videoView).getBackground());
    }

    @Test
    public void aVideoThatCannotPlayTakesTheBufferingDialogAway() {
        VideoPlayerActivity activity = play("Missing", false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nothing is written for "Missing". Reporting an error through the listener must dismiss
        // the dialog shown at launch.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
