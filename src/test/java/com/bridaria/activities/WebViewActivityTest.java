/*
 * Robolectric tests of WebViewActivity. The activity loads the "url" extra, or a default page when
 * there is none, and shows the "title" extra in the action bar. The main test drives back-key
 * history navigation, the open-in-browser menu action with and without a browser to resolve it,
 * and the refresh handler. It reads the results from the shadow WebView and the shadow
 * application.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTest {

    /**
     * Serves as both the loaded page and the first history entry.
     */
    private static final String PAGE = "https://www.videoapp.example/blog/post-7/";

    @Test
    public void loadsUrlAndTitleRefreshesOpensInBrowserAndGoesBack() {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", PAGE).putExtra("title", "Post 7")).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("Post 7", screen.getSupportActionBar().getTitle());

        // The platform WebView hands keys to its key listener; Robolectric's does not, so the
        // test hands the back key over.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With an empty history the key listener does not consume back and returns false. After
        // two entries are pushed, it consumes back and calls goBack once.
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory("https://www.videoapp.example/blog/post-8/");
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(screen).clickMenuItem(R.id.action_open_in_browser);
        // No activity resolves the ACTION_VIEW intent yet, so nothing starts and a toast says no
        // app was found. Registering a ResolveInfo for an equal intent lets the second click start
        // it.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.video_online_play_app_not_found), ShadowToast.getTextOfLatestToast());
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        shadowOf(screen).clickMenuItem(R.id.action_open_in_browser);
        assertTrue(browser.filterEquals(shadowOf(app).getNextStartedActivity()));

        screen.onRefresh();
        // Refresh runs a javascript: reload through loadUrl, which is why it shows up as the last
        // loaded URL.
        assertEquals("javascript:window.location.reload( true )", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutUrlLoadsTheDefaultPage() {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals("https://www.site.example/", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
