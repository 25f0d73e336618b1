/*
 * Displays a single web page in a WebView inside a pull-to-refresh layout. A thin progress bar
 * tracks each load, and the back key steps through the WebView history. Page file inputs open a
 * system chooser, and the chosen files return to the page. onCreateView wires the WebView clients
 * and either loads the chosen URL or restores the history saved by onDestroyView. onRefresh
 * reloads the same URL with the default cache mode. Visibility hints hide or show the host
 * activity's menu view.
 */
package com.bridaria.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bridaria.R;
import com.bridaria.helpers.URLHelper;

import unnamed.AppUtils;
import unnamed.SharedState;

/**
 * Shows one web page in a WebView with pull-to-refresh. The page is the blog URL, unless
 * SharedState.blogLink holds a URL, which is used once instead.
 */
public class BlogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Spins from view creation until the first page starts loading.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private String url;
    /**
     * Mirrors the latest visibility hint, so onAttach can hide the host menu when the hint arrived
     * while no activity was attached.
     */
    public boolean menuHidden = false;
    /**
     * Null until the first onDestroyView; from then on each new view restores from it instead of
     * loading url.
     */
    private Bundle savedState;
    private ProgressBar progressBar;
    /**
     * The WebView's pending file-chooser callback; at most one is held, and it is set back to null
     * once answered.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    private ValueCallback<Uri> uploadCallback;

    public BlogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_blog, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        webView = (WebView) v.findViewById(R.id.webView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressWebView);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // A later load after the bar was hidden makes it visible again. For example,
                // progress 30 after a finished load shows the bar at 30, and progress 100 sets it
                // full and then hides it.
                if(newProgress < 100 && progressBar.getVisibility() == View.GONE){
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier request that is still pending is answered with null, so it is
                // completed before it is replaced.
                if(fileChooserCallback != null){
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }

                fileChooserCallback = filePathCallback;
                Intent i = fileChooserParams.createIntent();
                try {
                    // Request code 100 is the one onActivityResult matches to deliver the picked
                    // files to this callback.
                    startActivityForResult(i, 100);
                } catch (ActivityNotFoundException e) {
                    // With no chooser activity, the callback is dropped and false is returned,
                    // telling the WebView that no chooser was shown.
                    fileChooserCallback = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so each back press moves exactly one history step.
                // With no history, or for any other key, false lets the activity handle the event.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch(keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }

                }

                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Any page start stops the spinner, including links followed inside the page.
                swipeRefreshLayout.setRefreshing(false);

                // Tag requests from the app with a platform cookie
                CookieSyncManager syncManager = CookieSyncManager.createInstance(getActivity()
                        .getApplicationContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie(url, "cc_platform_cod=android;");
                syncManager.sync();
            }
        });

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        url = URLHelper.getBlogUrl();
        // Cached pages are used even when expired; the network is used only for pages not in the
        // cache. Refresh switches to the default mode, so expired pages are fetched again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // blogLink is cleared after it is read, so the next created view falls back to the blog
        // URL.
        if(!AppUtils.isBlank(SharedState.blogLink)){
            url = SharedState.blogLink;
            SharedState.blogLink = "";
        }

        // Replaces the whole user-agent string rather than appending to the default.
        webView.getSettings().setUserAgentString("cc_android");

        // First view: load url. Later views: restore the saved history, including the current
        // page.
        if(savedState == null){
            webView.loadUrl(url);
        }

        else{

            webView.restoreState(savedState);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Kept for the next view, which restores this history instead of loading url.
        savedState = new Bundle();
        // The WebView's back/forward list is written into a fresh Bundle each time the view is
        // destroyed.
        webView.saveState(savedState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On Lollipop and later, parseResult turns the chooser result into URIs, or null when the
        // pick was cancelled. Before Lollipop, request code 1 is matched against uploadCallback,
        // and any other code shows a failure toast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Uri[] results = null;
            if (requestCode == 100) {
                if (null == fileChooserCallback) return;
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                fileChooserCallback.onReceiveValue(results);
                fileChooserCallback = null;
            }
        }

        else{
            if (requestCode == 1) {
                if (null == uploadCallback) return;
                // Null when the pick was cancelled or returned no data; otherwise the single
                // chosen URI.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            } else
                Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRefresh() {
        if(AppUtils.isNetworkAvailable()){
            // LOAD_DEFAULT stays in effect for later navigation in this WebView; only a newly
            // created view sets LOAD_CACHE_ELSE_NETWORK again.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.loadUrl(url);
        }

        else{
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded even when no activity is attached yet, so onAttach can apply it.
        menuHidden = isVisibleToUser;
        if(getActivity() != null){
            if(isVisibleToUser) {
                // Visible means the view with id menu is hidden; not visible means it is shown
                // again.
                getActivity().findViewById(R.id.menu).setVisibility(View.GONE);
            }

            else getActivity().findViewById(R.id.menu).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(menuHidden){
            getActivity().findViewById(R.id.menu).setVisibility(View.GONE);
        }
    }

}
