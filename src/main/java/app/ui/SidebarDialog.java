/*
 * Shows one subreddit's sidebar (subscriber count, active count and markdown description) inside
 * an alert dialog, plus subscribe/unsubscribe and submit buttons for logged-in users.
 * buildSidebarView inflates the layout, keeps the views it needs in fields, wires the buttons and
 * starts SidebarLoader. The loader reads the sidebar from SidebarCache or fetches it through
 * RedditApi on a background thread. Its onPostExecute then fills those same field views. The
 * subreddit name travels from newInstance through the "sidebar" argument into the subreddit field,
 * which the listeners and the loader share.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityRedditNow;
import com.elneren.apps.reddit_now.activities.ActivitySubmit;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

import app.util.DisplayUtils;
import k9.SidebarCache;

import reddit.model.AccountModel;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

import app.api.AccountManager2;
import app.api.RedditApi;

import app.reddit.TimeFormatter;

import util.LinkHelper;

import com.bumptech.glide.Glide;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;

import org.commonmark.node.Link;

public class SidebarDialog extends DialogFragment {
    /**
     * Read from the "sidebar" argument in buildSidebarView and stays null when that argument is
     * absent; both button listeners and SidebarLoader use it.
     */
    private String subreddit;
    /**
     * Replaced on every buildSidebarView call; SidebarLoader looks up the progress bar, container
     * and failure message through it, so it must be the view the user is shown.
     */
    private View dialogView;
    private View infoContainer;
    private TextView subscribersView;
    private TextView hereNowView;
    private TextView bodyView;
    private Button subscribeButton;
    private Button submitButton;
    private FrameLayout markdownContainer;

    /**
     * Stores the name under "sidebar", the key buildSidebarView reads back; keeping it in the
     * arguments bundle lets a recreated fragment find it again.
     */
    public static SidebarDialog newInstance(String subreddit) {
        SidebarDialog fragment = new SidebarDialog();
        Bundle args = new Bundle();
        args.putString("sidebar", subreddit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing a null container makes the inflated view parentless so the builder can host it;
        // this call also starts the sidebar load.
        buildSidebarView(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // The listener is empty because the AlertDialog's negative button already dismisses the
        // dialog; the button only needs a label.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    /**
     * Inflates the sidebar (for the dialog, or for SidebarFragment's container), wires its buttons
     * and starts loading it.
     */
    View buildSidebarView(ViewGroup container) {
        if (getArguments() != null && getArguments().containsKey("sidebar")) {
            subreddit = getArguments().getString("sidebar");
        }
        // attachToRoot is false, so the caller (the dialog builder or a supplied container's
        // owner) is responsible for adding the view.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sidebar, container, false);
        infoContainer = dialogView.findViewById(R.id.subreddit_info_container);
        // Applies 15dp of padding on every side, converted to pixels for the current screen
        // density.
        infoContainer.setPadding(DisplayUtils.dpToPx(15), DisplayUtils.dpToPx(15), DisplayUtils.dpToPx(15), DisplayUtils.dpToPx(15));
        subscribersView = ((TextView) dialogView.findViewById(R.id.subreddit_subscribers_value));
        hereNowView = ((TextView) dialogView.findViewById(R.id.subreddit_here_now_value));
        bodyView = (TextView) dialogView.findViewById(R.id.markdown_body);
        subscribeButton = (Button) dialogView.findViewById(R.id.subscribe_button);
        submitButton = (Button) dialogView.findViewById(R.id.submit_post_button);
        markdownContainer = (FrameLayout) dialogView.findViewById(R.id.subreddit_markdown_container);

        // The buttons only make sense for a real subreddit and a logged-in account, so the "liked"
        // and "friends" names and logged-out users get both buttons hidden.
        if (AccountManager2.getInstance().isLoggedIn() && !"liked".equals(subreddit) && !"friends".equals(subreddit)) {
            // The starting label comes from the locally stored subscription list; when not
            // subscribed the button keeps the label set in the layout.
            if (AccountManager2.getInstance().isSubscribed(subreddit))
                subscribeButton.setText(getString(R.string.unsubscribe));

            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccountManager2.getInstance().isLoggedIn()) {
                        // The button label is the only toggle state. For example, a label equal to
                        // R.string.subscribe takes this branch, adds the subscription and switches
                        // the label to unsubscribe, so the next tap takes the else branch.
                        if (subscribeButton.getText().equals(getString(R.string.subscribe))) {
                            // The network task is started without waiting for its result; the
                            // local list and label change immediately, whatever the server later
                            // answers.
                            new RedditApi.SubscribeTask(getActivity(), subreddit).execute(new Void[0]);
                            // Names are stored lowercased; the account is saved and
                            // ActivityRedditNow.updatingSubscriptions is raised only when
                            // addSubscription returns true.
                            if (AccountManager2.getInstance().addSubscription(subreddit.toLowerCase())) {
                                AccountManager2.getInstance().save(getActivity());
                                ActivityRedditNow.updatingSubscriptions = true;
                            }

                            subscribeButton.setText(getString(R.string.unsubscribe));
                        } else {
                            // Mirror of the subscribe branch: removes the lowercased name, saves
                            // and raises the same flag only when removeSubscription returns true.
                            new RedditApi.UnsubscribeTask(getActivity(), subreddit).execute(new Void[0]);
                            if (AccountManager2.getInstance().removeSubscription(subreddit.toLowerCase())) {
                                AccountManager2.getInstance().save(getActivity());
                                ActivityRedditNow.updatingSubscriptions = true;
                            }

                            subscribeButton.setText(getString(R.string.subscribe));
                        }
                    }
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ActivitySubmit receives the subreddit under the "POST_SUBREDDIT" extra.
                    Intent intent = new Intent(getActivity(), ActivitySubmit.class);
                    intent.putExtra("POST_SUBREDDIT", subreddit);
                    startActivity(intent);
                }
            });
        } else {
            subscribeButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }

        // Loading starts before the dialog is created. The result handler checks isAdded() before
        // touching any view.
        new SidebarLoader().execute();
        return dialogView;
    }

    // Renders links as ClickSelfSpan and tints them with the light accent colour.
    private class ClickSelfSpanPlugin extends AbstractMarkwonPlugin {
        @Override
        public void configureTheme(MarkwonTheme.Builder builder) {
            // Block quotes get the same light accent colour as links.
            builder.linkColor(getActivity().getResources().getColor(R.color.color_accent_light))
                    .blockQuoteColor(getActivity().getResources().getColor(R.color.color_accent_light));
        }

        @Override
        public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
            // Replaces the span created for every markdown Link node with a ClickSelfSpan built
            // from the node's destination in the render props and the configuration's link
            // resolver.
            builder.setFactory(Link.class, (MarkwonConfiguration configuration, RenderProps props) ->
                    new ClickSelfSpan(configuration.theme(), CoreProps.LINK_DESTINATION.require(props),
                            configuration.linkResolver()));
        }
    }

    /**
     * Loads the sidebar cache-first in the background and then fills the views on the main thread.
     */
    private class SidebarLoader extends AsyncTask<Void, Void, AccountModel> {
        @Override
        protected AccountModel doInBackground(Void... params) {
            AccountModel sidebar;

            // A cache hit skips the network entirely, so reopening the same subreddit shows the
            // stored counts without a new request.
            if (SidebarCache.getCache().containsKey(subreddit)) {
                sidebar = SidebarCache.getCache().get(subreddit);
            } else {
                sidebar = RedditApi.getSubredditInfo(subreddit);

                // A failed fetch returns null and is not cached, so the next load tries the
                // network again.
                if (sidebar != null)
                    SidebarCache.getCache().put(subreddit, sidebar);
            }
            return sidebar;
        }

        @Override
        protected void onPostExecute(AccountModel result) {
            // The dialog may have been closed while loading; without this check the view and
            // getString calls below would run on a detached fragment.
            if (isAdded()) {
                if (result != null) {
                    // Both counts are formatted with TimeFormatter.formatNumber before display.
                    subscribersView.setText(TimeFormatter.formatNumber(result.getSubscribers()));
                    hereNowView.setText(TimeFormatter.formatNumber(result.getAccountsActive()));
                    // An empty description hides the markdown area instead of rendering nothing.
                    // Rendering is skipped when getActivity() is null.
                    if (getActivity() != null && result.getDescription().length() > 0) {
                        // An HtmlPlugin with a ListPlugin handler added; a new Markwon instance
                        // with the whole plugin set is built for each successful load.
                        HtmlPlugin imageChain = HtmlPlugin.create();
                        imageChain.addHandler(new ListPlugin());
                        Markwon.builder(getActivity())
                                .usePlugin(TablePlugin.create(getActivity()))
                                .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                                .usePlugin(SoftBreakAddsNewLinePlugin.create())
                                .usePlugin(imageChain)
                                .usePlugin(new StrikethroughPlugin())
                                .usePlugin(new BlockquotePlugin())
                                .usePlugin(new EmphasisPlugin())
                                .usePlugin(new CodePlugin())
                                .usePlugin(new MarkdownQuotePlugin())
                                .usePlugin(new MarkdownCodePlugin())
                                .usePlugin(LinkifyPlugin.create(1))
                                .usePlugin(new ImagePlugin(getActivity()))
                                .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(getActivity()))))
                                .usePlugin(new ClickSelfSpanPlugin())
                                    .build()
                                    .setMarkdown(bodyView, LinkHelper.preprocess(result.getDescription()));

                        // The markdown area is shown only after setMarkdown has rendered the
                        // preprocessed description into bodyView.
                        markdownContainer.setVisibility(View.VISIBLE);
                    } else {
                        markdownContainer.setVisibility(View.GONE);
                    }

                    // On success the progress bar is swapped for the sidebar container.
                    dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.sidebar_container).setVisibility(View.VISIBLE);
                } else {
                    // A null result, whether from the cache lookup or a failed fetch, swaps the
                    // progress bar for the failure message and leaves the sidebar container
                    // hidden.
                    dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.load_sidebar_failed_message).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
