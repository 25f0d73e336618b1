/*
 * Shows the audio book catalogue in a list and a grid that share one adapter, with the data kept
 * in a local database. When the view is created, it first marks books whose system download has
 * succeeded with status 2. It then fetches the catalogue only when the stored hashes say it
 * changed, and merges each entry into the database while keeping that book's local download status
 * and id. refreshList reloads the visible books from the database into the adapter and toggles the
 * empty message; it runs after a stored fetch, on resume, and when "new_audio_book_downloaded"
 * arrives while the fragment is resumed.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridaria.R;
import com.bridaria.activities.VideoPlayerActivity;
import com.bridaria.adapters.AudioBookAdapter;
import com.bridaria.helpers.URLHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.AppUtils;
import unnamed.AudioBook;
import unnamed.OfflineAudioBookDatabase;
import unnamed.PreferenceStore;
import unnamed.StringCallback;

public class AudioBookFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, StringCallback {

    private SwipeRefreshLayout swipeRefresh;
    AudioBookAdapter audioBookAdapter;
    ListView audioBookList;
    ProgressBar progressBar;
    OfflineAudioBookReceiver offlineReceiver;
    ArrayList<AudioBook> audioBooks = new ArrayList<>();
    /**
     * Replaced by loadDownloadedBooks with the list that getCompletedBooks returns.
     */
    ArrayList<AudioBook> downloadedBooks = new ArrayList<>();
    /**
     * Created lazily by whichever method needs it first; every use checks it for null beforehand.
     */
    OfflineAudioBookDatabase bookDatabase;
    GridView audioBookGrid;
    TextView emptyText;

    public AudioBookFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Downloaded statuses are refreshed before the adapter exists, and the adapter must be set
     * before refreshList runs, since this method may call it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_audio_book, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressView);
        emptyText = (TextView) rootView.findViewById(R.id.noAudioBookTextView);

        audioBookList = (ListView) rootView.findViewById(R.id.audioBookListView);
        audioBookGrid = (GridView) rootView.findViewById(R.id.audioBookGridView);

        //first check which audio books have finished downloading
        loadDownloadedBooks();

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // One adapter feeds both views, so they show the same books; only the grid gets a click
        // listener here.
        audioBookAdapter = new AudioBookAdapter(getActivity(), 0, audioBooks);
        audioBookList.setAdapter(audioBookAdapter);
        audioBookGrid.setAdapter(audioBookAdapter);
        // Stays visible until refreshList hides it, or until the offline branch below does.
        progressBar.setVisibility(View.VISIBLE);

        audioBookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

                // Status 1 means the book is still downloading, so it is not opened.
                if(((AudioBook)parent.getItemAtPosition(position)).status == 1){
                    Toast.makeText(getActivity(),R.string.audio_book_downloading,Toast.LENGTH_SHORT).show();
                } else {
                    String title = ((AudioBook)parent.getItemAtPosition(position)).title;
                    File file = new File(AppUtils.getVideoPath(title));
                    // Plays the file at AppUtils.getVideoPath(title) with type 1; when that file
                    // is gone, the book's status is reset to 0 by its download id and the list is
                    // reloaded.
                    if (file.exists()) {
                        String path = AppUtils.getVideoPath(title);
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("path", path);
                        intent.putExtra("title", title);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    } else {
                        if(bookDatabase == null){
                            bookDatabase = new OfflineAudioBookDatabase(getActivity());
                        }
                        Long downloadId = ((AudioBook)parent.getItemAtPosition(position)).downloadId;
                        bookDatabase.updateStatusByDownloadId(0, downloadId);

                        refreshList();

                        Toast.makeText(getActivity(), R.string.audio_book_not_found, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        // Fetches only when either hash is missing or the two differ; otherwise the local list is
        // shown. Once the fetched list is stored, onResult sets the old hash to the current one, so
        // the next creation skips the fetch until the hash changes.
        if (PreferenceStore.getString("audio_book_old_hash") == null || PreferenceStore.getString("audio_book_hash") == null || !PreferenceStore.getString("audio_book_old_hash").equals(PreferenceStore.getString("audio_book_hash"))) {
            if (AppUtils.isNetworkAvailable()) {
                AppUtils.fetchUrl(URLHelper.getAudioBooksUrl(), 10000, this);
            } else {
                progressBar.setVisibility(View.GONE);
                refreshList();
            }
        } else {
            refreshList();
        }

        return rootView;
    }

    /**
     * For each book from getCompletedBooks, asks the system download service about its download
     * id. A successful download sets the stored status to 2 and, if that update succeeds, fetches
     * the data URL for the book's remote id with type 4, whose reply arrives in onResult.
     */
    public void loadDownloadedBooks() {

        try {
            if (bookDatabase == null) {
                bookDatabase = new OfflineAudioBookDatabase(getActivity());
            }

            downloadedBooks = bookDatabase.getCompletedBooks();

            for (int i = 0; i < downloadedBooks.size(); i++) {
                Long id = downloadedBooks.get(i).downloadId;
                Cursor cursor;

                DownloadManager.Query query;
                query = new DownloadManager.Query();
                query.setFilterById(id);

                DownloadManager downloadManager2 = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                cursor = downloadManager2.query(query);

                // Ids the system no longer knows, and any status other than successful, leave the
                // record unchanged.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            if (bookDatabase.updateStatusByDownloadId(2, id)) {
                                Long remoteId = bookDatabase.getRemoteIdByDownloadId(id);
                                AppUtils.fetchUrl(URLHelper.getDataUrl(remoteId.toString(), 4), 10000, this);
                            }
                            break;
                    }
                }
                cursor.close();
            }

            // Broadcast whenever the database returned at least one book, whether or not any
            // status changed; this fragment's own receiver is registered only between onResume and
            // onPause.
            if (downloadedBooks.size() > 0) {

                Intent notifyRefreshListIntent = new Intent("new_audio_book_downloaded");
                getActivity().sendBroadcast(notifyRefreshListIntent);

            }
        } catch (Exception e) {
            // Any exception ends the loop and is only printed.
            e.printStackTrace();
        }

    }

    /**
     * Receives the reply of every fetch this fragment starts: a JSON object with a "succ" key is
     * ignored, and anything else is parsed as an array of books.
     */
    @Override
    public void onResult(String result) {

        try {
            if ((new JSONTokener(result).nextValue() instanceof JSONObject) && new JSONObject(result).has("succ")) {
                // a status object instead of a book list: nothing to store
            } else {
                JSONArray jsonArray = new JSONArray(result);

                if (bookDatabase == null) {
                    bookDatabase = new OfflineAudioBookDatabase(getActivity());
                }

                // Each entry must carry all seven fields and an id that parses as a long;
                // otherwise an exception ends the loop and skips the rest of the array, the hash
                // update and refreshList.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String id = jsonArray.getJSONObject(i).getString("id");
                    long remoteId = Long.parseLong(id);
                    String title = jsonArray.getJSONObject(i).getString("title");
                    String thumbnail_link = jsonArray.getJSONObject(i).getString("thumbnail_link");
                    String run_time = jsonArray.getJSONObject(i).getString("run_time");
                    String wiki_link = jsonArray.getJSONObject(i).getString("wiki_link");
                    String download_link = jsonArray.getJSONObject(i).getString("download_link");
                    int visibility = jsonArray.getJSONObject(i).getInt("visibility");

                    // Existing books keep their local download status and id while the server
                    // fields are overwritten; new books start at status 0 with download id 0.
                    if (bookDatabase.hasBook(remoteId)) {
                        Cursor cursor = bookDatabase.getBookByRemoteId(remoteId);
                        cursor.moveToFirst();

                        int status = cursor.getInt(cursor.getColumnIndex("download_status"));
                        long downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
                        cursor.close();

                        bookDatabase.updateBook(remoteId, title, thumbnail_link, run_time, status, wiki_link, downloadId, download_link, visibility);
                    } else {

                        bookDatabase.insertBook(remoteId, title, thumbnail_link, run_time, 0, wiki_link, 0L, download_link, visibility);
                    }
                }

                // When no current hash exists, the old hash is left as it is, so the check in
                // onCreateView fetches again next time.
                if (PreferenceStore.getString("audio_book_hash") != null) {
                    PreferenceStore.putString("audio_book_old_hash", PreferenceStore.getString("audio_book_hash"));
                }

                refreshList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; a successful fetch reloads the list through onResult.
        swipeRefresh.setRefreshing(false);
        if (AppUtils.isNetworkAvailable()) {
            AppUtils.fetchUrl(URLHelper.getAudioBooksUrl(), 10000, this);
        } else {
            updateEmptyView();
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    public void refreshList() {
        progressBar.setVisibility(View.GONE);
        // On the first call this also empties the adapter's own list, since the adapter was built
        // on it; afterwards the field holds the database's list and the adapter is refilled
        // through clear and addAll.
        audioBooks.clear();
        if (bookDatabase == null) {
            bookDatabase = new OfflineAudioBookDatabase(getActivity());
        }

        audioBooks = bookDatabase.getVisibleBooks();

        // A null result leaves the adapter's current rows in place.
        if (audioBooks != null) {
            audioBookAdapter.clear();
            audioBookAdapter.addAll(audioBooks);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Shows the empty message only when the adapter exists and holds no rows.
        if (audioBookAdapter != null && audioBookAdapter.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * A single receiver instance is kept, so unregisterReceiver in onPause gets the same object
     * that onResume registered.
     */
    public OfflineAudioBookReceiver getOfflineReceiver() {
        if (offlineReceiver == null) {
            offlineReceiver = new OfflineAudioBookReceiver();
        }
        return offlineReceiver;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
        // Registered only while resumed, so broadcasts sent while paused do not reload the list;
        // the refreshList call above covers that gap on return.
        getActivity().registerReceiver(getOfflineReceiver(), new IntentFilter("new_audio_book_downloaded"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(getOfflineReceiver());
    }

    public class OfflineAudioBookReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    }

}
