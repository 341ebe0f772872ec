/*
 * Shows the signed-in account's saved items in a pull-to-refresh list and passes the item the user
 * picks to the hosting activity. SavedLoader fetches the first page in the background and replaces
 * the whole list with it. SavedAdapter then fetches each later page after the last shown item's
 * fullname, stages it in pendingItems, and flushPending moves it into the wrapped ThingAdapter.
 * Both paths keep only the subreddit named by the sort argument, and drop over-18 links when the
 * hide_nsfw_content preference is on. reload bumps the adapter's generation under the pendingItems
 * lock, so a page fetch still running when the list is reset is thrown away.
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.EndlessAdapter;
import app.listener.MessageActionListener;
import app.adapter.ThingAdapter;
import app.util.DisplayUtils;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import app.api.AccountManager2;
import app.api.RedditApi;
import reddit.model.Thing;

import java.util.ArrayList;
import java.util.List;

public class SavedFragment extends Fragment {

    /**
     * Stands in for the activity while the fragment is detached, so a late callback does nothing
     * instead of reaching a host the fragment has left.
     */
    private static OnPostSelectedListener NO_OP_LISTENER = new OnPostSelectedListener() {
        @Override
        public void onPostSelected(Thing thing) {}
    };
    /**
     * Set to the activity in onAttach and back to NO_OP_LISTENER in onDetach, so it is never null.
     */
    private OnPostSelectedListener listener = NO_OP_LISTENER;

    /**
     * Created once in onActivityCreated and kept for the life of the fragment instance, so a
     * recreated view shows the items already loaded.
     */
    private SavedAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private ListView listView;
    /**
     * Inflated once and reused; it shows either the loading indicator or the end-of-list
     * indicator, and a tap on it requests the next page.
     */
    private View footerView;
    private SharedPreferences prefs;
    private String sort;

    /**
     * Puts sort in the arguments bundle, which the framework keeps across fragment recreation;
     * onCreate reads it back.
     */
    public static SavedFragment newInstance(String sort) {
        final SavedFragment fragment = new SavedFragment();

        Bundle args = new Bundle();
        args.putString("sort", sort);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference, so clicks that arrive after detach go to the no-op
        // listener.
        listener = NO_OP_LISTENER;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // The footer is inflated only on the first view, so the click handler and both adapters
        // keep comparing against and updating the same instance.
        if(footerView == null) {
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.endless_list_footer_view, null, false);
        }
    }

    /**
     * Opens the item at the given position in the endless adapter. A Link is always marked visited
     * locally, but on the server only for a logged-in gold account. The wrapped adapter is then
     * notified so the row redraws as visited. Any other Thing goes to the listener unchanged.
     */
    public void openItem(int position) {
        if (listener != null) {
            if(adapter.getItem(position) instanceof Link) {
                Link link = (Link) adapter.getItem(position);
                if(link != null) {
                    if (AccountManager2.getInstance().isLoggedIn() && AccountManager2.getInstance().getAccount() != null &&
                            AccountManager2.getInstance().getAccount().isGold()) {
                        AccountManager2.getInstance().markVisited(getActivity(), link);
                    }
                    link.setVisited(true);
                    listener.onPostSelected(link);
                    adapter.getWrappedAdapter().notifyDataSetChanged();
                }
            } else {
                listener.onPostSelected((Thing)adapter.getItem(position));
            }
        }
    }

    /**
     * The "sort" argument names the subreddit chosen in the action bar: only its items stay,
     * unless it is "all".
     */
    private void keepSubreddit(List<Thing> things) {
        // Compares each item's subreddit field case-insensitively, so sort "Pics" keeps an item
        // from "pics". An item with no subreddit field never matches and is removed.
        if (sort != null && !sort.equals("all")) {
            things.removeIf(t -> !sort.equalsIgnoreCase((String) t.getData().get("subreddit")));
        }
    }

    /**
     * Empties the visible list and the staged page, then starts a fresh first-page load.
     * generation is bumped inside the pendingItems lock, the same lock fetchNextPage holds while
     * it compares generations. A page fetched before the reload is therefore dropped, not appended
     * after the new first page.
     */
    public void reload() {
        if(adapter != null) {
            adapter.getWrappedAdapter().items.clear();
            synchronized (adapter.pendingItems) {
                adapter.generation++;
                adapter.pendingItems.clear();
            }
            // Tells the list its rows are gone before the new load returns.
            adapter.notifyDataSetChanged();
        }
        new SavedLoader().execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //adapter
        if(adapter == null) {
            // Only the first call builds the adapter; later calls reuse it along with its loaded
            // items.
            adapter = new SavedAdapter(getActivity());
        }

        //refresh layout
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // A pull-to-refresh gesture runs the same path as reload.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2);

        //list view
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The footer is added before setAdapter, which is the order older platform versions
        // require for addFooterView.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap on the footer hides it and asks the adapter to load its current page
                // again. A tap on any other row opens that item.
                if (view == footerView) {
                    if (adapter != null) {
                        footerView.setVisibility(View.GONE);
                        adapter.loadPage(adapter.getPage(), new Void[0]);
                    }
                } else {
                    openItem(position);
                }
            }
        });

        //padding - account for app bar
        final boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The top padding clears the app bar: it is the theme's actionBarSize plus 5dp, with 5dp
        // on the left.
        TypedValue typedValue = new TypedValue();
        if(getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            int paddingTop = actionBarHeight;
            int paddingBottom = 0;
            if(portrait) {
                paddingTop += DisplayUtils.dpToPx(5);
            } else {
                paddingTop += DisplayUtils.dpToPx(5) + paddingBottom;
            }
            listView.setPadding(DisplayUtils.dpToPx(5), paddingTop, 0, 0);
            // The refresh spinner stops 15dp below the padded top, so it shows under the app bar
            // rather than behind it.
            swipeRefresh.setProgressViewOffset(false, 0, paddingTop + DisplayUtils.dpToPx(15));
        } else {
            // When the theme has no actionBarSize attribute, a flat 5dp is used on the left, top
            // and right.
            listView.setPadding(DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), 0);
        }

        //check if anything in adapter, if not attempt load
        if(adapter.getWrappedAdapter().isEmpty()) {
            new SavedLoader().execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //get callback interface
        if (activity instanceof SavedFragment.OnPostSelectedListener) {
            listener = (SavedFragment.OnPostSelectedListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "sort" argument, sort stays null and no subreddit filter applies.
        if (getArguments() != null && getArguments().containsKey("sort")) {
            sort = getArguments().getString("sort");
        }
        setHasOptionsMenu(true);
        // The loaders and fetchNextPage read the hide_nsfw_content flag from these preferences; it
        // is treated as on when unset.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved, container, false);
    }

    /**
     * Endless wrapper around a ThingAdapter. fetchNextPage makes the network call and stages the
     * results in pendingItems, flushPending moves them into the visible list, and the two
     * indicator methods switch the footer between its states.
     */
    private class SavedAdapter extends EndlessAdapter<ThingAdapter> {

        /**
         * Shared by fetchNextPage, flushPending and reload; every access to it is synchronized on
         * the list itself.
         */
        List pendingItems = new ArrayList();

        /**
         * Incremented by reload so a page fetched before it is not added to pendingItems.
         */
        volatile int generation;

        public SavedAdapter(Context context) {
            // ThingAdapter reports row taps through this listener, and they go to openItem; item
            // actions are ignored.
            super(new ThingAdapter(SavedFragment.this, new MessageActionListener() {
                    @Override
                    public void onItemAction(int position) {
                    }

                    @Override
                    public void onItemClick(int position) {
                        //mark seen
                        openItem(position);
                    }
            }));
        }

        @Override
        protected void flushPending() {
            // Holds the pendingItems lock so a concurrent fetchNextPage or reload cannot change
            // the list in the middle of the copy.
            synchronized (pendingItems) {
                getWrappedAdapter().items.addAll(pendingItems);
                pendingItems.clear();
            }
        }

        @Override
        protected boolean fetchNextPage() {
            // Read before the network call; if reload bumps generation in the meantime, the check
            // under the lock below discards this page.
            int startGeneration = generation;
            //page after the last loaded item
            ThingAdapter wrappedAdapter = getWrappedAdapter();
            // With no items, lastIndex is -1, which equals INVALID_POSITION, so last stays null
            // and the first page is requested. With 25 items, the fullname of item 24 becomes the
            // cursor.
            final int lastIndex = wrappedAdapter.getCount()-1;
            Thing last = null;
            if(lastIndex != AdapterView.INVALID_POSITION && lastIndex < wrappedAdapter.getCount()) {
                last = wrappedAdapter.getItem(lastIndex);
            }

            //query on user name
            String plainUrl = "/user/" + AccountManager2.getInstance().getUsername() + "/saved";
            List<Thing> posts = RedditApi.getListing(getActivity(), plainUrl, null, last != null ? last.getFullname() : null);
            synchronized (pendingItems) {
                if (startGeneration != generation) {
                    // Stale page: nothing from it is staged, and the call still returns true.
                    return true;
                }
                if(posts != null)
                {
                    keepSubreddit(posts);
                    // Same filter as loadPosts: things that are not Links always pass, and Links
                    // pass only when they are not over 18.
                    if(prefs.getBoolean("hide_nsfw_content", true)) {
                        for(Thing t : posts) {
                            if(t instanceof Link) {
                                if(!((Link) t).isOver18())
                                {
                                    pendingItems.add(t);
                                }
                            } else {
                                pendingItems.add(t);
                            }
                        }
                    } else {
                        pendingItems.addAll(posts);
                    }
                }
                // Counts everything still staged, including items from an earlier call that were
                // not yet flushed.
                return pendingItems.size() > 0 ? true : false;
            }
        }

        @Override
        protected void showEndIndicator()
        {
            //hide loading
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            //show end of list
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
            //show
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void showLoadingIndicator()
        {
            //show loading
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            //hide end of list
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            //show
            footerView.setVisibility(View.VISIBLE);
        }

        /**
         * Exposes the ThingAdapter so the fragment and the loader can edit its items list
         * directly.
         */
        public ThingAdapter getWrappedAdapter()
        {
            return super.getWrappedAdapter();
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnPostSelectedListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onPostSelected(Thing post);
    }

    /**
     * Loads the first page off the main thread and replaces the list with it. rawCount keeps the
     * unfiltered size, so showPosts can tell a short page from one the filters shrank.
     */
    private class SavedLoader extends AsyncTask<Void, Void, List<Thing>> {

        private int rawCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the empty message, switches the footer to loading and starts the spinner
            // before the fetch begins.
            rootView.findViewById(R.id.empty_error).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
            // A fragment that is not added cancels the task, so AsyncTask skips onPostExecute and
            // the list is left untouched.
            if(!isAdded()) {
                cancel(true);
            }
        }

        @Override
        protected List<Thing> doInBackground(Void... voids) {
            return loadPosts(voids);
        }

        @Override
        protected void onPostExecute(List<Thing> posts) {
            showPosts(posts);
        }

        protected List<Thing> loadPosts(Void... voids) {
            try {
                List<Thing> filteredPosts = new ArrayList<>();
                // No cursor is passed, so this always fetches the first page.
                String plainUrl = "/user/" + AccountManager2.getInstance().getUsername() + "/saved/";
                List<Thing> posts = RedditApi.getListing(getActivity(), plainUrl, null, null);
                if (posts != null) {
                    // Taken before keepSubreddit and the NSFW filter shrink the list.
                    rawCount = posts.size();
                    keepSubreddit(posts);
                    if (prefs.getBoolean("hide_nsfw_content", true)) {
                        for (Thing t : posts) {
                            if (t instanceof Link) {
                                if (!((Link) t).isOver18()) {
                                    filteredPosts.add(t);
                                }
                            } else {
                                filteredPosts.add(t);
                            }
                        }
                    } else {
                        filteredPosts.addAll(posts);
                    }
                    return filteredPosts;
                }
            } catch(Exception ex) {
                // Any exception, like a null listing, ends in null, which showPosts treats as an
                // empty result.
                ex.printStackTrace();
            }
            return null;
        }

        protected void showPosts(List<Thing> posts) {
            // Results that arrive after the fragment has left its activity are dropped.
            if(isAdded()) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (posts == null) {
                    posts = new ArrayList<>();
                }

                // Fewer than 25 results from the site, or none shown, end the list; none shown also
                // shows the empty message. Otherwise the footer shows loading.
                if (posts.size() == 0 || rawCount < 25) {
                    // For example, 25 raw items all filtered out leaves 0 to show, so the empty
                    // message and the end marker appear. 25 raw items with 22 kept leaves the
                    // loading indicator. 10 raw items with all 10 kept ends the list.
                    if (posts.size() == 0) rootView.findViewById(R.id.empty_error).setVisibility(View.VISIBLE);
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
                } else {
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                }

                // The loaded page replaces the whole list instead of being appended, so a refresh
                // never duplicates rows.
                adapter.getWrappedAdapter().items.clear();
                adapter.getWrappedAdapter().items.addAll(posts);
                adapter.notifyDataSetChanged();
            }
        }

    }
}
