/*
 * Shows a web page in a WebView under a toolbar and a banner ad, loading the intent's "url" extra,
 * or a fixed default address when that extra is absent. A WebChromeClient drives a progress bar,
 * and a key listener turns the back key into page-history navigation. Swipe-to-refresh reloads the
 * current page through JavaScript when the network is available. The options menu adds an action
 * that passes the page currently shown to an external viewer, after checking connectivity and that
 * some app can handle the intent.
 */
package com.bridaria.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;

import unnamed.AppUtils;

/**
 * Shows a web page in a webview and can open it in a browser
 */
public class WebViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Loaded once in onCreate with a plain ad request.
     */
    AdView adView;
    private WebView webView;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The lint suppression covers the setJavaScriptEnabled(true) call further down.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.WebViewActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Set up toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        webView = (WebView)findViewById(R.id.webview);
        progressBar = (ProgressBar)findViewById(R.id.progressBarWebView);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);
        // The refresh spinner colour is parsed from a hex string.
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#D5438C"));

        // url has no initial value; being final, it must be assigned exactly once by the if/else
        // below.
        final String defaultUrl = "https://www.site.example/", url;

        //Use default or custom URL based on intent
        Intent intent = getIntent();
        // The default is used only when the extra is absent, not when it is present.
        if(intent.hasExtra("url"))
            url = intent.getStringExtra("url");
        else
            url = defaultUrl;

        //Show book name as title
        if(intent.hasExtra("title"))
            getSupportActionBar().setTitle(intent.getStringExtra("title"));

        // Progress arrives as values from 0 to 100 while a page loads.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress){
                super.onProgressChanged(view, progress);

                //Show progressbar if page is not loaded
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                //Update current progress
                progressBar.setProgress(progress);

                //Hide progressbar if page is completely loaded
                if(progress == 100){
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        //Go back in webview history on back key
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled; the matching key-up returns false.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    WebView targetWebView = (WebView)v;
                    switch(keyCode){
                        case KeyEvent.KEYCODE_BACK:
                            // With history, the key goes back one page and is consumed. Otherwise
                            // false lets the activity handle back and leave.
                            if(targetWebView.canGoBack()){
                                targetWebView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        });

        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        //Disable zoom, enable javascript, storage API and app cache
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        //Add Controls
        webView.getSettings().setBuiltInZoomControls(true);

        //Use cached content when available, otherwise load from network
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //Load from URL
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        //Inflate menu
        getMenuInflater().inflate(R.menu.webview_menu, menu);

        // The inflated menu adds the "open in browser" action handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow calls onBackPressed directly, bypassing the WebView key listener,
                // so it leaves the activity rather than stepping back through page history.
                super.onBackPressed();

                break;
            case R.id.action_open_in_browser:
                if(AppUtils.isNetworkAvailable()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // getUrl() is the page currently shown, which may differ from the url first
                    // loaded after the user follows links.
                    browserIntent.setData(Uri.parse(webView.getUrl()));

                    // When canHandleIntent reports no handler, a toast is shown instead of
                    // starting the activity.
                    if(AppUtils.canHandleIntent(browserIntent)){
                        startActivity(browserIntent);
                    }else{
                        Toast.makeText(WebViewActivity.this, R.string.video_online_play_app_not_found, Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(WebViewActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }

                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        //Disable refreshing animation
        swipeRefreshLayout.setRefreshing(false);

        //Refresh browser if network is available else show toast
        if(AppUtils.isNetworkAvailable()){
            // Runs location.reload inside the current page, so the page the user navigated to is
            // refreshed, not the url passed in the intent.
            webView.loadUrl("javascript:window.location.reload( true )");
        }
        else{
            Toast.makeText(WebViewActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // Records the onResume time for app-start tracing before the superclass runs.
        AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.WebViewActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the onStart time for the same trace.
        AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.WebViewActivity");
        super.onStart();
    }
}
