/*
 * Shows a fixed set of fourteen subreddit channels as cards in a staggered grid and reports the
 * chosen channel's name to the hosting activity. The channel list is built once when the class
 * loads and never changes. onViewCreated stores the root view, and onActivityCreated then finds
 * the grid in it and wraps the list in a new adapter, so those two calls must come in that order.
 * A grid item click and a click on a card's own view both go through onChannelClicked, which looks
 * up the channel by position and passes its name to callback. onAttach points callback at the
 * activity, and onDetach swaps in a listener that does nothing.
 */
package com.elneren.apps.reddit_now.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.elneren.apps.reddit_now.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentRedditTVChannels extends Fragment {

    /* Callbacks */

    private static OnChannelSelectedListener emptyCallback = new OnChannelSelectedListener() {
        @Override
        public void onSubredditSelected(String subreddit) {
        }
    };
    /**
     * Holds the attached activity from onAttach until onDetach, and emptyCallback at all other
     * times; it is public, so outside code can also replace it.
     */
    public OnChannelSelectedListener callback = emptyCallback;

    /* Constants */

    private static final List<ChannelItem> channels;

    static {
        // The order added here is the display order, since the adapter indexes this list by
        // position: position 0 is "videos" and position 2 is "television". Each entry pairs a
        // subreddit name with a thumbnail drawable and an icon drawable.
        List<ChannelItem> l = new ArrayList<ChannelItem>();
        l.add(new ChannelItem("videos", R.drawable.reddit_tv_channel_videos_thumbnail, R.drawable.ic_reddit_tv_channel_videos));
        l.add(new ChannelItem("music", R.drawable.reddit_tv_channel_music_thumbnail, R.drawable.ic_reddit_tv_channel_music));
        l.add(new ChannelItem("television", R.drawable.reddit_tv_channel_television_thumbnail, R.drawable.ic_reddit_tv_channel_television));
        l.add(new ChannelItem("games", R.drawable.reddit_tv_channel_games_thumbnail, R.drawable.ic_reddit_tv_channel_games));
        l.add(new ChannelItem("sports", R.drawable.reddit_tv_channel_sports_thumbnail, R.drawable.ic_reddit_tv_channel_sports));
        l.add(new ChannelItem("documentaries", R.drawable.reddit_tv_channel_documentaries_thumbnail, R.drawable.ic_reddit_tv_channel_documentaries));
        l.add(new ChannelItem("fullmoviesonyoutube", R.drawable.reddit_tv_channel_fullmoviesonyoutube_thumbnail, R.drawable.ic_reddit_tv_channel_fullmoviesonyoutube));
        l.add(new ChannelItem("kidsafevideos", R.drawable.reddit_tv_channel_kidsafevideos_thumbnail, R.drawable.ic_reddit_tv_channel_kidsafevideos));
        l.add(new ChannelItem("listentothis", R.drawable.reddit_tv_channel_listentothis_thumbnail, R.drawable.ic_reddit_tv_channel_listentothis));
        l.add(new ChannelItem("hiphopheads", R.drawable.reddit_tv_channel_hiphopheads_thumbnail, R.drawable.ic_reddit_tv_channel_hiphopheads));
        l.add(new ChannelItem("classicalmusic", R.drawable.reddit_tv_channel_classicalmusic_thumbnail, R.drawable.ic_reddit_tv_channel_classicalmusic));
        l.add(new ChannelItem("jazz", R.drawable.reddit_tv_channel_jazz_thumbnail, R.drawable.ic_reddit_tv_channel_jazz));
        l.add(new ChannelItem("sciencevideos", R.drawable.reddit_tv_channel_sciencevideos_thumbnail, R.drawable.ic_reddit_tv_channel_sciencevideos));
        l.add(new ChannelItem("deepintoyoutube", R.drawable.reddit_tv_channel_deepintoyoutube_thumbnail, R.drawable.ic_reddit_tv_channel_deepintoyoutube));
        // The read-only wrapper is the one list every adapter instance receives, so none of them
        // can change it.
        channels = Collections.unmodifiableList(l);
    }

    /* Views */
    private View rootView;

    /**
     * Stays null until onActivityCreated runs.
     */
    private StaggeredGridView gridView;

    /* Adapter */
    private ChannelAdapter adapter;

    public interface OnChannelSelectedListener {
        public void onSubredditSelected(String subreddit);
    }

    private static final class ChannelItem {
        private final String name;
        private int thumbnailRes;
        private int iconRes;

        public ChannelItem(String name, int thumbnailRes, int iconRes) {
            this.name = name;
            this.thumbnailRes = thumbnailRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Keeps the three child views of one card in that card's tag, so a recycled card skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        ImageView thumbnailView;
        ImageView iconView;
        TextView subredditView;
    }

    /**
     * A non-static inner class, because getView calls the enclosing fragment's getActivity and
     * onChannelClicked.
     */
    private class ChannelAdapter extends BaseAdapter {

        private final List<ChannelItem> channels;
        private final LayoutInflater inflater;

        public ChannelAdapter(Context context, List<ChannelItem> channels) {
            this.channels = channels;
            inflater = LayoutInflater.from(context);
        }

        public ChannelItem getChannel(int position) {
            return channels.get(position);
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return getChannel(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handlers ignore the id and use only position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChannelItem item = channels.get(position);

            ViewHolder vh;

            // A null convertView means there is no recycled card to reuse; attachToRoot is false
            // because the grid adds the view itself.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.card_reddit_tv_channel, parent, false);

                vh = new ViewHolder();
                vh.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail);
                vh.iconView = (ImageView) convertView.findViewById(R.id.icon);
                vh.subredditView = (TextView) convertView.findViewById(R.id.subreddit);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The listener is replaced on every bind, because a recycled card can show a different
            // channel and must report its new position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onChannelClicked(position);
                }
            });

            // Picasso shows image_ph until the drawable is loaded, then scales the image to fill
            // the view and crops it from the centre.
            Picasso.with(getActivity()).load(item.thumbnailRes).placeholder(R.drawable.image_ph).fit().centerCrop().into(vh.thumbnailView);
            Picasso.with(getActivity()).load(item.iconRes).placeholder(R.drawable.image_ph).fit().centerCrop().into(vh.iconView);
            vh.subredditView.setText(item.name);

            return convertView;
        }
    }

    /* Lifecycle */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new adapter is built on every call, because a retained instance gets a new activity
        // and a new grid after a configuration change.
        gridView = (StaggeredGridView) rootView.findViewById(R.id.grid_view);
        adapter = new ChannelAdapter(getActivity(), channels);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onChannelClicked(position);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof OnChannelSelectedListener)) {
            // Failing here makes a host that does not implement the interface break at attach
            // time, not at the first click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callback = (OnChannelSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so onCreate is not rerun, while onAttach
        // rebinds the callback to the new activity and onActivityCreated rebuilds the adapter
        // for the new activity and rebinds the new grid.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_reddit_tv_channels, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Swapping in the no-op listener stops the fragment from holding the old activity and
        // makes later clicks do nothing.
        callback = emptyCallback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved: the channels are static, and the grid is rebuilt in
        // onActivityCreated.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onActivityCreated reads this view to find the grid.
        this.rootView = view;
    }

    /* Event handlers */
    public void onChannelClicked(int position) {
        // Guards against outside code setting the public callback field to null; otherwise a click
        // at position 2 sends "television" to the activity.
        if (callback != null) {
            ChannelItem ci = adapter.getChannel(position);
            if (ci != null) {
                callback.onSubredditSelected(ci.name);
            }
        }
    }
}
