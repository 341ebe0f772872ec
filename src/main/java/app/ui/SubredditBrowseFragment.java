/*
 * Shows subreddit search results for one query in a staggered grid that loads further pages as the
 * list grows. onCreate reads the query and preferences, and onViewCreated keeps the root view and
 * inflates the footer. onActivityCreated then builds the adapter and grid and starts PostsLoader
 * when there is no data yet. PostsLoader fetches the first page, drops over-18 entries when NSFW
 * is hidden and replaces the list. PostListAdapter.fetchNextPage requests results after the last
 * shown item into pendingPosts, and flushPending appends them. Item clicks reach callback, which
 * is the attached activity or a shared no-op listener.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.elneren.apps.reddit_now.R;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.EndlessAdapter;
import app.adapter.PostAdapter;

import reddit.model.AccountModel;
import reddit.model.Thing;

import app.listener.MessageActionListener;

import app.api.AccountManager2;
import app.api.RedditApi;

import app.util.DisplayUtils;

public class SubredditBrowseFragment extends Fragment {
    /**
     * Set in onViewCreated and read in onActivityCreated, which the fragment lifecycle runs
     * afterwards.
     */
    private View rootView;
    /**
     * Inflated once and kept for the fragment's lifetime; the loader, the adapter and the click
     * handler all refer to this same view.
     */
    private View footerView;
    private StaggeredGridView gridView;
    private PostListAdapter adapter;
    private String searchQuery;
    private SharedPreferences prefs;

    /**
     * The query is stored under "SEARCH_QUERY", the key onCreate reads.
     */
    public static SubredditBrowseFragment newInstance(String searchQuery) {
        SubredditBrowseFragment subredditBrowseFragment = new SubredditBrowseFragment();
        Bundle args = new Bundle();
        args.putString("SEARCH_QUERY", searchQuery);
        subredditBrowseFragment.setArguments(args);
        return subredditBrowseFragment;
    }

    public interface OnPostSelectedListener {
        public void onPostSelected(AccountModel post);
    }

    public OnPostSelectedListener callback;

    /**
     * Shared no-op fallback used before the activity is set and again after onDetach(). This keeps
     * callback non-null for item clicks.
     */
    private static OnPostSelectedListener noopListener = new OnPostSelectedListener() {
        public void onPostSelected(AccountModel post) { }
    };

    /**
     * Starts with the no-op listener so a click before onAttach has somewhere to go.
     */
    public SubredditBrowseFragment() {
        callback = noopListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the departing activity by falling back to the no-op listener.
        callback = noopListener;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // Kept across view recreation; a null parent means it gets no layout params from a
        // container.
        if (footerView == null) {
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.endless_list_footer_view, null, false);
        }
    }

    /**
     * The position is used directly as the adapter index; a null item is ignored.
     */
    public void dispatchItemClick(int position) {
        if (callback != null) {
            AccountModel subreddit = (AccountModel) adapter.getItem(position);
            if (subreddit != null) {
                callback.onPostSelected(subreddit);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter outlives the view, so a recreated grid shows the already loaded results and
        // the emptiness check below skips reloading.
        if (adapter == null) {
            adapter = new PostListAdapter(getActivity());
        }

        gridView = (StaggeredGridView) rootView.findViewById(R.id.grid_view);
        gridView.addFooterView(footerView);
        gridView.setAdapter(adapter);
        gridView.setEmptyView(rootView.findViewById(android.R.id.empty));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the footer hides it and asks the adapter to load its current page again.
                if (view == footerView) {
                    if (null != adapter) {
                        footerView.setVisibility(View.GONE);
                        adapter.loadPage(adapter.getPage(), new Void[0]);
                    }
                } else {
                    dispatchItemClick(position);
                }
            }
        });

        // Top padding keeps the first row below the action bar. For example, an action bar size
        // resolving to 168px plus a 72px status bar gives 240px in portrait and 168px in
        // landscape.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            if (portrait) {
                int statusBarHeight = DisplayUtils.getStatusBarHeight(getActivity());
                actionBarHeight += statusBarHeight;
            }

            gridView.setPadding(0, actionBarHeight, 0, 0);
        } else {
            // When the theme has no actionBarSize attribute, only 5dp of top padding is applied.
            gridView.setPadding(0, DisplayUtils.dpToPx(5), 0, 0);
        }

        // Only an empty list triggers the first-page load.
        if (adapter.wrappedAdapter.isEmpty()) {
            new PostsLoader().execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement OnPostSelectedListener; any other activity makes
        // attachment fail with IllegalStateException.
        if (activity instanceof OnPostSelectedListener) {
            callback = (OnPostSelectedListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("SEARCH_QUERY")) {
            searchQuery = getArguments().getString("SEARCH_QUERY");
        }
        setHasOptionsMenu(true);

        // Read by both PostsLoader and fetchNextPage for the NSFW setting.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse_subreddits, container, false);
    }

    private class PostsLoader extends AsyncTask<Void, Void, List<AccountModel>> {
        @Override
        protected List<AccountModel> doInBackground(Void... voids) {
            // Returns early if the fragment has already been detached before the background work
            // starts.
            if (!isAdded()) {
                return null;
            }

            try {
                List<AccountModel> posts = new ArrayList<>();
                // A null "after" value requests the first page of results.
                List<AccountModel> results = RedditApi.searchSubreddits(searchQuery, null);

                if (results == null) {
                    return null;
                }

                // Over-18 entries are dropped if the "hide_nsfw_content" preference is true (true
                // when never set) or the account hides NSFW.
                if (prefs.getBoolean("hide_nsfw_content", true) || AccountManager2.getInstance().isNsfwHidden()) {
                    for (AccountModel post : results) {
                        if (!post.isOver18()) {
                            posts.add(post);
                        }
                    }
                } else {
                    posts.addAll(results);
                }

                return posts;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AccountModel> result) {
            showPosts(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
        }

        /**
         * Null becomes an empty list. Fewer than 25 results shows the end-of-list indicator,
         * otherwise the loading indicator; e.g. 12 results ends the list, 25 keeps loading. The
         * list is replaced, not appended.
         */
        protected void showPosts(List<AccountModel> posts) {
            if (isAdded()) {
                if (posts == null) {
                    posts = new ArrayList<AccountModel>();
                }

                if (posts.size() < 25) {
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
                } else {
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                }

                adapter.wrappedAdapter.posts.clear();
                adapter.wrappedAdapter.posts.addAll(posts);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class PostListAdapter extends EndlessAdapter<PostAdapter> {
        private PostAdapter wrappedAdapter;
        /**
         * Holds new results between fetchNextPage and flushPending; flushPending empties it again.
         */
        private List<AccountModel> pendingPosts = new ArrayList<>();

        public PostListAdapter(Context context) {
            // Taps reported by PostAdapter go through dispatchItemClick; item actions are ignored.
            super(new PostAdapter(SubredditBrowseFragment.this, new MessageActionListener() {
                @Override
                public void onItemClick(int index) {
                    dispatchItemClick(index);
                }

                @Override
                public void onItemAction(int index) {

                }
            }));
            // Kept in a field so getWrappedAdapter and the fragment can reach the PostAdapter's
            // posts list directly.
            wrappedAdapter = super.getWrappedAdapter();
        }

        @Override
        protected boolean fetchNextPage() {
            PostAdapter underlyingAdapter = getWrappedAdapter();
            // An empty list gives -1, so currentPost stays null and the search restarts from the
            // first page. With 25 items, item 24's fullname is passed as the "after" value.
            int lastIndex = underlyingAdapter.getCount() - 1;
            Thing currentPost = null;

            if (lastIndex != -1 && lastIndex < underlyingAdapter.getCount()) {
                currentPost = underlyingAdapter.getItem(lastIndex);
            }

            List<AccountModel> result = RedditApi.searchSubreddits(searchQuery, (currentPost == null) ? null : currentPost.getFullname());

            if (result != null) {
                if (prefs.getBoolean("hide_nsfw_content", true) || AccountManager2.getInstance().isNsfwHidden()) {
                    for (AccountModel post : result) {
                        // Entries already shown are skipped by contains, which relies on
                        // AccountModel equality.
                        if (!post.isOver18() && !underlyingAdapter.posts.contains(post)) {
                            pendingPosts.add(post);
                        }
                    }
                } else {
                    for (AccountModel post : result) {
                        if (!underlyingAdapter.posts.contains(post)) {
                            pendingPosts.add(post);
                        }
                    }
                }
            }

            // True whenever pendingPosts is non-empty, including entries left over from an earlier
            // call that have not been flushed yet.
            return pendingPosts.size() > 0;
        }

        @Override
        protected void flushPending() {
            // Appends in fetch order, then clears, so the same entries are never added twice.
            getWrappedAdapter().posts.addAll(pendingPosts);
            pendingPosts.clear();
        }

        @Override
        protected void showLoadingIndicator() {
            // Shows the footer with only the loading indicator visible.
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void showEndIndicator() {
            // Shows the footer with only the end-of-list indicator visible.
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        public PostAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }
    }
}
