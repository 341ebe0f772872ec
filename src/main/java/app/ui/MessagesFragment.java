/*
 * Shows one named inbox as a list, loads it page by page and passes item clicks and scroll
 * direction to the hosting activity. A full load runs in LoadMessagesTask, which fetches the first
 * page off the main thread and replaces all items. Later pages are fetched by InboxAdapter into a
 * pending list, which is merged into the shown items on flush. reload clears both and bumps a
 * generation counter so fetches started before it are discarded. A shared footer row shows either
 * a loading or an end-of-list indicator, and pull to refresh works only while the list rests at
 * its top.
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

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elneren.apps.reddit_now.R;

import app.adapter.CommentMessageAdapter;
import app.adapter.EndlessAdapter;
import app.listener.MessageActionListener;
import app.util.DisplayUtils;
import app.api.RedditApi;
import reddit.model.Thing;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MessagesFragment extends ListFragment {

    /**
     * Implemented by the hosting activity, as onAttach enforces.
     */
    public interface Callbacks {
        public void onScrollDirection(boolean topVisible);
        public void onItemClick(Thing item);
    }

    /**
     * Starts as the no-op instance and falls back to it on detach, so events after detach reach no
     * activity.
     */
    public Callbacks callbacks = NO_OP_CALLBACKS;
    private static Callbacks NO_OP_CALLBACKS = new Callbacks() {
        public void onScrollDirection(boolean topVisible){}
        public void onItemClick(Thing item){}
    };

    /**
     * The null check covers the public field being set to null from outside.
     */
    private void dispatchItemClick(Thing item){
        if(callbacks!=null){
            callbacks.onItemClick(item);
        }
    }

    private View rootView;
    /**
     * The inbox to show, from the "inboxname" argument. It stays null when the argument is missing
     * and is passed as is to the adapter and API calls.
     */
    private String inboxName;
    private SwipeRefreshLayout swipeRefresh;
    private InboxAdapter adapter;
    /**
     * Inflated once and kept across view recreation, so the same footer view is added to each new
     * list.
     */
    private View footerView;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment MessagesFragment.
     */
    public static MessagesFragment newInstance(String inboxName) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putString("inboxname", inboxName);
        fragment.setArguments(args);
        return fragment;
    }
    public MessagesFragment() {
        // Required empty public constructor
    }
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = NO_OP_CALLBACKS;
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Only the first view creation inflates the footer, so its indicator state survives the
        // view being rebuilt.
        if(footerView==null)
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.endless_list_footer_view,null,false);

    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Tapping the footer hides it and asks the adapter to load its current page again.
        // showEndIndicator and showLoadingIndicator make it visible again.
        if(v==footerView){
            if(adapter!=null) {
                footerView.setVisibility(View.GONE);
                adapter.loadPage(adapter.getPage());
            }
        }else{
            // Any other row is cast to Thing and passed to the host.
            dispatchItemClick((Thing) adapter.getItem(position));

        }
    }

    public String getInboxName(){
        return inboxName;
    }

    /**
     * Starts over from the first page. The shown items are cleared first so the list empties at
     * once.
     */
    public void reload(){
        if(adapter!=null) {
            adapter.getWrappedAdapter().items.clear();
            // The generation is bumped and pending dropped together under the pending lock. A
            // fetchNextPage finishing later then sees the changed generation and adds nothing, and
            // no earlier page can be flushed into the new list.
            synchronized (adapter.pending) {
                adapter.generation++;
                adapter.pending.clear();
            }
            adapter.notifyDataSetChanged();

        }
        if(footerView!=null){
            // The footer is reset to its loading state before the task runs. onPreExecute then
            // hides the spinner while the refresh indicator runs.
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        }
        new LoadMessagesTask().execute(new Void[0]);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(null);
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2);
        // Offset the list and the refresh indicator below the action bar,
        // and also below the status bar in portrait
        boolean portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        int firstChildTopOffset=0;
        TypedValue typedValue = new TypedValue();
        // Example at density 2 with a 56dp toolbar: 112 px toolbar + 10 px (5dp) + a 48 px status
        // bar gives 170 px of top padding in portrait, or 122 px in landscape. The refresh spinner
        // is drawn 30 px (15dp) below that. If the attribute is missing, the offset is the 5dp top
        // padding.
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            int toolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,
                    getResources().getDisplayMetrics());
            if (portrait) {
                firstChildTopOffset = ((DisplayUtils.dpToPx(5) + toolbarHeight) + DisplayUtils.getStatusBarHeight(getActivity()));
            }else{
                firstChildTopOffset = (DisplayUtils.dpToPx(5) + toolbarHeight);

            }
            // Sets left and top padding only. The top padding is the offset the scroll listener
            // compares the first row against.
            getListView().setPadding(DisplayUtils.dpToPx(5), firstChildTopOffset, 0, 0);
            // The refresh spinner is placed 15dp below the padded top so it appears under the
            // bars.
            swipeRefresh.setProgressViewOffset(false, 0, firstChildTopOffset + DisplayUtils.dpToPx(15));

        } else {
            firstChildTopOffset = DisplayUtils.dpToPx(5);
            // Without the attribute the list gets 5dp on the left, top and right, and the spinner
            // keeps its default position.
            getListView().setPadding(DisplayUtils.dpToPx(5), firstChildTopOffset, DisplayUtils.dpToPx(5), 0);

        }
        // The listener gets the same offset as the top padding, so "at top" means the first row
        // rests exactly at that padding.
        getListView().setOnScrollListener(new EndlessScrollListener(firstChildTopOffset));
        // The footer is added before setListAdapter(adapter) below, the order older ListView
        // versions require.
        getListView().addFooterView(footerView);
        // A kept adapter means the fragment instance survived with its items, so no load starts
        // and the old items show again.
        if(adapter==null) {
            adapter = new InboxAdapter(getActivity());
            new LoadMessagesTask().execute(new Void[0]);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onAttach( Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Callbacks fails attachment with IllegalStateException.
        if(!(activity instanceof MessagesFragment.Callbacks)){
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (MessagesFragment.Callbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!= null && getArguments().containsKey("inboxname"))
            inboxName = getArguments().getString("inboxname");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * -1 means no scroll event has been seen yet, so the first call only records the position.
         */
        private int lastFirstVisible=-1;
        private int topOffset;
        public EndlessScrollListener(int topOffset){
            this.topOffset = topOffset;
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh is only enabled while the first item sits at the top offset
            if(view!=null) {
                boolean scrollToTop = false;
                // An empty list does not count as being at the top, so refresh stays disabled.
                if (view.getChildCount() <= 0) {
                    scrollToTop = false;
                } else {
                    boolean firstViewIsFirstItem = (view.getFirstVisiblePosition() == 0);
                    boolean firstViewTopAtOffset = (view.getChildAt(0).getTop() == topOffset);
                    if (firstViewIsFirstItem && firstViewTopAtOffset) {
                        scrollToTop = true;
                    } else {
                        scrollToTop = false;
                    }
                }
                swipeRefresh.setEnabled(scrollToTop);
            }
            // Report the scroll direction when the first visible item moves by one
            if(lastFirstVisible!=-1){
                // Only a step of exactly one row is reported. Moving from 3 to 4 reports false, 4
                // to 3 reports true, and a jump from 3 to 6 reports nothing.
                if(lastFirstVisible < firstVisibleItem){
                    if(firstVisibleItem-1 == lastFirstVisible)
                        callbacks.onScrollDirection(false);
                }
                if(lastFirstVisible > firstVisibleItem){
                    if(firstVisibleItem+1 == lastFirstVisible)
                        callbacks.onScrollDirection(true);

                }
            }
            lastFirstVisible = firstVisibleItem;

        }
    }
    /**
     * Pages fetched in the background wait in pending until flushPending() merges them into the wrapped
     * adapter's items.
     */
    private class InboxAdapter extends EndlessAdapter<CommentMessageAdapter> {

        /**
         * Filled by fetchNextPage and emptied by flushPending and reload, each holding this list's
         * lock.
         */
        List pending = new ArrayList();

        /**
         * Incremented by reload so a page fetched before it is not added to pending.
         */
        volatile int generation;

        /**
         * Cached from the superclass in the constructor and returned by the getWrappedAdapter
         * override, so reload and applyResults reach the same items list.
         */
        private CommentMessageAdapter wrappedAdapter;

        public InboxAdapter(Context context) {
            super(new CommentMessageAdapter(MessagesFragment.this, getInboxName(), new MessageActionListener() {
                @Override
                public void onItemAction(int position) {

                }

                @Override
                public void onItemClick(int position) {
                    // adapter is the fragment's field, assigned once this constructor returns, so
                    // it is set before a row can be clicked.
                    Thing item = (Thing)adapter.getItem(position);
                    dispatchItemClick(item);
                }
            }));
            wrappedAdapter = super.getWrappedAdapter();

        }

        @Override
        protected void flushPending() {
            synchronized (pending) {
                // Moves every pending item to the end of the shown list in one step under the
                // lock, so it cannot interleave with a fetch or a reload.
                wrappedAdapter.items.addAll(pending);
                pending.clear();
            }
        }

        @Override
        protected boolean fetchNextPage() {
            // Read before the network call, so a reload during the call can be detected
            // afterwards.
            int startGeneration = generation;
            CommentMessageAdapter wrappedAdapter = getWrappedAdapter();
            // The last shown item's fullname is the cursor for the next page. With no items the
            // cursor is null and the first page is requested.
            int lastItemPosition = wrappedAdapter.getCount()-1;
            Thing lastItem = null;
            if(lastItemPosition!=-1) {
                if (lastItemPosition < wrappedAdapter.getCount()) {
                    lastItem = wrappedAdapter.getItem(lastItemPosition);
                }
            }
            String after_field;

            after_field = (lastItem==null)? null: lastItem.getFullname();

            LinkedList<Thing> messages = RedditApi.getInboxMessages(MessagesFragment.this.getActivity(),inboxName,after_field);
            synchronized (pending) {
                if (startGeneration != generation) {
                    // A reload happened during the fetch, so the page is dropped. pending was
                    // already cleared by reload.
                    return true;
                }
                if(messages!=null){
                    pending.addAll(messages);
                }
                // Counts everything in pending, including items from earlier fetches not yet
                // flushed. A fetch that adds nothing while pending is empty returns false.
                return (pending.size()>0);
            }
        }

        @Override
        protected void showEndIndicator() {

            // Switches the footer to the end indicator and makes it visible, undoing the hide done
            // by a footer tap.
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);


        }

        @Override
        protected void showLoadingIndicator() {
            // The loading counterpart of showEndIndicator, also making the footer visible.
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }

        @Override
        public CommentMessageAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }
    }

    /**
     * doInBackground runs the fetch off the main thread, and onPostExecute applies the result on
     * the main thread.
     */
    private class LoadMessagesTask extends AsyncTask {

        /**
         * Returns null both on a null response and on any exception. applyResults then reports the
         * error, keeps the items already shown and does not show the end of the list.
         */
        protected List loadMessages(Void...params){
            try{
                List messages = new ArrayList();
                // A null cursor requests the first page.
                LinkedList<Thing> messageLines = RedditApi.getInboxMessages(getActivity(),inboxName,null);
                if(messageLines!=null){
                    messages.addAll(messageLines);
                    return messages;
                }else{
                    return null;
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            return null;

        }

        protected void applyResults(List result){
            // Results are dropped when isAdded() is false.
            if(isAdded()) {
                // The refresh spinner started in onPreExecute is stopped whether or not the load
                // succeeded.
                if(swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                }
                if (result == null) {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Fewer than 25 items is treated as the last page. For example, 10 items show the
                // end indicator, while 25 or more keep the loading indicator.
                if (result.size() < 25) {
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
                } else {
                    footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

                }
                // Replaces all shown items with the first page. pending and generation are left
                // untouched.
                adapter.wrappedAdapter.items.clear();
                adapter.wrappedAdapter.items.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadMessages((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResults((List)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // INVISIBLE keeps the indicator's space in the footer while the refresh spinner shows
            // instead.
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
            swipeRefresh.setRefreshing(true);
        }

    }
}
