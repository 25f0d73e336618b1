/*
 * Drives a full cold start in the test environment: the splash screen is built from a launcher
 * intent, the activity it starts is built from that intent's component name, and both screens are
 * drawn to PNG files. Between the two, waitFor polls until the splash has queued its next activity
 * and later until the video list's adapter holds rows, because both arrive asynchronously. Tab
 * titles and the titles of VideoItem rows are printed to standard output, and nothing is asserted.
 */
package com.bridaria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.bridaria.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.VideoItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as a phone would, prints each screen reached with what it lists and
 * writes its screenshot to target/screens/. Not part of the test run: mvn -q test -Dtest=LaunchApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTest {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        screen("splash", splash);
        // peek leaves the intent queued, so the getNextStartedActivity call below still returns it
        // and removes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The class is resolved by name rather than fixed, so whatever activity the splash chose
        // is the one built and drawn.
        Activity main = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The separator goes before every title but the first, so three tabs print as "A, B,
            // C".
            titles.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Screen " + main.getClass().getSimpleName() + ", tabs: " + titles);
        ListView list = main.findViewById(R.id.videoListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not VideoItem are skipped.
            if (item instanceof VideoItem) {
                System.out.println("  video: " + ((VideoItem) item).title);
            }
        }
        screen("main", main);
    }

    /**
     * Draws the whole window, decor included, into an ARGB bitmap of the same size and writes it
     * as PNG; the quality of 100 has no effect because PNG is lossless.
     */
    private static void screen(String name, Activity activity) throws Exception {
        System.out.println("Screen " + activity.getClass().getSimpleName() + " -> target/screens/" + name + ".png");
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out,
        // which setup() has done.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
