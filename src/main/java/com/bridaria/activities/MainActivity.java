/*
 * Hosts the app's tabbed home screen, a banner ad, and a floating menu for feedback, about and
 * share. onCreate subscribes to messaging topics, initialises PreferenceStore and AppConfig when
 * they have no context yet, and builds tabs whose set depends on stored feature flags. It then
 * reads "content_type" from the launch intent to jump to a tab, open a recommendation or open a
 * link. FragmentAdapter keeps fragments and titles in parallel lists, and tab lookup goes through
 * the titles list. Tab mode switches between fixed and scrollable by screen width, both at
 * creation and on configuration change.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;
import com.bridaria.fragments.AudioBookFragment;
import com.bridaria.fragments.BlogFragment;
import com.bridaria.fragments.HomeFragment;
import com.bridaria.fragments.OfflineFragment;
import com.bridaria.fragments.RecommendationFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.PreferenceStore;
import unnamed.SharedState;
import unnamed.BackPressListener;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Width threshold in dp: 450 or more gives fixed tabs, anything narrower scrolls, e.g. 411 dp
     * scrolls and 600 dp is fixed.
     */
    final float tabModeWidth = 450;
    TextView maintenanceTextView;
    AdView adView;
    RelativeLayout adContainer;
    TextView closeAdTextView;
    /**
     * Tracks whether the banner is shown; flipped on each tap of closeAdTextView.
     */
    Boolean adVisible = true;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FloatingActionMenu floatingMenu;
    private FloatingActionButton askButton, reportButton, aboutButton, shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.MainActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Topic registration; failures are ignored
        try {
            // Any exception from subscribing or from reading AppConfig is swallowed, so the rest
            // of the screen still loads.
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/bridaria");
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/videos");
            if (AppConfig.getDev().equals("1")) {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/bridaria-dev");
            }
        } catch (Exception ignored) {
        }

        // Each store is initialised only when it has no context yet, so later creations keep the
        // existing one.
        if (PreferenceStore.getContext() == null) {
            PreferenceStore.init(this);
        }

        if (AppConfig.getContext() == null) {
            AppConfig.init(this);
        }

        // SDK_INT above 9; permitting everything on this thread lets disk and network calls run
        // there without StrictMode penalties.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        AppUtils.requestStoragePermission(this);

        maintenanceTextView = (TextView) findViewById(R.id.app_under_maintains_textView);
        // hasKey is checked first so equals is never called on a missing value.
        if (PreferenceStore.hasKey("app_under_maintains") && PreferenceStore.getString("app_under_maintains").equals("1")) {
            maintenanceTextView.setVisibility(View.VISIBLE);
        }

        closeAdTextView = (TextView) findViewById(R.id.closeAd);
        closeAdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText replaces the whole label on each toggle, so the appreciation suffix
                // below is appended again after every switch rather than piling up.
                if (adVisible) {
                    closeAdTextView.setText(R.string.show_ad);
                    adView.setVisibility(View.GONE);
                } else {
                    closeAdTextView.setText(R.string.close_ad);
                    adView.setVisibility(View.VISIBLE);
                }
                adVisible = !adVisible;
                if (PreferenceStore.getString("ad_message_enabled") != null && PreferenceStore.getString("ad_message_enabled").equals("1")) {
                    closeAdTextView.setText(closeAdTextView.getText() + " " + getString(R.string.appreciate_ad));
                }
            }
        });
        // Adds the same suffix to the starting label, once, at creation.
        if (PreferenceStore.getString("ad_message_enabled") != null && PreferenceStore.getString("ad_message_enabled").equals("1")) {
            closeAdTextView.setText(closeAdTextView.getText() + " " + getString(R.string.appreciate_ad));
        }

        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        adView = (AdView) findViewById(R.id.adView);
        // The container keeps its layout visibility until the first ad loads, then is shown.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Must run before the intent handling below, which reads the adapter's titles.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        floatingMenu = (FloatingActionMenu) findViewById(R.id.menu);
        floatingMenu.setClosedOnTouchOutside(true);
        askButton = (FloatingActionButton) findViewById(R.id.ask);
        askButton.setOnClickListener(this);
        reportButton = (FloatingActionButton) findViewById(R.id.report);
        reportButton.setOnClickListener(this);
        aboutButton = (FloatingActionButton) findViewById(R.id.about);
        aboutButton.setOnClickListener(this);
        shareButton = (FloatingActionButton) findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        // Uses the tabModeWidth threshold; onConfigurationChanged repeats the same check.
        if (AppUtils.getScreenWidthDp() >= tabModeWidth) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        Intent intent = getIntent();
        // Each case finds its tab by title; if that tab is turned off by its flag, indexOf returns
        // -1, which ViewPager treats as the first tab.
        if (intent.hasExtra("content_type") && intent.getStringExtra("content_type") != null) {
            List<String> titles = ((FragmentAdapter) viewPager.getAdapter()).titles;
            switch (intent.getStringExtra("content_type")) {
                case "blog":
                    // Stores the link in shared static state for other code to read.
                    SharedState.blogLink = intent.getStringExtra("extra_text");
                    // Tabs are found by title, as their positions shift with the flags.
                    viewPager.setCurrentItem(titles.indexOf(getString(R.string.blog_tab)), true);
                    break;
                case "recommendation":
                    viewPager.setCurrentItem(titles.indexOf(getString(R.string.recommendation_tab)), true);
                    // 0 doubles as "absent": a missing extra or an id of 0 opens no detail screen.
                    int recommendationRemoteId = intent.getIntExtra("remote_id", 0);
                    if (recommendationRemoteId != 0) {
                        Intent recommendationInfoActivity = new Intent(MainActivity.this, RecommendationInfoActivity.class);
                        recommendationInfoActivity.putExtra("recommendation_remote_id", recommendationRemoteId);
                        startActivity(recommendationInfoActivity);
                    }
                    break;
                case "book":
                    viewPager.setCurrentItem(titles.indexOf(getString(R.string.audio_book_tab)), true);
                    break;
                case "link":
                    String link = intent.getStringExtra("extra_text");
                    if (URLUtil.isValidUrl(link)) {
                        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        if (AppUtils.canHandleIntent(openLinkIntent)) {
                            startActivity(openLinkIntent);
                        }
                    } else if (link != null && !link.startsWith("http://") && !link.startsWith("https://")) {
                        String otherLink = "http://" + link;
                        if (URLUtil.isValidUrl(otherLink)) {
                            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(otherLink));
                            if (AppUtils.canHandleIntent(openLinkIntent)) {
                                startActivity(openLinkIntent);
                            }
                        }
                    }
                    break;
                default:
                    break;

            }
        }

    }

    private void setupViewPager(ViewPager viewPager) {

        // Home always comes first; the other tabs follow in this fixed order, each added only when
        // its flag is stored as "1".
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
        adapter.addFragment(new HomeFragment(), getResources().getString(R.string.home_tab));
        if (PreferenceStore.hasKey("video_download_enabled") && PreferenceStore.getString("video_download_enabled").equals("1")) {
            adapter.addFragment(new OfflineFragment(), getResources().getString(R.string.offline_tab));
        }
        if (PreferenceStore.hasKey("blog_enabled") && PreferenceStore.getString("blog_enabled").equals("1")) {
            adapter.addFragment(new BlogFragment(), getResources().getString(R.string.blog_tab));
        }
        if (PreferenceStore.hasKey("recommendation_enabled") && PreferenceStore.getString("recommendation_enabled").equals("1")) {
            adapter.addFragment(new RecommendationFragment(), getResources().getString(R.string.recommendation_tab));
        }
        if (PreferenceStore.hasKey("audio_books_enabled") && PreferenceStore.getString("audio_books_enabled").equals("1")) {
            adapter.addFragment(new AudioBookFragment(), getResources().getString(R.string.audio_book_tab));
        }
        viewPager.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        // Back is passed to every fragment implementing BackPressListener; super is never called,
        // so back never closes this activity by itself.
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        if (allFragments != null) {
            for (Fragment fragment : allFragments) {
                if (fragment instanceof BackPressListener) {
                    ((BackPressListener) fragment).onBackPressed();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Built for every click, though only the ask and report buttons use it.
        Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
        switch (view.getId()) {
            case R.id.ask:
                feedbackIntent.putExtra("type", "ask");
                startActivity(feedbackIntent);
                break;
            case R.id.report:
                feedbackIntent.putExtra("type", "report");
                startActivity(feedbackIntent);
                break;
            case R.id.about:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.share:
                // AppUtils.setShareOnClick is given the share button, and performClick then fires
                // that button's current listener at once.
                String shareMessage = getString(R.string.recommend_message) + "https://play.google.com/store/apps/details?id=com.bridaria";
                AppUtils.setShareOnClick(shareButton, getString(R.string.app_name), shareMessage);
                shareButton.performClick();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the menu without animation so it is not still open when the user returns.
        if (floatingMenu.isOpened()) {
            floatingMenu.close(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the width check from onCreate so the tab mode follows the new screen width.
        if (AppUtils.getScreenWidthDp() >= tabModeWidth) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.MainActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.MainActivity");
        super.onStart();
    }

    /**
     * Keeps fragments and titles in two lists with matching indices; addFragment appends to both,
     * so titles.get(i) is the title of getItem(i). All fragments are created up front by
     * setupViewPager.
     */
    class FragmentAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        /**
         * Read directly by onCreate to map a tab title to its position.
         */
        private final List<String> titles = new ArrayList<>();

        public FragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }
}
