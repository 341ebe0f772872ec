package app.adapter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and fetches the next page in the background when the last row of the
 * wrapped adapter is shown (in the style of CommonsWare's cwac-endless AdapterWrapper).
 *
 * The list's own footer shows the loading and end-of-list indicators: subclasses show them in
 * {@link #showLoadingIndicator()} and {@link #showEndIndicator()}. A page is fetched in
 * {@link #fetchNextPage()} (off the UI thread) into a pending list of the subclass, and moved into
 * the wrapped adapter in {@link #flushPending()} (on the UI thread).
 *
 * @param <T> the wrapped adapter
 */
public abstract class EndlessAdapter<T extends ListAdapter> extends BaseAdapter {

    private final T wrappedAdapter;

    /**
     * False once a page reported that no more items are available.
     */
    private boolean keepOnAppending = true;

    /**
     * True while a page task runs, so that showing the last row again starts no second task.
     */
    private boolean isLoading = false;

    public EndlessAdapter(T wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;

        //changes of the wrapped adapter are passed on to the list
        wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Fetches the next page into the pending items. Runs in the background.
     *
     * @return true if more items may follow
     */
    protected abstract boolean fetchNextPage();

    /**
     * Moves the pending items into the wrapped adapter. Runs on the UI thread.
     */
    protected abstract void flushPending();

    /**
     * Shows that a page is loading.
     */
    protected abstract void showLoadingIndicator();

    /**
     * Shows that the end of the list was reached.
     */
    protected abstract void showEndIndicator();

    public T getWrappedAdapter() {
        return wrappedAdapter;
    }

    /**
     * Builds the task that loads the next page.
     */
    public AsyncTask<Void, Void, Boolean> getPage() {
        return new PageTask();
    }

    /**
     * Runs a page task, in parallel with other background tasks.
     */
    public void loadPage(AsyncTask<Void, ?, ?> task, Void... params) {
        keepOnAppending = true;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void notifyDataSetChanged() {
        //an emptied list (a refresh) pages again from the start
        if (wrappedAdapter.isEmpty()) {
            keepOnAppending = true;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrappedAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrappedAdapter.isEnabled(position);
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //the last row is shown: fetch the next page
        if (position == wrappedAdapter.getCount() - 1 && keepOnAppending && !isLoading) {
            loadPage(getPage());
        }
        return wrappedAdapter.getView(position, convertView, parent);
    }

    /**
     * Fetches a page in the background and appends it on the UI thread.
     */
    private class PageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            isLoading = true;
            showLoadingIndicator();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return fetchNextPage();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean morePages) {
            isLoading = false;
            flushPending();
            keepOnAppending = morePages;
            if (!morePages) {
                showEndIndicator();
            }
            notifyDataSetChanged();
        }
    }
}
