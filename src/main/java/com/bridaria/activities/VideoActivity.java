/*
 * Shows one video's details beside a cued YouTube player, fills its stats and a list of suggested
 * videos from two JSON fetches, and lets the user queue or cancel a download through
 * DownloadManager. onCreate reads the intent, then calls initViews (which starts both fetches and
 * the first rewarded-ad load), showLoadingState and setupAds, initializes the player, and calls
 * setupListeners last. Both fetch replies reach onResult, which tells them apart by their JSON
 * "kind" field. Playback of videos found in adGate is held behind a rewarded ad through the
 * rewardEarned and adPending flags. Download state is kept in OfflineVideoStore and re-read by
 * refreshDownloadState after each change, on every resume and on each "video_list_modified"
 * broadcast.
 */
package com.bridaria.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;
import com.bridaria.adapters.VideoListAdapter;
import com.bridaria.helpers.URLHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ChannelMetaDatabase;
import unnamed.OfflineVideoStore;
import unnamed.UnlistedVideoStore;
import unnamed.PreferenceStore;
import unnamed.ActivityScopedHolder;
import unnamed.StringCallback;
import unnamed.VideoItem;
import unnamed.AppUtils;
import unnamed.AppConfig;
import unnamed.AppLog;
import unnamed.RoundedCornersTransform;
import unnamed.StoragePaths;

/**
 * Displays selected videos detail and allows for playback/download
 */
public class VideoActivity extends YouTubeBaseActivity implements StringCallback
{
    /**
     * Alias for this activity, so the anonymous listeners below can pass it as a Context without
     * writing VideoActivity.this.
     */
    VideoActivity activity = this;
    /**
     * Read once when the class loads and passed to every playerView.initialize call, both in
     * onCreate and in onResume.
     */
    public static final String apiKey = AppConfig.getYoutubeApiKey();
    /**
     * Shared instance taken from ActivityScopedHolder in initViews, which must run before setupAds
     * attaches its listener to it.
     */
    private RewardedVideoAd rewardedAd;

    /**
     * Static, so every VideoActivity instance sees the same player; each successful initialization
     * overwrites it, and onResume releases the held player before initializing again.
     */
    static YouTubePlayer player;

    YouTubePlayerView playerView;
    YouTubePlayer.OnInitializedListener playerInitListener;
    /**
     * Assigned after playerInitListener is built but only read inside onInitializationSuccess,
     * which runs after initialize is called at the end of that block, so it is set by then.
     */
    YouTubePlayer.PlaybackEventListener playerEventListener;
    VideoController bottomVideoController, topVideoController;
    OfflineVideoStore downloadDatabase;
    ChannelMetaDatabase channelStore;

    TextView titleView, viewCountView, likeCountView, dislikeCountView,
            descriptionView, publishedView, seeMoreView, channelView, subscribersView;

    RelativeLayout videoDetailsLayout, likeLayout, dislikeLayout,
            forwardLayout, saveLayout, subscriberLayout;

    ImageView saveImageView, thumbnailImageView;

    ProgressBar downloadProgressBar, detailsProgressBar;
    ListView videoListView;
    VideoListAdapter videoListAdapter;

    /**
     * description is filled by onResult; imageUrl and publishedAt come from the intent extras, are
     * stored with a new download row, and publishedAt is also shown formatted in onResult.
     */
    String description, imageUrl, publishedAt;

    /**
     * Start empty; initViews overwrites both from the intent, and a click on a suggested video
     * overwrites them again just before relaunching.
     */
    String videoId = "", videoTitle = "";
    /**
     * Backs videoListAdapter; onResult appends the items of each search reply to it.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();

    /**
     * 0 means not downloaded (the click starts a download), 1 in progress (progress bar shown, the
     * click offers to cancel), 2 downloaded (done icon shown, the click does nothing).
     */
    int downloadStatus = 0;
    /**
     * DownloadManager id: the intent extra (0 when absent) at first, then replaced by the value
     * stored in the database row or by the value enqueue returns; remove uses it to cancel.
     */
    long downloadId;
    NativeExpressAdView topAdView, bottomAdView;

    /**
     * Videos for which existsByVideoId is true get the rewarded-ad gate and share the app
     * recommendation text instead of their watch link.
     */
    UnlistedVideoStore adGate;
    InterstitialAd mInterstitialAd;

    /**
     * Saved in onPause, in milliseconds, and passed to cueVideo when the player is initialized
     * again.
     */
    int playbackPosition;
    DownloadManager downloadManager;

    /**
     * Created lazily by getVideoListReceiver, so the same object is registered in onResume and
     * unregistered in onPause; unregisterReceiver needs that same instance.
     */
    VideoListReceiver videoListReceiver;

    /**
     * Becomes true once the ad is watched, or at once in loadRewardedAd when the video is not
     * gated; after that playback is never paused.
     */
    private boolean rewardEarned = false;
    /**
     * True while an ad load should show itself on arrival; onRewardedVideoAdLoaded clears it
     * before showing, and the dialog sets it again when the ad is not ready.
     */
    private boolean adPending = true;
    /**
     * The first onResume follows onCreate, which has already started the player, so that one
     * resume skips initializing it again.
     */
    private boolean skipResume = true;

    /**
     * On activity creation this will control the flow of information
     * @param savedInstanceState The previous state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Records this activity's onCreate time for the Firebase Performance app-start trace,
        // before any setup work.
        AppStartTrace.setLauncherActivityOnCreateTime(this.getClass().getName());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        // Both extras are required; without them the activity finishes and the return skips
        // setupListeners, which would use views that were never looked up.
        if (intent.hasExtra("video_id") && intent.hasExtra("video_title"))
        {
            // Must run first: showLoadingState and setupAds use the views, rewardedAd and
            // mInterstitialAd that initViews assigns.
            initViews();
            showLoadingState();
            setupAds();

            playerInitListener = new YouTubePlayer.OnInitializedListener()
            {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer ytPlayer, boolean wasRestored)
                {
                    // Kept in the static field so onPause can read the position and onResume can
                    // release it.
                    player = ytPlayer;
                    player.setPlaybackEventListener(playerEventListener);

                    // load a video as a cue - no autoplay
                    player.cueVideo(videoId, playbackPosition);
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

                }
            };

            playerEventListener = new YouTubePlayer.PlaybackEventListener() {
                @Override
                public void onPlaying() {
                    // Pauses only while the video is locked and no automatic show is awaited;
                    // while adPending is true playback goes on, and the ad shows itself once it
                    // loads.
                    if (!rewardEarned) {
                        if (!adPending) {
                            player.pause();

                            AlertDialog.Builder builder;
                            // Uses the Material alert theme on Lollipop and newer and the default
                            // dialog theme below that.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(activity);
                            }
                            builder.setTitle("Watch Video")
                                    .setMessage("Please watch full ad to unlock video!")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // When no ad is ready yet, setting adPending makes
                                            // onRewardedVideoAdLoaded show it as soon as the load
                                            // completes, and in the meantime onPlaying no longer
                                            // pauses.
                                            if (rewardedAd.isLoaded()) {
                                                rewardedAd.show();
                                            } else {
                                                adPending = true; // keep waiting
                                            }
                                        }
                                    })
                                    .setIcon(getResources().getDrawable(R.drawable.ic_vector_videocam))
                                    .show();
                        }
                    }
                }
                @Override
                public void onPaused() { }
                @Override
                public void onStopped() { }
                @Override
                public void onBuffering(boolean isBuffering) { }
                @Override
                public void onSeekTo(int positionMillis) { }
            };
            playerView.initialize(apiKey, playerInitListener);
        } else {
            // no video id exists
            finish();
            return;
        }

        setupListeners();
    }

    /**
     * Attaches the rewarded-ad listener and loads the two native express ads and the interstitial;
     * rewardedAd, mInterstitialAd and both ad views must already be set by initViews.
     */
    private void setupAds() {
        /** load top and bottom video ads*/
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // Shows the ad by itself only once per wait: clearing adPending first means a
                // later load, such as the one after a close, waits for the next paused play and
                // its dialog.
                if (!rewardEarned) {
                    if (adPending) {
                        adPending = false; // mark as done
                        rewardedAd.show();
                    }
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Closed without a reward: a fresh ad is requested so the dialog has one to show
                // on the next play; once rewarded, nothing more is loaded.
                if (!rewardEarned) {
                    // start loading a new ad for next time
                    loadRewardedAd();
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                Toast.makeText(activity, getString(R.string.rewarded), Toast.LENGTH_LONG).show();
                // Stays true for the rest of this activity instance, so onPlaying stops pausing
                // and later closes no longer request ads.
                rewardEarned = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Requests a new ad on every failure; for a video that is not gated,
                // loadRewardedAd sets rewardEarned instead of loading.
                loadRewardedAd();
            }
        });

        AdRequest bottomAdRequest = new AdRequest.Builder().build();
        // The ad's video starts muted; the view is made visible only once onAdLoaded reports a
        // filled ad.
        VideoOptions bottomVideoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        bottomAdView.setVideoOptions(bottomVideoOptions);

        bottomVideoController = bottomAdView.getVideoController();
        bottomVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
        });

        bottomAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (bottomVideoController.hasVideoContent()) {

                }
                bottomAdView.setVisibility(View.VISIBLE);
            }
        });

        // The top ad below follows the same steps: muted video, visible only after it loads.
        bottomAdView.loadAd(bottomAdRequest);
        /** end of bottom video */

        /** setup top video ad*/
        AdRequest adRequest = new AdRequest.Builder().build();
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        topAdView.setVideoOptions(videoOptions);

        topVideoController = topAdView.getVideoController();
        topVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        topAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (topVideoController.hasVideoContent()) {

                }
                topAdView.setVisibility(View.VISIBLE);
            }
        });

        topAdView.loadAd(adRequest);

        // load the interstitial ad
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The listener is attached after the first loadAd; its close handler loads a fresh
        // interstitial for the next download and opens DownloadingActivity, so that screen opens
        // only after an interstitial was shown and closed.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // reload the interstitial for the next download
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

                //User redirected to downloads page after the ad
                Intent myIntent = new Intent(activity, DownloadingActivity.class);
                // Passes "VideoActivity" as class_unique_id.
                myIntent.putExtra("class_unique_id", VideoActivity.class.getSimpleName());
                activity.startActivity(myIntent);

            }
        });
    }

    /**
     * Initializes global views for use in the class
     */
    private void initViews()
    {
        // Created before loadRewardedAd below, which queries it for the current video.
        adGate = new UnlistedVideoStore(this);
        // Set first because loadRewardedAd and the URL builders below depend on it.
        videoId = getIntent().getStringExtra("video_id");

        // grab a ref to the shared rewarded video ad instance
        ActivityScopedHolder.getInstance().initRewardedAd(activity);
        rewardedAd = ActivityScopedHolder.getInstance().rewardedAd;
        // For a video that is not gated this sets rewardEarned at once, before the player exists,
        // so the first play is never paused.
        loadRewardedAd();  // only load if this video needs an unlock

        // create the interstitial ad
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getResources().getString(R.string.download_video_interstitial_video_ad_unit_id));

        topAdView = (NativeExpressAdView) findViewById(R.id.adViewAttached);
        bottomAdView = (NativeExpressAdView) findViewById(R.id.adView);

        String detailsUrl = URLHelper.getVideoDetailsUrl(videoId);
        String suggestedListUrl = URLHelper.getRandomOrderSearchUrl();
        // Both replies come back to onResult on this activity and are told apart by their "kind"
        // field, not by the order in which they arrive.
        AppUtils.fetchUrl(detailsUrl, 10000, this);
        AppUtils.fetchUrl(suggestedListUrl, 10000, this);  // for the video list below

        videoListView = (ListView) findViewById(R.id.videoListView);
        videoListAdapter = new VideoListAdapter(activity, 0, videos);
        videoListView.setAdapter(videoListAdapter);

        videoTitle = getIntent().getStringExtra("video_title");
        imageUrl = getIntent().getStringExtra("video_image_url"); //saved with the download as its cover
        publishedAt = getIntent().getStringExtra("video_published_at");
        // 0 when the extra is absent; refreshDownloadState replaces it with the stored id when a
        // database row exists.
        downloadId = getIntent().getLongExtra("video_download_id", 0);

        downloadDatabase = new OfflineVideoStore(this);
        channelStore = new ChannelMetaDatabase(this);

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        playerView = (YouTubePlayerView) findViewById(R.id.videoView);
        titleView = (TextView) findViewById(R.id.titleTextView);
        viewCountView = (TextView) findViewById(R.id.viewCountTextView);
        likeCountView = (TextView) findViewById(R.id.likeCountTextView);
        dislikeCountView = (TextView) findViewById(R.id.dislikeCountTextView);
        descriptionView = (TextView) findViewById(R.id.descriptionTextView);
        publishedView = (TextView) findViewById(R.id.publishedTextView);
        seeMoreView = (TextView) findViewById(R.id.seeMoreTextView);

        videoDetailsLayout = (RelativeLayout) findViewById(R.id.videoDetailsRelativeLayout);
        likeLayout = (RelativeLayout) findViewById(R.id.likeRelativeLayout);
        dislikeLayout = (RelativeLayout) findViewById(R.id.dislikeRelativeLayout);
        forwardLayout = (RelativeLayout) findViewById(R.id.forwardRelativeLayout);
        saveLayout = (RelativeLayout) findViewById(R.id.saveRelativeLayout);
        saveImageView = (ImageView) findViewById(R.id.saveImageView);

        AppLog.info("Going to initiaze");
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBarView);
        detailsProgressBar = (ProgressBar) findViewById(R.id.VideoDetailsProgressBar);

        thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
        channelView = (TextView) findViewById(R.id.channelTextView);
        subscribersView = (TextView) findViewById(R.id.subsTextView);

        subscriberLayout = (RelativeLayout) findViewById(R.id.subscriberRelativeLayout);
    }

    /**
     * Setups up actions to occur on click for views
     */
    private void setupListeners()
    {
        // Sets downloadStatus from the database before the save click listener below reads it.
        refreshDownloadState();

        // Gated videos share the app recommendation text with a store link; others share their own
        // watch URL under their title.
        if (adGate.existsByVideoId(videoId)) {
            String text = getString(R.string.recommend_message) + "https://play.google.com/store/apps/details?id=com.bridaria";
            AppUtils.setShareOnClick(forwardLayout, getString(R.string.app_name), text);
        } else {
            AppUtils.setShareOnClick(forwardLayout, videoTitle, URLHelper.getYoutubeWatchUrl(videoId));
        }

        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if download enabled
                if (PreferenceStore.hasKey("video_download_enabled") && PreferenceStore.getString("video_download_enabled").equals("0")) {
                    Toast.makeText(activity, getString(R.string.download_disable), Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.isNetworkAvailable()) {
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.hasStoragePermission()) {
                    // Nothing is downloaded on this click; the user has to tap again after
                    // granting permission.
                    AppUtils.requestStoragePermission(activity);
                } else {
                    String streamUrl = URLHelper.getVideoStreamUrl(videoId);
                    String contentLength = AppUtils.getContentLength(streamUrl);

                    // make sure the video is available using the ContentLength field.
                    if (contentLength.equals("0")) {
                        Toast.makeText(activity, activity.getString(R.string.video_not_available), Toast.LENGTH_LONG).show();
                    } else if (downloadStatus == 0) {
                        // show an interstitial if one is available
                        if (mInterstitialAd.isLoaded()) {
                            // download video still and show the interstitial at the same time
                            mInterstitialAd.show();
                        }

                        Uri uri = Uri.parse(streamUrl);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setTitle(videoTitle);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // The file name comes from AppUtils.toFileName(videoTitle), inside
                        // StoragePaths.appFolder in public external storage.
                        request.setDestinationInExternalPublicDir(StoragePaths.appFolder, AppUtils.toFileName(videoTitle));
                        request.allowScanningByMediaScanner();

                        downloadId = downloadManager.enqueue(request);

                        Intent intent = new Intent("new_audio_book_downloaded");
                        activity.sendBroadcast(intent);

                        // The row is stored with status 1, so the refresh swaps the save icon for
                        // the progress bar; the button only refreshes when the insert succeeds.
                        if (downloadDatabase.insertVideo(videoTitle, imageUrl, videoId, publishedAt, downloadId, 1)) {
                            // refresh the download button state
                            refreshDownloadState();
                        }

                    } else if (downloadStatus == 1) {
                        // Status 1 asks before cancelling; status 2 falls through with no action.
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.cancel_download_warning)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The DownloadManager entry is removed only when the
                                            // database row was deleted; the finally block
                                            // refreshes the button and broadcasts even when an
                                            // exception is thrown.
                                            if (downloadDatabase.deleteByVideoId(videoId)) {
                                                downloadManager.remove(downloadId);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            refreshDownloadState();

                                            Intent intent = new Intent("new_video_downloaded");
                                            activity.sendBroadcast(intent);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .setIcon(R.drawable.ic_vector_delete_grey)
                                .show();
                    }
                }
            }
        });

        seeMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the description and switches the label between see more and see less.
                if (descriptionView.getVisibility() == View.VISIBLE)
                {
                    descriptionView.setVisibility(View.GONE);
                    seeMoreView.setText(getString(R.string.see_more));
                }
                else
                {
                    descriptionView.setVisibility(View.VISIBLE);
                    seeMoreView.setText(getString(R.string.see_less));
                }
            }
        });

        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Offline, a toast is shown and the current video stays.
                if (AppUtils.isNetworkAvailable()) {
                    // Each field is read from the clicked item, whose download id and status are 0
                    // when it came from onResult, and carried into the new intent below.
                    videoId = ((VideoItem) parent.getItemAtPosition(position)).videoId;
                    videoTitle = ((VideoItem) parent.getItemAtPosition(position)).title;
                    imageUrl = ((VideoItem) parent.getItemAtPosition(position)).imageUrl;
                    publishedAt = ((VideoItem) parent.getItemAtPosition(position)).publishedAt;
                    downloadId = ((VideoItem) parent.getItemAtPosition(position)).downloadId;

                    // Fires another fetch for the picked video; its reply goes to this activity's
                    // onResult.
                    String url = URLHelper.getDataUrl(videoId, 3);
                    AppUtils.fetchUrl(url,10000, activity);

                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("video_id", videoId);
                    intent.putExtra("video_title", videoTitle);
                    intent.putExtra("video_image_url", imageUrl);
                    intent.putExtra("video_published_at", publishedAt);
                    intent.putExtra("video_download_id", downloadId);
                    // This instance finishes and a fresh VideoActivity starts with the picked
                    // item's extras, rather than reloading the page in place.
                    finish();
                    startActivity(intent);
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks the database to ensure that the download status reflects the current state
     */
    private void refreshDownloadState()
    {
        try {
            // Only the first matching row is read.
            Cursor cursor = downloadDatabase.findByVideoId(videoId);
            if (cursor.moveToNext()) {
                downloadStatus = cursor.getInt(cursor.getColumnIndex("download_status"));
                downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
            } else {
                // No row for this video means the default "download" state.
                downloadStatus = 0; // this will just be default "download" state unless in progress
            }
            cursor.close();
        } catch (Exception e) {
            // A failed query also falls back to status 0.
            downloadStatus = 0; // this will just be default "download" state unless in progress
        }

        // Status 1 shows the progress bar in place of the icon, 2 shows the downloaded icon, and
        // any other value shows the download icon.
        if (downloadStatus == 1) {
            saveImageView.setVisibility(View.INVISIBLE);
            downloadProgressBar.setVisibility(View.VISIBLE);
        } else if (downloadStatus == 2) {
            downloadProgressBar.setVisibility(View.INVISIBLE);
            saveImageView.setVisibility(View.VISIBLE);
            saveImageView.setImageResource(R.drawable.ic_vector_downloaded_grey);
        } else {
            downloadProgressBar.setVisibility(View.INVISIBLE);
            saveImageView.setVisibility(View.VISIBLE);
            saveImageView.setImageResource(R.drawable.ic_vector_download_grey);
        }
    }

    /**
     * Handles the response of a request to the youtube api
     * @param result The JSON response formatted as a string
     */
    @Override
    public void onResult(String result)
    {
        try
        {
            // Replies that are not valid JSON, or have no "kind", are dropped without any change
            // to the screen.
            if (AppUtils.isValidJson(result))
            {
                JSONObject resultObject = new JSONObject(result);
                if (resultObject.has("kind"))
                {
                    // The details request answers with videoListResponse and the suggestion
                    // request with searchListResponse; any other kind is ignored.
                    switch (resultObject.getString("kind"))
                    {
                        case "youtube#videoListResponse":
                            // The details and action buttons appear as soon as this reply arrives,
                            // even if it has no items.
                            showContentState();

                            if (resultObject.has("items"))
                            {
                                // Only the first item is read; any missing key throws, and the
                                // catch below stops filling the remaining views.
                                JSONObject statistics = resultObject.getJSONArray("items").getJSONObject(0).getJSONObject("statistics");
                                long viewCount = statistics.getLong("viewCount");
                                long likeCount = statistics.getLong("likeCount");
                                long dislikeCount = statistics.getLong("dislikeCount");

                                description = resultObject.getJSONArray("items").getJSONObject(0).getJSONObject("snippet").getString("description");

                                titleView.setText(videoTitle);
                                viewCountView.setText(AppUtils.formatNumber(viewCount) + " " + getResources().getString(R.string.views));
                                likeCountView.setText(AppUtils.formatNumber(likeCount) + "");
                                dislikeCountView.setText(AppUtils.formatNumber(dislikeCount) + "");

                                //Creating clickable links within the description text view
                                descriptionView.setSingleLine(false);
                                descriptionView.setText(description);
                                // Runs after setText so web URLs already in the text become
                                // clickable links.
                                Linkify.addLinks(descriptionView, Linkify.WEB_URLS);
                                descriptionView.setLinkTextColor(getResources().getColor(R.color.linkText));

                                //setup the publish date
                                publishedView.setText(getString(R.string.published) + " " + AppUtils.formatIsoDate(publishedAt));

                                //Setting the image for the channel
                                Picasso.with(activity)
                                        .load(channelStore.getMeta("image_url"))
                                        .placeholder(R.mipmap.ic_launcher)
                                        .transform(new RoundedCornersTransform(120, 4))
                                        .into(thumbnailImageView);

                                //setting the channel name
                                channelView.setText(channelStore.getMeta("title"));

                                // The stored count is a string, parsed as a double before
                                // formatting; the label follows with no space added.
                                subscribersView.setText(AppUtils.formatNumber(Double.parseDouble(channelStore.getMeta("subscribers"))) + getString(R.string.subscribers));
                            }
                            break;

                        case "youtube#searchListResponse":
                            if (resultObject.has("items"))
                            {
                                for (int i = 0; i < resultObject.getJSONArray("items").length(); i++)
                                {
                                    JSONObject thumbnails = resultObject.getJSONArray("items").getJSONObject(i).getJSONObject("snippet").getJSONObject("thumbnails");

                                    String imageUrl = thumbnails.getJSONObject("medium").getString("url");
                                    String title = resultObject.getJSONArray("items").getJSONObject(i).getJSONObject("snippet").getString("title");
                                    String publishedAt = resultObject.getJSONArray("items").getJSONObject(i).getJSONObject("snippet").getString("publishedAt");
                                    String videoId = resultObject.getJSONArray("items").getJSONObject(i).getJSONObject("id").getString("videoId");

                                    // Compares against the field, because the local videoId
                                    // shadows it, so the video on screen is left out of its own
                                    // suggestions.
                                    if (!this.videoId.equals(videoId)) {  // filter out the current video otherwise it would be included
                                        // Suggestions carry download status 0 and id 0L.
                                        videos.add(new VideoItem(imageUrl, title, publishedAt, videoId, 0, 0L));
                                    }
                                }
                                videoListAdapter.notifyDataSetChanged();

                                // dynamically set height of video list
                                ViewGroup.LayoutParams layoutParams = videoListView.getLayoutParams();
                                // Gives each row 100 dp converted to pixels, plus 0.5 to round;
                                // for example 5 items at density 2.0 gives 5 × 100 × 2 + 0.5 =
                                // 1000.5, so 1000 px.
                                layoutParams.height = (int) (videos.size() * 100 * getResources().getDisplayMetrics().density + 0.5f);
                                videoListView.setLayoutParams(layoutParams);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any JSON or parsing error is printed and swallowed, leaving whatever was already
            // set.
            e.printStackTrace();
        }
    }


    /**
     * Returns one receiver per activity, created on first use, so register and unregister work on
     * the same object.
     */
    public VideoActivity.VideoListReceiver getVideoListReceiver()
    {
        if (videoListReceiver == null)
        {
            videoListReceiver = new VideoActivity.VideoListReceiver();
        }

        return videoListReceiver;
    }

    /**
     * Not calling super also means the views' own state is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // the instance state is intentionally not saved
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Function code to run upon returning to the class (e.g if device currently running the class goes to sleep and the wakes up)
     */
    @Override
    public void onResume()
    {
        // Records this activity's resume time for the app-start trace.
        AppStartTrace.setLauncherActivityOnResumeTime(this.getClass().getName());

        super.onResume();

        // Registered on every resume and paired with the unregister in onPause.
        this.registerReceiver(getVideoListReceiver(), new IntentFilter("video_list_modified"));
        // The download may have finished or been removed while the activity was paused.
        refreshDownloadState();

        // Later resumes release the old player and initialize again; onInitializationSuccess then
        // cues the video at the saved playbackPosition.
        if(skipResume) {
            skipResume = false;  // only skip for the first resume
        } else {
            if(player != null) {
                player.release();
            }
            playerView.initialize(apiKey, playerInitListener);
        }
    }

    /**
     * Function code to run upon leaving the class (e.g. user presses home button)
     */
    @Override
    public void onPause() {
        super.onPause();
        // Must be the same receiver instance that onResume registered.
        this.unregisterReceiver(getVideoListReceiver());
        // get the playback position to resume from
        try {
            // If the player has not initialized yet, the exception is caught and playbackPosition
            // keeps its earlier value.
            playbackPosition = player.getCurrentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Upon calling this the views will be hidden from the user and the loading wheel will be shown
     */
    private void showLoadingState()
    {
        // Hides the stats, the action buttons, the date, the see more label and the channel row;
        // showContentState shows exactly the same views again.
        detailsProgressBar.setVisibility(View.VISIBLE);
        viewCountView.setVisibility(View.GONE);
        likeLayout.setVisibility(View.GONE);
        dislikeLayout.setVisibility(View.GONE);
        forwardLayout.setVisibility(View.GONE);
        saveLayout.setVisibility(View.GONE);
        publishedView.setVisibility(View.GONE);
        seeMoreView.setVisibility(View.GONE);
        subscriberLayout.setVisibility(View.GONE);
    }

    /**
     * Upon calling this the views will be displayed to the user and the loading wheel will be hidden
     */
    private void showContentState()
    {
        detailsProgressBar.setVisibility(View.GONE);
        viewCountView.setVisibility(View.VISIBLE);
        likeLayout.setVisibility(View.VISIBLE);
        dislikeLayout.setVisibility(View.VISIBLE);
        forwardLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.VISIBLE);
        publishedView.setVisibility(View.VISIBLE);
        seeMoreView.setVisibility(View.VISIBLE);
        subscriberLayout.setVisibility(View.VISIBLE);
    }

    //Broadcast receiver invoked when the video list is modified and therefore the download state needs to be updated
    public class VideoListReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Re-reads this video's download state and redraws the suggestion list after another
            // screen changes the store.
            refreshDownloadState();
            videoListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        // Records this activity's start time for the app-start trace.
        AppStartTrace.setLauncherActivityOnStartTime(this.getClass().getName());

        super.onStart();
    }

    private void loadRewardedAd() {
        // A gated video requests an ad with the download rewarded unit id; any other video is
        // unlocked at once, and onRewardedVideoAdClosed and the failure retry then stop requesting
        // ads.
        if(adGate.existsByVideoId(videoId)) {
            rewardedAd.loadAd(activity.getString(R.string.download_rewarded_video_ad_unit_id),
                    new AdRequest.Builder().build());
        } else {
            rewardEarned = true; // consider the video page unlocked since the ad was never loaded
        }
    }

}
