/*
 * Shows one post and its comment thread in a list, with the post drawn as a header card and a
 * loading spinner as the footer. onCreate reads the post, the optional jump and continue ids and
 * the display settings. onActivityCreated builds the header, the adapter and the scroll handling,
 * then starts CommentsLoadTask, whose result replaces the adapter's comment list. Votes, saves,
 * reports, flair, NSFW, hiding and deleting go through dialogs and background tasks that change
 * the shared link or comment objects and then tell the host activity through CommentsCallbacks.
 * Replies and edits come back through onActivityResult with request code 103.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityMarkdownEditor;
import com.elneren.apps.reddit_now.activities.ActivityProfile;
import com.elneren.apps.reddit_now.activities.ActivityRedditNow;
import com.elneren.apps.reddit_now.activities.ActivityRedditVideo;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;
import com.elneren.apps.reddit_now.activities.ActivityViewGallery;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;
import com.elneren.apps.reddit_now.utils.views.RevealColorView;
import com.elneren.apps.reddit_now.widget.RedditGalleryView;
import com.elneren.apps.reddit_now.widget.sparkbutton.SparkButton;

import app.adapter.CommentAdapter;
import app.api.AccountManager2;
import app.api.RedditApi;
import app.api.errors.BadRequestException;
import app.api.errors.RateLimitException;
import app.api.errors.RedditException;
import app.api.errors.TokenException;
import app.geometry.ViewPositionHelper;
import app.listener.MessageActionListener;
import app.reddit.TimeFormatter;
import app.resources.SettingsStore;
import app.tasks.ActionTask;
import app.util.DisplayUtils;
import app.utils.IntentUtils;
import app.utils.NumberFormatter;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;
import io.noties.markwon.html.HtmlPlugin;
import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.Markwon;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;
import listeners.SparkEventListener;
import reddit.model.Thing;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.CoreProps;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The header and footer are list items, so adapter index i sits at list position i + 1. Every move
 * between adapter indexes and getListView() positions adds or subtracts that one.
 */
public class CommentsFragment extends ListFragment {

    /**
     * The host activity must implement this, and onAttach enforces it. The fragment reports scroll
     * movement, header visibility changes and every local change to the post through it.
     */
    public static interface CommentsCallbacks {
        void setHeaderVisible(boolean visible);

        void onScrolled(float dy);

        void onLinkUpdated(Link link);
    }

    /**
     * A do-nothing implementation, set on construction and again in onDetach. The scroll listener
     * and the tasks can then call callbacks without a null check, even after the activity has
     * gone.
     */
    private static CommentsCallbacks NO_OP_CALLBACKS = new CommentsCallbacks() {
        @Override
        public void setHeaderVisible(boolean visible) {
        }

        @Override
        public void onScrolled(float dy) {
        }

        @Override
        public void onLinkUpdated(Link link) {
        }
    };

    /**
     * Looked up in onActivityCreated. CommentsLoadTask stops its spinner, and the scroll listener
     * turns the pull gesture on or off.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Default shared preferences, read in onCreate. The load task, reloadCommentsSorted and the
     * header builder consult them later, so they are null until onCreate has run.
     */
    private SharedPreferences prefs;
    /**
     * From collapse_comment_threads. When true, a normal load collapses each comment whose depth
     * is 1.
     */
    private boolean collapseThreads;
    /**
     * From collapse_automoderator_comments. When true, a normal load collapses comments whose
     * author is exactly "AutoModerator".
     */
    private boolean collapseAutoModerator;
    /**
     * Multiplier for the header's title, flair and self-text sizes. At 1 the layout sizes stay as
     * they are.
     */
    private float textScale;
    private Typeface typeface;
    private View headerView;
    private View footerView;
    private View rootView;
    /**
     * Thumbnail edge in dp. createHeaderView turns it into pixels and uses it as the target height
     * for small previews.
     */
    private final int THUMBNAIL_SIZE = 140;
    /**
     * The post on show. onCreate reads it from the arguments; vote, save, hide, flair and NSFW
     * actions then change it in place before passing it to onLinkUpdated.
     */
    Link link;
    /**
     * Id of a comment to open at once. While it is set, loads fetch the whole tree with no limit,
     * the collapse settings are skipped and the bottom sheet opens for that comment. Dismissing
     * its sheet, or tapping the single-thread banner, clears it.
     */
    private String jumpToCommentId = null;
    /**
     * Passed unchanged to fetchComments. When it is set together with jumpToCommentId, the
     * single-thread banner stays hidden.
     */
    private String continueParentId = null;
    /**
     * Holds the comments as one flat list in allComments. Every load, insert and delete here edits
     * that list directly and then calls notifyDataSetChanged.
     */
    CommentAdapter commentAdapter;
    /**
     * The last bottom sheet shown. Each showCommentBottomSheet call replaces it, and dismissing it
     * sets it to null.
     */
    private BottomSheetDialog commentBottomSheet;
    /**
     * Holds the Picasso target for the header thumbnail. Picasso keeps targets only through a weak
     * reference, so without this field the target could be collected before the bitmap arrives.
     */
    private Target thumbnailTarget;
    /**
     * Behaviour of the most recent comment sheet. The vote and save listeners hide the sheet
     * through it once their animation ends.
     */
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Position of the comment whose sheet is open, or -1 when no sheet is open. onItemClick
     * compares against it to ignore a second tap on the same comment.
     */
    private int selectedCommentPosition = -1;
    /**
     * Set to the host activity in onAttach and reset in onDetach.
     */
    public CommentsCallbacks callbacks = NO_OP_CALLBACKS;

    /**
     * Bundles the post and the two optional ids under the keys onCreate reads. Null ids are left
     * out, so containsKey stays false for them.
     */
    public static CommentsFragment newInstance(Link link, String jumpToCommentId, String continueParentId) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putParcelable("LINK", link);
        if (jumpToCommentId != null)
            args.putString("JUMP_TO_COMMENT_ID", jumpToCommentId);
        if (continueParentId != null)
            args.putString("CONTINUE_PARENT_ID", continueParentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetches the thread on a worker thread and hands the list to the adapter on the UI thread.
     * The no-argument form uses the saved sort. The other form uses the suggested sort when the
     * suggested_comment_sort setting is on.
     */
    private class CommentsLoadTask extends AsyncTask<Void, Void, List<Comment>> {
        /**
         * An empty string means "use the saved sort". doInBackground overrides the saved sort only
         * when this value differs from "".
         */
        private String sortOverride = "";

        CommentsLoadTask() {
        }

        /**
         * With the setting off, or before prefs has been read, the override stays empty and the
         * saved sort applies.
         */
        CommentsLoadTask(String suggestedSort) {
            if (prefs != null && prefs.getBoolean("suggested_comment_sort", true))
                this.sortOverride = suggestedSort;
        }

        @Override
        protected List<Comment> doInBackground(Void... voids) {
            // Returned even when the request fails. A failure therefore reaches onPostExecute as
            // an empty list and shows the no-comments snackbar.
            List<Comment> loadedComments = new ArrayList<>();

            try {
                // The saved comment sort, stored under SORT_COMMENTS.
                String sort = SettingsStore.getSortOption(getActivity(), "SORT_COMMENTS");

                // a suggested sort overrides the saved sort option
                if (!sortOverride.equals("")) {
                    sort = sortOverride;
                }

                // Fetches everything (limit -1) when jumping to a comment, so the target is sure
                // to be in the result; otherwise it fetches the first 50.
                loadedComments.addAll(RedditApi.fetchComments(getActivity(),
                        link, jumpToCommentId, continueParentId, null, jumpToCommentId != null ? -1 : 50, sort));
            } catch (RedditException exception) {
                // Each failure kind gets its own toast. Toasts go through runOnUiThread because
                // this code runs off the main thread. Each toast is skipped when the fragment has
                // lost its activity, and other RedditException kinds show nothing.
                try {
                    if (exception instanceof TokenException) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.token_exception), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else if (exception instanceof RateLimitException) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The rate-limit message depends on whether the user is logged
                                    // in.
                                    if (AccountManager2.getInstance().isLoggedIn()) {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.too_many_requests_exception_logged_in), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.too_many_requests_exception_logged_out), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    } else if (exception instanceof BadRequestException) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String message = exception.getMessage();
                                        // A BadRequestException with no message still fills the
                                        // string, using "unknown".
                                        if (message == null) message = "unknown";
                                        Toast.makeText(getActivity(), getString(R.string.bad_request, message), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return loadedComments;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling here, before doInBackground, skips the request when the fragment is no
            // longer attached, since the work needs getActivity().
            if (!isAdded()) {
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            // If the fragment was detached during the load, the result is dropped and no view is
            // touched.
            if (isAdded()) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                if (comments == null) comments = new ArrayList<>();

                // Either way the footer spinner is hidden. An empty result also shows a snackbar
                // tinted with the theme accent and padded by the navigation bar height, so it sits
                // above that bar.
                if (comments.size() == 0) {
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    if (getActivity() != null) {
                        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_comments_found), Snackbar.LENGTH_LONG);
                        TypedValue a = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, a, true);
                        snackbar.getView().setBackgroundColor(a.data);
                        snackbar.getView().setPadding(0, 0, 0, DisplayUtils.getNavigationBarHeight(getActivity()));
                        snackbar.show();
                    }
                } else {
                    footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                }

                // The collapse settings apply only to a normal load. When jumping to a comment the
                // thread stays expanded, so the target can be found among the visible comments.
                if (jumpToCommentId == null && collapseThreads) {
                    for (Comment com : comments) {
                        if (com.getDepth() == 1)
                            com.toggleCollapsed();
                    }
                }

                if (jumpToCommentId == null && collapseAutoModerator) {
                    for (Comment com : comments) {
                        if (com.getAuthor() != null && com.getAuthor().equals("AutoModerator"))
                            com.toggleCollapsed();
                    }
                }

                // The adapter's list is replaced, not appended to, so a reload never shows
                // comments twice.
                commentAdapter.allComments.clear();
                commentAdapter.allComments.addAll(comments);
                commentAdapter.notifyDataSetChanged();

                try {
                    if (jumpToCommentId != null) {
                        // The index is looked up among visible comments only. A target that is not
                        // visible yields -1 and no sheet opens. Any exception here is swallowed
                        // and the list still shows.
                        final int i = commentAdapter.indexOfVisibleCommentId(jumpToCommentId);
                        if (i != -1) {
                            Comment comment = commentAdapter.getItem(i);
                            if (comment != null) {
                                // Recorded before opening the sheet, so showCommentBottomSheet can
                                // check and scroll to that row.
                                selectedCommentPosition = i;
                                showCommentBottomSheet(comment);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Puts a comment returned by the editor into the list. A new reply goes directly under its
     * parent, an edited comment replaces its old copy, and the list then checks and scrolls to it.
     * Any exception shows the error toast instead of being thrown.
     */
    private void insertComment(Comment comment) {
        if (commentAdapter != null) {
            try {
                // -1 means the comment is new to the list; any other value means it edits a
                // comment already listed.
                int insertedCommentIndex = commentAdapter.indexOfCommentId(comment.getId());
                int parentIndex = commentAdapter.indexOfId(comment.getParentId());
                if (parentIndex != -1) {
                    Comment parent = (Comment) commentAdapter.allComments.get(parentIndex);
                    // Depth comes from the parent: a reply to a depth-2 comment becomes depth 3.
                    // The reply is then added to the parent's children.
                    comment.setDepth(parent.getDepth() + 1);
                    parent.addChild(comment);
                    if (insertedCommentIndex == -1) {
                        // Inserting at parentIndex + 1 places the reply as the first item under
                        // its parent, above older replies.
                        commentAdapter.allComments.add(parentIndex + 1, comment);
                        commentAdapter.notifyDataSetChanged();
                        // Looked up again among visible comments, because the raw list position
                        // need not match the visible one. A result of -1 here leads to the error
                        // toast.
                        insertedCommentIndex = commentAdapter.indexOfVisibleCommentId(comment.getId());
                    } else {
                        commentAdapter.allComments.set(insertedCommentIndex, comment);
                        commentAdapter.notifyDataSetChanged();
                    }
                    if (insertedCommentIndex != -1) {
                        // list positions are offset by one for the header view
                        getListView().setItemChecked(insertedCommentIndex + 1, true);
                        getListView().setSelection(insertedCommentIndex + 1);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_inserting_comment, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // With no parent in the list, only a comment already listed can be updated,
                    // and it is treated as top level with depth 0. A comment that is both
                    // unparented and new only gets the error toast.
                    if (insertedCommentIndex != -1) {
                        comment.setDepth(0);
                        commentAdapter.allComments.set(insertedCommentIndex, comment);
                        commentAdapter.notifyDataSetChanged();
                        // Same header offset as above: adapter index plus one gives the list row
                        // to check and scroll to.
                        getListView().setItemChecked(insertedCommentIndex + 1, true);
                        getListView().setSelection(insertedCommentIndex + 1);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_inserting_comment, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_inserting_comment, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes a comment through ActionTask behind a progress dialog, then removes the comment from
     * the list or reloads the thread.
     */
    private class CommentDeleteTask extends ActionTask {

        /**
         * Built when the task is created, so the task must be created while the fragment has an
         * activity.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private String commentId;

        public CommentDeleteTask(String commentId) {
            // The id goes to ActionTask together with the current activity. The copy kept here is
            // used to find the row after the task finishes.
            super(commentId, getActivity());
            this.commentId = commentId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.deleting_comment));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Avoids dismissing a dialog that belongs to a destroyed activity, by checking the
            // activity held by ActionTask.
            if (progressDialog.isShowing() && !activity.isDestroyed()) {
                progressDialog.dismiss();
            }
            if (isAdded()) {

                if (aBoolean) {
                    // commentId is the fullname passed from showDeleteCommentDialog, matched with
                    // indexOfId.
                    int commentIndex = commentAdapter.indexOfId(commentId);
                    if (commentAdapter != null) {
                        if (commentIndex != -1) {
                            commentAdapter.allComments.remove(commentIndex);
                            commentAdapter.notifyDataSetChanged();
                        } else {
                            // we couldn't find the comment so just reload the comments
                            reloadComments();
                        }

                        // if no more comments were loaded (this may be the only comment), reload comments
                        if (commentAdapter.allComments.size() == 0)
                            reloadComments();
                    }
                } else {
                    // A failed delete leaves the list untouched and only shows a toast.
                    Toast.makeText(getActivity(), getString(R.string.comment_not_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Deletes the post by fullname. On success it closes the screen when that screen is
     * ActivityComments.
     */
    private class PostDeleteTask extends ActionTask {

        /**
         * Built with the current activity when the task is created, like the other task dialogs
         * here.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        public PostDeleteTask(String postId) {
            super(postId, getActivity());
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.deleting_post));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (progressDialog.isShowing() && !activity.isDestroyed()) {
                progressDialog.dismiss();
            }

            // Past this point the fragment needs its activity for toasts and for finishing, so a
            // detached fragment stops here.
            if (!isAdded()) return;
            if (aBoolean) {
                Toast.makeText(getActivity(), getString(R.string.post_deleted), Toast.LENGTH_LONG).show();
                // end the activity if on the comments activity
                if (getActivity().getClass().equals(ActivityComments.class)) {
                    getActivity().finish();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.post_not_deleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the flair templates the user may choose for the post and opens showFlairDialog with
     * them. Being logged out and a failed request both end in the "flair not supported" toast.
     */
    private class FlairLoadTask extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private Link link;

        public FlairLoadTask(Link link) {
            this.link = link;
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Returns before any request when nobody is logged in. onPostExecute treats that null
            // like a failed request.
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }

            try {
                return RedditApi.getFlairChoices(link);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.loading_flairs));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject flairsResult) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (flairsResult != null) {
                try {
                    // Only entries with both a text and a template id are offered. Each is kept as
                    // a pair {text, templateId}, the order showFlairDialog and FlairSetTask read.
                    // A response with no choices array closes the dialog and shows nothing.
                    JSONArray choices = (JSONArray) flairsResult.get("choices");
                    if (choices != null) {
                        List<String[]> flairList = new ArrayList<>();
                        for (int i = 0; i < choices.size(); i++) {
                            JSONObject choice = (JSONObject) choices.get(i);
                            String flair_text = (String) choice.get("flair_text");
                            String flair_template_id = (String) choice.get("flair_template_id");
                            if (flair_text != null && flair_template_id != null) {
                                flairList.add(new String[]{
                                        flair_text,
                                        flair_template_id
                                });
                            }
                        }

                        if (flairList.size() > 0) {
                            // Uses the fragment's post, not this task's copy. The dialog uses it
                            // only to build the FlairSetTask for the chosen flair.
                            showFlairDialog(CommentsFragment.this.link, flairList).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.setting_flair_not_supported), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.setting_flair_not_supported), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies one flair template as the logged-in user. On success it updates the post, the header
     * flair and the host activity.
     */
    private class FlairSetTask extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private Link link;
        private String flairText;
        private String flairTemplateId;

        public FlairSetTask(Link link, String flairText, String flairTemplateId) {
            this.link = link;
            this.flairText = flairText;
            this.flairTemplateId = flairTemplateId;
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }

            try {
                // The username comes from the account manager at call time, so it matches the
                // account that is currently logged in.
                return RedditApi.setFlair(link, AccountManager2.getInstance().getUsername(), flairText, flairTemplateId);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.setting_flair));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject resultJson) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (resultJson != null) {
                try {
                    // Success is a json.errors array that exists and is empty. Any other shape, or
                    // a failed cast, shows the generic error. A null result, from being logged out
                    // or a failed request, shows nothing.
                    JSONArray errors = (JSONArray) ((JSONObject) resultJson.get("json")).get("errors");
                    if (errors != null && errors.size() == 0) {
                        CommentsFragment.this.link.setLinkFlairText(flairText);

                        // set the flair on the headerview
                        if (headerView != null) {
                            // The header already exists, so the new flair is written into it
                            // directly, with the same font createHeaderView uses.
                            TextView postFlair = (TextView) headerView.findViewById(R.id.post_flair);
                            postFlair.setTypeface(typeface);
                            postFlair.setText(CommentsFragment.this.link.getLinkFlairText());
                            postFlair.setVisibility(View.VISIBLE);
                        }

                        if (callbacks != null) {
                            callbacks.onLinkUpdated(CommentsFragment.this.link);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Flips the post's NSFW flag on the server. The local flag changes only after the call
     * succeeds.
     */
    private class NsfwToggleTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private Link link;

        public NsfwToggleTask(Link link) {
            this.link = link;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (AccountManager2.getInstance().isLoggedOut()) {
                return false;
            }

            try {
                // Sends the flag as it stands before the toggle. onPostExecute inverts the local
                // value.
                RedditApi.setOver18(link.getFullname(), link.isOver18());
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // The message follows the current state: an NSFW post shows the removing message.
            if (CommentsFragment.this.link.isOver18()) {
                progressDialog.setMessage(getString(R.string.removing_nsfw_tag));
            } else {
                progressDialog.setMessage(getString(R.string.adding_nsfw_tag));
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A failure, including being logged out, leaves the flag unchanged and shows the
            // generic error.
            if (aBoolean) {
                if (CommentsFragment.this.link.isOver18()) {
                    CommentsFragment.this.link.setOver18(false);
                    Toast.makeText(getActivity(), getString(R.string.nsfw_tag_removed), Toast.LENGTH_LONG).show();
                } else {
                    CommentsFragment.this.link.setOver18(true);
                    Toast.makeText(getActivity(), getString(R.string.nsfw_tag_added), Toast.LENGTH_LONG).show();
                }

                if (callbacks != null) {
                    callbacks.onLinkUpdated(CommentsFragment.this.link);
                }

            } else {
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Menu for the post's own author. onActivityCreated attaches it only when the logged-in
     * username matches the author.
     */
    private class PostOptionsClickListener implements View.OnClickListener {
        private Link link;

        public PostOptionsClickListener(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (CommentsFragment.this.link.getSubreddit() != null) {
                CommentsFragment.this.link.getSubreddit();
            }

            // The switch below maps by position, so this order must stay: 0 NSFW, 1 flair, 2
            // delete, 3 edit. The edit entry exists only for self posts, so 3 cannot be picked for
            // other posts.
            List<CharSequence> items = new ArrayList<>();

            // add NSFW tag or remove it depending on original post
            if (CommentsFragment.this.link.isOver18()) {
                items.add("Remove NSFW Tag");
            } else {
                items.add("Add NSFW Tag");
            }
            items.add("Set Flair");
            items.add("Delete Post");
            if (CommentsFragment.this.link.isSelf()) {
                items.add("Edit Post");
            }

            builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case 0:
                            // toggle nsfw tag
                            new NsfwToggleTask(link).execute();
                            break;
                        case 1:
                            // set flair
                            if (link != null)
                                new FlairLoadTask(CommentsFragment.this.link).execute();
                            break;
                        case 2:
                            // delete post
                            if (link != null)
                                buildDeletePostDialog(link).show();
                            break;
                        case 3:
                            // edit post
                            if (AccountManager2.getInstance().isLoggedIn()) {
                                Intent intent = new Intent(getActivity(), ActivityMarkdownEditor.class);
                                intent.putExtra("EDITOR_TYPE", "t3");
                                intent.putExtra("POST_FULLNAME", CommentsFragment.this.link.getFullname());
                                intent.putExtra("MARKDOWN_TO_EDIT", CommentsFragment.this.link.getSelftext());
                                startActivityForResult(intent, 103);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.login_to_submit_post), Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            });

            builder.create().show();
        }

        /**
         * Confirmation cannot be dismissed by tapping outside. "Yes" deletes the post by the
         * fragment's post fullname.
         */
        private Dialog buildDeletePostDialog(final Link link) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.delete_post_confirm_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            new PostDeleteTask(CommentsFragment.this.link.getFullname()).execute();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Opens the post URL with a plain VIEW intent and lets the system pick the app that handles
     * it.
     */
    private class UrlClickListener implements View.OnClickListener {
        private Link link;

        public UrlClickListener(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View view) {
            try {
                // A null URL makes Uri.parse throw NullPointerException, which is caught, so the
                // tap does nothing.
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse(link.getUrl()));
                startActivity(viewIntent);
            } catch (final NullPointerException ignored) {
            }
        }
    }

    /**
     * Overflow menu on the header card, open to every reader.
     */
    private class PostMenuClickListener implements View.OnClickListener {
        private Link link;

        public PostMenuClickListener(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // An empty name is used when the subreddit is missing, so the label then reads "View
            // r/" and the subreddit screen gets "".
            final String subredditName = CommentsFragment.this.link.getSubreddit() != null ? CommentsFragment.this.link.getSubreddit() : "";

            // Positions in this list are the switch cases below: 0 profile, 1 browser, 2 share, 3
            // hide or unhide, 4 report, 5 subreddit, 6 filter, 7 copy text. The last entry exists
            // only for self posts that have text.
            List<CharSequence> itemsList = new ArrayList<>();
            // populate with our more options, depending on settings etc
            itemsList.add("Author's Profile");
            itemsList.add("Open in Browser");
            itemsList.add("Share");

            if (CommentsFragment.this.link.isHidden()) {
                itemsList.add("Unhide");
            } else {
                itemsList.add("Hide");
            }
            itemsList.add("Report");
            itemsList.add("View " + "r/" + subredditName);
            itemsList.add("Filter...");

            // if this post contains selftext add an option for copying post text
            if (CommentsFragment.this.link.getType() == Link.PostType.SELF_POST && link.getSelftext().length() > 0) {
                itemsList.add("Copy Post Text");
            }

            builder.setItems(itemsList.toArray(new String[itemsList.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Opens the author's profile screen, passing the author under the
                            // extra "author".
                            Intent intentProfile = new Intent(getActivity(), ActivityProfile.class);
                            intentProfile.putExtra("author", CommentsFragment.this.link.getAuthor());
                            startActivity(intentProfile);
                            break;
                        case 1:
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(CommentsFragment.this.link.getUrl()));
                            startActivity(viewIntent);
                            break;
                        case 2:
                            // showShareDialog returns a builder; show() builds and displays it in
                            // one step.
                            showShareDialog(link).show();
                            break;
                        case 3:
                            // hide
                            if (AccountManager2.getInstance().isLoggedIn()) {
                                // The local hidden flag flips at once, without waiting for the
                                // task. Only hiding shows a toast.
                                if (CommentsFragment.this.link.isHidden()) {
                                    // unhide this post
                                    new Link.UnhideTask(CommentsFragment.this.link.getFullname()).execute();
                                    CommentsFragment.this.link.setHidden(false);
                                } else {
                                    // hide this post
                                    new Link.HideTask(CommentsFragment.this.link.getFullname()).execute();
                                    CommentsFragment.this.link.setHidden(true);
                                    Toast.makeText(getActivity(), getString(R.string.post_hidden), Toast.LENGTH_LONG).show();
                                }

                                if (callbacks != null) {
                                    callbacks.onLinkUpdated(link);
                                }

                            } else {
                                Toast.makeText(getActivity(), getString(R.string.login_to_hide), Toast.LENGTH_LONG).show();
                            }

                            break;
                        case 4:
                            // The same report dialog serves posts and comments, since it takes any
                            // Thing.
                            showReportDialog(CommentsFragment.this.link).show();
                            break;
                        case 5:
                            // view subreddit
                            Intent subredditIntent = new Intent(getActivity(), ActivitySubreddit.class);
                            subredditIntent.putExtra("subreddit", subredditName);
                            getActivity().startActivity(subredditIntent);
                            break;
                        case 6:
                            // filter
                            AlertDialog.Builder filterDialog = new AlertDialog.Builder(getActivity());

                            // The filter menu offers the subreddit first and the author second;
                            // the inner switch depends on that order.
                            final String subredditFilterValue = link.getSubreddit() != null ? link.getSubreddit() : "";

                            final List<String> filterDialogOptions = new ArrayList<>();
                            filterDialogOptions.add("Filter r/" + subredditFilterValue);
                            filterDialogOptions.add("Filter posts by " + link.getAuthor());

                            filterDialog.setItems(filterDialogOptions.toArray(new String[filterDialogOptions.size()]), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    List<String> filters;
                                    switch (i) {
                                        case 0:
                                            // A missing saved list starts empty. Values are
                                            // lowercased and added only when absent, so filtering
                                            // the same subreddit or author twice leaves one entry.
                                            filters = SettingsStore.getSubredditFilter(getActivity());
                                            if (filters == null) {
                                                filters = new ArrayList<>();
                                            }
                                            String value = subredditFilterValue.toLowerCase();
                                            if (!filters.contains(value))
                                                filters.add(value);
                                            SettingsStore.setSubredditFilter(getActivity(), filters);
                                            Toast.makeText(getActivity(), R.string.filters_updated, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 1:
                                            filters = SettingsStore.getUsernameFilter(getActivity());
                                            if (filters == null)
                                                filters = new ArrayList<>();
                                            String username = link.getAuthor().toLowerCase();
                                            if (!filters.contains(username))
                                                filters.add(username);
                                            SettingsStore.setUsernameFilter(getActivity(), filters);
                                            Toast.makeText(getActivity(), R.string.filters_updated, Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            });

                            filterDialog.create().show();

                            break;
                        case 7:
                            // Copies the raw self text as plain text labelled "Post Text".
                            ClipboardManager clipboard =
                                    (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Post Text", CommentsFragment.this.link.getSelftext());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getActivity().getString(R.string.copy_clipboard_success), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });

            builder.create().show();
        }
    }

    /**
     * Handles the header's up and down vote buttons, which share one instance. Tapping an
     * unchecked button votes and unchecks the opposite button; tapping a checked one withdraws the
     * vote. The result is stored on the link as "true", "false" or "".
     */
    private class PostVoteListener implements SparkEventListener {
        private SparkButton upvoteButton;
        private SparkButton downvoteButton;
        private Link link;
        private RevealColorView revealView;

        public PostVoteListener(SparkButton upvoteButton, SparkButton downvoteButton, Link link, RevealColorView revealView) {
            this.upvoteButton = upvoteButton;
            this.downvoteButton = downvoteButton;
            this.link = link;
            this.revealView = revealView;
        }

        @Override
        public void onEvent(SparkButton button, boolean isChecked) {
            if (AccountManager2.getInstance().isLoggedIn()) {
                // Centre of the tapped button in revealView coordinates; the colour reveal starts
                // from there.
                Point p = ViewPositionHelper.getCenter(revealView, button);
                if (!button.isChecked()) {
                    button.setChecked(true);
                    if (button.getId() == R.id.upvote_button) {
                        AccountManager2.getInstance().upvote(link);
                        link.setLikes("true");
                        downvoteButton.setChecked(false);
                        TypedValue a = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.rnUpvoteCol, a, true);
                        // The reveal starts at half the button height and runs for 500 ms, in the
                        // theme's upvote or downvote colour.
                        revealView.reveal(p.x, p.y, a.data, button.getHeight() / 2, 500, null);
                    } else if (button.getId() == R.id.downvote_button) {
                        AccountManager2.getInstance().downvote(link);
                        link.setLikes("false");
                        upvoteButton.setChecked(false);
                        TypedValue a = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.rnDownvoteCol, a, true);
                        revealView.reveal(p.x, p.y, a.data, button.getHeight() / 2, 500, null);
                    }
                } else {
                    // Withdrawing a vote shrinks the reveal back to radius zero at the same point.
                    AccountManager2.getInstance().unvote(link);
                    link.setLikes("");
                    button.setChecked(false);
                    revealView.hide(p.x, p.y, 0, 0, 500, null);
                }

                // The host is told about every vote change so it can update its own copy of the
                // post.
                if (callbacks != null) {
                    callbacks.onLinkUpdated(link);
                }
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.login_to_vote), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAnimationFinished() {

        }
    }

    /**
     * Same vote rules as PostVoteListener, for the comment in the open sheet and without the
     * reveal. The adapter is refreshed so the row shows the new vote.
     */
    private class CommentVoteListener implements SparkEventListener {
        private SparkButton upvoteButton;
        private SparkButton downvoteButton;
        private Comment comment;

        public CommentVoteListener(SparkButton upvoteButton, SparkButton downvoteButton, Comment comment) {
            this.upvoteButton = upvoteButton;
            this.downvoteButton = downvoteButton;
            this.comment = comment;
        }

        @Override
        public void onEvent(SparkButton button, boolean isChecked) {
            if (AccountManager2.getInstance().isLoggedIn()) {
                if (!button.isChecked()) {
                    button.setChecked(true);
                    if (button.getId() == R.id.upvote_button) {
                        AccountManager2.getInstance().upvote(comment);
                        comment.setLikes("true");
                        downvoteButton.setChecked(false);
                    } else if (button.getId() == R.id.downvote_button) {
                        AccountManager2.getInstance().downvote(comment);
                        comment.setLikes("false");
                        upvoteButton.setChecked(false);
                    }
                } else {
                    AccountManager2.getInstance().unvote(comment);
                    comment.setLikes("");
                    button.setChecked(false);
                }

                // Redraws the list even when the vote went to the sheet, so the comment row
                // matches.
                commentAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.login_to_vote), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAnimationFinished() {
            // Closes the sheet once the button animation ends, through the behaviour of the latest
            // sheet.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Watches list scrolling for three things: it allows pull-to-refresh only at the very top,
     * reports vertical movement to the host, and toggles the host's header when the first visible
     * item changes by one. threshold is the list's top padding, where the first child sits when
     * the list rests at the top.
     */
    public class CommentsScrollListener implements AbsListView.OnScrollListener {

        private int threshold;

        public CommentsScrollListener(int threshold) {
            this.threshold = threshold;
        }

        /**
         * Despite the topItem names, a child from the middle of the visible rows is tracked, so
         * its top is less likely to leave the screen between events.
         */
        private View getMiddleChild(final AbsListView hv) {
            return hv.getChildAt(hv.getChildCount() / 2);
        }

        private View topItem;
        private int topItemOffset;
        private int topItemPosition;

        /**
         * Records the tracked view, its top and its adapter position. With no children nothing
         * changes and the previous values stay.
         */
        private void rememberTopItem(final AbsListView hv) {
            if (hv.getChildCount() > 0) {
                topItem = getMiddleChild(hv);
                topItemOffset = topItem.getTop();
                topItemPosition = hv.getPositionForView(topItem);
            }
        }


        /**
         * The reference is taken when a drag or fling begins, unless one is already held.
         */
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // checks if the view was being dragged
            if ((i == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                    || i == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    && topItem == null) {
                // if it was, remember the top item
                rememberTopItem(absListView);
            }
        }

        /**
         * An int field, so it starts at 0. Each new first visible position is compared against it.
         */
        private int lastFirstVisible;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view != null) {
                if (swipeRefresh != null) {
                    // only allow swipe to refresh when the list is scrolled to the very top
                    if (view.getChildCount() <= 0) {
                        // With no rows on screen, pulling never refreshes.
                        swipeRefresh.setEnabled(false);
                    } else {
                        boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
                        // With a threshold of 80 px, the gesture is enabled only when position 0
                        // is visible and its top is exactly at 80.
                        boolean topOfFirstVisible = view.getChildAt(0).getTop() == threshold;
                        swipeRefresh.setEnabled(firstItemVisible && topOfFirstVisible);
                    }
                }

                if (topItem == null) {
                    // remember the top item for next time
                    rememberTopItem(view);
                } else {
                    // get the position of the view
                    if (topItem.getParent() == view) {
                        // The tracked view counts only while it is still a child of this list and
                        // still shows the same position. Recycled views or a changed list reset
                        // it, and the next event picks a new one.
                        int position = view.getPositionForView(topItem);
                        // if its still the same item, calculate the offset
                        if (position == topItemPosition) {
                            final float top = topItem.getTop();
                            // A top that moved from 300 to 260 reports -40 to onScrolled. The
                            // reference is then taken again, so the next delta is measured from
                            // 260.
                            float deltaY = top - topItemOffset; // this is the offset
                            callbacks.onScrolled(deltaY);
                            rememberTopItem(view);
                        } else {
                            topItem = null; // otherwise reset
                        }
                    } else {
                        topItem = null; // or if the view changed, reset
                    }
                }
            }

            if (lastFirstVisible != -1) {
                // moved one item further down the list
                if (lastFirstVisible < firstVisibleItem) {
                    if (firstVisibleItem - 1 == lastFirstVisible) {
                        callbacks.setHeaderVisible(false);
                    }
                }

                // moved one item back up the list
                if (lastFirstVisible > firstVisibleItem) {
                    if (firstVisibleItem + 1 == lastFirstVisible) {
                        callbacks.setHeaderVisible(true);
                    }
                }
            }
            // Updated on every event, so the next comparison is against this one.
            lastFirstVisible = firstVisibleItem;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A detached fragment may still get scroll events or task results; the do-nothing
        // callbacks make those calls harmless.
        callbacks = NO_OP_CALLBACKS;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for onActivityCreated, which finds the swipe layout and the navigation buttons in
        // it.
        this.rootView = view;

        // The footer survives view recreation; it is inflated only the first time.
        if (footerView == null)
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_comments_footerview, null, false);
    }

    /**
     * Clears the list, shows the footer spinner and loads with the saved sort. It needs
     * footerView, so it works only after onViewCreated.
     */
    public void reloadComments() {
        if (commentAdapter != null) {
            commentAdapter.allComments.clear();
            commentAdapter.notifyDataSetChanged();
        }
        footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        new CommentsLoadTask().execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a post there is nothing to show, and the view stays empty.
        if (link == null) {
            return;
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reload comments here
                swipeRefresh.setRefreshing(true);

                // sorting
                if (link != null && !link.getSuggestedSort().equals("")) {
                    reloadCommentsSorted(link.getSuggestedSort());
                } else {
                    reloadComments();
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2);

        // Removing the adapter first lets header and footer views be added; older ListView
        // versions allow that only while no adapter is set.
        setListAdapter(null);

        if (headerView == null) {
            headerView = createHeaderView();
        }

        // setup the header view
        if (headerView != null) {
            // only add single comment thread view if not loading the thread from its parent
            if (jumpToCommentId != null && continueParentId == null) {
                final View singleThreadContainerView = headerView.findViewById(R.id.single_comment_thread_container);
                singleThreadContainerView.setVisibility(View.VISIBLE);
                singleThreadContainerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        singleThreadContainerView.setVisibility(View.GONE);
                        jumpToCommentId = null;

                        // clear selection
                        getListView().setItemChecked(-1, true);
                        reloadComments();
                    }
                });
            }

            // show the post options when the post is viewed by its author
            if (AccountManager2.getInstance().isLoggedIn() && AccountManager2.getInstance().getUsername().equalsIgnoreCase(link.getAuthor())) {
                View editPostContainer = headerView.findViewById(R.id.edit_post_container);
                editPostContainer.setVisibility(View.VISIBLE);
                PostOptionsClickListener postOptionsClickListener = new PostOptionsClickListener(link);
                editPostContainer.setOnClickListener(postOptionsClickListener);
            }

            // The header outlives view recreation, so it is added only when the list has none.
            if (getListView().getHeaderViewsCount() == 0)
                getListView().addHeaderView(headerView, null, false);
        }

        getListView().addFooterView(footerView, null, false);

        if (commentAdapter == null) {
            // Created once. Later runs of this method reuse the adapter and its comments, and only
            // the run that creates it starts the first load.
            commentAdapter = new CommentAdapter(this, link, new MessageActionListener() {
                @Override
                public void onItemAction(int position) {
                    // Adds one to the adapter position to skip the header before asking the list
                    // for the item.
                    final Comment comment = (Comment) getListView().getItemAtPosition(position + 1);
                    if (comment != null) {
                        comment.toggleCollapsed();
                        commentAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onItemClick(int position) {
                    final Comment item = (Comment) getListView().getItemAtPosition(position + 1);
                    if (item != null) {
                        // Only comments of kind t1 open a sheet, and tapping the comment whose
                        // sheet is already tracked does nothing.
                        if (item.getKind().equalsIgnoreCase("t1") && selectedCommentPosition != (position + 1)) {
                            selectedCommentPosition = position + 1;
                            showCommentBottomSheet(item);
                        }
                    }
                }
            });
            new CommentsLoadTask(link.getSuggestedSort()).execute();
        }
        setListAdapter(commentAdapter);

        // The list needs room under the action bar. The status bar is added on ActivityRedditNow
        // or in portrait; for instance a 56 dp bar plus a 24 dp status bar gives 80 dp of top
        // padding.
        boolean shouldOffset = getActivity().getClass() == ActivityRedditNow.class
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        TypedValue tv = new TypedValue();
        int offset = 0;
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            offset = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            if (shouldOffset) offset += DisplayUtils.getStatusBarHeight(getActivity());
            getListView().setPadding(0, offset, 0, 0);
            // The refresh spinner appears 15 dp below the padded top.
            swipeRefresh.setProgressViewOffset(false, 0, DisplayUtils.dpToPx(15) + offset);
        }
        // The same offset is the scroll listener's threshold. When actionBarSize cannot be
        // resolved, both are 0 and no padding is set.
        getListView().setOnScrollListener(new CommentsScrollListener(offset));

        LinearLayout navigationContainer = (LinearLayout) rootView.findViewById(R.id.comment_navigation_container);
        FloatingActionButton fabUp = (FloatingActionButton) rootView.findViewById(R.id.fab_up);
        FloatingActionButton fabDown = (FloatingActionButton) rootView.findViewById(R.id.fab_down);

        // The navigation buttons are off unless the setting turns them on.
        final boolean showNavigationButtons = prefs.getBoolean("show_comment_navigation_buttons", false);
        if (showNavigationButtons) {
            navigationContainer.setVisibility(View.VISIBLE);

            // A one-element array, so both click listeners can share and update the last parent
            // they jumped to.
            final int[] lastSelected = {-1};

            if (fabUp != null) {
                fabUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first visible list position minus the header gives the adapter index
                        // to search from.
                        int index = getListView().getFirstVisiblePosition() - 1;
                        int nextParentIndex = commentAdapter.findNextParent(index);


                        // don't load the same parent if it is the current
                        if (nextParentIndex != -1 && nextParentIndex >= lastSelected[0]) {
                            nextParentIndex = commentAdapter.findNextParent(lastSelected[0]);
                        }

                        if (nextParentIndex != -1) {
                            lastSelected[0] = nextParentIndex;
                            // Adds one back to turn the adapter index into a list position.
                            getListView().setSelection(nextParentIndex + 1);
                        }
                    }
                });
            }

            if (fabDown != null) {
                fabDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = getListView().getFirstVisiblePosition() - 1;
                        int nextParentIndex = commentAdapter.findPreviousParent(index);

                        // don't load the same parent if it is the current
                        if (nextParentIndex != -1 && nextParentIndex <= lastSelected[0]) {
                            nextParentIndex = commentAdapter.findPreviousParent(lastSelected[0] - 1);
                        }

                        if (nextParentIndex != -1) {
                            lastSelected[0] = nextParentIndex;
                            getListView().setSelection(nextParentIndex + 1);
                        }
                    }
                });
            }

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) navigationContainer.getLayoutParams();
            // Margins of 10 dp on the sides and top and 60 dp at the bottom.
            params.setMargins(DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(60));
            navigationContainer.setLayoutParams(params);
        } else {
            // disable the navigation buttons
            navigationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads with the given sort when the suggested_comment_sort setting is on, and with the
     * saved sort otherwise.
     */
    public void reloadCommentsSorted(String sort) {
        // don't load suggested sort if its disabled
        if (prefs == null || !prefs.getBoolean("suggested_comment_sort", true)) {
            reloadComments();
            return;
        }

        if (commentAdapter != null) {
            commentAdapter.allComments.clear();
            commentAdapter.notifyDataSetChanged();
        }
        footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        new CommentsLoadTask(sort).execute();
    }

    /**
     * Builds and shows a new sheet for one comment, with vote, save, overflow and reply actions
     * and a rendered excerpt of the body. The previous sheet's behaviour is collapsed first if it
     * was expanded.
     */
    public void showCommentBottomSheet(final Comment comment) {
        if (bottomSheetBehavior != null) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        // make sure the comment position is still highlighted
        if (jumpToCommentId != null) {
            getListView().setItemChecked(selectedCommentPosition + 1, true);
            getListView().setSelection(selectedCommentPosition + 1);
        }

        // Create the BottomSheet
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View bottomSheetView = inflater.inflate(R.layout.fragment_comments_bottom_sheet, null);

        // comment vote buttons
        SparkButton upvoteButton = bottomSheetView.findViewById(R.id.upvote_button);
        SparkButton downvoteButton = bottomSheetView.findViewById(R.id.downvote_button);

        // One listener serves both buttons and tells them apart by view id.
        CommentVoteListener commentVoteListener = new CommentVoteListener(upvoteButton, downvoteButton, comment);

        upvoteButton.setEventListener(commentVoteListener);
        downvoteButton.setEventListener(commentVoteListener);

        // update icons based on the current vote
        if (comment.getLikes() == null) {
            upvoteButton.setChecked(false);
            downvoteButton.setChecked(false);
        } else if (comment.getLikes()) {
            upvoteButton.setChecked(true);
            downvoteButton.setChecked(false);
        } else {
            upvoteButton.setChecked(false);
            downvoteButton.setChecked(true);
        }

        final SparkButton saveButton = (SparkButton) bottomSheetView.findViewById(R.id.save_button);
        saveButton.setEventListener(new SparkEventListener() {
            @Override
            public void onEvent(SparkButton button, boolean isChecked) {
                if (AccountManager2.getInstance().isLoggedIn()) {
                    // The saved state flips locally right after the task starts, without waiting
                    // for its result.
                    if (comment.isSaved()) {
                        new Thing.UnsaveTask(comment.getFullname()).execute();
                        comment.setSaved(false);
                        saveButton.setChecked(false);
                    } else {
                        new Thing.SaveTask(comment.getFullname()).execute();
                        comment.setSaved(true);
                        saveButton.setChecked(true);
                    }
                    commentAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.login_to_save), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onAnimationFinished() {
                // Like the vote buttons, the save animation closes the sheet when it ends.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        if (comment.isSaved()) {
            saveButton.setChecked(true);
        } else {
            saveButton.setChecked(false);
        }

        ImageButton commentOverflowButton = (ImageButton) bottomSheetView.findViewById(R.id.comment_overflow_button);
        // The overflow button gets this fragment and the comment.
        commentOverflowButton.setOnClickListener(new CommentMenuListener(this, comment));

        TextView author = (TextView) bottomSheetView.findViewById(R.id.comment_author);
        author.setText(getString(R.string.authors_comment, comment.getAuthor()));

        TextView commentBodyExcerpt = (TextView) bottomSheetView.findViewById(R.id.comment_body_excerpt);
        // Rendered with a default Markwon and made non-interactive, so taps do not open links. If
        // rendering throws, the excerpt is hidden.
        try {
            Markwon.builder(getActivity())
                    .build()
                    .setMarkdown(commentBodyExcerpt, comment.getBody());
            commentBodyExcerpt.setFocusable(false);
            commentBodyExcerpt.setClickable(false);
            commentBodyExcerpt.setLongClickable(false);
            commentBodyExcerpt.setLinksClickable(false);
        } catch (Exception ex) {
            commentBodyExcerpt.setVisibility(View.GONE);
        }

        Button commentReplyButton = (Button) bottomSheetView.findViewById(R.id.comment_reply_button);
        commentReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: deleted comment, login, locked post, archived post. Only
                // when all pass does the editor open, with the parent's fullname, author and
                // markdown.
                if (comment.getAuthor().equals("[deleted]")) {
                    Toast.makeText(getActivity(), getString(R.string.cannot_reply_to_a_deleted_comment), Toast.LENGTH_LONG).show();
                } else {
                    if (AccountManager2.getInstance().isLoggedIn()) {
                        if (link.isLocked()) {
                            showLockedDialog().show();
                        } else {
                            if (link.isArchived()) {
                                showArchivedDialog().show();
                            } else {
                                // open the editor to write a reply
                                Intent intent = new Intent(getActivity(), ActivityMarkdownEditor.class);
                                intent.putExtra("EDITOR_TYPE", "t1");
                                intent.putExtra("PARENT_FULLNAME", comment.getFullname());
                                intent.putExtra("PARENT_AUTHOR", comment.getAuthor());
                                intent.putExtra("PARENT_MARKDOWN", comment.getBody());

                                // The result comes back through onActivityResult under request
                                // code 103.
                                startActivityForResult(intent, 103);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.login_to_comment), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        commentBottomSheet = new BottomSheetDialog(getActivity());
        commentBottomSheet.setContentView(bottomSheetView);

        // setContentView puts the view inside the dialog's sheet container, and the behaviour is
        // fetched from that parent. This therefore has to follow setContentView.
        View bottomSheet = (View) bottomSheetView.getParent();
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        commentBottomSheet.getWindow().setDimAmount(0.3f);

        // 125 dp stays visible when collapsed; the background is dimmed by 0.3.
        bottomSheetBehavior.setPeekHeight(DisplayUtils.dpToPx(125));

        commentBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissal ends any jump mode and clears the tracked selection, so the same
                // comment can be opened again. getListView throws IllegalStateException when the
                // fragment has no view; that exception is caught.
                try {
                    // uncheck any selections
                    if (jumpToCommentId != null) {
                        getListView().setItemChecked(selectedCommentPosition + 1, false);
                        jumpToCommentId = null;
                    }
                } catch (IllegalStateException ex) {
                    // we just want to clear this
                }
                commentBottomSheet = null;
                selectedCommentPosition = -1;
            }
        });

        commentBottomSheet.show();
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails at once if the activity lacks the callbacks interface.
        if (!(activity instanceof CommentsCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        this.callbacks = (CommentsCallbacks) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true);

        // read arguments
        if (getArguments() != null && getArguments().containsKey("LINK")) {
            link = getArguments().getParcelable("LINK");

            if (getArguments().containsKey("JUMP_TO_COMMENT_ID")) {
                jumpToCommentId = getArguments().getString("JUMP_TO_COMMENT_ID");
            }

            if (getArguments().containsKey("CONTINUE_PARENT_ID")) {
                continueParentId = getArguments().getString("CONTINUE_PARENT_ID");
            }
        }

        // Read here, so prefs is null until onCreate has run; the sort paths check for that.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        collapseThreads = prefs.getBoolean("collapse_comment_threads", false);
        collapseAutoModerator = prefs.getBoolean("collapse_automoderator_comments", false);
        // Stored as a string setting, "1.0" by default. A value of "1.2" makes the header title
        // 21.6 sp.
        textScale = Float.parseFloat(prefs.getString("text_scale", "1.0"));
        // One font instance, used for the header texts and for the flair that FlairSetTask writes
        // later.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout holds the swipe layout, the list and the navigation buttons that
        // onActivityCreated looks up.
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the adapter when the fragment is destroyed.
        if (commentAdapter != null)
            commentAdapter.clear();
    }

    /**
     * Shown instead of the reply editor when the post is archived; the button only closes it.
     */
    private Dialog showArchivedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.post_archived))
                .setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Shown instead of the reply editor when the post is locked; the reply button checks this
     * before the archived state.
     */
    private Dialog showLockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.post_locked))
                .setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Confirmation that cannot be dismissed by tapping outside. "Yes" starts CommentDeleteTask
     * with the comment's fullname.
     */
    final Dialog showDeleteCommentDialog(final Comment comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.delete_comment_confirm_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        new CommentDeleteTask(comment.getFullname()).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Builds the post card: texts, a media area chosen by post type, thumbnail, title with a
     * subreddit or stickied label, the score line, gildings, and the vote, save and menu buttons.
     * Anything that throws after the typeface setup hides the whole card instead of failing the
     * screen.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_comments_headerview, null, false);

        FrameLayout card = (FrameLayout) headerView.findViewById(R.id.card);
        TextView titleTextView = (TextView) headerView.findViewById(R.id.post_title);
        TextView postFlairTextView = (TextView) headerView.findViewById(R.id.post_flair);
        TextView spoilerIndicatorTextView = (TextView) headerView.findViewById(R.id.post_spoiler_indicator);
        TextView nsfwIndicatorTextView = (TextView) headerView.findViewById(R.id.post_nsfw_indicator);
        TextView detailsTextView = (TextView) headerView.findViewById(R.id.post_details);
        TextView gildedTextView = (TextView) headerView.findViewById(R.id.post_gilded);
        TextView authorTextView = (TextView) headerView.findViewById(R.id.post_author);
        TextView timeTextView = (TextView) headerView.findViewById(R.id.post_time);

        TextView selftextTextView = (TextView) headerView.findViewById(R.id.post_selftext);
        TextView urlTitleTextView = (TextView) headerView.findViewById(R.id.post_external_url_title);
        TextView urlSubtitleTextView = (TextView) headerView.findViewById(R.id.post_external_url_subtitle);
        FrameLayout selftextMarkdownContainer = (FrameLayout) headerView.findViewById(R.id.post_self_text_markdown_container);
        LinearLayout externalUrlContainer = (LinearLayout) headerView.findViewById(R.id.post_external_url_container);
        FrameLayout imageContainer = (FrameLayout) headerView.findViewById(R.id.post_image_container);

        ImageView postAspectRatioImageView = (ImageView) headerView.findViewById(R.id.post_aspect_ratio_image);
        ImageView postThumbnailImageView = (ImageView) headerView.findViewById(R.id.post_thumbnail);
        ImageView postBackdropImageView = (ImageView) headerView.findViewById(R.id.post_thumbnail_backdrop);
        ImageView postExternalUrlIcon = (ImageView) headerView.findViewById(R.id.external_url_icon);

        SparkButton upvoteButton = (SparkButton) headerView.findViewById(R.id.upvote_button);
        SparkButton downvoteButton = (SparkButton) headerView.findViewById(R.id.downvote_button);
        SparkButton saveButton = (SparkButton) headerView.findViewById(R.id.save_button);
        ImageButton postMenuButton = (ImageButton) headerView.findViewById(R.id.post_menu_button);


        ProgressBar loadingIndicator = (ProgressBar) headerView.findViewById(R.id.progress_bar);
        ProgressBar externalUrlProgressBar = (ProgressBar) headerView.findViewById(R.id.external_url_progress_bar);
        // Tints the small spinner white so it shows over images.
        externalUrlProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        RevealColorView revealColorView = (RevealColorView) headerView.findViewById(R.id.reveal);

        RedditGalleryView redditGalleryView = (RedditGalleryView) headerView.findViewById(R.id.reddit_gallery);
        View redditGalleryContainer = headerView.findViewById(R.id.reddit_gallery_container);
        TextView redditGalleryTitle = (TextView) headerView.findViewById(R.id.reddit_gallery_title);
        TextView redditGallerySubtitle = (TextView) headerView.findViewById(R.id.reddit_gallery_subtitle);

        // set text sizes based on setting
        if (textScale != 1) {
            titleTextView.setTextSize(textScale * 18);
            postFlairTextView.setTextSize(textScale * 12);
            selftextTextView.setTextSize(textScale * 14);
        }

        titleTextView.setTypeface(typeface);
        postFlairTextView.setTypeface(typeface);
        detailsTextView.setTypeface(typeface);
        // Gildings start hidden; they are shown further down only when a count is above zero.
        gildedTextView.setVisibility(View.GONE);
        gildedTextView.setTypeface(typeface);
        authorTextView.setTypeface(typeface);
        timeTextView.setTypeface(typeface);
        urlTitleTextView.setTypeface(typeface);
        urlSubtitleTextView.setTypeface(typeface);
        redditGalleryTitle.setTypeface(typeface);
        redditGallerySubtitle.setTypeface(typeface);

        try {
            // Pixel height used for small previews and thumbnails.
            final int imageSize = DisplayUtils.dpToPx(THUMBNAIL_SIZE);

            // Width in pixels for large images. A setting that is not a number falls back to 512.
            String imageQuality = prefs.getString("image_quality", "512");
            int imageWidth = 512;
            try {
                imageWidth = Integer.parseInt(imageQuality);
            } catch (Exception ex) {
            }

            if (link.isSpoiler()) {
                spoilerIndicatorTextView.setVisibility(View.VISIBLE);
            }

            if (link.isOver18()) {
                nsfwIndicatorTextView.setVisibility(View.VISIBLE);
            }

            // Non-self posts that still carry self text render it with the same Markwon setup as
            // self posts below.
            if (link.getType() != Link.PostType.SELF_POST && link.getSelftext().length() > 0) {
                final HtmlPlugin imageLoaderChain = HtmlPlugin.create();
                // The list handler goes into the HTML plugin, so HTML lists inside the text are
                // handled too.
                imageLoaderChain.addHandler(new ListPlugin());

                final Markwon renderer = Markwon.builder(getActivity())
                        .usePlugin(TablePlugin.create(getActivity()))
                        .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                        .usePlugin(SoftBreakAddsNewLinePlugin.create())
                        .usePlugin(imageLoaderChain)
                        .usePlugin(new StrikethroughPlugin())
                        .usePlugin(new BlockquotePlugin())
                        .usePlugin(new EmphasisPlugin())
                        .usePlugin(new CodePlugin())
                        .usePlugin(new MarkdownQuotePlugin())
                        .usePlugin(new MarkdownCodePlugin())
                        .usePlugin(LinkifyPlugin.create(1))
                        .usePlugin(new ImagePlugin(getActivity()))
                        .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(getActivity()))))
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(final MarkwonTheme.Builder builder) {
                                // Links and block quotes both take the light accent colour.
                                builder.linkColor(getResources().getColor(R.color.color_accent_light)).blockQuoteColor(getResources().getColor(R.color.color_accent_light));
                            }

                            @Override
                            public void configureSpansFactory(final MarkwonSpansFactory.Builder builder) {
                                // Each markdown link becomes a ClickSelfSpan that carries its
                                // destination and the link resolver, so link taps go through that
                                // span.
                                builder.setFactory(org.commonmark.node.Link.class, (configuration, props) -> {
                                    return new ClickSelfSpan(configuration.theme(),
                                            (String) CoreProps.LINK_DESTINATION.get(props),
                                            configuration.linkResolver());
                                });
                            }
                        })
                        .build();

                // show selftext
                selftextMarkdownContainer.setVisibility(View.VISIBLE);
                // Unlimited lines and no ellipsis, so the full text is shown.
                selftextTextView.setMaxLines(Integer.MAX_VALUE);
                selftextTextView.setEllipsize(null);
                renderer.setMarkdown(selftextTextView, link.getSelftext());
                selftextTextView.setVisibility(View.VISIBLE);
            } else {
                selftextMarkdownContainer.setVisibility(View.GONE);
            }

            // set when a reddit video has no media and is shown as an external link instead
            boolean showExternalUrl = false;

            if (link.getType() == Link.PostType.IMAGE) {
                try {
                    String imageUrl = link.getUrl();
                    // for gifv links, load the still image instead
                    if (imageUrl.contains(".gifv")) {
                        // A URL ending in "abc.gifv" becomes one ending in "abch.jpg".
                        imageUrl = imageUrl.replace(".gifv", "h.jpg");
                    }

                    postAspectRatioImageView.setTag(imageUrl);
                    // The error image is a theme attribute, read as a resource id; the typed array
                    // is recycled at once.
                    TypedArray ta2 = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.imageError});
                    int imageErrorResId = ta2.getResourceId(0, 0);
                    ta2.recycle();

                    // A height of 0 lets Picasso keep the aspect ratio at the chosen width. The
                    // loading spinner is hidden on both success and error.
                    RequestCreator r = Picasso.with(getActivity())
                            .load(imageUrl)
                            .resize(imageWidth, 0)
                            .centerCrop()
                            .error(getActivity().getResources().getDrawable(imageErrorResId));

                    final ProgressBar progressBar = loadingIndicator;

                    r.into(postAspectRatioImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                }

                imageContainer.setOnClickListener(new View.OnClickListener() {
                    // Taps within 1000 ms of the last handled tap are ignored. Each listener keeps
                    // its own time.
                    private long lastClickTime = 0;

                    public void onClick(View v) {
                        if (System.currentTimeMillis() - lastClickTime > 1000) {
                            lastClickTime = System.currentTimeMillis();

                            IntentUtils.openUrl(getActivity(), link.getUrl());
                        }
                    }
                });

                // GIF media types also show the domain and short-URL strip, with a GIF icon over
                // the image.
                if (link.getMediaType().equalsIgnoreCase("image/gif") || link.getMediaType().equalsIgnoreCase("image/gifv")) {
                    // use gif layout
                    externalUrlContainer.setVisibility(View.VISIBLE);
                    externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);

                    SpannableString title = new SpannableString(link.getDisplayDomain());
                    title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    urlTitleTextView.setText(title, TextView.BufferType.SPANNABLE);
                    urlSubtitleTextView.setText(link.getShortUrl());

                    postExternalUrlIcon.setImageResource(R.drawable.ic_gif);
                }

                imageContainer.setVisibility(View.VISIBLE);
                postAspectRatioImageView.setVisibility(View.VISIBLE);
            } else if (link.getType() == Link.PostType.REDDIT_VIDEO) {
                // Without an HLS stream the video cannot play in the app, so showExternalUrl sends
                // it to the external-link block below.
                if (link.getMedia() == null || link.getMedia().getHlsUrl() == null) {
                    // reddit video without media is shown as an external link
                    imageContainer.setVisibility(View.GONE);
                    externalUrlContainer.setVisibility(View.VISIBLE);

                    loadingIndicator.setVisibility(View.GONE);
                    showExternalUrl = true;
                } else {
                    // reddit video
                    View.OnClickListener insightOnClickListener = new View.OnClickListener() {
                        private long lastClickTime = 0;

                        public void onClick(View v) {
                            if (System.currentTimeMillis() - lastClickTime > 1000) {
                                lastClickTime = System.currentTimeMillis();

                                // The HLS URL and the fallback URL both go to the video screen.
                                Intent intent = new Intent(getActivity(), ActivityRedditVideo.class);
                                intent.putExtra("url", link.getMedia().getHlsUrl());
                                intent.putExtra("fallback_url", link.getMedia().getFallbackUrl());
                                getActivity().startActivity(intent);
                            }
                        }
                    };

                    try {
                        // Uses the preview URL when there is one, else the thumbnail. An empty
                        // result skips the image and hides the spinner.
                        String imageUrl = link.getPreview() != null && link.getPreview().getUrl() != null ? link.getPreview().getUrl() : link.getThumbnail();
                        if (imageUrl.length() > 0) {
                            externalUrlProgressBar.setVisibility(View.VISIBLE);
                            postAspectRatioImageView.setTag(imageUrl);
                            postAspectRatioImageView.setMaxHeight(imageSize);

                            TypedArray ta2 = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.imageError});
                            int imageErrorResId = ta2.getResourceId(0, 0);
                            ta2.recycle();

                            // Scaled to the thumbnail height. Success shows the image over the
                            // gradient; failure hides the image. The small spinner is hidden
                            // either way.
                            Picasso.with(getActivity())
                                    .load(imageUrl)
                                    .resize(0, imageSize)
                                    .centerCrop()
                                    .placeholder(R.drawable.image_ph)
                                    .error(getActivity().getResources().getDrawable(imageErrorResId))
                                    .into(postAspectRatioImageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                            postAspectRatioImageView.setVisibility(View.VISIBLE);
                                            externalUrlProgressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            postAspectRatioImageView.setVisibility(View.GONE);
                                            externalUrlProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                        } else {
                            loadingIndicator.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                    }

                    imageContainer.setOnClickListener(insightOnClickListener);

                    SpannableString title = new SpannableString(getActivity().getString(R.string.reddit_video));
                    title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    urlTitleTextView.setText(title, TextView.BufferType.SPANNABLE);

                    urlSubtitleTextView.setText(link.getShortUrl());
                    postExternalUrlIcon.setImageResource(R.drawable.ic_youtube);
                    imageContainer.setVisibility(View.VISIBLE);
                    externalUrlContainer.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                }
            } else if (link.getType() == Link.PostType.YOUTUBE) {
                UrlClickListener postOpenListener = new UrlClickListener(link);
                // Without a media thumbnail, the tap area and the text strip still show, but no
                // image loads.
                if (link.getMedia() == null || link.getMedia().getThumbnailUrl() == null) {
                    imageContainer.setOnClickListener(postOpenListener);
                    imageContainer.setVisibility(View.VISIBLE);
                    externalUrlContainer.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                } else {
                    try {
                        externalUrlProgressBar.setVisibility(View.VISIBLE);
                        postAspectRatioImageView.setTag(link.getMedia().getThumbnailUrl());
                        postAspectRatioImageView.setMaxHeight(imageSize);

                        TypedArray ta2 = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.imageError});
                        int imageErrorResId = ta2.getResourceId(0, 0);
                        ta2.recycle();

                        // Same thumbnail loading as the video case, using the media thumbnail URL.
                        Picasso.with(getActivity())
                                .load(link.getMedia().getThumbnailUrl())
                                .resize(0, imageSize)
                                .centerCrop()
                                .placeholder(R.drawable.image_ph)
                                .error(getActivity().getResources().getDrawable(imageErrorResId))
                                .into(postAspectRatioImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                        postAspectRatioImageView.setVisibility(View.VISIBLE);
                                        externalUrlProgressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        postAspectRatioImageView.setVisibility(View.GONE);
                                        externalUrlProgressBar.setVisibility(View.GONE);
                                    }
                                });
                    } catch (Exception ex) {
                    }

                    // Taps open the post URL through UrlClickListener.
                    imageContainer.setOnClickListener(postOpenListener);

                    SpannableString title = new SpannableString(link.getDisplayDomain());
                    title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    urlTitleTextView.setText(title, TextView.BufferType.SPANNABLE);
                    urlSubtitleTextView.setText(link.getShortUrl());
                    postExternalUrlIcon.setImageResource(R.drawable.ic_youtube);
                    imageContainer.setVisibility(View.VISIBLE);
                    externalUrlContainer.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                }
            } else if (link.getType() == Link.PostType.SELF_POST) {
                // self post
                if (link.getSelftext().length() > 0) {
                    final HtmlPlugin imageLoaderChain = HtmlPlugin.create();
                    imageLoaderChain.addHandler(new ListPlugin());

                    final Markwon renderer = Markwon.builder(getActivity())
                            .usePlugin(TablePlugin.create(getActivity()))
                            .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                            .usePlugin(SoftBreakAddsNewLinePlugin.create())
                            .usePlugin(imageLoaderChain)
                            .usePlugin(new StrikethroughPlugin())
                            .usePlugin(new BlockquotePlugin())
                            .usePlugin(new EmphasisPlugin())
                            .usePlugin(new CodePlugin())
                            .usePlugin(new MarkdownQuotePlugin())
                            .usePlugin(new MarkdownCodePlugin())
                            .usePlugin(LinkifyPlugin.create(1))
                            .usePlugin(new ImagePlugin(getActivity()))
                            .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(getActivity()))))
                            .usePlugin(new AbstractMarkwonPlugin() {
                                @Override
                                public void configureTheme(final MarkwonTheme.Builder builder) {
                                    builder.linkColor(getResources().getColor(R.color.color_accent_light)).blockQuoteColor(getResources().getColor(R.color.color_accent_light));
                                }

                                @Override
                                public void configureSpansFactory(final MarkwonSpansFactory.Builder builder) {
                                    builder.setFactory(org.commonmark.node.Link.class, (configuration, props) -> {
                                        return new ClickSelfSpan(configuration.theme(),
                                                (String) CoreProps.LINK_DESTINATION.get(props),
                                                configuration.linkResolver());
                                    });
                                }
                            })
                            .build();

                    // show selftext
                    selftextMarkdownContainer.setVisibility(View.VISIBLE);
                    selftextTextView.setMaxLines(Integer.MAX_VALUE);
                    selftextTextView.setEllipsize(null);
                    renderer.setMarkdown(selftextTextView, link.getSelftext());
                    selftextTextView.setVisibility(View.VISIBLE);
                } else {
                    selftextMarkdownContainer.setVisibility(View.GONE);
                }
            }

            // handle dealing with crossposts
            if (link.getType() == Link.PostType.CROSSPOST) {
                // With no crosspost data the area still shows, but without texts or a tap handler.
                if (link.getCrosspost() != null) {
                    SpannableString title = new SpannableString(getActivity().getString(R.string.crosspost, link.getCrosspost().getSubreddit()));
                    title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    urlTitleTextView.setText(title, TextView.BufferType.SPANNABLE);
                    urlSubtitleTextView.setText(link.getCrosspost().getTitle());
                    postExternalUrlIcon.setImageResource(R.drawable.ic_crosspost);

                    imageContainer.setOnClickListener(new View.OnClickListener() {
                        private long lastClickTime = 0;

                        public void onClick(View v) {
                            if (System.currentTimeMillis() - lastClickTime > 1000) {
                                lastClickTime = System.currentTimeMillis();
                                // Opens the original post's permalink.
                                IntentUtils.openUrl(getActivity(), link.getCrosspost().getPermalink());
                            }
                        }
                    });
                }
                imageContainer.setVisibility(View.VISIBLE);
                externalUrlContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }

            // handle dealing with galleries
            if (link.getType() == Link.PostType.REDDIT_GALLERY) {

                if (link.getGalleries() != null && !link.getGalleries().isEmpty()) {
                    SpannableString title = new SpannableString(getString(R.string.reddit_gallery));
                    title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    redditGalleryTitle.setText(title, TextView.BufferType.SPANNABLE);
                    redditGallerySubtitle.setText(getString(R.string.reddit_gallery_size, link.getGalleries().size()));

                    // At most 3 items of kind 0 or 1 go into the flipping preview, while the
                    // subtitle counts every gallery item: 5 images add the first 3, and the
                    // subtitle reports 5.
                    int numberOfImages = 3;
                    for (Link.Gallery galleryItem : (List<Link.Gallery>) link.getGalleries()) {
                        if (galleryItem.getKind() == 0 || galleryItem.getKind() == 1) {
                            if (numberOfImages > 0) {
                                redditGalleryView.addGalleryItem(galleryItem);
                                numberOfImages -= 1;
                            }
                        }
                    }

                    // Tapping the preview opens the gallery screen with the whole post.
                    redditGalleryView.setOnClickListener(new View.OnClickListener() {
                        private long lastClickTime = 0;

                        public void onClick(View v) {
                            if (System.currentTimeMillis() - lastClickTime > 1000) {
                                lastClickTime = System.currentTimeMillis();

                                Intent intent = new Intent(getContext(), ActivityViewGallery.class);
                                intent.putExtra("link", link);
                                getActivity().startActivity(intent);
                            }
                        }
                    });

                    redditGalleryView.startFlipping();
                }
                // The container shows even when the gallery list is empty.
                redditGalleryContainer.setVisibility(View.VISIBLE);
            } else if (link.getType() == Link.PostType.EXT_URL || showExternalUrl) {
                // external link
                SpannableString title = new SpannableString(link.getDisplayDomain());
                title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                urlTitleTextView.setText(title, TextView.BufferType.SPANNABLE);
                urlSubtitleTextView.setText(link.getShortUrl());

                // display a custom icon depending on the source (e.g gfycat, streamable etc)
                if (link.getDisplayDomain().equals("gfycat")) {
                    postExternalUrlIcon.setImageResource(R.drawable.ic_gfycat);
                } else if (link.getDisplayDomain().equals("streamable")) {
                    postExternalUrlIcon.setImageResource(R.drawable.ic_streamable);
                } else if (link.getDisplayDomain().equals("Imgur Album")) {
                    postExternalUrlIcon.setImageResource(R.drawable.ic_imgur);
                } else {
                    postExternalUrlIcon.setImageResource(R.drawable.ic_url);
                }

                // if there is a preview thumbnail, load it
                if (link.getPreview() != null && link.getPreview().getUrl() != null) {
                    externalUrlProgressBar.setVisibility(View.VISIBLE);
                    postAspectRatioImageView.setTag(link.getPreview().getUrl());

                    // if the image is at least 250x250 display it large
                    if (link.getPreview().getWidth() >= 250 && link.getPreview().getHeight() >= 250) {
                        Picasso.with(getActivity())
                                .load(link.getPreview().getUrl())
                                .resize(imageWidth, 0)
                                .centerCrop()
                                .into(postAspectRatioImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                        postAspectRatioImageView.setVisibility(View.VISIBLE);
                                        externalUrlProgressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        externalUrlProgressBar.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        // otherwise, load small thumbnail
                        postAspectRatioImageView.setMaxHeight(imageSize);
                        Picasso.with(getActivity())
                                .load(link.getPreview().getUrl())
                                .resize(0, imageSize)
                                .centerCrop()
                                .into(postAspectRatioImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                        postAspectRatioImageView.setVisibility(View.VISIBLE);
                                        externalUrlProgressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        externalUrlProgressBar.setVisibility(View.GONE);
                                    }
                                });
                    }
                }

                imageContainer.setOnClickListener(new View.OnClickListener() {
                    private long lastClickTime = 0;

                    public void onClick(View v) {
                        if (System.currentTimeMillis() - lastClickTime > 1000) {
                            lastClickTime = System.currentTimeMillis();

                            // Checks run in order: a playable reddit video, a predictions URL,
                            // then any other URL.
                            if (link.getType() == Link.PostType.REDDIT_VIDEO && link.getMedia() != null && link.getMedia().getHlsUrl() != null) {
                                Intent intent = new Intent(getActivity(), ActivityRedditVideo.class);
                                intent.putExtra("url", link.getMedia().getHlsUrl());
                                intent.putExtra("fallback_url", link.getMedia().getFallbackUrl());
                                getActivity().startActivity(intent);
                            } else if (Pattern.compile(".*/(r/.*/)?predictions.*").matcher(link.getUrl()).matches()) {
                                Intent intent = new Intent(getActivity(), ActivityComments.class);
                                intent.putExtra("link", link);
                                getActivity().startActivity(intent);
                            } else {
                                IntentUtils.openUrl(getActivity(), link.getUrl());
                            }
                        }
                    }
                });

                imageContainer.setVisibility(View.VISIBLE);
                externalUrlContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }

            final String thumbnailUrl = link.getThumbnail();
            // define the behavior for loading the thumbnails
            if (thumbnailUrl.length() > 0 && !thumbnailUrl.equalsIgnoreCase("image")) {
                if (thumbnailUrl.equalsIgnoreCase("self") || thumbnailUrl.equalsIgnoreCase("default") || thumbnailUrl.equalsIgnoreCase("nsfw")) {
                    // this is a reddit thumbnail that we can replace with our own default
                    TypedValue a = new TypedValue();
                    if (getActivity().getTheme().resolveAttribute(R.attr.defaultThumbnail, a, true)) {
                        postBackdropImageView.setImageDrawable(getActivity().getResources().getDrawable(a.resourceId));
                    } else {
                        postBackdropImageView.setImageDrawable(null);
                    }
                } else {
                    try {
                        // try to load the thumbnail
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                if (bitmap != null) {
                                    postBackdropImageView.setImageBitmap(bitmap);
                                    if (link.getType() == Link.PostType.CROSSPOST) {
                                        postThumbnailImageView.setVisibility(View.VISIBLE);
                                        postThumbnailImageView.setImageBitmap(bitmap);
                                    }
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {

                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {

                            }
                        };
                        thumbnailTarget = target;
                        // A 100 by 100 pixel crop is shown as the backdrop. For crossposts the
                        // same bitmap also fills the visible thumbnail.
                        Picasso.with(getActivity())
                                .load(thumbnailUrl)
                                .resize(100, 100)
                                .centerCrop()
                                .into(target);
                    } catch (Exception ex) {
                    }
                }
            } else {
                TypedValue a = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(R.attr.defaultThumbnail, a, true)) {
                    postBackdropImageView.setImageDrawable(getActivity().getResources().getDrawable(a.resourceId));
                }
            }

            // colour of the subreddit label, taken from the theme
            TypedValue r = new TypedValue();
            // Gray unless the theme defines a subtitle colour.
            int themeThumbCol = Color.GRAY;
            if (getActivity().getTheme().resolveAttribute(R.attr.rnCardSubtitleCol, r, true)) {
                themeThumbCol = r.data;
            }

            // append the stickied label or the subreddit to the title
            SpannableString sTitle;
            if (link.isStickied()) {
                // " Stickied Post " is 15 characters, so length - 15 starts at its leading space.
                // The smaller size stops one short to skip the trailing space, while the green
                // colour covers all 15.
                sTitle = new SpannableString(link.getStyledTitle() + " Stickied Post ");
                sTitle.setSpan(new RelativeSizeSpan(.8f), sTitle.length() - 15, sTitle.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#228822")), sTitle.length() - 15, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // The suffix " r/" + name + " " is the name length plus 4 characters. For
                // "android" the suffix is 11 characters: size and colour start at its leading
                // space, and bold starts at length - 8, covering just "android" before the
                // trailing space.
                sTitle = new SpannableString(link.getStyledTitle() + " r/" + link.getSubreddit() + " ");
                sTitle.setSpan(new RelativeSizeSpan(.75f), sTitle.length() - (link.getSubreddit().length() + 4), sTitle.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sTitle.setSpan(new ForegroundColorSpan(themeThumbCol), sTitle.length() - (link.getSubreddit().length() + 4), sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sTitle.setSpan(new StyleSpan(Typeface.BOLD), sTitle.length() - (link.getSubreddit().length() + 1), sTitle.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            titleTextView.setText(sTitle, TextView.BufferType.SPANNABLE);

            // add the link flair if there is one
            final String linkFlair = link.getLinkFlairText();
            // The flair view stays hidden when the flair text is empty.
            if (linkFlair.length() > 0) {
                postFlairTextView.setText(linkFlair);
                postFlairTextView.setVisibility(View.VISIBLE);
            }

            String scoreFormatted = NumberFormatter.format(link.getScore());
            StringBuilder sbDetails = new StringBuilder();
            // A formatted score of "12" gives "12 pts  34 comments". "pt" is used only when the
            // raw score is exactly 1.
            sbDetails.append(scoreFormatted).append(link.getScore() == 1 ? " pt  " : " pts  ").append(link.getNumComments()).append(" comments");

            int numberStart = 0;
            int numberEnd = scoreFormatted.length();

            int commentCountLength = String.valueOf(link.getNumComments()).length();

            SpannableString details = new SpannableString(sbDetails.toString());
            details.setSpan(new TextAppearanceSpan(getActivity(), R.style.postScore), numberStart, numberEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            details.setSpan(new StyleSpan(Typeface.BOLD), numberStart, numberEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The spans walk that string: the score from 0 to numberEnd; " pts  " is 6 characters
            // and " pt  " 5; then the comment count's digits; then " comments", 9 characters. For
            // "12 pts  34 comments": score 0-2, label 2-8, count 8-10, " comments" 10-19.
            details.setSpan(new TextAppearanceSpan(getActivity(), R.style.postDetailsLabel), numberEnd, numberEnd + (link.getScore() == 1 ? 5 : 6), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            details.setSpan(new TextAppearanceSpan(getActivity(), R.style.postDetails), numberEnd + (link.getScore() == 1 ? 5 : 6), numberEnd + (link.getScore() == 1 ? 5 : 6) + commentCountLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            details.setSpan(new StyleSpan(Typeface.BOLD), numberEnd + (link.getScore() == 1 ? 5 : 6), numberEnd + (link.getScore() == 1 ? 5 : 6) + commentCountLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            details.setSpan(new TextAppearanceSpan(getActivity(), R.style.postDetailsLabel), numberEnd + (link.getScore() == 1 ? 5 : 6) + commentCountLength, numberEnd + (link.getScore() == 1 ? 5 : 6) + commentCountLength + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            detailsTextView.setText(details, TextView.BufferType.SPANNABLE);

            // formatAge returns parts that are joined without a separator.
            final String[] time = TimeFormatter.formatAge(link.getCreatedUtc(), true);
            timeTextView.setText(time[0] + time[1]);

            // The array order is silver, gold, platinum. 2, 0, 1 gives "2S 1P": a space goes
            // before a part only when an earlier part was written.
            if (link.getGildings() != null) {
                int silver = link.getGildings()[0];
                int gold = link.getGildings()[1];
                int platinum = link.getGildings()[2];
                if (silver > 0 || gold > 0 || platinum > 0) {
                    gildedTextView.setVisibility(View.VISIBLE);

                    StringBuilder gildingStringBuilder = new StringBuilder();
                    if (silver > 0) {
                        gildingStringBuilder.append(silver);
                        gildingStringBuilder.append("S");
                    }
                    if (gold > 0) {
                        if (silver > 0) gildingStringBuilder.append(" ");
                        gildingStringBuilder.append(gold);
                        gildingStringBuilder.append("G");
                    }
                    if (platinum > 0) {
                        if (silver > 0 || gold > 0) gildingStringBuilder.append(" ");
                        gildingStringBuilder.append(platinum);
                        gildingStringBuilder.append("P");
                    }

                    gildedTextView.setText(gildingStringBuilder.toString());
                }
            }
            authorTextView.setText(link.getAuthor());

            // set the postmenu clicklistener
            PostMenuClickListener postMenuClickListener = new PostMenuClickListener(link);
            // The menu listener reads the fragment's post when tapped, so it sees later changes
            // such as the hidden flag.
            postMenuButton.setOnClickListener(postMenuClickListener);

            // One listener handles both header buttons.
            PostVoteListener postVoteListener = new PostVoteListener(upvoteButton, downvoteButton, link, revealColorView);

            // Set Vote Button listeners
            upvoteButton.setEventListener(postVoteListener);
            downvoteButton.setEventListener(postVoteListener);

            // set the current like status
            if (link.getLikes() == null) {
                upvoteButton.setChecked(false);
                downvoteButton.setChecked(false);
            } else if (link.getLikes()) {
                upvoteButton.setChecked(true);
                downvoteButton.setChecked(false);
            } else {
                upvoteButton.setChecked(false);
                downvoteButton.setChecked(true);
            }

            saveButton.setEventListener(new SparkEventListener() {
                @Override
                public void onEvent(SparkButton button, boolean isChecked) {
                    if (AccountManager2.getInstance().isLoggedIn()) {
                        // The reveal fills from the save button's centre in the theme's save
                        // colour; unsaving shrinks it back.
                        Point p = ViewPositionHelper.getCenter(revealColorView, button);

                        if (link.isSaved()) {
                            new Thing.UnsaveTask(link.getFullname()).execute();
                            link.setSaved(false);
                            saveButton.setChecked(false);

                            revealColorView.hide(p.x, p.y, 0, 0, 500, null);
                        } else {
                            new Thing.SaveTask(link.getFullname()).execute();
                            link.setSaved(true);
                            saveButton.setChecked(true);
                            TypedValue a = new TypedValue();
                            getActivity().getTheme().resolveAttribute(R.attr.rnSaveCol, a, true);
                            revealColorView.reveal(p.x, p.y, a.data, button.getHeight() / 2, 500, null);
                        }

                        if (callbacks != null) {
                            callbacks.onLinkUpdated(link);
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.login_to_save), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAnimationFinished() {

                }
            });

            // The header button reflects the post's current saved state.
            if (link.isSaved()) {
                saveButton.setChecked(true);
            } else {
                saveButton.setChecked(false);
            }
        } catch (Exception ex) {
            // Any failure hides the card but keeps the header, so the comments still list.
            card.setVisibility(View.GONE);
        }

        return headerView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check that the user edited the post/comment
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("type") && data.hasExtra("thing_id")) {
                String type = data.getStringExtra("type");
                String thingId = data.getStringExtra("thing_id");
                // the edited was a post
                if (type.equals("t3")) {
                    // let the user know the post edit was successful
                    Toast.makeText(getActivity(), getString(R.string.post_edited), Toast.LENGTH_LONG).show();
                } else if (type.equals("t1")) {
                    if (thingId != null) {
                        // The new comment is read from a static field on ActivityMarkdownEditor
                        // and cleared after use, so it cannot be inserted twice.
                        Comment comment = ActivityMarkdownEditor.resultComment;
                        if (comment != null) {
                            insertComment(comment);
                            ActivityMarkdownEditor.resultComment = null;
                        }
                    }
                }
            }
        }
    }

    private AlertDialog.Builder showShareDialog(final Link link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.action_share))
                .setItems(R.array.share_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 shares the post's URL; any other choice shares a comments link
                        // built from the post id. The subject is the styled title.
                        String url = which == 0 ? CommentsFragment.this.link.getUrl()
                                : "https://www.reddit.com/comments/" + CommentsFragment.this.link.getId();

                        final Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, CommentsFragment.this.link.getStyledTitle().toString());
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.action_share)));
                    }
                });

        return builder;
    }

    /**
     * One radio button per flair, labelled with its text. The buttons get no explicit ids, so the
     * selection is matched back by text. The dialog cannot be dismissed by tapping outside.
     */
    private AlertDialog.Builder showFlairDialog(final Link link, List<String[]> flairs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.link_flair_dialog_title);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customLayout = inflater.inflate(R.layout.dialog_link_flair, null);
        builder.setView(customLayout);

        // build the item list
        final RadioGroup group = (RadioGroup) customLayout.findViewById(R.id.radioGroupLinkFlair);
        for (String[] flairDetails : flairs) {
            RadioButton button = new RadioButton(getActivity());
            button.setText(flairDetails[0]);
            group.addView(button);
        }

        // disallow cancelling the dialog
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The checked id is looked up in the custom layout to find the chosen button.
                int selectedId = group.getCheckedRadioButtonId();
                RadioButton button = (RadioButton) customLayout.findViewById(selectedId);
                // With nothing chosen there is no button, and no flair is set.
                final String flairText = button != null ? button.getText().toString() : null;
                for (String[] flairDetails : flairs) {
                    // Every flair whose text equals the chosen one starts a FlairSetTask with its
                    // template id; a null choice matches none.
                    if (flairDetails[0].equals(flairText)) {
                        new FlairSetTask(link, flairDetails[0], flairDetails[1]).execute();
                    }
                }
                dialog.cancel();
            }
        })
                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder;
    }

    // Builds the dialog used to report a post or comment
    final AlertDialog.Builder showReportDialog(final Thing thing) {
        // Used for posts from the header menu; it accepts any Thing, because reporting needs only
        // the fullname.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.report_dialog_title);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customLayout = inflater.inflate(R.layout.dialog_report, null);
        builder.setView(customLayout);

        // build the item list
        final RadioGroup group = (RadioGroup) customLayout.findViewById(R.id.radioGroupReportReasons);

        final EditText otherReason = (EditText) customLayout.findViewById(R.id.edittext_report_other_reason);

        // The free-text field shows only for the Other choice; the three fixed reasons hide it.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selected) {
                switch (selected) {
                    case R.id.radioSpam:
                        otherReason.setVisibility(View.GONE);
                        break;
                    case R.id.radioPersonalInformation:
                        otherReason.setVisibility(View.GONE);
                        break;
                    case R.id.radioViolence:
                        otherReason.setVisibility(View.GONE);
                        break;
                    case R.id.radioOther:
                        otherReason.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // disallow cancelling the dialog
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.report), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int selected = group.getCheckedRadioButtonId();
                String form;
                switch (selected) {
                    case R.id.radioSpam:
                        form = getActivity().getString(R.string.report_spam);
                        break;
                    case R.id.radioPersonalInformation:
                        form = getActivity().getString(R.string.report_personal_information);
                        break;
                    case R.id.radioViolence:
                        form = getActivity().getString(R.string.report_violence);
                        break;
                    default:
                        // Any choice other than the three fixed reasons, including no choice at
                        // all, sends the trimmed free text.
                        form = otherReason.getText().toString().trim();
                        break;
                }
                new Thing.ReportTask(thing.getFullname(), form).execute();
                // The toast appears as soon as the task starts, before any result is known.
                Toast.makeText(getActivity(), getActivity().getString(R.string.reported), Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        })
                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder;
    }


}
