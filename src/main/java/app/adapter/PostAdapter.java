/*
 * Shows a list of AccountModel entries as subreddit cards inflated in the fragment's activity, and
 * reuses recycled rows through a ViewHolder stored as the row's tag. getCount and getView read the
 * public posts list directly, so callers fill that list and then notify the adapter.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elneren.apps.reddit_now.R;

import java.util.ArrayList;
import java.util.List;

import app.listener.MessageActionListener;
import app.reddit.TimeFormatter;
import reddit.model.AccountModel;

/**
 * Cards for subreddit search results: the name, the subscriber count and the public description.
 * A tap on a card is passed to the listener's onItemClick, a long press to onItemAction.
 */
public class PostAdapter extends BaseAdapter {

    /**
     * getView indexes this list without a bounds check, so the adapter needs notifying after every
     * change to keep getCount and the drawn rows in step.
     */
    public List<AccountModel> posts = new ArrayList<>();

    private Fragment fragment;
    private MessageActionListener listener;

    /**
     * Keeps the three text views found once at inflation, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView name;
        TextView subscribers;
        TextView description;
    }

    public PostAdapter(Fragment fragment, MessageActionListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public AccountModel getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        if (position >= 0 && position < posts.size()) {
            return posts.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row, not the subreddit, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.card_subreddit, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.subreddit_name);
            holder.subscribers = (TextView) convertView.findViewById(R.id.subreddit_subscribers);
            holder.description = (TextView) convertView.findViewById(R.id.subreddit_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AccountModel subreddit = posts.get(position);
        holder.name.setText("r/" + subreddit.getDisplayName());
        // The count is formatted by TimeFormatter.formatNumber and then put into the
        // subreddit_subscribers string resource.
        holder.subscribers.setText(fragment.getString(R.string.subreddit_subscribers,
                TimeFormatter.formatNumber(subreddit.getSubscribers())));

        String description = subreddit.getPublicDescription();
        // VISIBLE is set again in this branch because a recycled row may arrive with its
        // description hidden.
        if (description != null && description.length() > 0) {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // The listeners are replaced on every bind, so a recycled row reports its new position,
        // not the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onItemAction(position);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return convertView;
    }
}
