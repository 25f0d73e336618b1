/*
 * Tests the blog fragment's WebView by reading Robolectric's record of the last URL it loaded.
 * open() attaches a new fragment to a new activity, and loaded() reads the URL back from the
 * fragment's view. SharedState.blogLink is static state shared with the fragment. The first test
 * shows that a link set there is loaded by the next fragment only, and that later fragments load
 * the blog tag page. Refresh goes back to that page when online and leaves the current page when
 * offline.
 */
package com.bridaria.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.SharedState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlogFragmentTest extends AppTest {

    private static final String BLOG = "https://www.videoapp.example/tag/blog/";

    /**
     * commitNow runs the transaction before returning, so getView() is already non-null for the
     * caller; every call builds a separate activity and fragment.
     */
    private BlogFragment open() {
        BlogFragment blog = new BlogFragment();
        Robolectric.buildActivity(AppCompatActivity.class).setup().get()
                .getSupportFragmentManager().beginTransaction().add(android.R.id.content, blog).commitNow();
        return blog;
    }

    /**
     * Reads Robolectric's recorded last URL rather than anything rendered, so it reflects only
     * loadUrl calls made on this WebView.
     */
    private static String loaded(BlogFragment blog) {
        return shadowOf((WebView) blog.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void notificationLinkOnceThenBlogUrlAndRefreshReloadsIt() {
        SharedState.blogLink = "https://www.videoapp.example/blog/post-7/";
        assertEquals("https://www.videoapp.example/blog/post-7/", loaded(open()));
        // The first fragment consumed the link, so this second one falls back to BLOG; the link
        // applies once.
        BlogFragment blog = open();
        assertEquals(BLOG, loaded(blog));

        ((WebView) blog.getView().findViewById(R.id.webView)).loadUrl("https://www.videoapp.example/blog/post-8/");
        // The WebView is on post-8, yet refresh loads BLOG again, not the current page.
        blog.onRefresh();
        assertEquals(BLOG, loaded(blog));
        // a refresh fetches again what the cache holds but has expired
        assertEquals(WebSettings.LOAD_DEFAULT, ((WebView) blog.getView().findViewById(R.id.webView)).getSettings().getCacheMode());

        // With no active network the refresh is expected to toast no_internet and load nothing, so
        // post-8 stays the last loaded URL.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((WebView) blog.getView().findViewById(R.id.webView)).loadUrl("https://www.videoapp.example/blog/post-8/");
        blog.onRefresh();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.videoapp.example/blog/post-8/", loaded(blog));
    }

    @Test
    public void aRecreatedViewKeepsTheHistory() {
        SharedState.blogLink = "https://www.videoapp.example/blog/post-7/";
        BlogFragment blog = open();
        // the pages a user opened in the blog, as a WebView records them
        shadowOf((WebView) blog.getView().findViewById(R.id.webView)).pushEntryToHistory("https://www.videoapp.example/blog/post-7/");
        shadowOf((WebView) blog.getView().findViewById(R.id.webView)).pushEntryToHistory("https://www.videoapp.example/blog/post-9/");
        // Detaching and re-attaching destroys and rebuilds the fragment's view; the checks below
        // expect the rebuilt WebView to be on post-9 with post-7 still behind it.
        blog.getFragmentManager().beginTransaction().detach(blog).commitNow();
        blog.getFragmentManager().beginTransaction().attach(blog).commitNow();
        assertEquals("https://www.videoapp.example/blog/post-9/", loaded(blog));
        assertTrue(((WebView) blog.getView().findViewById(R.id.webView)).canGoBack());
    }
}
