/*
 * Lists videos: locally stored unlisted videos first, then items parsed from a JSON feed fetched
 * from the latest-videos or search URL. The feed is paged while a shared next-page token is
 * non-empty. Every fetch goes through AppUtils.fetchUrl with this fragment as callback. onResult
 * appends parsed items to videos, pushes the list into the adapter, and removes the footer
 * progress bar that each fetch adds. Search, refresh and back each clear the list, reset the token
 * and fetch again. A broadcast receiver keeps the list in step with unlisted-video changes, and
 * checkDownloads updates records for finished system downloads.
 */
package com.bridaria.fragments;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridaria.R;
import com.bridaria.activities.VideoActivity;
import com.bridaria.adapters.VideoListAdapter;
import com.bridaria.helpers.URLHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DownloadEntry;
import unnamed.OfflineVideoStore;
import unnamed.PreferenceStore;
import unnamed.StringCallback;
import unnamed.BackPressListener;
import unnamed.UnlistedVideoStore;
import unnamed.VideoItem;
import unnamed.AppUtils;
import unnamed.SharedState;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, StringCallback, BackPressListener {

    ListView videoListView;
    ProgressBar footerProgress;
    VideoListAdapter adapter;
    OfflineVideoStore downloadStore;
    private SwipeRefreshLayout swipeRefreshLayout;
    private UnlistedVideoStore localVideoStore;
    /**
     * Static, so shared by every instance. It is used by updateNoResultsView and by next-page
     * fetches while searching, and it keeps its last value after the search ends.
     */
    public static String searchQuery;
    TextView noResultsView;
    /**
     * Created lazily by getReceiver, so registering and unregistering always use the same object.
     */
    VideoListReceiver receiver;
    /**
     * The fragment's working list. After each change it is pushed into the adapter, with
     * clear/addAll when the counts differ or notifyDataSetChanged when they match.
     */
    ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

    private SearchView searchView = null;
    /**
     * True from a search submit until back or refresh. It selects the search URL for paging and
     * shows the up arrow in onResult.
     */
    private boolean searching = false;
    /**
     * Set on any touch and consumed by onScroll, so only a user-driven scroll to the end fetches a
     * page, not the layout pass after new rows arrive.
     */
    Boolean userScrolling = false;

    ArrayList<DownloadEntry> downloads = new ArrayList<DownloadEntry>();

    /**
     * Hold the last tapped item so it can be passed to VideoActivity.
     */
    String videoId = "";
    String videoTitle = "";
    String imageUrl = "";
    String publishedAt = "";
    Long downloadId = 0L;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        footerProgress = new ProgressBar(getActivity());
        noResultsView = (TextView)v.findViewById(R.id.noResultsTextView);
        videoListView = (ListView) v.findViewById(R.id.videoListView);

        checkDownloads();

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                try{
                    if(AppUtils.isNetworkAvailable()){
                        // Play happens only when the stored preference is exactly "1"; a missing
                        // key or any other value ignores the tap.
                        if(PreferenceStore.hasKey("video_play_enabled") &&
                                PreferenceStore.getString("video_play_enabled").equals("1")){
                            videoId = ((VideoItem) parent.getItemAtPosition(position)).videoId;
                            videoTitle = ((VideoItem) parent.getItemAtPosition(position)).title;
                            imageUrl = ((VideoItem) parent.getItemAtPosition(position)).imageUrl;
                            publishedAt = ((VideoItem) parent.getItemAtPosition(position)).publishedAt;
                            downloadId = ((VideoItem) parent.getItemAtPosition(position)).downloadId;

                            if(localVideoStore == null){
                                localVideoStore = new UnlistedVideoStore(getActivity());
                            }
                            // Sent with this fragment as callback, and VideoActivity starts
                            // without waiting; the reply is handled by onResult like feed replies.
                            AppUtils.fetchUrl(URLHelper.getDataUrl(videoId, 3), 10000, HomeFragment.this);

                            Intent intent = new Intent(getActivity(), VideoActivity.class);
                            intent.putExtra("video_id", videoId);
                            intent.putExtra("video_title", videoTitle);
                            intent.putExtra("video_image_url", imageUrl);
                            intent.putExtra("video_published_at", publishedAt);
                            intent.putExtra("video_download_id", downloadId);
                            startActivity(intent);
                        }
                    }

                    else{
                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }

                }

                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        videoListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only touches on the list itself mark user scrolling.
                if(view == videoListView){
                    userScrolling = true;
                }

                return false;
            }
        });

        videoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
                // End is reached when first plus visible equals total, e.g. 12 + 8 == 20. A
                // non-empty token is also required.
                if (firstVisible + visibleCount == totalCount && !TextUtils.isEmpty(SharedState.nextPageToken)) {

                    if (userScrolling) {
                        userScrolling = false;
                        // A footer already present means a fetch is outstanding. onResult removes
                        // it in its finally block, so at most one page request runs at a time.
                        if (videoListView.getFooterViewsCount() == 0) {
                            videoListView.addFooterView(footerProgress);

                            AppUtils.fetchUrl(searching ? URLHelper.getSearchUrl(searchQuery) : URLHelper.getLatestVideosUrl(), 10000, HomeFragment.this);
                        }
                    }

                }
            }
        });

        adapter = new VideoListAdapter(getActivity(), 0, videos);

        // Adding and removing a footer around setAdapter makes the list wrap its adapter for
        // footers, so addFooterView still works after setAdapter on platform versions before
        // KitKat.
        videoListView.addFooterView(footerProgress);
        videoListView.setAdapter(adapter);
        videoListView.removeFooterView(footerProgress);

        // An initial fetch happens only when the new adapter starts empty. Offline, the
        // no-internet text replaces the progress footer.
        if(adapter.getCount() == 0){
            SharedState.nextPageToken = "";
            videoListView.addFooterView(footerProgress);
            if(AppUtils.isNetworkAvailable()){
                loadUnlistedVideos();
                AppUtils.fetchUrl(URLHelper.getLatestVideosUrl(), 10000, HomeFragment.this);
            }
            else{
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.setText(getActivity().getString(R.string.no_internet));
                videoListView.removeFooterView(footerProgress);
            }
        }

        return v;
    }

    private void updateNoResultsView(){
        if(adapter.getCount() == 0){
            // The no-results message is followed by the query in bold; a null query adds an empty
            // bold part.
            noResultsView.setText(Html.fromHtml(getResources().getString(R.string.no_results) +
                    "<b>"+(searchQuery == null ? "" : searchQuery)+"</b>"));
            noResultsView.setVisibility(View.VISIBLE);
        }

        else{
            noResultsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_activity_menu, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit restarts paging from an empty list and empty token, then collapses the
                // search view.
                searchQuery = query;
                searching = true;
                SharedState.nextPageToken = "";
                videoListView.addFooterView(footerProgress);
                videos.clear();
                AppUtils.fetchUrl(URLHelper.getSearchUrl(query), 10000, HomeFragment.this);

                if(!searchView.isIconified()){
                    searchView.setIconified(true);
                }
                searchMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        // The search item returns false so the action view handles it. Home runs handleBack and
        // then the superclass handling.
        switch (item.getItemId()) {
            case R.id.action_search:
                success = false;
                break;

            case android.R.id.home:
                handleBack();
                // falls through to the default handling

            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    public class VideoListReceiver extends BroadcastReceiver{
        /**
         * Matches by exact title, so distinct videos sharing a title count as duplicates.
         */
        boolean containsVideo(ArrayList<VideoItem> videos, String title){
            for(VideoItem video : videos){
                if(video.title.equals(title)){
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(localVideoStore == null){
                localVideoStore = new UnlistedVideoStore(getActivity());
            }
            boolean modified = false;

            // Iterating the store backwards while inserting at 0 keeps store order at the top. For
            // example, store [A,B] and list [X]: B gives [B,X], then A gives [A,B,X].
            if(intent.hasExtra("unlisted_video_broadcast_added")){
                ArrayList<VideoItem> videoList = localVideoStore.getUnlistedVideos();
                for(int i = videoList.size() - 1; i >= 0; i--){
                    VideoItem video = videoList.get(i);
                    if(!containsVideo(videos, video.title)){
                        videos.add(0, new VideoItem(video.imageUrl, video.title, video.publishedAt, video.videoId, 0, 0L));
                        modified = true;
                    }
                }

                if(modified){
                    if(videos.size() != adapter.getCount()) {
                        adapter.clear();
                        adapter.addAll(videos);
                    }

                    else{
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if (intent.hasExtra("unlisted_video_broadcast_deleted")){
                // Removes only the first item whose title matches.
                String videoTitle = intent.getStringExtra("unlisted_video_broadcast_deleted");
                for(int i = 0; i < videos.size(); i++){
                    if(videos.get(i).title.equals(videoTitle)){
                        videos.remove(i);
                        break;
                    }
                }

                if(videos.size() != adapter.getCount()) {
                    adapter.clear();
                    adapter.addAll(videos);
                }

                else{
                    adapter.notifyDataSetChanged();
                }
            }

            else{
                // Any other broadcast only redraws the rows.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void checkDownloads(){
        if(downloadStore == null){
            downloadStore = new OfflineVideoStore(getActivity());
        }

        // Each pending entry is looked up in DownloadManager by its download id.
        downloads = downloadStore.getPendingVideos();

        for(int i = 0; i < downloads.size(); i++){
            Long downloadId = downloads.get(i).downloadId;
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = manager.query(query);

            // Entries missing from DownloadManager, or with any status other than successful, are
            // left unchanged.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                switch(status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // The record is set to status 2, and only when the store reports that
                        // update as done is the video's data URL fetched.
                        if(downloadStore.updateDownloadStatus(downloadId, 2)){
                            AppUtils.fetchUrl(URLHelper.getDataUrl(downloadStore
                                    .getVideoIdByDownloadId(downloadId), 0), 10000, this);
                        }

                        break;
                }

            }
            c.close();
        }

        // Both broadcasts are sent whenever any pending entries exist, whether or not a status
        // changed.
        if(downloads.size() > 0){
            Intent intent = new Intent("new_video_downloaded");
            getActivity().sendBroadcast(intent);

            Intent listModifiedIntent = new Intent("video_list_modified");
            getActivity().sendBroadcast(listModifiedIntent);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    public void handleBack(){
        // Leaving a search reloads the unlisted videos plus the latest feed and hides the up
        // arrow.
        if(searching){
            searching = false;
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            videos.clear();
            videoListView.addFooterView(footerProgress);
            SharedState.nextPageToken = "";
            loadUnlistedVideos();
            AppUtils.fetchUrl(URLHelper.getLatestVideosUrl(), 10000, this);
        }

        else{
            // Outside a search, back sends the whole task to the background rather than finishing
            // the activity.
            getActivity().moveTaskToBack(true);
        }
    }

    public VideoListReceiver getReceiver(){
        if(receiver == null){
            receiver = new VideoListReceiver();
        }

        return receiver;
    }

    @Override
    public void onRefresh() {
        if(AppUtils.isNetworkAvailable()){
            searching = false;
            videos.clear();
            videoListView.addFooterView(footerProgress);
            SharedState.nextPageToken = "";
            loadUnlistedVideos();
            AppUtils.fetchUrl(URLHelper.getLatestVideosUrl(), 10000, this);
        }

        else{
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

        // The swipe spinner stops at once; the footer bar shows fetch progress instead.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(getReceiver(), new IntentFilter("video_list_modified"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows in case stored data changed while the fragment was paused.
        adapter.notifyDataSetChanged();
        getActivity().registerReceiver(getReceiver(), new IntentFilter("video_list_modified"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Broadcasts sent while paused are not received; onResume redraws the list.
        getActivity().unregisterReceiver(getReceiver());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(!isVisibleToUser){
            // A leftover touch flag is cleared when the fragment is hidden, so returning to it
            // cannot trigger a page fetch.
            userScrolling = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }



    public void loadUnlistedVideos(){
        if(localVideoStore == null){
            localVideoStore = new UnlistedVideoStore(getActivity());
        }

        // Refills the adapter's list with the store's videos, so a following feed fetch appends after them.
        videos.clear();
        videos.addAll(localVideoStore.getUnlistedVideos());
    }

    @Override
    public void onResult(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A reply with a "succ" key is ignored here; the finally block still removes the
            // footer.
            if(jsonObject.has("succ")){
                return;
            }

            else{
                // The up arrow is shown during a search so home can leave it.
                if(searching)
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                else{
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }

                if(jsonObject.has("nextPageToken")){
                    SharedState.nextPageToken = jsonObject.getString("nextPageToken");
                }

                else{
                    SharedState.nextPageToken = "";
                }

                if(jsonObject.has("items")){
                    // Fewer than 20 items ends paging even if a token was sent; for example, 12
                    // items sets the token to "".
                    if(jsonObject.getJSONArray("items").length() < 20){
                        SharedState.nextPageToken = "";
                    }

                    // Each item needs snippet.thumbnails.medium.url, snippet.title,
                    // snippet.publishedAt and id.videoId. A missing field throws part way: items
                    // added before it stay in videos, but the adapter is not synced.
                    for(int i = 0; i < jsonObject.getJSONArray("items").length(); i ++){
                        String url = jsonObject.getJSONArray("items").getJSONObject(i).getJSONObject("snippet")
                                .getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                        String title = jsonObject.getJSONArray("items").getJSONObject(i).getJSONObject("snippet")
                                .getString("title");
                        String publishedAt = jsonObject.getJSONArray("items").getJSONObject(i).getJSONObject("snippet")
                                .getString("publishedAt");
                        String videoId = jsonObject.getJSONArray("items").getJSONObject(i).getJSONObject("id")
                                .getString("videoId");

                        videos.add(new VideoItem(url, title, publishedAt, videoId, 0, 0L));
                    }

                    if(videos.size() != adapter.getCount()) {
                        adapter.clear();
                        adapter.addAll(videos);
                    }

                    else{
                        adapter.notifyDataSetChanged();
                    }

                    updateNoResultsView();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception ex){
            ex.printStackTrace();
        }

        finally {
            // Runs on success, parse failure or early return, which also re-enables paging in
            // onScroll.
            videoListView.removeFooterView(footerProgress);
        }
    }

}
