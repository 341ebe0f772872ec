package com.elneren.apps.reddit_now.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import app.adapter.CommentAdapter;
import app.api.AccountManager2;
import app.api.RedditApi;
import app.resources.SettingsStore;
import app.ui.CommentsFragment;
import reddit.model.Thing;
import swipe.SwipeBackHelper;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The comments screen of one post. It is started with the post itself (extra "link"), with the
 * post's full name (extra "thread_id", optionally with "JUMP_TO_COMMENT_ID" and
 * "CONTINUE_PARENT_ID"), or with a comments URL as data. A post that is not given is fetched
 * before the comments fragment is shown.
 */
@SuppressWarnings("deprecation")
public class ActivityComments extends AppCompatActivity implements CommentsFragment.CommentsCallbacks {
	private ActionBar actionBar;
	private SharedPreferences preferences;
	private boolean hideActionBar;
	private Link link = null;
	private String jumpToCommentId = null;
	private String continueParentId = null;
	/**
	 * Group 1 is the post id of a comments URL (".../comments/abc123/title/"), group 2 the id of a
	 * single comment when the URL points at one (".../comments/abc123/title/def456/").
	 */
	private final Pattern commentsUrlPattern = Pattern.compile("/comments/([a-zA-Z0-9]+)(?:/[^/?#]*/([a-zA-Z0-9]+))?");
	/**
	 * Group 1 is the post id of a short link ("https://redd.it/abc123").
	 */
	private final Pattern shortUrlPattern = Pattern.compile("redd\\.it/([a-zA-Z0-9]+)");

	/**
	 * Fetches the post by its id when the screen was not given the Link itself.
	 */
	private class LinkLoadTask extends AsyncTask<Void, Void, Link> {
		private final String postId;

		LinkLoadTask(String postId) {
			this.postId = postId;
		}

		@Override
		protected Link doInBackground(Void... voids) {
			try {
				List<Thing> things = RedditApi.getListing(ActivityComments.this, "/by_id/t3_" + postId, null, null);
				if (things != null) {
					for (Thing thing : things) {
						if (thing instanceof Link) {
							return (Link) thing;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Link result) {
			if (isFinishing() || isDestroyed()) {
				return;
			}
			if (result == null) {
				Toast.makeText(ActivityComments.this, getString(R.string.could_not_load_post), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			showComments(result);
		}
	}

	private void showComments(Link link) {
		this.link = link;
		showSubredditTitle(link.getSubreddit());
		setLinkResult();
		invalidateOptionsMenu();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.comments_container, CommentsFragment.newInstance(link, jumpToCommentId, continueParentId), "fragment_comments")
				.commit();
	}

	private void showSubredditTitle(String subreddit) {
		if (actionBar != null && subreddit != null && subreddit.length() > 0) {
			actionBar.setTitle("r/" + subreddit);
		}
	}

	// The caller of request 100 gets the post back, with any vote, save or flair change made here.
	private void setLinkResult() {
		Intent result = new Intent();
		result.putExtra("link", link);
		setResult(Activity.RESULT_OK, result);
	}

	/**
	 * The post id of a thread id ("t3_abc123" or "abc123") or of a comments URL. A URL that points
	 * at one comment also sets the comment to jump to.
	 */
	private String findPostId(Intent intent) {
		String threadId = intent.getStringExtra("thread_id");
		if (threadId != null) {
			return threadId.replace("t3_", "");
		}

		Uri data = intent.getData();
		if (data == null) {
			return null;
		}
		// Links from the dispatcher may still carry the app's own scheme in front of the URL.
		String url = data.toString().replace("com.elneren.apps.reddit_now://", "");
		Matcher matcher = commentsUrlPattern.matcher(url);
		if (matcher.find()) {
			if (matcher.group(2) != null && jumpToCommentId == null) {
				jumpToCommentId = matcher.group(2);
			}
			return matcher.group(1);
		}
		matcher = shortUrlPattern.matcher(url);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	private void prependComment(Comment comment) {
		CommentsFragment commentsFragment = (CommentsFragment) getSupportFragmentManager().findFragmentByTag("fragment_comments");
		if (commentsFragment != null) {
			CommentAdapter adapter = (CommentAdapter) commentsFragment.getListAdapter();
			if (adapter != null) {
				// A reply to the post is a top-level comment: it goes first, below the header.
				comment.setDepth(0);
				adapter.allComments.add(0, comment);
				adapter.notifyDataSetChanged();
				commentsFragment.getListView().setItemChecked(1, true);
				commentsFragment.getListView().setSelection(1);
			}
		}
	}

	private void refreshComments() {
		CommentsFragment commentsFragment = (CommentsFragment) getSupportFragmentManager().findFragmentByTag("fragment_comments");
		if (commentsFragment != null) {
			commentsFragment.reloadComments();
			invalidateOptionsMenu();
		} else {
			Toast.makeText(this, getString(R.string.refresh_empty_comments), Toast.LENGTH_SHORT).show();
		}
	}

	private void sortComments(String sort) {
		SettingsStore.setSortOption(this, "SORT_COMMENTS", sort);
		refreshComments();
	}

	@Override
	public void setHeaderVisible(boolean visible) {}

	/**
	 * With the "hide_actionbar" preference, scrolling down the thread hides the bar and scrolling
	 * up shows it again.
	 */
	@Override
	public void onScrolled(float dy) {
		if (hideActionBar && actionBar != null) {
			if (dy > 0) {
				if (!actionBar.isShowing()) {
					actionBar.show();
				}
			} else if (dy < 0) {
				if (actionBar.isShowing()) {
					actionBar.hide();
				}
			}
		}
	}

	@Override
	public void onLinkUpdated(Link link) {
		this.link = link;
		setLinkResult();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SettingsStore.applyTheme(this, true);
		int defaultStatusBarColor = 0x64000000;
		TypedValue typedValue = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValue, true)) {
			defaultStatusBarColor = typedValue.data;
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(defaultStatusBarColor);
		}
		super.onCreate(savedInstanceState);
		// The thread scrolls under the action bar; the fragment pads its list by the bar height.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_comments);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		hideActionBar = preferences.getBoolean("hide_actionbar", false);
		if (preferences.getBoolean("swipe_to_go_back", true)) {
			new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
				@Override
				public void onSwipeBack() {
					finish();
					overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
				}
			});
		}

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setElevation(0f);
			actionBar.setBackgroundDrawable(new ColorDrawable(defaultStatusBarColor));
		}

		Intent intent = getIntent();
		jumpToCommentId = intent.getStringExtra("JUMP_TO_COMMENT_ID");
		continueParentId = intent.getStringExtra("CONTINUE_PARENT_ID");
		showSubredditTitle(intent.getStringExtra("subreddit"));

		// "link" is read before the data: the launcher widget puts its own intent URI in the data
		// and the post in "link".
		if (intent.hasExtra("link")) {
			link = intent.getParcelableExtra("link");
		}

		if (savedInstanceState != null) {
			// The fragment manager restores the comments fragment itself; the post kept here
			// carries the changes made before the restart. A post still being fetched by id is
			// fetched again below.
			if (savedInstanceState.getParcelable("link") != null) {
				link = savedInstanceState.getParcelable("link");
			}
			if (link != null) {
				showSubredditTitle(link.getSubreddit());
				setLinkResult();
				return;
			}
		}

		if (link != null) {
			showComments(link);
			return;
		}

		String postId = findPostId(intent);
		if (postId == null) {
			Toast.makeText(this, getString(R.string.could_not_load_post), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		new LinkLoadTask(postId).execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("link", link);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_comments_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only a logged in user can comment, and only once the post is known.
		menu.findItem(R.id.action_comment).setVisible(link != null && AccountManager2.getInstance().isLoggedIn());

		String commentSort = SettingsStore.getSortOption(this, "SORT_COMMENTS");
		if (commentSort.equals("hot")) {
			menu.findItem(R.id.action_hot_comments).setChecked(true);
		}
		if (commentSort.equals("new")) {
			menu.findItem(R.id.action_new_comments).setChecked(true);
		}
		if (commentSort.equals("controversial")) {
			menu.findItem(R.id.action_controversial_comments).setChecked(true);
		}
		if (commentSort.equals("top")) {
			menu.findItem(R.id.action_top_comments).setChecked(true);
		}
		if (commentSort.equals("confidence")) {
			menu.findItem(R.id.action_best_comments).setChecked(true);
		}
		if (commentSort.equals("old")) {
			menu.findItem(R.id.action_old_comments).setChecked(true);
		}
		if (commentSort.equals("qa")) {
			menu.findItem(R.id.action_qa_comments).setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
				return true;
			case R.id.action_comment:
				if (link == null) {
					Toast.makeText(this, getString(R.string.no_post_selected), Toast.LENGTH_SHORT).show();
				} else if (!AccountManager2.getInstance().isLoggedIn()) {
					Toast.makeText(this, getString(R.string.login_to_comment), Toast.LENGTH_LONG).show();
				} else if (link.isLocked()) {
					Toast.makeText(this, getString(R.string.post_locked), Toast.LENGTH_LONG).show();
				} else if (link.isArchived()) {
					Toast.makeText(this, getString(R.string.post_archived), Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, ActivityMarkdownEditor.class);
					intent.putExtra("EDITOR_TYPE", "t1");
					intent.putExtra("PARENT_FULLNAME", link.getFullname());
					intent.putExtra("PARENT_AUTHOR", link.getAuthor());
					if (link.getType() == Link.PostType.SELF_POST) {
						intent.putExtra("PARENT_MARKDOWN", link.getSelftext());
					}
					startActivityForResult(intent, 103);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
				}
				return true;
			case R.id.action_refresh_comments:
				refreshComments();
				return true;
			case R.id.action_best_comments:
				sortComments("confidence");
				return true;
			case R.id.action_hot_comments:
				sortComments("hot");
				return true;
			case R.id.action_new_comments:
				sortComments("new");
				return true;
			case R.id.action_top_comments:
				sortComments("top");
				return true;
			case R.id.action_controversial_comments:
				sortComments("controversial");
				return true;
			case R.id.action_old_comments:
				sortComments("old");
				return true;
			case R.id.action_qa_comments:
				sortComments("qa");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 103 is the editor started by the comment action; requests of the fragment go on to it.
		if (requestCode == 103) {
			if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("type") && intent.hasExtra("thing_id")) {
				if ("t1".equals(intent.getStringExtra("type")) && intent.getStringExtra("thing_id") != null) {
					Comment comment = ActivityMarkdownEditor.resultComment;
					if (comment != null) {
						prependComment(comment);
						ActivityMarkdownEditor.resultComment = null;
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
