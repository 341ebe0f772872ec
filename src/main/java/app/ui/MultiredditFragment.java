/*
 * Shows the posts of one multireddit, named by a path passed in the arguments, as a list or a
 * staggered card grid with a header, a footer and a pull-to-refresh layout. PostsLoadTask fetches
 * the first page and filters it by the user's NSFW, subreddit, author, keyword and read-post
 * settings. It then starts MultiredditInfoTask to fill the header's details button.
 * PagingPostAdapter fetches later pages after the last shown post, queues them in pendingPosts and
 * moves them to the card adapter in flushPending; refresh bumps a generation counter so a page
 * fetched before it is dropped. The lifecycle order matters: onCreate reads preferences,
 * onViewCreated keeps the root view and inflates header and footer, and onActivityCreated wires
 * them together, while the host activity must implement Callbacks.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.EndlessAdapter;
import app.adapter.LinkCardAdapter;
import app.common.Refreshable;
import app.listener.MessageActionListener;
import app.resources.SettingsStore;
import app.util.DisplayUtils;
import app.api.AccountManager2;
import app.api.RedditApi;
import app.api.errors.BadRequestException;
import app.api.errors.RateLimitException;
import app.api.errors.RedditException;
import app.api.errors.TokenException;
import reddit.model.MultiredditModel;
import reddit.model.Thing;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityRedditNow;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

public class MultiredditFragment extends Fragment implements Refreshable {

    /**
     * Its refresh gesture calls refresh(); PostScrollListener enables it only while the list sits
     * at its very top.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds either the ListView or the StaggeredGridView, whichever the inflated layout contains;
     * isGrid records which one it is.
     */
    private AbsListView listView;
    private View rootView;

    //header & footer
    private View headerView;
    /**
     * Inflated once in onViewCreated and kept on this instance; it shows the loading or
     * end-of-list indicator and, when tapped, asks for the next page.
     */
    private View footerView;
    /**
     * Faded in and out by updateBannerAlpha, and hidden from the start for the Black theme or when
     * the header style is off.
     */
    private View bannerContainer;

    /**
     * Created once in onActivityCreated and kept while this fragment instance lives, so a rebuilt
     * view reuses the posts already loaded.
     */
    private PagingPostAdapter postAdapter;
    /**
     * True when the layout has no list_view; it picks which header, footer and padding calls
     * apply.
     */
    private boolean isGrid = false;
    /**
     * Multireddit path from the arguments, or null when the argument is absent, in which case
     * openPost passes an empty name.
     */
    private String subreddit;
    private SharedPreferences prefs;
    /**
     * Read in onActivityCreated; together with subredditStyle it decides whether the banner is
     * shown and faded while scrolling.
     */
    private String theme;
    private String subredditStyle;

    /**
     * Starts as the no-op object and returns to it in onDetach, so scroll events and selections
     * with no host attached do nothing.
     */
    public Callbacks callbacks = NO_OP_CALLBACKS;

    public static MultiredditFragment newInstance(String subredditName) {
        MultiredditFragment subredditPostsFragment = new MultiredditFragment();
        Bundle bdl = new Bundle();
        // The name is passed under "SUBREDDIT", the key read back in onCreate.
        bdl.putString("SUBREDDIT", subredditName);
        subredditPostsFragment.setArguments(bdl);
        return subredditPostsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here; onViewCreated stores the view and onActivityCreated wires it, and
        // both rely on running in that order after this.
        return inflater.inflate(R.layout.fragment_multireddit, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((getArguments() != null)
                && (getArguments().containsKey("SUBREDDIT"))) {
            subreddit = getArguments().getString("SUBREDDIT");
        }

        setHasOptionsMenu(true);

        // prefs is assigned here and dereferenced in onActivityCreated and by both loaders.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved; posts outlive a view rebuild only through the
        // adapter kept on this instance.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The defaults, Light and show_header, apply when the settings were never written.
        theme = prefs.getString("THEME", "Light");
        subredditStyle = prefs.getString("subreddit_style", "show_header");

        if (postAdapter == null) {
            //adapter only created once
            postAdapter = new PagingPostAdapter(getActivity());
        }

        //different list view is used depending on layout
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // A null list_view means the layout holds the grid instead, so grid_view is looked up and
        // isGrid is set.
        if (listView == null) {
            isGrid = true;
            listView = (StaggeredGridView) rootView.findViewById(R.id.grid_view);
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // A pull gesture runs refresh, which clears the shown posts and starts a new first-page
        // load.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2);

        // When neither view exists all wiring below is skipped, but the first-page load at the end
        // still runs.
        if (listView != null) {
            //grid view supports multiple layout columns
            if(isGrid) {
                try {
                    // The column count is applied only when it is 1 and the screen is portrait;
                    // any other value leaves the grid's own column count.
                    int columns = Integer.parseInt(prefs.getString("card_layout_columns", "2"));
                    if(columns == 1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        ((StaggeredGridView) listView).setColumnCount(columns);
                    }
                } catch (ClassCastException e) {
                    //fall back to list view handling
                    isGrid = false;
                }
            }

            //both list & grid supports a header view
            if (headerView != null) {
                // The header is added as not selectable, so taps on it do not reach the item click
                // listener.
                if (isGrid) {
                    ((StaggeredGridView) listView).addHeaderView(headerView, null, false);
                } else {
                    ((ListView) listView).addHeaderView(headerView, null, false);
                }
            }

            // The footer is added selectable, so a tap on it reaches the item listener below and
            // requests another page.
            if (isGrid) {
                ((StaggeredGridView) listView).addFooterView(footerView);
            } else {
                ((ListView) listView).addFooterView(footerView);
            }

            // Positions given to the click listener count the header row, which openPost
            // subtracts.
            listView.setAdapter(postAdapter);
            listView.setEmptyView(rootView.findViewById(android.R.id.empty));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    // A footer tap hides the footer and asks the adapter to load its current page;
                    // showLoadingIndicator or showEndIndicator makes it visible again.
                    if (view == footerView) {
                        if (postAdapter != null) {
                            footerView.setVisibility(View.GONE);
                            postAdapter.loadPage(postAdapter.getPage(), new Void[0]);
                        }
                    } else {
                        openPost(position);
                    }
                }
            });

            // The status bar joins the offset when the host's class is exactly ActivityRedditNow,
            // since classes are compared with == and a subclass does not match, or when the screen
            // is portrait.
            boolean includeStatusBar = false;
            if(getActivity() != null && getActivity().getClass() == ActivityRedditNow.class) {
                includeStatusBar = true;
            }else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                includeStatusBar = true;
            }

            //apply padding to account for toolbar
            int headerOffset = 0;
            TypedValue tv = new TypedValue();
            // When the theme resolves actionBarSize, the top padding clears the toolbar: the bar
            // height, plus the status bar when included, plus 10dp for the grid or 5dp for the
            // list. For example a 168px bar, a 72px status bar and a list give 168 + 72 +
            // dpToPx(5). The refresh spinner then starts 15dp below that offset.
            if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                headerOffset = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                if (includeStatusBar) {
                    headerOffset += DisplayUtils.getStatusBarHeight(getActivity());
                    headerOffset += isGrid ? DisplayUtils.dpToPx(10) : DisplayUtils.dpToPx(5);
                } else {
                    headerOffset += isGrid ? DisplayUtils.dpToPx(10) : DisplayUtils.dpToPx(5);
                }

                listView.setPadding(DisplayUtils.dpToPx(5), headerOffset, 0, 0);
                swipeRefresh.setProgressViewOffset(false, 0, headerOffset + DisplayUtils.dpToPx(15));
            } else {
                headerOffset = DisplayUtils.dpToPx(5);
                listView.setPadding(DisplayUtils.dpToPx(5), headerOffset, DisplayUtils.dpToPx(5), 0);
            }
            // The same offset becomes the listener's threshold, so swiping to refresh is allowed
            // only when the first row's top sits exactly at this padding.
            listView.setOnScrollListener(new PostScrollListener(headerOffset));

            bannerContainer = rootView.findViewById(R.id.subreddit_banner_container);
            // The banner starts hidden under the same settings that stop PostScrollListener from
            // fading it in.
            if (theme.equals("Black") || !subredditStyle.equals("show_header")) {
                bannerContainer.setVisibility(View.GONE);
            }
        }

        //only load posts if none are displayed
        if (postAdapter.wrappedAdapter.isEmpty()) {
            // Since the adapter outlives the view, a rebuilt view that still has posts skips this
            // request.
            new PostsLoadTask().execute();
        }
    }

    @Override
    public void onAttach(Activity Activity) {
        super.onAttach(Activity);
        //ensure host activity implements callbacks
        if (!(Activity instanceof Callbacks)) {
            // The check runs before the cast, so a host that lacks Callbacks fails here with this
            // message instead of a ClassCastException.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (Callbacks) Activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting to the no-op object means scroll events and link selections arriving after
        // detach call nothing on the old activity.
        callbacks = NO_OP_CALLBACKS;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Saved for onActivityCreated and the load tasks, which find the list, the banner and the
        // empty-error view through it.
        this.rootView = rootView;

        // initialize header view
        if (headerView == null) {
            // The null checks keep header and footer from being inflated again when the view is
            // recreated on the same instance; a null parent leaves them unattached until the list
            // adds them.
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.multireddit_headerview, null, false);
        }

        // initialize footer view
        if (footerView == null) {
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.endless_list_footer_view, null, false);
        }
    }

    @Override
    public void refresh() {
        // The generation bump and the pending clear happen under the pendingPosts lock, so a page
        // fetched before this refresh sees the changed generation and is never queued.
        if (postAdapter != null) {
            postAdapter.getWrappedAdapter().items.clear();
            synchronized (postAdapter.pendingPosts) {
                postAdapter.generation++;
                postAdapter.pendingPosts.clear();
            }
            postAdapter.notifyDataSetChanged();
        }

        // The task runs even with no adapter and replaces the list with a fresh first page.
        new PostsLoadTask().execute();
    }

    /**
     * Positions from the list count the header row, so one is subtracted when a header exists, and
     * card clicks pass position + 1 to match. With a header, list position 3 becomes card item 2.
     */
    public void openPost(int position) {
        if (callbacks != null) {
            //skip the header view
            if (headerView != null) {
                --position;
            }
            // getItem is the endless adapter's, and the result is cast to Link.
            Link selectedPost = (Link) postAdapter.getItem(position);
            if (selectedPost != null) {
                //mark post as selected
                if ((AccountManager2.getInstance().isLoggedIn()) &&
                        (AccountManager2.getInstance().getAccount() != null) &&
                        (AccountManager2.getInstance().getAccount().isGold())) {
                    AccountManager2.getInstance()
                            .markVisited(getActivity(), selectedPost);
                }
                selectedPost.setVisited(true);

                String multiName = "";
                try {
                    // When the path has no "/m/", lastIndexOf returns -1 and substring(-1) throws
                    // a StringIndexOutOfBoundsException, which this catch covers (as it does the
                    // null path of a user with no name), so multiName stays "". For
                    // "/user/name/m/pics" the result is "/m/pics".
                    multiName = subreddit.substring(subreddit.lastIndexOf("/m/"));
                }catch (IndexOutOfBoundsException | NullPointerException e){
                    //use an empty string if exception occurs
                }

                // multiName is the /m/ part of the path, or empty when it could not be taken.
                callbacks.onLinkSelected(selectedPost,
                        multiName);

                // Redraws the cards so the selected post shows its visited state.
                postAdapter.getWrappedAdapter().notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Stands in whenever no host is attached, so the scroll listener can call callbacks without a
     * null check.
     */
    private static Callbacks NO_OP_CALLBACKS = new Callbacks() {
        @Override
        public void setHeaderVisible(boolean visible){}

        @Override
        public void onScrolled(float amountScrolled){}

        @Override
        public void onLinkSelected(Link link, String subreddit){ }
    };

    /**
     * A positive amount, meaning the anchor row moved down, raises alpha, and a negative one
     * lowers it. Each changes alpha by amount × 2 / 255, clamped to 0..1, and zero changes
     * nothing. For example alpha 0.2 and amount 51 give 0.2 + 102/255 = 0.6. The container becomes
     * visible once alpha is above 0 and gone once it reaches 0.
     */
    public void updateBannerAlpha(float amountScrolled) {
        float multiplier = 2;
        if (amountScrolled > 0) {
            float newAlpha = Math.min(1f, bannerContainer.getAlpha() + (amountScrolled * multiplier) / 255f);
            bannerContainer.setAlpha(newAlpha);
            if (bannerContainer.getAlpha() > 0 && bannerContainer.getVisibility() == View.GONE) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        } else if (amountScrolled < 0) {
            float newAlpha = Math.max(0f, bannerContainer.getAlpha() - Math.abs(amountScrolled * multiplier) / 255f);
            bannerContainer.setAlpha(newAlpha);
            if (bannerContainer.getAlpha() == 0 && bannerContainer.getVisibility() == View.VISIBLE) {
                bannerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the post to the card adapter's updateItem, and ignores a null post or a missing
     * adapter.
     */
    public void hidePost(Link hiddenPost) {
        if ((postAdapter != null) &&
                (hiddenPost != null)) {
            postAdapter.getWrappedAdapter().updateItem(hiddenPost);
        }
    }

    /**
     * Jumps to position 0, which is the header row when one was added.
     */
    public void scrollToTop() {
        if (listView != null) {
            ((AdapterView) listView).setSelection(0);
        }
    }

    /**
     * Endless adapter that updates listener of new posts
     */
    private class PagingPostAdapter extends EndlessAdapter<LinkCardAdapter> {
        /**
         * Holds Link objects fetched but not yet shown; they move to the card adapter in flushPending.
         */
        private List pendingPosts;

        /**
         * Incremented by refresh so a page fetched before it is not added to pendingPosts.
         */
        volatile int generation;

        /**
         * Cached from the superclass in the constructor and returned by the override, so every
         * caller gets the same card adapter.
         */
        private LinkCardAdapter wrappedAdapter;

        /**
         * Creates the adapter wrapping a card adapter
         *
         * @param context
         */
        public PagingPostAdapter(Context context) {
            // The card adapter reports positions without the header, so + 1 is added here and
            // openPost subtracts it again, since headerView is always set by onViewCreated.
            super(new LinkCardAdapter(MultiredditFragment.this, null, new MessageActionListener() {
                @Override
                public void onItemAction(int currentPostPosition) {
                }

                @Override
                public void onItemClick(int currentPostPosition) {
                    //adjust position for header view
                    openPost(currentPostPosition + 1);
                }
            }));

            // Created after super() returns; this raw List holds only the Link objects that
            // fetchNextPage adds.
            pendingPosts = new ArrayList<Link>();
            wrappedAdapter = super.getWrappedAdapter();

        }

        @Override
        public LinkCardAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }

        @Override
        protected void flushPending() {
            //update posts displayed on ui
            synchronized (pendingPosts) {
                // Copies and clears under the lock, so fetchNextPage cannot add a post between the
                // copy and the clear and have it lost.
                getWrappedAdapter().items.addAll(pendingPosts);
                pendingPosts.clear();
            }
        }

        @Override
        protected boolean fetchNextPage() {
            // Captured before the network call, so if refresh bumps generation while the call
            // runs, the result is discarded below.
            int startGeneration = generation;
            boolean morePostsAvailable = true;
            List<Link> retrievedPosts = null;
            LinkCardAdapter cardAdapter = getWrappedAdapter();

            //get the last post in the current list
            int lastPostPosition = cardAdapter.getCount() - 1;
            Thing lastPost = null;
            if (lastPostPosition != -1 && lastPostPosition < cardAdapter.getCount()) {
                lastPost = cardAdapter.getItem(lastPostPosition);
            }

            //if last post is retrieved, get posts that come after it
            try {
                // Sort and timespan come from the same settings keys the first-page load uses.
                retrievedPosts = RedditApi.getLinks(subreddit,
                        SettingsStore.getSortOption(MultiredditFragment.this.getActivity(), "SORT_POSTS"),
                        SettingsStore.getSortOption(MultiredditFragment.this.getActivity(), "SORT_POSTS_TIMESPAN"),
                        (lastPost != null) ? lastPost.getFullname() : null);
            } catch (final RedditException ex) {
                // Only token, rate-limit and bad-request errors show a toast, each posted with
                // runOnUiThread and skipped when no activity is attached, and other
                // RedditExceptions are ignored. After any failure retrievedPosts stays null, which
                // ends paging below.
                try {
                    if (ex instanceof TokenException) {
                        if (MultiredditFragment.this.getActivity() != null) {
                            MultiredditFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(MultiredditFragment.this.getActivity(), MultiredditFragment.this.getActivity().getString(R.string.token_exception), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else if (ex instanceof RateLimitException) {
                        if (MultiredditFragment.this.getActivity() != null) {
                            MultiredditFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The rate-limit message differs for logged-in and logged-out
                                    // users.
                                    if (AccountManager2.getInstance().isLoggedIn()) {
                                        Toast.makeText(MultiredditFragment.this.getActivity(), MultiredditFragment.this.getActivity().getString(R.string.too_many_requests_exception_logged_in), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(MultiredditFragment.this.getActivity(), MultiredditFragment.this.getActivity().getString(R.string.too_many_requests_exception_logged_out), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    } else if (ex instanceof BadRequestException) {
                        if (MultiredditFragment.this.getActivity() != null) {
                            MultiredditFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        String message = ex.getMessage();
                                        // A null message is shown as unknown in the bad-request
                                        // text.
                                        if (message == null) {
                                            message = "unknown";
                                        }
                                        Toast.makeText(MultiredditFragment.this.getActivity(), MultiredditFragment.this.getString(R.string.bad_request, message), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        //do nothing, most probably use of resources null exception, but could be anything
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    //just catch whatever exception occurred and ignore it
                }
            }

            synchronized (pendingPosts) {
                // Returning true leaves paging open for the list that refresh started, and nothing
                // from the outdated page is queued.
                if (startGeneration != generation) {
                    return true;
                }
                // Later pages are checked only for NSFW and for posts already shown; the
                // subreddit, author, keyword and read-post filters of PostsLoadTask are not
                // applied here. NSFW posts are dropped when the preference, true by default, or
                // the account hides them.
                if (retrievedPosts != null) {
                    //if post already exists do not add it again
                    if ((prefs.getBoolean("hide_nsfw_content", true))
                            || (AccountManager2.getInstance().isNsfwHidden())) {
                        for (Link p : retrievedPosts) {
                            if ((!p.isOver18())
                                    && (!cardAdapter.items.contains(p))) {
                                pendingPosts.add(p);
                            }
                        }
                    } else {
                        for (Link p : retrievedPosts) {
                            if (!cardAdapter.items.contains(p)) {
                                pendingPosts.add(p);
                            }
                        }
                    }
                }
            }

            // A page of zero or one posts from the site ends paging. Posts dropped as NSFW or as
            // duplicates don't count, so a page that is mostly filtered out does not end the feed.
            if (retrievedPosts == null || retrievedPosts.size() <= 1) {
                morePostsAvailable = false;
            }

            return morePostsAvailable;
        }

        /**
         * Shows the spinner, hides the end text and makes the footer visible again after a tap hid
         * it.
         */
        @Override
        protected void showLoadingIndicator() {
            //show loading and hide end of list indicators
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the end text in place of the spinner, and makes the footer visible.
         */
        @Override
        protected void showEndIndicator() {
            //hide loading and show end of list indicators
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the first page of posts
     */
    private class PostsLoadTask extends AsyncTask<Void, Void, List<Link>> {

        /**
         * The three filter lists are read once in the constructor, on the thread that creates the
         * task, and filterLinks uses them for each post.
         */
        private List<String> filteredSubreddits;
        private List<String> filteredAuthors;
        private List<String> filteredKeywords;
        /**
         * Number of posts the site returned before filtering; showPosts uses it to pick the footer
         * indicator.
         */
        private int rawPostCount = 0;

        public PostsLoadTask() {
            filteredSubreddits = SettingsStore.getSubredditFilter(getActivity());
            filteredAuthors = SettingsStore.getUsernameFilter(getActivity());
            filteredKeywords = SettingsStore.getKeywordFilter(getActivity());
        }

        /**
         * Returns the passing posts in their order. A post is dropped when it is NSFW and NSFW is
         * hidden, or when read posts are filtered and it was visited. It is also dropped when its
         * lower-cased subreddit or author is in the filter lists, or when its lower-cased title
         * contains any keyword as a substring, so a keyword cat also drops a title with
         * Concatenate. Any exception ends the loop and returns what passed so far.
         */
        private List<Link> filterLinks(List<Link> unfilteredLinks, boolean filterReadPosts) {
            List<Link> passedFilter = new ArrayList<Link>();

            try {
                // The two branches are the same except that this one first drops NSFW posts.
                if ((prefs.getBoolean("hide_nsfw_content", true))
                        || (AccountManager2.getInstance().isNsfwHidden())) {//nsfw is hidden by the settings or the account
                    for (Link link : unfilteredLinks) {
                        //check whether to include nsfw
                        if ((link.isOver18())) {
                            continue;
                        }

                        if (filterReadPosts && link.isVisited()) {
                            continue;
                        }

                        //no point in filtering items if there are no filters
                        if ((filteredSubreddits != null)
                                && (filteredSubreddits.size() > 0)) {
                            // The subreddit and author are lower-cased before lookup, so filter
                            // entries only match when stored in lower case. Keywords are matched
                            // against the lower-cased title as stored.
                            if (filteredSubreddits.contains(link.getSubreddit().toLowerCase())) {
                                continue;
                            }
                        }

                        if ((filteredAuthors != null)
                                && (filteredAuthors.size() > 0)) {
                            if (filteredAuthors.contains(link.getAuthor().toLowerCase())) {
                                continue;
                            }
                        }

                        if ((filteredKeywords != null)
                                && (filteredKeywords.size() > 0)) {
                            // A null or empty title skips the keyword check and passes it.
                            if ((link.getTitle() != null) && (link.getTitle().length() > 0)) {
                                boolean foundFilteredWord = false;
                                for (String filteredWord : filteredKeywords) {
                                    if (link.getTitle().toLowerCase().contains(filteredWord)) {
                                        foundFilteredWord = true;
                                        break;
                                    }
                                }
                                if (foundFilteredWord) {
                                    continue;
                                }
                            }
                        }

                        passedFilter.add(link);
                    }
                } else {//digest regardless
                    for (Link link : unfilteredLinks) {
                        if (filterReadPosts && link.isVisited()) {
                            continue;
                        }

                        //no point in filtering items if there are no filters
                        if ((filteredSubreddits != null)
                                && (filteredSubreddits.size() > 0)) {
                            if (filteredSubreddits.contains(link.getSubreddit().toLowerCase())) {
                                continue;
                            }
                        }

                        if ((filteredAuthors != null)
                                && (filteredAuthors.size() > 0)) {
                            if (filteredAuthors.contains(link.getAuthor().toLowerCase())) {
                                continue;
                            }
                        }

                        if ((filteredKeywords != null)
                                && (filteredKeywords.size() > 0)) {
                            if ((link.getTitle() != null) && (link.getTitle().length() > 0)) {
                                boolean foundFilteredWord = false;
                                for (String filteredWord : filteredKeywords) {
                                    if (link.getTitle().toLowerCase().contains(filteredWord)) {
                                        foundFilteredWord = true;
                                        break;
                                    }
                                }
                                if (foundFilteredWord) {
                                    continue;
                                }
                            }
                        }

                        passedFilter.add(link);
                    }
                }
            } catch (Exception e) {
                //fail silently
            }

            return passedFilter;
        }

        @Override
        protected List<Link> doInBackground(Void... nothing) {
            List<Link> posts = null;
            List<Link> filteredPosts = null;

            //indicates whether to filter out read posts
            boolean filterReadPosts = false;

            // When the fragment is not added, or the task was cancelled, null is
            // returned and shown as the error state.
            if (isAdded() && !isCancelled()) {
                try {
                    // A null cursor asks for the first page.
                    posts = RedditApi.getLinks(subreddit,
                            SettingsStore.getSortOption(getActivity(), "SORT_POSTS"),
                            SettingsStore.getSortOption(getActivity(), "SORT_POSTS_TIMESPAN"),
                            null);
                } catch (final RedditException ex) {
                    // Only IllegalStateException is caught around the toasts, which covers calls
                    // on a detached fragment.
                    try {
                        if (ex instanceof TokenException) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.token_exception), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else if (ex instanceof RateLimitException) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (AccountManager2.getInstance().isLoggedIn()) {
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.too_many_requests_exception_logged_in), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.too_many_requests_exception_logged_out), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        } else if (ex instanceof BadRequestException) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            String message = ex.getMessage();
                                            if (message == null) {
                                                message = "unknown";
                                            }
                                            Toast.makeText(getActivity(), MultiredditFragment.this.getString(R.string.bad_request, message), Toast.LENGTH_SHORT).show();
                                        } catch (Exception ex) {
                                            //do nothing, most probably use of resources null exception, but could be anything
                                        }
                                    }
                                });
                            }
                        }
                    } catch (IllegalStateException ise) {
                        //calling resources when fragment has been detached, do nothing
                    }
                }

                //if posts were retrieved
                if (posts != null) {
                    // Counted before filtering, so a full page with many posts filtered out still
                    // keeps the loading footer.
                    rawPostCount = posts.size();
                    //check the ignore read posts option (default false)
                    filterReadPosts = prefs.getBoolean("ignore_read_posts", false);

                    filteredPosts = filterLinks(posts, filterReadPosts);

                    //if there are no posts and filter read posts is enabled,
                    //then show read posts
                    if ((filteredPosts.size() == 0)
                            && (filterReadPosts)) {
                        //try filtering again, but without filter read posts
                        filteredPosts = filterLinks(posts, false);
                    }
                }
            }

            // Null means no fetch ran or it failed, while an empty list means every post was
            // filtered out.
            return filteredPosts;
        }

        @Override
        protected void onPostExecute(List<Link> posts) {
            showPosts(posts);
        }

        /**
         * Acts only while the fragment is added. A null result shows the error view and clears the
         * list, and an empty result also shows it. Otherwise fewer than 25 raw posts shows the end
         * indicator: with 18 fetched and 10 kept the end text shows, while with 25 fetched the
         * spinner stays for paging.
         */
        protected void showPosts(List<Link> posts) {
            //check that fragment is still added
            if (isAdded()) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                if (posts == null) {//if an error occurred
                    posts = new ArrayList<Link>();
                    rootView.findViewById(R.id.empty_error).setVisibility(View.VISIBLE);
                } else if (posts.size() == 0) {
                    rootView.findViewById(R.id.empty_error).setVisibility(View.VISIBLE);
                } else {
                    //if the site returned less than 25 posts, do not show loading progressbar
                    if (rawPostCount < 25) {
                        footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                        footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
                    } else {
                        footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
                        footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                    }
                }

                //update posts displayed on ui
                postAdapter.getWrappedAdapter().items.clear();
                // The card list is replaced, not appended to, so a first page arriving after
                // paging leaves only this page shown.
                postAdapter.getWrappedAdapter().items.addAll(posts);

                //update ui
                postAdapter.notifyDataSetChanged();

                //retrieve more information about the multi-reddit
                new MultiredditInfoTask(subreddit).execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Before any fetch this clears the old error, shows the footer spinner and starts the
            // refresh spinner. If the fragment is no longer added, the task is cancelled and
            // doInBackground returns null.
            rootView.findViewById(R.id.empty_error).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
            if (!isAdded()) {
                cancel(true);
            }
        }
    }

    /**
     * Listens to scroll events, reports them to the host activity
     * and shows or hides the header depending on the scroll direction
     */
    public class PostScrollListener implements AbsListView.OnScrollListener {
        /**
         * Top padding from onActivityCreated; swiping to refresh is enabled only when the first
         * row's top equals it.
         */
        private int topOffsetThreshold;
        //previous first visible position
        private int lastFirstVisibleItem;

        /**
         * A visible row near the middle whose top is tracked between events; the change in that
         * top is the scroll amount.
         */
        private View anchorView;
        private int anchorPosition;
        private int anchorTop;

        public PostScrollListener(int offset) {
            this.topOffsetThreshold = offset;
        }

        private View getMiddleChild(AbsListView view) {
            // Index childCount / 2, so five children and four children both give index 2.
            return view.getChildAt(view.getChildCount() / 2);
        }

        /**
         * With no children the old anchor is kept unchanged.
         */
        private void updateAnchor(AbsListView view) {
            if (view.getChildCount() > 0) {
                anchorView = getMiddleChild(view);
                anchorTop = anchorView.getTop();
                anchorPosition = view.getPositionForView(anchorView);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view != null) {
                // Stays false when the view has no children, which disables the refresh gesture.
                boolean enableTopit = false;

                if (view.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = (view.getFirstVisiblePosition() == 0);

                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = (view.getChildAt(0).getTop() == topOffsetThreshold);

                    // enabling or disabling the refresh layout
                    enableTopit = firstItemVisible && topOfFirstItemVisible;
                }

                swipeRefresh.setEnabled(enableTopit);

                // With no anchor, one is picked and nothing is reported for this event. If the
                // anchor is still in this view at the same position, the change in its top is
                // reported: a top going from 300 to 280 reports -20, and the banner loses 40/255
                // of alpha. If the row was recycled to another position or removed, the anchor is
                // dropped and the next event picks a new one.
                if (anchorView == null) {
                    updateAnchor(view);
                } else {
                    boolean isSameAnchor = (anchorView.getParent() == view)
                            && (view.getPositionForView(anchorView) == anchorPosition);
                    if (isSameAnchor) {
                        float amountToScroll = anchorView.getTop() - anchorTop;
                        callbacks.onScrolled(amountToScroll);
                        if (!theme.equals("Black") && subredditStyle.equals("show_header")) {
                            updateBannerAlpha(amountToScroll);
                        }
                        updateAnchor(view);
                    } else {
                        anchorView = null;
                    }
                }
            }

            // A higher first visible position hides the header, a lower one shows it, and an equal
            // one leaves it as it is.
            if (lastFirstVisibleItem < firstVisibleItem) {
                //user is scrolling down
                callbacks.setHeaderVisible(false);
            }
            if (lastFirstVisibleItem > firstVisibleItem) {
                //user is scrolling up
                callbacks.setHeaderVisible(true);
            }

            lastFirstVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Update anchor only when scroll starts
            if ((scrollState == SCROLL_STATE_TOUCH_SCROLL
                    || scrollState == SCROLL_STATE_FLING)
                    && anchorView == null) {
                // An anchor is picked here only if onScroll has not already picked one.
                updateAnchor(view);
            }
        }
    }

    /**
     * Loads information about the multireddit
     */
    private class MultiredditInfoTask extends AsyncTask<Void, Void, MultiredditModel> {
        private String multiredditPath;

        public MultiredditInfoTask(String multiredditPath) {
            this.multiredditPath = multiredditPath;
        }

        @Override
        protected MultiredditModel doInBackground(Void... nothing) {
            // Any exception from the request is printed and yields null, which leaves the header's
            // progress bar showing and the button hidden.
            MultiredditModel multiReddit = null;

            try {
                multiReddit = RedditApi.getMultireddit(multiredditPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return multiReddit;
        }

        @Override
        protected void onPostExecute(MultiredditModel multiReddit) {
            showMultireddit(multiReddit);
        }

        /**
         * The button text carries the number of subreddits, and a click opens the details dialog
         * with them; the dialog gets no subreddits when the list is empty.
         */
        protected void showMultireddit(final MultiredditModel multiReddit) {
            //check that the multireddit was loaded and that fragment is still added
            if (isAdded()
                    && (multiReddit != null)) {
                //hide loading progressbar
                headerView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Button btnMultiredditDetails = (Button) headerView.findViewById(R.id.btn_multireddit_details);
                btnMultiredditDetails.setText(getActivity().getString(R.string.view_multireddit_details, String.valueOf(multiReddit.getSubreddits().size())));
                btnMultiredditDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MultiredditDetailsDialog multiRedditDetails = MultiredditDetailsDialog.newInstance();
                        if (multiReddit.getSubreddits().size() > 0) {
                            multiRedditDetails.addSubreddits(multiReddit.getSubreddits());
                        }
                        multiRedditDetails.show(getActivity().getSupportFragmentManager(), "fragment_multireddit_details");
                    }
                });
                // The button is shown only after its text and click listener are set.
                btnMultiredditDetails.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Required interface for hosting activities.
     */
    public interface Callbacks {
        /**
         * Called to show or hide the header.
         *
         * @param headerVisible
         */
        void setHeaderVisible(boolean headerVisible);

        /**
         * Called when the list view is scrolled.
         *
         * @param DelY Relative vertical scroll in pixels.
         */
        void onScrolled(float DelY);

        /**
         * Called when a post is selected.
         *
         * @param selectedLink the selected post
         */
        void onLinkSelected(Link selectedLink, String subreddit);
    }
}
