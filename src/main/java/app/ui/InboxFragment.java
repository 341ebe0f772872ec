/*
 * Shows one named inbox of messages as a list with pull-to-refresh and a footer row that loads
 * further pages. Setup follows the lifecycle order: onCreateView inflates the screen, then
 * onViewCreated keeps the root view and builds the footer once, then onActivityCreated wires the
 * refresh layout, padding, scroll listener and adapter, relying on the first two having run.
 * LoadMessagesTask fetches the first page and replaces the adapter's items. InboxAdapter fetches
 * later pages after the last shown message and stages them in pendingMessages until flushPending
 * adds them. reload empties both lists and bumps a generation counter so that a page already in
 * flight is dropped, while item clicks and scroll direction go to the hosting activity through
 * InboxCallbacks.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.MessageAdapter;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;
import app.util.DisplayUtils;
import app.adapter.EndlessAdapter;
import reddit.model.Thing;
import app.listener.MessageActionListener;
import app.api.RedditApi;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class InboxFragment extends ListFragment {
    /**
     * Name passed to RedditApi.getInboxMessages for both the first page and later pages; it stays
     * null when the fragment was created without the "inboxname" argument.
     */
    private String inboxName;

    /**
     * Created once in onActivityCreated and kept across view recreation, so a rebuilt list shows
     * the items already loaded without fetching them again.
     */
    private InboxAdapter adapter;

    /**
     * Inflated once and reused; its loading and end-of-list indicators are toggled by
     * LoadMessagesTask, reload and the adapter's indicator methods.
     */
    private View footerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View rootView;

    /**
     * Public, and this class never sets it to null: it starts as the shared no-op, points at the
     * activity while attached and returns to the no-op in onDetach, so scroll or click events
     * after detach reach no activity.
     */
    public InboxCallbacks callbacks = noOpCallbacks;

    private void dispatchItemClick(Object item) {
        // Checked because the field is public and other code may set it to null; the cast assumes
        // every item handed in is a Thing.
        if(callbacks != null) {
            callbacks.onItemSelected((Thing)item);
        }
    }

    private static InboxCallbacks noOpCallbacks = new InboxCallbacks() {
        @Override
        public void onScrollDirectionChanged(boolean isScrollingUp) {

        }

        @Override
        public void onItemSelected(Thing item) {

        }
    };

    public static InboxFragment newInstance(String inboxName) {
        InboxFragment inboxFragment = new InboxFragment();

        Bundle args = new Bundle();
        args.putString("inboxname", inboxName);
        // The inbox name travels in the arguments under "inboxname", and onCreate reads it back under
        // the same key.
        inboxFragment.setArguments(args);

        return inboxFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the reference to the departing activity; the scroll listener calls callbacks
        // without a null check, so this must stay a non-null object.
        callbacks = noOpCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves nothing beyond the base state, so loaded messages survive only as long as this
        // fragment instance does.
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // Guarded so that a recreated view reuses the same footer, which onActivityCreated then
        // adds to the new list.
        if(footerView == null) {
            footerView = LayoutInflater.from(getActivity()).inflate(com.elneren.apps.reddit_now.R.layout.endless_list_footer_view, null,false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The footer is itself a list row, so clicking it continues or retries loading: it hides
        // itself and passes the adapter's current page to loadPage, and showLoadingIndicator or
        // showEndIndicator make it visible again.
        if (v == footerView) {
            if (adapter != null) {
                this.footerView.setVisibility(View.GONE);
                this.adapter.loadPage(adapter.getPage(), new Void[0]);
            }
        } else {
            // Any other row is handed to the activity through callbacks.
            dispatchItemClick(adapter.getItem(position));
        }
    }

    /**
     * Runs on pull-to-refresh; the list empties at once and LoadMessagesTask then refills it with
     * the first page.
     */
    public void reload() {
        if (adapter != null) {
            adapter.getWrappedAdapter().items.clear();
            // Bumping generation and clearing the stage under the same lock that fetchNextPage
            // holds while staging means a fetch started earlier sees the change and discards its
            // page, e.g. a fetch that read generation 3 finds 4 and adds nothing.
            synchronized (adapter.pendingMessages) {
                adapter.generation++;
                adapter.pendingMessages.clear();
            }
            adapter.notifyDataSetChanged();
        }

        // Brings back the loading indicator and hides an end marker left over from an earlier
        // short page.
        if (footerView != null) {
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.loading_indicator).setVisibility(View.VISIBLE);
        }

        new LoadMessagesTask().execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No adapter is attached while the footer is added below; the adapter is set again at the
        // end of this method.
        setListAdapter(null);

        // When the action bar size does not resolve, this becomes the 5dp top padding, and the
        // scroll listener then compares the first row's top with it.
        int swipeRefreshDistance = 0;

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(com.elneren.apps.reddit_now.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                InboxFragment.this.reload();
            }

        });
        swipeRefreshLayout.setColorSchemeResources(com.elneren.apps.reddit_now.R.color.swipe_refresh_1, com.elneren.apps.reddit_now.R.color.swipe_refresh_2);

        // In portrait the status bar height is added to the top offset, and in landscape it is
        // not.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        TypedValue tv = new TypedValue();
        // Top padding clears the action bar: e.g. an action bar of 168 px, a status bar of 72 px
        // and dpToPx(5) returning 15 give 255 px in portrait and 183 px in landscape.
        if (getActivity().getTheme().resolveAttribute(com.elneren.apps.reddit_now.R.attr.actionBarSize, tv, true))
        {
            int selectionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

            if (isPortrait) {
                swipeRefreshDistance = selectionBarHeight + DisplayUtils.getStatusBarHeight(getActivity()) + DisplayUtils.dpToPx(5);
            } else {
                swipeRefreshDistance = selectionBarHeight + DisplayUtils.dpToPx(5);
            }

            getListView().setPadding(DisplayUtils.dpToPx(5), swipeRefreshDistance, 0, 0);

            // show the refresh indicator below the list's top padding
            swipeRefreshLayout.setProgressViewOffset(false,
                    0, swipeRefreshDistance + DisplayUtils.dpToPx(15));
        } else {
            swipeRefreshDistance = DisplayUtils.dpToPx(5);
            getListView().setPadding(DisplayUtils.dpToPx(5), swipeRefreshDistance, DisplayUtils.dpToPx(5), 0);
        }

        // The listener gets the same value as the top padding so it can tell when the first row
        // sits exactly at the list's top.
        getListView().setOnScrollListener(new InboxFragment.EndlessScrollListener(swipeRefreshDistance));

        // Runs for every newly created list, including after view recreation, with the single
        // retained footer.
        getListView().addFooterView(footerView);

        // The first load runs only when the adapter is created; later calls reuse the existing
        // adapter and its items.
        if (adapter == null) {
            adapter = new InboxAdapter(getActivity());
            new LoadMessagesTask().execute();
        }

        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host activity cannot receive the callbacks.
        if (!(activity instanceof InboxCallbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        callbacks = (InboxCallbacks) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("inboxname")) {
                inboxName = getArguments().getString("inboxname");
            }
        }

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain swipe_refresh_layout, which onActivityCreated looks up from
        // rootView.
        return inflater.inflate(com.elneren.apps.reddit_now.R.layout.fragment_messages, container, false);
    }

    /**
     * Implemented by the hosting activity, as onAttach enforces.
     */
    public interface InboxCallbacks{

        void onScrollDirectionChanged(boolean isScrollingUp);

        void onItemSelected(Thing thing);
    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * -1 means no scroll event has been seen yet, so the first call only records the position.
         */
        private int lastFirstVisible = -1;

        /**
         * Top padding of the list, compared with the first child's top to decide whether the list
         * is scrolled fully up.
         */
        private int topOffset = 0;

        public EndlessScrollListener(int topOffset) {
            super();
            this.topOffset = topOffset;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            if (view != null) {
                // enable swipe refresh when at top of list
                boolean isAtTopOfList = false;

                // With no child views the list is not treated as being at the top, and
                // pull-to-refresh stays off.
                if (view.getChildCount() > 0) {
                    boolean isFirstItemVisible = view.getFirstVisiblePosition() == 0;
                    // Exact equality: if the first row has scrolled up even one pixel, refresh
                    // stays disabled.
                    boolean isTopOfFirstItemVisible = view.getChildAt(0).getTop() == topOffset;

                    isAtTopOfList = isFirstItemVisible && isTopOfFirstItemVisible;
                }

                // Refresh is re-evaluated on every scroll event, so a pull starts a reload only
                // from the very top.
                swipeRefreshLayout.setEnabled(isAtTopOfList);
            }

            // detect scroll direction
            if (lastFirstVisible != -1) {
                // Only a change of exactly one row reports a direction: going from 3 to 4 reports
                // down with false, going from 5 to 4 reports up with true, and a jump from 3 to 6
                // reports nothing.
                if(lastFirstVisible < firstVisibleItem) {
                    if((firstVisibleItem - 1) == lastFirstVisible) {
                        // scrolling down
                        callbacks.onScrollDirectionChanged(false);
                    }
                }

                if(lastFirstVisible > firstVisibleItem) {
                    if((firstVisibleItem + 1) == lastFirstVisible) {
                        // scrolling up
                        callbacks.onScrollDirectionChanged(true);
                    }
                }
            }

            lastFirstVisible = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Endless adapter over a MessageAdapter that supplies page fetching, staging into
     * pendingMessages and the footer indicator toggles.
     */
    private class InboxAdapter extends EndlessAdapter<MessageAdapter> {
        /**
         * fetchNextPage fills this list away from the main thread, and flushPending
         * moves it into the displayed items.
         */
        List<Message> pendingMessages = new ArrayList<>();

        /**
         * Incremented by reload so a page fetched before it is not added to pendingMessages.
         */
        volatile int generation;

        private MessageAdapter wrappedAdapter;

        public InboxAdapter(Context context) {
            // The row listener resolves positions through the outer adapter field, so its clicks
            // use the same item lookup as onListItemClick; onItemAction does nothing.
            super(new MessageAdapter(InboxFragment.this, new MessageActionListener() {
                @Override
                public void onItemAction(int position) {
                }

                @Override
                public void onItemClick(int position) {
                    Object item = adapter.getItem(position);
                    dispatchItemClick(item);
                }
            }));

            // Caches the wrapped adapter so that getWrappedAdapter below can return it without
            // calling the base class again.
            wrappedAdapter = super.getWrappedAdapter();
        }

        @Override
        protected void flushPending() {
            // Moves every staged message into the shown list and empties the stage under the lock
            // that fetchNextPage and reload also use, so each staged message is moved exactly
            // once.
            synchronized (pendingMessages) {
                this.getWrappedAdapter().items.addAll(pendingMessages);
                pendingMessages.clear();
            }
        }

        @Override
        protected boolean fetchNextPage() {
            // Read before the network call so that a reload during the call can be detected
            // afterwards.
            int startGeneration = generation;
            MessageAdapter wrappedAdapter = getWrappedAdapter();
            // The last shown message is the paging cursor: with 25 items the index is 24 and that
            // item's fullname is sent, while with no items the index is -1, no cursor is sent and
            // the first page comes back.
            int index = wrappedAdapter.getCount() - 1;

            Thing item = null;
            if (index != -1) {
                if (index < wrappedAdapter.getCount()) {
                    item = wrappedAdapter.getItem(index);
                }
            }

            List<Thing> newItems = RedditApi.getInboxMessages(getActivity(), inboxName,
                    item != null ? item.getFullname() : null);

            // Checked under the lock so that reload cannot clear the stage between the check and
            // the adds; a stale page returns true with nothing staged.
            synchronized (pendingMessages) {
                if (startGeneration != generation) {
                    return true;
                }

                if (newItems != null) {
                    for (Thing item2 : newItems) {
                        pendingMessages.add((Message)item2);
                    }
                }

                // Returns false only when the stage is empty, counting entries from an earlier
                // fetch that have not been flushed yet; a null or empty result with an empty stage
                // gives false.
                if (pendingMessages.size() <= 0) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void showEndIndicator() {
            // Switches the footer to the end marker and makes it visible again, since a footer
            // click hides it.
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.loading_indicator).setVisibility(View.GONE);
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void showLoadingIndicator() {
            // The opposite of showEndIndicator, and it also undoes the hide done by a footer
            // click.
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        public MessageAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }
    }

    /**
     * Loads the first page off the main thread and applies it on the main thread, replacing
     * whatever the adapter shows.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, List<Thing>> {

        protected List<Thing> loadMessages(Void... params) {
            List<Thing> messages;

            try {
                messages = new ArrayList<>();
                // No paging cursor is sent, so this always requests the first page.
                LinkedList<Thing> thingList = RedditApi.getInboxMessages(getActivity(), inboxName, null);

                if (thingList != null) {
                    messages.addAll(thingList);
                } else {
                    // A null result from the API and any thrown exception both produce null, and
                    // showMessages then reports the error, keeps the items already shown and does
                    // not show the end of the list.
                    messages = null;
                }

            } catch (Exception e) {
                // The exception is only printed; the null result makes showMessages show the error
                // toast.
                e.printStackTrace();
                messages = null;
            }

            return messages;
        }

        protected void showMessages(List<Thing> result) {
            // Results are applied only when isAdded() holds. Otherwise they are dropped.
            if(InboxFragment.this.isAdded()) {
                // Stops the spinner started in onPreExecute, on both success and failure.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                List<Thing> messages = null;

                if (result == null) {
                    Toast.makeText(getActivity(), com.elneren.apps.reddit_now.R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    messages = result;
                }

                // prepare the footerview
                // if there are less than 25 items returned, then
                // disable the loader
                if (messages.size() < 25) {
                    // The threshold of 25 assumes a full page holds 25 messages: a first page of
                    // 12 shows the end marker, while 25 or more keeps the loading indicator.
                    footerView.findViewById(com.elneren.apps.reddit_now.R.id.loading_indicator).setVisibility(View.GONE);
                    footerView.findViewById(com.elneren.apps.reddit_now.R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
                } else {
                    // enable the loader
                    footerView.findViewById(com.elneren.apps.reddit_now.R.id.end_of_list_indicator).setVisibility(View.GONE);
                    footerView.findViewById(com.elneren.apps.reddit_now.R.id.loading_indicator).setVisibility(View.VISIBLE);
                }

                // Replaces the shown items rather than appending to them; pendingMessages is not
                // cleared here.
                adapter.wrappedAdapter.items.clear();
                for (Thing message : messages) {
                    adapter.wrappedAdapter.items.add((Message)message);
                }

                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected List<Thing> doInBackground(Void... params) {
            return loadMessages(params);
        }

        @Override
        protected void onPostExecute(List<Thing> result) {
            showMessages(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // INVISIBLE keeps the footer's height while neither indicator shows, and the refresh
            // spinner serves as the sign of progress.
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.loading_indicator).setVisibility(View.INVISIBLE);
            footerView.findViewById(com.elneren.apps.reddit_now.R.id.end_of_list_indicator).setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }
    }
}
