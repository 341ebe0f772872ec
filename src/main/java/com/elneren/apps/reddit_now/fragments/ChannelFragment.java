/*
 * Loads the posts of one subreddit in the stored post sort and timespan, shows their titles in a
 * single-choice list, and reports the chosen post to the host activity through
 * OnLinkSelectedListener. The list of posts, the selected position and the running load task are
 * shared between the UI callbacks and the AsyncTask, which fills the list on the main thread in
 * onPostExecute. A load can only start once the view exists, and any earlier load is cancelled
 * first. When a load finishes with posts, the first one is selected and reported at once;
 * playNextVideo then moves one row further each time.
 */
package com.elneren.apps.reddit_now.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.apis.reddit.things.interfaces.Reloadable;

import java.util.ArrayList;
import java.util.List;

import app.api.RedditApi;
import app.api.errors.RedditException;
import app.resources.SettingsStore;

/**
 * The posts of one reddit TV channel (a subreddit) in the stored post sort. Tapping a post, or
 * playNextVideo, reports it to the host activity, which plays it. The first post is reported as
 * soon as the list has loaded.
 */
public class ChannelFragment extends Fragment implements Reloadable {

    /**
     * Host activities must implement this, or onAttach throws.
     */
    public interface OnLinkSelectedListener {
        void onLinkSelected(Link link);
    }

    /**
     * Shared no-op listener used before onAttach and after onDetach, so callback never needs a
     * null check.
     */
    private static OnLinkSelectedListener emptyCallback = new OnLinkSelectedListener() {
        @Override
        public void onLinkSelected(Link link) {
        }
    };
    private OnLinkSelectedListener callback = emptyCallback;

    private String subreddit;
    /**
     * The ArrayAdapter wraps this same list, so it is changed here directly and then followed by
     * notifyDataSetChanged.
     */
    private final List<Link> links = new ArrayList<Link>();
    private ArrayAdapter<Link> adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Position of the post last reported to the host, or -1 before the first one.
     */
    private int selected = -1;
    /**
     * The running load, or null when none is running; it is cleared in onPostExecute and cancelled
     * when a new load starts or the view is destroyed.
     */
    private LoadLinksTask loadTask;

    public static ChannelFragment newInstance(String subreddit) {
        ChannelFragment fragment = new ChannelFragment();
        Bundle args = new Bundle();
        args.putString("subreddit", subreddit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnLinkSelectedListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callback = (OnLinkSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments subreddit stays null and is passed to the request as such.
        if (getArguments() != null) {
            subreddit = getArguments().getString("subreddit");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // Single choice mode lets setItemChecked mark the reported post with the activated row
        // style.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Each row shows the post title.
        adapter = new ArrayAdapter<Link>(inflater.getContext(),
                android.R.layout.simple_list_item_activated_1, links) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call inflates or reuses the row and fills it with the item's toString;
                // the text is then replaced by the post title.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getTitle());
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectLink(position);
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load starts here, since reload does nothing until the view exists.
        reload();
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // Cancelling keeps onPostExecute from running against views of the destroyed layout;
            // passing true also interrupts the background request.
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The detached activity is no longer called once the no-op listener is back.
        callback = emptyCallback;
    }

    /**
     * Loads the channel's posts again from the first page, in the current sort.
     */
    @Override
    public void reload() {
        // Before the view exists there is nothing to reload; onViewCreated loads the posts.
        if (getView() == null) {
            return;
        }
        // A load still running is cancelled, so that AsyncTask skips its onPostExecute and its
        // posts are never added to the list being refilled.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The old selection is dropped with the posts, so playNextVideo starts again from the
        // first row.
        selected = -1;
        links.clear();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The task reads the sort and timespan in its constructor, on the main thread, so a sort
        // changed after this point applies only from the next reload.
        loadTask = new LoadLinksTask(getActivity().getApplicationContext());
        loadTask.execute();
    }

    /**
     * Reports the post after the current one. At the end of the list nothing happens.
     */
    public void playNextVideo() {
        // With 3 posts and selected at 2, 3 < 3 fails and nothing is reported; with selected still
        // -1 and posts loaded, the post at 0 is reported.
        if (selected + 1 < links.size()) {
            selectLink(selected + 1);
        }
    }

    private void selectLink(int position) {
        selected = position;
        // Checking marks the row and setSelection scrolls it into view before the host is told.
        listView.setItemChecked(position, true);
        listView.setSelection(position);
        callback.onLinkSelected(links.get(position));
    }

    private class LoadLinksTask extends AsyncTask<Void, Void, List<Link>> {
        private final String sort;
        private final String timespan;

        LoadLinksTask(Context context) {
            sort = SettingsStore.getSortOption(context, "SORT_POSTS");
            timespan = SettingsStore.getSortOption(context, "SORT_POSTS_TIMESPAN");
        }

        @Override
        protected List<Link> doInBackground(Void... params) {
            try {
                return RedditApi.getLinks(subreddit, sort, timespan, null);
            } catch (RedditException e) {
                // A failed request shows the empty message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Link> result) {
            // Clearing the field marks that no load is running any more.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // A failed request returns null and leaves the list empty, which shows the empty
            // message below.
            if (result != null) {
                links.addAll(result);
            }
            adapter.notifyDataSetChanged();
            // An empty or failed load shows the empty message; otherwise position 0 is selected
            // and reported to the host straight away.
            if (links.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                selectLink(0);
            }
        }
    }
}
