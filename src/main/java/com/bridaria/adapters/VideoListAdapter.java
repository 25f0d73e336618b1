/*
 * Builds the rows of a video list, showing each video's thumbnail, title, date and stored download
 * state, and lets the user start, cancel or share each one. Tapping the status icon reads the
 * video's record in the offline store. With no record it queues a system download, stores the
 * record with status 1 and opens DownloadingActivity; with status 1 it removes the download. A
 * rewarded ad shared through ActivityScopedHolder is shown after a download starts, and its
 * listener cancels that download when the ad closes without onRewarded having set
 * DownloadingActivity.adFinished. The nested receiver handles system download broadcasts, setting
 * status 2 or deleting the record, then broadcasting list-refresh intents.
 */
package com.bridaria.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.bridaria.R;
import com.bridaria.activities.DownloadingActivity;
import com.bridaria.helpers.URLHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

import unnamed.ActivityScopedHolder;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.OfflineVideoStore;
import unnamed.PreferenceStore;
import unnamed.ProgressItemHolder;
import unnamed.StoragePaths;
import unnamed.StringCallback;
import unnamed.UnlistedVideoStore;
import unnamed.VideoItem;

public class VideoListAdapter extends ArrayAdapter<VideoItem> implements StringCallback {

    Activity activity;
    OfflineVideoStore downloadStore;

    /**
     * Static, so one value is shared by every instance; each getView call overwrites it with the
     * row just bound, so it holds the last position drawn.
     */
    static VideoItem currentVideo;

    /**
     * System download service, fetched once in the constructor and used to queue and remove
     * downloads by id.
     */
    DownloadManager dm;

    /**
     * Created lazily in getView; it decides whether a row shares the app recommendation text or
     * the video's watch URL.
     */
    UnlistedVideoStore recommendChecker;

    /**
     * Same object as ActivityScopedHolder's rewardedAd; each registerAdListener call replaces its
     * listener with one bound to this adapter's pending fields.
     */
    private RewardedVideoAd rewardedAd;

    /**
     * These two record the last download started from this adapter, so onRewardedVideoAdClosed can
     * cancel it if no reward was earned.
     */
    private Long pendingDownloadId;
    private String pendingVideoId;

    /**
     * Set when a download starts before any ad has loaded; onRewardedVideoAdLoaded then shows the
     * ad as soon as it arrives.
     */
    Boolean pendingPlayback = false;

    /**
     * downloadStore has no initializer, so it is always null when the constructor checks it and a
     * store is always created here.
     */
    public VideoListAdapter(Activity context, int resource, List<VideoItem> objects) {
        super(context, resource, objects);

        activity = context;

        // The shared rewarded ad must be initialised before it is read. The listener is attached
        // before the first load so that load's onRewardedVideoAdLoaded and
        // onRewardedVideoAdFailedToLoad are not missed.
        ActivityScopedHolder.getInstance().initRewardedAd(activity);
        rewardedAd = ActivityScopedHolder.getInstance().rewardedAd;
        registerAdListener();
        loadRewardedAd();

        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadStore == null) {
            downloadStore = new OfflineVideoStore(context);
        }

    }

    /**
     * Binds one row: reuses the holder kept in the view's tag when a row is recycled, reads the
     * stored download status, sets the icon state, and attaches fresh click listeners that capture
     * this row's video.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProgressItemHolder holder;

        // Only new views are inflated and have their child views looked up; recycled views carry
        // their holder through setTag and getTag.
        if (convertView == null) {
            holder = new ProgressItemHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.video_list_item, parent, false);

            holder.thumbnail = (ImageView) convertView.findViewById(R.id.videoImageView);
            holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.lengthTextView);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.statusImageView);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.shareImageView);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.downloadProgressBarView);

            convertView.setTag(holder);
        } else {
            holder = (ProgressItemHolder) convertView.getTag();
        }

        final VideoItem video = getItem(position);
        currentVideo = video;

        // A blank image URL skips the network load and shows the default thumbnail at once;
        // otherwise the default acts as a placeholder until Picasso finishes.
        if (!AppUtils.isBlank(video.imageUrl)) {
            Picasso.with(activity).load(video.imageUrl).placeholder(R.drawable.ic_video_default_thumbnail).into(holder.thumbnail);
        } else {
            Picasso.with(activity).load(R.drawable.ic_video_default_thumbnail).into(holder.thumbnail);
        }

        holder.titleView.setText(video.title);
        holder.subtitleView.setText(AppUtils.formatIsoDate(video.publishedAt));

        if (downloadStore == null) {
            downloadStore = new OfflineVideoStore(activity);
        }

        // Status stays 0 when the store has no row, because moveToFirst on an empty cursor leaves
        // it before the first row and getInt then throws; video.downloadId keeps its earlier value
        // in that case.
        Cursor cursor = downloadStore.findByVideoId(video.videoId);
        int status = 0;

        try {
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex("download_status"));
            video.downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
        } catch (CursorIndexOutOfBoundsException e) {
            // no stored record for this video, treat it as not downloaded
        } finally {
            cursor.close();
        }

        // Exactly one of the progress bar and the status icon is visible; for example, a stored
        // status of 2 hides the bar and shows the downloaded icon.
        if (status == 1) {  //pending
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else if (status == 2) {  //completed
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_vector_downloaded);
        } else {  //none
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_vector_download);
        }

        // A stored setting of "0" hides both controls whatever the status; any other value, or a
        // missing key, leaves them as set above.
        if (PreferenceStore.hasKey("video_download_enabled")) {
            if (PreferenceStore.getString("video_download_enabled").equals("0")) {
                holder.statusIcon.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        // Checks run in order: network, storage permission, then whether the stream URL reports a
        // content length of "0". Only when all pass is the stored status read again, since it may
        // have changed since the row was drawn.
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isNetworkAvailable()) {
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.hasStoragePermission()) {
                    AppUtils.requestStoragePermission(activity);
                } else {
                    String url = URLHelper.getVideoStreamUrl(video.videoId);

                    if (AppUtils.getContentLength(url).equals("0")) {
                        Toast.makeText(activity, activity.getString(R.string.video_not_available), Toast.LENGTH_LONG).show();
                    } else {
                        if (downloadStore == null) {
                            downloadStore = new OfflineVideoStore(activity);
                        }

                        // Starts as null so the finally block closes a cursor only when the lookup
                        // returned one.
                        Cursor cursor = null;
                        int status = 0;

                        try {
                            cursor = downloadStore.findByVideoId(video.videoId);
                            cursor.moveToFirst();
                            status = cursor.getInt(cursor.getColumnIndex("download_status"));
                            video.downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
                        } catch (CursorIndexOutOfBoundsException e) {
                            // no stored record for this video, treat it as not downloaded
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }

                        // Status 0 starts a download and 1 cancels it; 2 changes nothing and only
                        // leads to the redraw below.
                        if (status == 0) {  //none
                            try {
                                // Cleared before each new download so an earlier reward does not
                                // count for this one; onRewarded sets it back to true.
                                DownloadingActivity.adFinished = false;

                                Uri uri = Uri.parse(url);
                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.setTitle(video.title);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setDestinationInExternalPublicDir(StoragePaths.appFolder, AppUtils.toFileName(video.title));
                                request.allowScanningByMediaScanner();
                                // The id returned by enqueue is stored with the record and later
                                // matches EXTRA_DOWNLOAD_ID in VideoDownloadedReceiver.
                                video.downloadId = dm.enqueue(request);

                                // Only when the record is stored does the adapter remember this
                                // download as pending and open DownloadingActivity with the
                                // download id and this class's simple name.
                                if (downloadStore.insertVideo(video.title, video.imageUrl, video.videoId, video.publishedAt, video.downloadId, 1)) {
                                    pendingVideoId = video.videoId;
                                    pendingDownloadId = video.downloadId;

                                    Intent i = new Intent(activity, DownloadingActivity.class);
                                    i.putExtra("video_download_id", video.downloadId);
                                    i.putExtra("class_unique_id", VideoListAdapter.class.getSimpleName());
                                    activity.startActivity(i);

                                    // With an ad ready, it is shown 5000 ms after
                                    // DownloadingActivity starts. Otherwise pendingPlayback lets
                                    // onRewardedVideoAdLoaded show it later.
                                    registerAdListener();
                                    if (rewardedAd.isLoaded()) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Both show paths, here and in
                                                // onRewardedVideoAdLoaded, set
                                                // DownloadingActivity.keepReceiver to true before
                                                // calling show.
                                                DownloadingActivity.keepReceiver = true;
                                                rewardedAd.show();
                                            }
                                        }, 5000);
                                    } else {
                                        pendingPlayback = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (status == 1) {  //pending
                            // The system download is removed first, then its record is deleted, so
                            // the row reads status 0 again on its next draw.
                            dm.remove(video.downloadId);
                            if (downloadStore.deleteByVideoId(video.videoId)) {
                            }
                        }

                        // Redraws every row, so each icon reads its status from the store again.
                        notifyDataSetChanged();
                    }
                }
            }
        });

        // Tapping the progress bar of a pending row asks for confirmation before cancelling.
        holder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.cancel_download_warning)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, delete video
                                        try {
                                            // The system download is removed only when a stored
                                            // record was actually deleted.
                                            if (downloadStore.deleteByVideoId(video.videoId)) {
                                                dm.remove(video.downloadId);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Runs even when deletion throws, so the list redraws
                                            // and listeners of "new_video_downloaded" are told to
                                            // refresh.
                                            notifyDataSetChanged();

                                            Intent notifyRefreshListIntent = new Intent("new_video_downloaded");
                                            activity.sendBroadcast(notifyRefreshListIntent);
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // keep the download, just close the dialog
                                    }
                                })
                        .setIcon(R.drawable.ic_vector_delete);

                alertDialogBuilder.show();
            }
        });

        // Rows whose video is in the unlisted store share recommendation text built from
        // R.string.recommend_message plus a store link, in place of the video's watch URL.
        if (recommendChecker == null) {
            recommendChecker = new UnlistedVideoStore(activity);
        }

        if (recommendChecker.existsByVideoId(video.videoId)) {
            String recommendText = activity.getString(R.string.recommend_message) + "https://play.google.com/store/apps/details?id=com.bridaria";
            AppUtils.setShareOnClick(holder.shareIcon, activity.getString(R.string.app_name), recommendText);
        } else {
            AppUtils.setShareOnClick(holder.shareIcon, video.title, URLHelper.getYoutubeWatchUrl(video.videoId));
        }

        return convertView;
    }

    @Override
    public void onResult(String result) {

    }

    /**
     * Static, so the system can create it without an adapter; it opens its own stores from the
     * broadcast's context and acts on the download id in EXTRA_DOWNLOAD_ID.
     */
    public static class VideoDownloadedReceiver extends BroadcastReceiver implements StringCallback {
        @Override
        public void onReceive(Context context, Intent intent) {
            // AppConfig, and PreferenceStore further down, get the receiver's context only when
            // they have none yet, so an existing context is kept.
            if (AppConfig.getContext() == null) {
                AppConfig.init(context);
            }
            DownloadManager.Query query;
            query = new DownloadManager.Query();
            query.setFilterById(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID));

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(query);

            // An empty cursor means the system has no record of this id, for example after
            // dm.remove; the stored record is then deleted as well.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(columnReason);
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        OfflineVideoStore downloadStore = new OfflineVideoStore(context);
                        // Status 2 marks the record complete. Only when that update succeeds is
                        // the video's data URL fetched, with type 0, and are both refresh
                        // broadcasts sent.
                        if (downloadStore.updateDownloadStatus(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID), 2)) {
                            Log.i("YES", "download success");

                            if (PreferenceStore.getContext() == null) {
                                PreferenceStore.init(context);
                            }

                            AppUtils.fetchUrl(URLHelper.getDataUrl(downloadStore.getVideoIdByDownloadId(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID)), 0), 10000, this);

                            Intent notifyRefreshListIntent = new Intent("new_video_downloaded");
                            context.sendBroadcast(notifyRefreshListIntent);

                            Intent listModifiedIntent = new Intent("video_list_modified");
                            context.sendBroadcast(listModifiedIntent);
                        }
                        break;
                    // A paused download changes nothing, so the store keeps status 1.
                    case DownloadManager.STATUS_PAUSED:
                        switch (reason) {
                            default:
                                break;
                        }
                        break;

                    // Any failure reason deletes the stored record, and "video_list_modified" is
                    // broadcast only when that delete succeeds.
                    case DownloadManager.STATUS_FAILED:
                        switch (reason) {
                            default:
                                OfflineVideoStore downloadStore3 = new OfflineVideoStore(context);
                                if (downloadStore3.deleteByDownloadId(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID))) {
                                    Intent notifyRefreshListIntent = new Intent("video_list_modified");
                                    context.sendBroadcast(notifyRefreshListIntent);
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                OfflineVideoStore downloadStore2 = new OfflineVideoStore(context);
                if (downloadStore2.deleteByDownloadId(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID))) {
                    Intent notifyRefreshListIntent = new Intent("video_list_modified");
                    context.sendBroadcast(notifyRefreshListIntent);
                }
            }
            // Closed after every branch, including the empty-cursor one.
            cursor.close();

        }

        @Override
        public void onResult(String result) {

        }
    }

    /**
     * Called from the constructor and again before each show, so the shared ad always reports to
     * this adapter's pending fields.
     */
    public void registerAdListener() {
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // Shows a late-loading ad only when a download asked for one and no reward has
                // been earned since that download began; pendingPlayback is cleared first, so a
                // later load does not show the ad again.
                if (pendingPlayback && !DownloadingActivity.adFinished) {
                    pendingPlayback = false;
                    DownloadingActivity.keepReceiver = true;
                    rewardedAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                // Ad opened.
            }

            @Override
            public void onRewardedVideoStarted() {
                // Ad started.
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A new ad is requested on every close so that one can be ready for the next
                // download.
                loadRewardedAd();

                // Closing without a reward cancels the last download started here: its record is
                // deleted by video id and, only if that succeeds, the system download is removed
                // and a "not completed" status is broadcast.
                if (!DownloadingActivity.adFinished) {
                    if (downloadStore.deleteByVideoId(pendingVideoId)) {
                        dm.remove(pendingDownloadId);

                        Intent i = new Intent("download_rewarded_video_ad");
                        i.putExtra("download_rewarded_video_ad_status", "download_rewarded_video_ad_not_completed");
                        activity.sendBroadcast(i);
                    }
                }
            }

            @Override
            public void onRewarded(RewardItem reward) {
                // Setting the shared flag makes the check in a following onRewardedVideoAdClosed
                // keep the download.
                DownloadingActivity.adFinished = true;
                Intent i = new Intent("download_rewarded_video_ad");
                i.putExtra("download_rewarded_video_ad_status", "download_rewarded_video_ad_completed");
                activity.sendBroadcast(i);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // Ad left application.
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Every load failure requests a new ad at once.
                loadRewardedAd();
            }
        });
    }

    /**
     * Requests an ad for the unit id in R.string.download_rewarded_video_ad_unit_id with a default
     * request; the outcome arrives in the listener set by registerAdListener.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(activity.getString(R.string.download_rewarded_video_ad_unit_id), new AdRequest.Builder().build());
    }
}
