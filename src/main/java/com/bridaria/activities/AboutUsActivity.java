/*
 * Shows a channel's details and a set of configured links, reading the details from a local
 * key-value store (ChannelMetaDatabase) rather than straight from the network. onCreate wires the
 * views, shows what is already stored and hides link rows that lack configuration. A
 * pull-to-refresh calls AppUtils.fetchUrl with this activity as the callback. onResult parses the
 * reply into the channel fields, saveChannelData writes each field under a fixed key, and
 * displayChannelData then reads the keys back and fills the screen. The channel fields are shared
 * by these three methods, and the store is created lazily by whichever of save or display runs
 * first.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;
import com.bridaria.helpers.URLHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChannelMetaDatabase;
import unnamed.StringCallback;
import unnamed.AppUtils;
import unnamed.AppConfig;

public class AboutUsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, StringCallback {

    /**
     * Filled by displayChannelData (description, joined, views, subscribers, email) and by
     * updateSocialLinks (the underlined link names).
     */
    TextView descriptionTextView, joinedTextView, viewsTextView, subscribersTextView, emailTextView,
            youtubeNameTextView, fbNameTextView, twitterNameTextView, instagramNameTextView,
            googlePlusNameTextView, snapchatNameTextView, tumblrNameTextView;
    /**
     * One row per contact link; a row is hidden when its configuration is blank, otherwise tapping
     * it opens the configured address.
     */
    RelativeLayout emailContainer, youtubeContainer, fbContainer, twitterContainer, instagramContainer, googlePlusContainer, snapchatContainer, tumblrContainer;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until saveChannelData or displayChannelData first needs it; both create it on demand.
     */
    ChannelMetaDatabase channelStore;
    /**
     * Written by onResult and by displayChannelData, read by saveChannelData. Only title,
     * description, joined date, views and subscribers are shown here; the other fields are only
     * stored.
     */
    String channelId, channelTitle, thumbnailUrl, channelDescription, publishedAt, viewCount, subscriberCount, videoCount, customUrl, country;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override reports its timing to AppStartTrace before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.AboutUsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // bindViews must run before displayChannelData, which touches swipeRefreshLayout and the
        // text views and would hit null fields otherwise.
        bindViews();
        displayChannelData();
        // Runs once per creation, so rows it hides stay hidden for the life of the activity.
        updateSocialLinks();

    }

    @Override
    public void onResult(String result) {
        try {
            // Only a parsed channel is saved, and saving shows it. A reply without items, or one
            // that fails to parse, only shows what is stored. Either way the refresh spinner is
            // stopped.
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("items")){
                JSONArray itemsArray = jsonObject.getJSONArray("items");
                // Only the first channel is used; an empty "items" array throws here, and the
                // catch falls through to showing stored data.
                JSONObject items = itemsArray.getJSONObject(0);
                if (items.has("snippet")) {
                    JSONObject snippet = items.getJSONObject("snippet");
                    // "country" and "customUrl" are optional and read as empty when missing.
                    // Every getString below throws if its key is missing. Fields assigned before
                    // the failing key keep their new values, the rest keep their old ones, and
                    // the statistics block is skipped.
                    channelId = items.getString("id");
                    channelTitle = snippet.getString("title");
                    thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                    country = snippet.optString("country");
                    channelDescription = snippet.getString("description");
                    publishedAt = snippet.getString("publishedAt");
                    customUrl = snippet.optString("customUrl");
                }
                if (items.has("statistics")) {
                    JSONObject statistics = items.getJSONObject("statistics");
                    viewCount = statistics.getString("viewCount");
                    subscriberCount = statistics.getString("subscriberCount");
                    videoCount = statistics.getString("videoCount");
                }
                // saveChannelData already ends by displaying, so returning here keeps the screen
                // from being filled twice.
                saveChannelData();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        displayChannelData();

    }

    public void saveChannelData(){
        try {

            // onResult can run before displayChannelData has created the store, so it is created
            // here too.
            if (channelStore == null) {
                channelStore = new ChannelMetaDatabase(AboutUsActivity.this);
            }

            // "value" and "key" are passed through to updateMeta as the names of the field to set
            // and the field to match; insertMeta takes only the key and the data.
            saveSetting("value", channelId, "key", "channel_id");
            saveSetting("value", channelTitle, "key", "title");
            saveSetting("value", thumbnailUrl, "key", "image_url");
            saveSetting("value", channelDescription, "key", "description");
            saveSetting("value", viewCount, "key", "views");
            saveSetting("value", subscriberCount, "key", "subscribers");
            saveSetting("value", publishedAt, "key", "joined");
            saveSetting("value", videoCount, "key", "videos_count");
            saveSetting("value", customUrl, "key", "custom_url");
            saveSetting("value", country, "key", "country_code");

        } catch (Exception ex) {
            swipeRefreshLayout.setRefreshing(false);
            ex.printStackTrace();
        }

        // The screen is refilled from the store, not from the parsed fields, so only what was
        // saved appears.
        displayChannelData();
    }

    // Updates the stored entry for the key, or inserts it when it does not exist yet.
    public void saveSetting(String valueName, String valueData, String findName, String findData) {
        if (channelStore.hasMeta(findData)) {
            channelStore.updateMeta(valueName, valueData, findName, findData);
        } else {
            channelStore.insertMeta(findData, valueData);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void displayChannelData() {
        // Stopped before anything that can throw, so a failed display still ends the refresh
        // animation.
        swipeRefreshLayout.setRefreshing(false);
        if (channelStore == null) {
            channelStore = new ChannelMetaDatabase(AboutUsActivity.this);
        }
        try {
            // A configured app name overrides the stored channel title in the toolbar.
            if (AppUtils.isBlank(AppConfig.getAppName())){
                channelTitle = channelStore.getMeta("title");
            } else {
                channelTitle = AppConfig.getAppName();
            }
            emailTextView.setText(AppConfig.getEmail());
            // Reading these back overwrites the fields onResult set, keeping them in step with the
            // store.
            channelDescription = channelStore.getMeta("description");
            publishedAt = channelStore.getMeta("joined");
            viewCount = channelStore.getMeta("views");
            subscriberCount = channelStore.getMeta("subscribers");
            getSupportActionBar().setTitle(channelTitle);
            descriptionTextView.setText(channelDescription);
            // Shows the joined string resource followed by the stored ISO date as reformatted by
            // AppUtils.formatIsoDate.
            joinedTextView.setText(getResources().getString(R.string.joined) +
                    AppUtils.formatIsoDate(publishedAt));
            // Double.parseDouble throws on a stored value that is not a number, for example before
            // the first successful refresh. The exception is caught below, so the views line and
            // the subscribers line stay unchanged. With "12345" stored, the number becomes
            // 12345.0, goes through AppUtils.formatNumber and is wrapped in bold before the views
            // string resource.
            viewsTextView.setText(Html.fromHtml("<b>" + AppUtils.formatNumber(Double.parseDouble(viewCount)) + "</b>"
                    + getResources().getString(R.string.views)));
            subscribersTextView.setText(Html.fromHtml("<b>" + AppUtils.formatNumber(Double.parseDouble(subscriberCount)) + "</b>"
                    + getResources().getString(R.string.subscribers)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateSocialLinks(){
        // The email row needs only an address. Each other row needs both a display name and an
        // address.
        if(AppUtils.isBlank(AppConfig.getEmail())){
            emailContainer.setVisibility(View.GONE);
        }
        // With a YouTube name set but no address, the row is hidden, because a tap would have
        // nowhere to go.
        if (AppUtils.isBlank(AppConfig.getYoutube()) || AppUtils.isBlank(AppConfig.getYoutubeAddress())) {
            youtubeContainer.setVisibility(View.GONE);
        } else {
            youtubeNameTextView.setText(AppUtils.underline(AppConfig.getYoutube()));
        }
        if (AppUtils.isBlank(AppConfig.getFacebook()) || AppUtils.isBlank(AppConfig.getFacebookAddress())) {
            fbContainer.setVisibility(View.GONE);
        } else {
            fbNameTextView.setText(AppUtils.underline(AppConfig.getFacebook()));
        }
        if (AppUtils.isBlank(AppConfig.getTwitter()) || AppUtils.isBlank(AppConfig.getTwitterAddress())) {
            twitterContainer.setVisibility(View.GONE);
        } else {
            twitterNameTextView.setText(AppUtils.underline(AppConfig.getTwitter()));
        }
        if (AppUtils.isBlank(AppConfig.getInstagram()) || AppUtils.isBlank(AppConfig.getInstagramAddress())) {
            instagramContainer.setVisibility(View.GONE);
        } else {
            instagramNameTextView.setText(AppUtils.underline(AppConfig.getInstagram()));
        }
        if (AppUtils.isBlank(AppConfig.getGooglePlus()) || AppUtils.isBlank(AppConfig.getGooglePlusAddress())) {
            googlePlusContainer.setVisibility(View.GONE);
        } else {
            googlePlusNameTextView.setText(AppUtils.underline(AppConfig.getGooglePlus()));
        }
        if (AppUtils.isBlank(AppConfig.getSnapchat()) || AppUtils.isBlank(AppConfig.getSnapchatAddress())) {
            snapchatContainer.setVisibility(View.GONE);
        } else {
            snapchatNameTextView.setText(AppUtils.underline(AppConfig.getSnapchat()));
        }
        if (AppUtils.isBlank(AppConfig.getTumblr()) || AppUtils.isBlank(AppConfig.getTumblrAddress())) {
            tumblrContainer.setVisibility(View.GONE);
        } else {
            tumblrNameTextView.setText(AppUtils.underline(AppConfig.getTumblr()));
        }
    }

    /**
     * Looks up every view this screen uses, then registers this activity as the click and refresh
     * listener. The views must exist in R.layout.activity_about_us, since no lookup is checked for
     * null.
     */
    public void bindViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        descriptionTextView = (TextView) findViewById(R.id.aboutDescriptionTextView);
        joinedTextView = (TextView) findViewById(R.id.aboutJoinedTextView);
        viewsTextView = (TextView) findViewById(R.id.viewsTextView);
        subscribersTextView = (TextView) findViewById(R.id.subscribersTextView);
        emailTextView = (TextView) findViewById(R.id.emailTextView);
        youtubeNameTextView = (TextView) findViewById(R.id.youtube_name);
        fbNameTextView = (TextView) findViewById(R.id.fb_name);
        twitterNameTextView = (TextView) findViewById(R.id.twitter_name);
        instagramNameTextView = (TextView) findViewById(R.id.instagram_name);
        googlePlusNameTextView = (TextView) findViewById(R.id.google_plus_name);
        snapchatNameTextView = (TextView) findViewById(R.id.snapchat_name);
        tumblrNameTextView = (TextView) findViewById(R.id.tumblr_name);
        emailContainer = (RelativeLayout) findViewById(R.id.email_container);
        youtubeContainer = (RelativeLayout) findViewById(R.id.youtube_container);
        fbContainer = (RelativeLayout) findViewById(R.id.fb_container);
        twitterContainer = (RelativeLayout) findViewById(R.id.twitter_container);
        instagramContainer = (RelativeLayout) findViewById(R.id.instagram_container);
        googlePlusContainer = (RelativeLayout) findViewById(R.id.google_plus_container);
        snapchatContainer = (RelativeLayout) findViewById(R.id.snapchat_container);
        tumblrContainer = (RelativeLayout) findViewById(R.id.tumblr_container);

        youtubeContainer.setOnClickListener(this);
        fbContainer.setOnClickListener(this);
        twitterContainer.setOnClickListener(this);
        instagramContainer.setOnClickListener(this);
        googlePlusContainer.setOnClickListener(this);
        snapchatContainer.setOnClickListener(this);
        tumblrContainer.setOnClickListener(this);
        // For email, the text view is clickable rather than its container, so a tap elsewhere in
        // the email row does nothing.
        emailTextView.setOnClickListener(this);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every tap, the email tap included, is refused with a toast while AppUtils reports no
        // network.
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(AboutUsActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        } else {
            // A single intent is built up front. Each link case puts its configured address under
            // "url" before starting it, and the email case does not use it.
            Intent i = new Intent(AboutUsActivity.this, WebViewActivity.class);
            switch (v.getId()) {
                case R.id.youtube_container:
                    i.putExtra("url", AppConfig.getYoutubeAddress());
                    startActivity(i);
                    break;
                case R.id.fb_container:
                    i.putExtra("url", AppConfig.getFacebookAddress());
                    startActivity(i);
                    break;
                case R.id.twitter_container:
                    i.putExtra("url", AppConfig.getTwitterAddress());
                    startActivity(i);
                    break;
                case R.id.instagram_container:
                    i.putExtra("url", AppConfig.getInstagramAddress());
                    startActivity(i);
                    break;
                case R.id.google_plus_container:
                    i.putExtra("url", AppConfig.getGooglePlusAddress());
                    startActivity(i);
                    break;
                case R.id.snapchat_container:
                    i.putExtra("url", AppConfig.getSnapchatAddress());
                    startActivity(i);
                    break;
                case R.id.tumblr_container:
                    i.putExtra("url", AppConfig.getTumblrAddress());
                    startActivity(i);
                    break;
                case R.id.emailTextView:
                    // Email uses its own ACTION_SEND intent with the configured address as
                    // recipient. The chooser opens only when AppUtils.canHandleIntent accepts the
                    // intent; otherwise the tap does nothing.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {AppConfig.getEmail()});
                    if(AppUtils.canHandleIntent(emailIntent)){
                        startActivity(Intent.createChooser(emailIntent, ""));
                    }
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // The reply arrives in onResult, which stops the spinner through displayChannelData.
        if (AppUtils.isNetworkAvailable()) {
            AppUtils.fetchUrl(URLHelper.getChannelUrl(), 10000, this);
        } else {
            // No fetch is made in this branch, so no callback will come; the spinner has to be
            // stopped here.
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.AboutUsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.AboutUsActivity");
        super.onStart();
    }
}
