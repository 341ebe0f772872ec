/*
 * Runs a search for the query passed to newInstance, lists the matching links with an endless
 * footer, and passes tapped links to the hosting activity. SearchLoader fetches the first page in
 * the background and replaces the list. SearchAdapter fetches each later page after the last shown
 * link's fullname and stages it in pendingItems until flushPending appends it. Both read the sort
 * order and timespan from SettingsStore. Both drop over-18 links when either the hide_nsfw_content
 * preference or the account's own setting asks for it.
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
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.adapter.EndlessAdapter;
import app.listener.MessageActionListener;
import app.adapter.ThingAdapter;
import app.resources.SettingsStore;
import app.util.DisplayUtils;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import app.api.AccountManager2;
import app.api.RedditApi;
import reddit.model.Thing;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends ListFragment {

    /**
     * Receives link selections while the fragment is detached, so they go nowhere.
     */
    private static OnLinkSelectedListener NO_OP_LISTENER = new OnLinkSelectedListener() {
        @Override
        public void onLinkSelected(Link link) {}
    };
    /**
     * Static, so every SearchFragment shares it: each onCreate with a QUERY argument overwrites
     * it, and reload, the loader and the adapter all read this one value.
     */
    private static String query;
    /**
     * Set to the activity in onAttach and reset in onDetach, so it is never null.
     */
    public OnLinkSelectedListener listener = NO_OP_LISTENER;
    private SearchAdapter adapter;
    /**
     * Inflated once in onViewCreated and reused; SearchLoader and the adapter switch it between
     * loading and end of list.
     */
    private View footerView;
    private SharedPreferences prefs;

    /**
     * The query is stored under the QUERY key, which onCreate reads back.
     */
    public static SearchFragment newInstance(String query) {
        final SearchFragment fragment = new SearchFragment();

        Bundle args = new Bundle();
        args.putString("QUERY", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = NO_OP_LISTENER;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflated only once, so later views and the click handler work with the same footer
        // instance.
        if(footerView == null) {
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.endless_list_footer_view, null, false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A tap on the footer hides it and asks the adapter for its current page.
        if (v == footerView) {
            if (adapter != null) {
                footerView.setVisibility(View.GONE);
                adapter.loadPage(adapter.getPage(), new Void[0]);
            }
        }
    }

    public void openLink(int position) {
        if (listener != null) {
            // The fragment only ever adds results from RedditApi.search, which are Links, so this
            // cast holds. A link is marked visited locally in every case, but on the server only
            // for a logged-in gold account.
            Link link = (Link) adapter.getItem(position);
            if(link != null) {
                if (AccountManager2.getInstance().isLoggedIn() && AccountManager2.getInstance().getAccount() != null &&
                        AccountManager2.getInstance().getAccount().isGold()) {
                    AccountManager2.getInstance().markVisited(getActivity(), link);
                }
                link.setVisited(true);
                listener.onLinkSelected(link);
                adapter.getWrappedAdapter().notifyDataSetChanged();
            }
        }
    }

    public void reload() {
        // A null or empty query shows a prompt instead of starting a load.
        if(query != null && query.length() > 0) {
            if(adapter != null) {
                adapter.getWrappedAdapter().items.clear();
                adapter.pendingItems.clear();
                adapter.notifyDataSetChanged();
            }
            // Sets the footer to loading before SearchLoader's onPreExecute makes it visible.
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            new SearchLoader().execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.query_required_prompt), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears any adapter first so the footer is added before an adapter is set, as older
        // platform versions require.
        setListAdapter(null);
        // Both footer states get at least 150dp of height.
        footerView.findViewById(R.id.end_of_list_indicator).setMinimumHeight(DisplayUtils.dpToPx(150));
        footerView.findViewById(R.id.loading_indicator).setMinimumHeight(DisplayUtils.dpToPx(150));

        getListView().addFooterView(footerView);
        // The footer stays hidden until SearchLoader.onPreExecute shows it.
        footerView.setVisibility(View.GONE);

        //adapter
        if(adapter == null) {
            // Only the first call builds the adapter; a recreated view reuses it along with its
            // results.
            adapter = new SearchAdapter(getActivity());
        }
        setListAdapter(adapter);
        // A tap on the footer row hides it and requests the adapter's current page; a tap on any
        // other row opens that link.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(view == footerView) {
                    if (adapter != null) {
                        footerView.setVisibility(View.GONE);
                        adapter.loadPage(adapter.getPage(), new Void[0]);
                    }
                } else {
                    openLink(position);
                }
            }
        });

        //padding - account for app bar
        final boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        TypedValue typedValue = new TypedValue();
        // The top padding is the theme's actionBarSize plus 5dp; without that attribute, 5dp is
        // used on the left, top and right.
        if(getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            int paddingTop = actionBarHeight;
            int paddingBottom = 0;
            if(portrait) {
                // Same as the saved list: action bar height plus 5dp.
                paddingTop += DisplayUtils.dpToPx(5);
            } else {
                paddingTop += DisplayUtils.dpToPx(5) + paddingBottom;
            }
            getListView().setPadding(DisplayUtils.dpToPx(5), paddingTop, 0, 0);
        } else {
            getListView().setPadding(DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), 0);
        }

        //attempt load
        if(savedInstanceState == null)
        {
            // Loads only on a fresh creation with a query set; a fragment restored from saved
            // state does not fetch here.
            if(query != null) {
                new SearchLoader().execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //get callback interface
        if (activity instanceof OnLinkSelectedListener) {
            // The host must implement OnLinkSelectedListener; any other activity fails with
            // IllegalStateException.
            listener = (SearchFragment.OnLinkSelectedListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("QUERY")) {
            // Writes the static query that every instance shares.
            query = getArguments().getString("QUERY");
        }
        setHasOptionsMenu(true);
        // The loader and fetchNextPage read hide_nsfw_content from these preferences; it is
        // treated as on when unset.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    /**
     * Endless wrapper around a ThingAdapter. fetchNextPage stages the next page of links in
     * pendingItems, flushPending appends them, and the indicator methods switch the footer between
     * its states.
     */
    private class SearchAdapter extends EndlessAdapter<ThingAdapter> {

        List pendingItems = new ArrayList();

        public SearchAdapter(Context context) {
            super(new ThingAdapter(SearchFragment.this, new MessageActionListener() {
                @Override
                public void onItemAction(int position) {
                }

                @Override
                public void onItemClick(int position) {
                    //mark seen
                    openLink(position);
                }
            }));
        }

        @Override
        protected void flushPending() {
            // Appends the staged links to the visible list and then empties the stage.
            getWrappedAdapter().items.addAll(pendingItems);
            pendingItems.clear();
        }

        @Override
        protected boolean fetchNextPage() {
            //page after the last loaded item
            ThingAdapter wrappedAdapter = getWrappedAdapter();
            // With no items, lastIndex is -1, which equals INVALID_POSITION, so the cursor is null
            // and the first page comes back. With 30 items, the fullname of item 29 is the cursor.
            final int lastIndex = wrappedAdapter.getCount()-1;
            Thing last = null;
            if(lastIndex != AdapterView.INVALID_POSITION && lastIndex < wrappedAdapter.getCount()) {
                last = wrappedAdapter.getItem(lastIndex);
            }
            // The sort and timespan come from SettingsStore under the two search keys, so the next
            // page follows the same ordering as the first.
            List<Link> searchResultsList = RedditApi.search(query, SettingsStore.getSortOption(getActivity(), "SORT_SEARCH_RESULTS"), SettingsStore.getSortOption(getActivity(), "SORT_SEARCH_TIMESPAN"), last != null ? last.getFullname() : null);
            if(searchResultsList != null)
            {
                // Over-18 links are dropped when either the preference (on by default) or the
                // account's own setting hides them.
                if(prefs.getBoolean("hide_nsfw_content", true) || AccountManager2.getInstance().isNsfwHidden()) {
                    for(Link l : searchResultsList) {
                        if(!l.isOver18())
                        {
                            pendingItems.add(l);
                        }
                    }
                } else {
                    pendingItems.addAll(searchResultsList);
                }
            }
            // True whenever anything is staged, including links left from an earlier call that
            // were not yet flushed.
            return pendingItems.size() > 0 ? true : false;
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

        public ThingAdapter getWrappedAdapter()
        {
            // Exposes the ThingAdapter so the fragment and the loader can edit its items list
            // directly.
            return super.getWrappedAdapter();
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnLinkSelectedListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onLinkSelected(Link link);
    }

    /**
     * Loads the first page of results off the main thread and replaces the list with it. rawCount
     * keeps the size before filtering for the end-of-list test.
     */
    private class SearchLoader extends AsyncTask<Void, Void, List<Link>> {

        private int rawCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The footer becomes visible as soon as a load starts.
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Link> doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        @Override
        protected void onPostExecute(List<Link> searchResults) {
            // showResults runs even when the result is null, which clears the list. The error
            // toast then follows only if an activity is still attached.
            showResults(searchResults);
            if(searchResults == null && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }

        protected List<Link> loadInBackground(Void... voids) {
            try {
                List<Link> filteredList = new ArrayList<>();
                // No cursor is passed, so this always asks for the first page of results.
                List<Link> searchResultsList = RedditApi.search(query, SettingsStore.getSortOption(getActivity(), "SORT_SEARCH_RESULTS"), SettingsStore.getSortOption(getActivity(), "SORT_SEARCH_TIMESPAN"), null);
                if(searchResultsList != null)
                {
                    // Recorded before the NSFW filter removes anything.
                    rawCount = searchResultsList.size();
                    if(prefs.getBoolean("hide_nsfw_content", true) || AccountManager2.getInstance().isNsfwHidden()) {
                        for(Link l : searchResultsList) {
                            if(!l.isOver18())
                            {
                                filteredList.add(l);
                            }
                        }
                    } else {
                        filteredList.addAll(searchResultsList);
                    }
                    return filteredList;
                }
            } catch(Exception ex) {
                // Any exception gives null, which clears the list and triggers the error toast in
                // onPostExecute.
                ex.printStackTrace();
            }
            return null;
        }

        protected void showResults(List<Link> searchResults) {
            //add items
            if(searchResults == null) {
                // Null is turned into an empty list so the code below can clear the rows the same
                // way.
                searchResults = new ArrayList<>();
            }

            // Fewer than 25 results from the site, or none shown, end the list. The end marker shows
            // only for a non-empty query, and both footer states are hidden for an empty one.
            if (searchResults.size() == 0 || rawCount < 25)
            {
                // For example, 30 raw links with 20 kept leaves the loading indicator; 12 raw
                // links ends the list.
                if(query.length() > 0) {
                    //hide loading
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    //show end of list
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
                } else {
                    //hide loading
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    //hide end of list
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
                }
            }
            else
            {
                //hide end of list
                footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
                //show loading
                footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            }

            // The results replace the whole list instead of being appended, so a reload never
            // keeps old rows.
            adapter.getWrappedAdapter().items.clear();
            adapter.getWrappedAdapter().items.addAll(searchResults);
            adapter.notifyDataSetChanged();
        }

    }
}
