/*
 * Shows the visible recommendations from RecommendationStore in a grid, and opens
 * RecommendationInfoActivity with the tapped item's recommendation_id. loadRecommendations is the
 * one refresh path; it is called from onCreateView, from onResume and from the receiver. onResume
 * registers that receiver for "refresh_recommendation_list" and onPause unregisters it.
 * FirebaseMessagingService broadcasts that action after it inserts, updates or deletes a
 * recommendation, so pushed changes show up while the fragment is resumed.
 */
package com.bridaria.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bridaria.R;
import com.bridaria.activities.RecommendationInfoActivity;

import java.util.ArrayList;

import unnamed.RecommendationItem;
import unnamed.RecommendationListAdapter;
import unnamed.RecommendationStore;

public class RecommendationFragment extends Fragment {

    ArrayList<RecommendationItem> recommendations = new ArrayList<>();
    RecommendationListReceiver receiver;
    RecommendationListAdapter adapter;
    RecommendationStore dataSource;
    GridView gridView;
    TextView emptyTextView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recommendation, container, false);
        gridView = (GridView) rootView.findViewById(R.id.recommendationGridView);
        emptyTextView = (TextView) rootView.findViewById(R.id.noRecommendationView);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        // The adapter is built on the recommendations list before loadRecommendations runs, which
        // relies on adapter being set.
        adapter = new RecommendationListAdapter(getActivity(), 0, recommendations);
        gridView.setAdapter(adapter);

        // Created here before the first load. loadRecommendations also creates it if it is still
        // null.
        dataSource = new RecommendationStore(getActivity());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecommendationItem item = (RecommendationItem) parent.getItemAtPosition(position);

                Intent i = new Intent(getActivity(), RecommendationInfoActivity.class);
                // Only the id is passed in the intent.
                i.putExtra("recommendation_id", item.recommendationId);
                startActivity(i);
            }
        });
        loadRecommendations();
        return rootView;
    }

    public void loadRecommendations() {
        // Clears the list the adapter was built on. The field is then pointed at the store's new
        // list, and the adapter is refilled from that list.
        recommendations.clear();
        if (dataSource == null) {
            dataSource = new RecommendationStore(getActivity());
        }
        recommendations = dataSource.getVisibleRecommendations();
        // On a null result the adapter is not refilled, and the empty check below uses whatever
        // count the adapter still reports.
        if (recommendations != null) {
            adapter.clear();
            adapter.addAll(recommendations);
        }
        // adapter and emptyTextView are used without null checks, so this must only run after
        // onCreateView() has assigned them.
        if (adapter.getCount() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Created once and reused, so onPause unregisters the same receiver that onResume registered.
     */
    public RecommendationListReceiver getRecommendationReceiver() {
        if (receiver == null) {
            receiver = new RecommendationListReceiver();
        }
        return receiver;
    }

    public class RecommendationListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs on the main thread, so it can update
            // the grid directly.
            loadRecommendations();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // get recommendation list
        loadRecommendations();
        // register receiver
        getActivity().registerReceiver(getRecommendationReceiver(), new IntentFilter("refresh_recommendation_list"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(getRecommendationReceiver());
    }
}
