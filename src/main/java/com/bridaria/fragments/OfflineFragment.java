/*
 * Shows the downloaded videos kept in OfflineVideoStore as a list, with a search box in the action
 * bar that filters it. loadVideos is the single refresh path: it queries the store, refills the
 * adapter, sets the action-bar up arrow from searchActive and shows an empty-state message when
 * nothing matches. Tapping an entry plays its file if the file exists on disk; otherwise it
 * deletes the store row and broadcasts "video_list_modified". onResume reloads and registers a
 * receiver for "new_video_downloaded" that reloads again, and onPause unregisters it, so those two
 * calls must stay paired.
 */
package com.bridaria.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridaria.R;
import com.bridaria.activities.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DownloadEntry;
import unnamed.OfflineVideoStore;
import unnamed.SharedState;
import unnamed.OfflineVideoListAdapter;

public class OfflineFragment extends Fragment {

    /**
     * Static, so the last submitted query outlives this fragment instance. It is set on submit and
     * reused when a missing file forces a reload during a search.
     */
    public static String searchQuery;
    ListView listView;
    OfflineVideoListAdapter adapter;
    ArrayList<DownloadEntry> videos = new ArrayList<>();
    TextView emptyTextView;
    OfflineVideoListReceiver offlineReceiver;
    OfflineVideoStore dbHelper;
    private SearchView searchView = null;
    /**
     * True from a query submit until handleBack. It decides the up arrow, the empty-state text and
     * which query a reload after deletion uses.
     */
    private boolean searchActive = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the search item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offline_video, container, false);
        listView = (ListView) rootView.findViewById(R.id.audioBookListView);

        // The adapter must exist before loadVideos runs, because loadVideos only refills the list
        // and counts entries when adapter is non-null.
        adapter = new OfflineVideoListAdapter(getActivity(), 0, videos);
        listView.setAdapter(adapter);
        emptyTextView = (TextView) rootView.findViewById(R.id.noOfflineVideoTextView);

        loadVideos(null); // no search query
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadEntry data = (DownloadEntry) parent.getItemAtPosition(position);
                String title = data.title;
                String videoId = data.videoId;
                // The file location is derived from the title alone, while the store row is
                // deleted by videoId.
                String path = AppUtils.getVideoPath(title);
                File file = new File(path);
                if (file.exists()) {
                    Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                    i.putExtra("path", path);
                    i.putExtra("title", title);
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), R.string.file_missing, Toast.LENGTH_SHORT).show();
                    if (dbHelper == null) {
                        dbHelper = new OfflineVideoStore(getActivity());
                    }
                    // Only a successful delete triggers the broadcast and the reload. If the
                    // delete fails, the user sees just the toast and the list stays as it is.
                    boolean deleted = dbHelper.deleteByVideoId(videoId);
                    if (deleted) {
                        Intent intent = new Intent("video_list_modified");
                        getActivity().sendBroadcast(intent);
                        // Reloads under the current search, if any.
                        loadVideos(searchActive ? searchQuery : null);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_activity_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                searchActive = true;
                // URLHelper appends SharedState.nextPageToken to search URLs, so clearing it restarts
                // paging from the first page.
                SharedState.nextPageToken = "";
                videos.clear();
                loadVideos(query);
                if (!searchView.isIconified())
                    searchView.setIconified(true);
                // Collapsing hides the search box. From then on, the active search is shown by the
                // up arrow that loadVideos enables.
                searchItem.collapseActionView();
                // Returning false lets SearchView also run its own default submit handling after
                // the list has been filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search:
                // Returning false leaves the search item to its default behaviour, which is
                // expanding the SearchView action view.
                return false;
            case android.R.id.home: {
                // While a search is active, the up arrow leads here, so pressing it leaves search
                // mode instead of navigating up.
                handleBack();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has two outcomes. During a search, it resets searchActive, the paging token and the list,
     * then reloads with no query. Otherwise, moveTaskToBack(true) sends the whole task to the
     * background instead of finishing the activity.
     */
    public void handleBack() {
        if (searchActive) {
            searchActive = false;
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            videos.clear();
            SharedState.nextPageToken = "";
            loadVideos(null);
        } else {
            getActivity().moveTaskToBack(true);
        }
    }

    /**
     * Needs an attached activity, since it reaches the support action bar and the string resources
     * through it.
     */
    private void loadVideos(String query) {
        if (searchActive) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        if (dbHelper == null) {
            dbHelper = new OfflineVideoStore(getActivity());
        }
        videos = dbHelper.searchCompletedVideos(query);
        if (videos != null && adapter != null) {
            adapter.clear();
            adapter.addAll(videos);
        }
        if (adapter != null && adapter.getCount() == 0) {
            if (searchActive) {
                // For example, a search for cats with no match shows the no_results string
                // followed by cats in bold.
                emptyTextView.setText(Html.fromHtml(getResources().getString(R.string.no_results) + "<b>" + query + "</b>"));
            } else {
                emptyTextView.setText(getActivity().getString(R.string.no_offline_video));
            }
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Created once and reused, so onPause unregisters the same instance that onResume registered.
     */
    public OfflineVideoListReceiver getOfflineReceiver() {
        if (offlineReceiver == null) {
            offlineReceiver = new OfflineVideoListReceiver();
        }
        return offlineReceiver;
    }

    public class OfflineVideoListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads with no query, whatever the current search state.
            loadVideos(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // hard refresh the list
        loadVideos(null);
        // Registered after the reload. onPause must unregister this same instance, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(getOfflineReceiver(), new IntentFilter("new_video_downloaded"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(getOfflineReceiver());
    }
}
