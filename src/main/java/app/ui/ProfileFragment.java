/*
 * Shows one user's profile listing (the "page" argument, such as overview) as an endless list,
 * with a username, karma and trophy header only on the overview page. onCreate reads page and
 * author, onViewCreated inflates the header and footer, and onActivityCreated wires the ListView,
 * swipe-to-refresh and the first load. LoadPostsTask fills the first page in the background, while
 * EndlessProfileAdapter fetches later pages using the last shown item's fullname as a cursor,
 * buffering them in items until flushPending copies them into the wrapped ThingAdapter. refresh()
 * clears both lists and bumps generation so a page still in flight is thrown away. Taps go through
 * openItemAt to the host activity's ItemCallbacks.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Account;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import app.adapter.EndlessAdapter;
import app.adapter.ThingAdapter;
import app.api.AccountManager2;
import app.api.RedditApi;
import app.util.DisplayUtils;
import app.listener.MessageActionListener;
import reddit.model.Thing;
import reddit.model.TrophyModel;
import app.reddit.TimeFormatter;
import app.resources.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

    /**
     * Placeholder listener that ignores selections. It is set back in onDetach() so that callbacks is
     * never null after the activity is gone.
     */
    private static ItemCallbacks NO_OP_CALLBACK = new ItemCallbacks() {
        @Override
        public void onItemSelected(Thing thing) {
        }
    };
    /**
     * Default shared preferences, read for hide_nsfw_content; set in onCreate, and bindAccount
     * skips the icon block while it is null.
     */
    private SharedPreferences prefs;
    /**
     * headerView stays null on every page except overview, and openItemAt, bindAccount and
     * onActivityCreated test that null to know whether a header row exists.
     */
    private View rootView, headerView, footerView;
    private String page,author;
    private EndlessProfileAdapter postAdapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The trophy views are looked up only inside the overview header, so on other pages they stay
     * null.
     */
    private View trophyContainer;
    private HorizontalScrollView trophyScroll;
    private LinearLayout trophyCabinet;
    private ProgressBar trophyProgress;
    /**
     * Loaded at the end of onActivityCreated and played by showTrophies when at least one trophy
     * is shown.
     */
    private Animation slideInAnimation;
    /**
     * Never null: onAttach sets the activity, and onDetach puts NO_OP_CALLBACK back.
     */
    private ItemCallbacks callbacks = NO_OP_CALLBACK;

    /**
     * The server call is made only for a logged-in account whose isGold() is true, while the local
     * visited flag is set for every non-null link so its row can redraw as read.
     */
    private void markLinkRead(Link link) {
        if (link == null){
            return;
        }
        if(AccountManager2.getInstance().isLoggedIn() && AccountManager2.getInstance().getAccount() != null && AccountManager2.getInstance().getAccount().isGold() ){
            AccountManager2.getInstance().markVisited(getActivity(), link);
        }
        link.setVisited(true);
    }

    /**
     * The argument keys here must match the ones read in onCreate(); otherwise page and author stay
     * null.
     */
    public static ProfileFragment newInstance(Context ctx, String page, String author) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("page", page);
        args.putString("author", author);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = NO_OP_CALLBACK;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // The header is kept across view re-creation, so it is built once and only when page
        // equals overview, ignoring case; page must already be set by onCreate.
        if(headerView ==null){
            //set up the profile header view

            if(page.equalsIgnoreCase("overview")) {
                headerView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_headerview,
                        null, false);
                TextView title = headerView.findViewById(R.id.username);
                title.setText(author);
                trophyContainer = headerView.findViewById(R.id.trophy_container);
                trophyScroll = headerView.findViewById(R.id.trophy_scrollview);
                trophyCabinet = headerView.findViewById(R.id.trophy_cabinet);
                trophyProgress = headerView.findViewById(R.id.trophy_progressbar);
            }

        }

        // Kept across view re-creation like the header, so the same footer instance is compared in
        // the click listener.
        if(footerView == null){
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.endless_list_footer_view,
                    null, false);
        }
    }

    /**
     * position is a ListView position; with a header at position 0, ListView position 3 becomes
     * adapter item 2. A Link is also marked read and the wrapped adapter redrawn, while any other
     * item is passed on as a Thing.
     */
    public void openItemAt(int position){
        if(callbacks != null){
            if(headerView !=null)
                position = position -1;

            if(postAdapter.getItem(position) instanceof Link) {
                Link item = (Link) postAdapter.getItem(position);
                if(item != null) {
                    markLinkRead(item);
                    callbacks.onItemSelected(item);
                    postAdapter.wrappedAdapter.notifyDataSetChanged();
                }
            }else{
                callbacks.onItemSelected((Thing) postAdapter.getItem(position));
            }
        }
    }

    /**
     * Does nothing on pages without a header, where trophyContainer is null.
     */
    public void hideTrophies() {
        if (trophyContainer != null){
            trophyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns quietly when the fragment is not added, the account is null, or there is no header,
     * which is every page but overview.
     */
    public void bindAccount(Account account) {

        if(!isAdded() || account == null || headerView == null){
            return ;
        }

        if (this.prefs != null) {
            // The preference defaults to true, so with no stored value the account's icon image is
            // not loaded and the bundled icon is shown.
            boolean hide_nsfw_content = this.prefs.getBoolean("hide_nsfw_content", true);

            ImageView icon = (ImageView) headerView.findViewById(R.id.icon_img);

            if(!hide_nsfw_content) {
                // resize(128, 0) scales to 128 px wide keeping the aspect ratio; onlyScaleDown
                // leaves smaller images at their own size.
                Picasso.with(getActivity())
                        .load(account.getIconImg())
                        .resize(128,0)
                        .onlyScaleDown()
                        .placeholder(R.drawable.icon_img)
                        .into(icon);
            }else{
                icon.setImageResource(R.drawable.icon_img);
            }
        }
        ((TextView)headerView.findViewById(R.id.link_karma)).setText(TimeFormatter.formatNumber(
                String.valueOf(account.getLinkKarma())));
        ((TextView)headerView.findViewById(R.id.comment_karma)).setText(
                TimeFormatter.formatNumber(String.valueOf(account.getCommentKarma())));

        // The first two entries of the returned array, joined with a space, fill the redditor_for
        // string.
        String[] timeCreated = TimeFormatter.formatAge(account.getCreatedUtc(), false);
        ((TextView)headerView.findViewById(R.id.redditor_for_label)).setText(
                getString(R.string.redditor_for, timeCreated[0] + " "+ timeCreated[1]));

        String dateCreated = TimeFormatter.getCakeDay(account.getCreatedUtc());
        // A null cake day hides the label rather than leaving its layout text.
        if(dateCreated != null){
            ((TextView)headerView.findViewById(R.id.cakeday_label)).setText(dateCreated);
        }else{
            ((TextView)headerView.findViewById(R.id.cakeday_label)).setVisibility(View.GONE);
        }

    }

    /**
     * The cabinet is cleared first, so calling this again replaces the trophies instead of adding
     * duplicates. On non-overview pages the trophy views are null, and the catch then ends the
     * call. slideInAnimation comes from onActivityCreated(), so this must run after it.
     */
    public void showTrophies(List trophyList){
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            trophyCabinet.removeAllViews();

            View view = null;
            ImageView trophy;
            TextView name, description;

            for (TrophyModel trophyModel : (List<TrophyModel>) trophyList) {
                view = inflater.inflate(R.layout.profile_headerview_trophy, null);
                trophy = view.findViewById(R.id.trophy);
                name = view.findViewById(R.id.name);
                description = view.findViewById(R.id.description);

                Picasso.with(getActivity())
                        .load(trophyModel.getIcon())
                        .fit()
                        .centerCrop()
                        .into(trophy);

                name.setText(trophyModel.getName());
                // getDescription() must not be null; an empty description hides its TextView.
                if (trophyModel.getDescription().length() > 0) {
                    description.setText(trophyModel.getDescription());
                } else {
                    description.setVisibility(View.GONE);
                }
                trophyCabinet.addView(view);
            }
            // The progress bar goes once the cabinet is filled; an empty list hides the whole
            // trophy container instead of showing the scroll view.
            trophyProgress.setVisibility(View.GONE);
            if (trophyList.size() > 0) {
                trophyScroll.setVisibility(View.VISIBLE);
                trophyScroll.startAnimation(slideInAnimation);
            } else {
                trophyContainer.setVisibility(View.GONE);
            }
        }catch (Exception e){}
    }
    /**
     * Order matters: wrapped items are cleared, then generation is incremented and the buffer
     * cleared under the items lock, so a fetchNextPage that started earlier sees a changed
     * generation and drops its page. A fresh LoadPostsTask then reloads the first page.
     */
    public void refresh(){
        if(postAdapter != null) {
            postAdapter.getWrappedAdapter().items.clear();
            synchronized (postAdapter.items) {
                postAdapter.generation++;
                postAdapter.items.clear();
            }
            postAdapter.notifyDataSetChanged();
        }
        new LoadPostsTask().execute(new Void[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // postAdapter survives view re-creation, so existing items are reused and the first load
        // at the end runs only when the wrapped adapter is empty.
        if(postAdapter == null) {
            postAdapter = new EndlessProfileAdapter(getActivity());
        }

        ListView lv =  rootView.findViewById(R.id.list_view);
        // Header and footer are added before setAdapter; the ListView then counts the header as
        // position 0, which openItemAt and the adapter's onItemClick adjust for.
        if(headerView !=null){
            lv.addHeaderView(headerView, null, false);
        }
        lv.addFooterView(footerView);
        lv.setAdapter(postAdapter);
        lv.setEmptyView(rootView.findViewById(android.R.id.empty));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //check if itemclick is on footer view
                if(view == footerView){
                    // The footer is hidden while the next page loads; showLoadingIndicator or
                    // showEndIndicator make it visible again.
                    if(postAdapter != null) {
                        footerView.setVisibility(View.GONE);
                        postAdapter.loadPage(postAdapter.getPage(), new Void[0]);
                    }
                }else{
                    // otherwise open the selected item
                    openItemAt(position);
                }

            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2);

        // Top padding clears the action bar and status bar. For example, if actionBarSize resolves
        // to 168 px, dpToPx(5) returns 15 and the status bar is 72 px, the padding is 255 and the
        // refresh spinner rests at 255 + dpToPx(15). Without the attribute only 5 dp is used on
        // top and the spinner offset is left as is.
        int listViewTopPadding = 0;

        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            listViewTopPadding = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            listViewTopPadding += DisplayUtils.dpToPx(5) + DisplayUtils.getStatusBarHeight(getActivity());
            lv.setPadding(DisplayUtils.dpToPx(5), listViewTopPadding , 0, 0);
            swipeRefresh.setProgressViewOffset(false, 0, listViewTopPadding + DisplayUtils.dpToPx(15) );
        } else {
            listViewTopPadding = DisplayUtils.dpToPx(5);
            lv.setPadding(DisplayUtils.dpToPx(5), listViewTopPadding, DisplayUtils.dpToPx(5), 0);
        }

        // The listener must get the same value used as top padding, because it compares the first
        // child's top against it.
        lv.setOnScrollListener(new TopScrollListener(listViewTopPadding));

        // Must be loaded before showTrophies runs.
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);

        // Only the first fill happens here; later pages come through the EndlessAdapter.
        if(postAdapter.wrappedAdapter.isEmpty()){
            new LoadPostsTask().execute(new Void[0]);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws unless the activity implements ItemCallbacks, so callbacks is the real listener
        // for as long as the fragment is attached.
        if (activity instanceof ItemCallbacks) {
            callbacks = (ItemCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must be present; otherwise page and author keep their null values, and page
        // must be set before onViewCreated reads it.
        if(getArguments() != null && getArguments().containsKey("page") && getArguments().containsKey("author") ) {
            page = getArguments().getString("page");
            author = getArguments().getString("author");
        }
        setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_page, container, false);
    }

    /**
     * Implemented by the host activity; receives a Link or other Thing when a row is tapped.
     */
    public interface ItemCallbacks {
        void onItemSelected(Thing item);
    }

    public class TopScrollListener implements AbsListView.OnScrollListener {

        /**
         * The list's top padding in pixels; when the list is not scrolled, the first child's top
         * sits exactly here.
         */
        private int topOffset;

        public TopScrollListener(int topOffset) {
            this.topOffset = topOffset;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            if (view == null) return;

            // Enable refresh only when list is scrolled to top, otherwise it will scroll the list
            boolean isTopReached = false;
            if(view.getChildCount() > 0) {
                int firstItem = view.getFirstVisiblePosition();
                int firstVisibleTop = view.getChildAt(0).getTop();
                // Both must hold: ListView position 0 is on screen and its top is exactly at
                // topOffset. Scrolled by one pixel, e.g. top 254 with offset 255, refresh stays
                // disabled.
                isTopReached = (firstItem == 0) && (firstVisibleTop == topOffset);
            }

            swipeRefresh.setEnabled(isTopReached);
        }
    }

    /**
     * items buffers the next page fetched in fetchNextPage() until flushPending() moves it into wrappedAdapter.
     */
    private class EndlessProfileAdapter extends EndlessAdapter<ThingAdapter> {

        /**
         * Raw list used as its own lock; fetchNextPage fills it, flushPending and refresh clear
         * it, each inside synchronized(items).
         */
        List items = new ArrayList<>();

        /**
         * Incremented by refresh so a page fetched before it is not added to items.
         */
        volatile int generation;

        private ThingAdapter wrappedAdapter;

        public EndlessProfileAdapter(Context context) {
            super(
                    new ThingAdapter(ProfileFragment.this, new MessageActionListener() {

                        @Override
                        public void onItemAction(int position) {
                            page.equalsIgnoreCase("overview");
                        }

                        @Override
                        public void onItemClick(int position) {
                            // the header view is not counted in the adapter position on the overview page
                            if(page.equalsIgnoreCase("overview")) {
                                position = position +1;
                            }
                            openItemAt(position);
                        }

                    })
            );
            // Cached so the fragment can reach it directly as postAdapter.wrappedAdapter.
            wrappedAdapter = super.getWrappedAdapter();
        }

        @Override
        protected void flushPending(){
            // Moves the buffered page into the wrapped adapter under the same lock fetchNextPage
            // fills it with, then empties the buffer so the page is not added twice.
            synchronized (items) {
                this.getWrappedAdapter().items.addAll(items);
                items.clear();
            }
        }

        @Override
        protected boolean fetchNextPage() {
            // Generation is read before the network call and compared again under the lock
            // afterwards.
            int startGeneration = generation;
            ThingAdapter wrappedAdapter = getWrappedAdapter();
            // The cursor is the fullname of the last item already in the wrapped adapter; an empty
            // adapter gives lastIndex -1 and a null cursor, which asks for the first page.
            int lastIndex = wrappedAdapter.getCount() -1;
            Thing lastItem = null;
            if(lastIndex != -1 && lastIndex < wrappedAdapter.getCount())
                lastItem = wrappedAdapter.getItem(lastIndex);
            boolean failed = false;

            String url = "/user/" + author + "/"+ page + "/";
            List nextPage = RedditApi.getListing(ProfileFragment.this.getActivity(), url, SettingsStore.getSortOption(ProfileFragment.this.getActivity(), "SORT_PROFILE"), lastItem != null ? lastItem.getFullname() : null);
            synchronized (items) {
                // A refresh happened during the call: the page is dropped and true is returned, so
                // it is not reported as a failure.
                if (startGeneration != generation) {
                    return true;
                }
                if(nextPage != null){
                    // Results are unfiltered only when the preference is false and the account
                    // does not hide NSFW; otherwise over-18 Links are dropped while non-Link
                    // things are always kept. The preference defaults to true.
                    if (!prefs.getBoolean("hide_nsfw_content", true)
                            && !AccountManager2.getInstance().isNsfwHidden()){
                        items.addAll(nextPage);
                    }else {
                        for(Thing thing : (List<Thing>)nextPage){
                            if(thing instanceof Link){
                                if(!((Link) thing).isOver18()){
                                    items.add(thing);
                                }
                            }else {
                                items.add(thing);
                            }
                        }
                    }
                }

                // Failure means nothing usable was buffered: a null response, or a page whose
                // items were all filtered out, e.g. 25 links all over 18.
                if(items.size() <=0){
                    failed = true;
                }
                return !failed;
            }
        }

        @Override
        protected void showEndIndicator(){
            // Only the footer's own children are toggled, and the footer is made visible again
            // since a footer tap hides it.
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void showLoadingIndicator(){
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        public ThingAdapter getWrappedAdapter(){
            return wrappedAdapter;
        }
    }

    private class LoadPostsTask extends AsyncTask {

        /**
         * Size of the unfiltered response, read by showPosts; it stays 0 when the response is null
         * or the call throws.
         */
        private int rawCount = 0;

        /**
         * Fetches the first page with no cursor, using the same NSFW filter as fetchNextPage(). Returns null
         * on a null response or any exception.
         */
        protected List loadPosts(Void... params) {
            try {
                // A local list, so the first load never touches the adapter's items buffer used by
                // fetchNextPage.
                List items = new ArrayList<>();

                String url = "/user/" + author + "/"+ page + "/";
                List nextPage = RedditApi.getListing(getActivity(), url, SettingsStore.getSortOption(getActivity(), "SORT_PROFILE"), null);
                if(nextPage != null){
                    rawCount = nextPage.size();
                    if (!prefs.getBoolean("hide_nsfw_content", true)
                            && !AccountManager2.getInstance().isNsfwHidden()){
                        items.addAll(nextPage);
                    }else {
                        for(Thing thing : (List<Thing>)nextPage){
                            if(thing instanceof Link){
                                if(!((Link) thing).isOver18()){
                                    items.add(thing);
                                }
                            }else {
                                items.add(thing);
                            }
                        }
                    }
                    return items;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        protected void showPosts(List responseData) {
            // Stops before touching any views when isAdded() is false.
            if (!isAdded()) return;

            if (swipeRefresh.isRefreshing()){
                swipeRefresh.setRefreshing(false);
            }

            List items;

            // A null result clears the list without showing empty_error; an empty but non-null
            // result shows it.
            if(responseData == null){
                items = new ArrayList();
            }else if(responseData.size() == 0){
                items = responseData;
                rootView.findViewById(R.id.empty_error).setVisibility(View.VISIBLE);
            }else if (rawCount < 25){
                items = responseData;
                footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
            }else{
                items = responseData;
                footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
                footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            }

            // The first page replaces whatever the wrapped adapter held.
            postAdapter.wrappedAdapter.items.clear();
            postAdapter.wrappedAdapter.items.addAll(items);
            postAdapter.notifyDataSetChanged();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPosts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPosts((List) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background fetch: hides the error, sets the footer
            // to loading and starts the spinner that showPosts stops.
            rootView.findViewById(R.id.empty_error).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            swipeRefresh.setRefreshing(true);
        }

    }
}
