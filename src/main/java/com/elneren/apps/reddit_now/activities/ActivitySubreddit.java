/*
 * Shows one subreddit's post listing in a SubredditFragment, taking the subreddit name from an
 * intent extra, from a URL path, or from saved state. When the layout has a tablet_divider view, a
 * selected post's comments open in a CommentsFragment beside the listing; otherwise
 * ActivityComments is started with request code 100, and the link it returns is merged back into
 * the listing. Replies and posts written in ActivityMarkdownEditor come back under request code
 * 103. Sort menu items store their choice through SettingsStore and then refresh a fragment, and
 * onPrepareOptionsMenu rebuilds the check marks from the same stored values. The static
 * currentLink, set when a post is selected, decides whether the comment action is shown and
 * usable.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import app.adapter.CommentAdapter;
import app.resources.SettingsStore;
import app.ui.CommentsFragment;
import app.ui.SidebarFragment;
import app.ui.SubredditFragment;

import swipe.SwipeBackHelper;

import app.api.AccountManager2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deprecation warnings are suppressed for the whole class because it relies on APIs such as
 * PreferenceManager, setDrawerListener and startActivityForResult.
 */
@SuppressWarnings("deprecation")
public class ActivitySubreddit extends AppCompatActivity implements SubredditFragment.SubredditCallbacks, CommentsFragment.CommentsCallbacks {
	private ActionBar actionBar;
	private ColorDrawable actionBarBackground;
	private DrawerLayout drawerLayout;
	private SubredditFragment subredditFragment;
	private SharedPreferences preferences;
	private String subredditName = null;
	/**
	 * Group 1 captures the name after "r/", and a trailing slash is allowed. For example,
	 * "/r/pics" and "/r/pics/" both give "pics". For "/r/pics/top" the only match is the empty one
	 * at the end, so group 1 is null, and onCreate then finishes at its null check.
	 */
	private final Pattern subredditPattern = Pattern.compile("(?:r/([^/]+))?/?$");
	/**
	 * Static, so it is shared by every instance of this activity. onLinkSelected writes it, the
	 * comment action and onPrepareOptionsMenu read it, and onDestroy clears it.
	 */
	private static Link currentLink = null;

	/**
	 * The "fragment_subreddit" tag is how refreshSubreddit and updateSubredditLink find this
	 * fragment again, including after the activity is recreated.
	 */
	private void showSubredditFragment(String subredditName) {
		subredditFragment = SubredditFragment.newInstance(subredditName);
		getSupportFragmentManager().beginTransaction().replace(R.id.subreddit_container, subredditFragment, "fragment_subreddit").commit();
	}

	/**
	 * Inserts a reply returned by the editor at the top of the visible comment list. It only has
	 * an effect when a CommentsFragment with an adapter is attached, which onLinkSelected arranges
	 * in the two-pane layout.
	 */
	private void prependComment(Comment comment) {
		ListFragment commentsFragment = (CommentsFragment)getSupportFragmentManager().findFragmentByTag("fragment_comments");
		if(commentsFragment != null) {
			CommentAdapter adapter = (CommentAdapter)commentsFragment.getListAdapter();
			if(adapter != null) {
				// Depth is forced to 0 so the new reply is laid out as a top-level comment,
				// whatever depth it arrived with.
				comment.setDepth(0);
				adapter.allComments.add(0, comment);
				adapter.notifyDataSetChanged();
				invalidateOptionsMenu();
				// List position 1 is both checked and scrolled to after the insert at index 0 of
				// the adapter's list.
				commentsFragment.getListView().setItemChecked(1, true);
				commentsFragment.getListView().setSelection(1);
			}
		}
	}

	/**
	 * Unlike refreshSubreddit, this tells the user with a toast when there is no comments fragment
	 * to reload, for example before any post is selected.
	 */
	private void refreshComments() {
		CommentsFragment commentsFragment = (CommentsFragment)getSupportFragmentManager().findFragmentByTag("fragment_comments");
		if(commentsFragment != null) {
			commentsFragment.reloadComments();
			invalidateOptionsMenu();
		} else {
			Toast.makeText(this, getString(R.string.refresh_empty_comments), Toast.LENGTH_SHORT).show();
		}
	}

	private void refreshSubreddit() {
		SubredditFragment subredditFragment = (SubredditFragment)getSupportFragmentManager().findFragmentByTag("fragment_subreddit");
		if(subredditFragment != null) {
			subredditFragment.refresh();
			invalidateOptionsMenu();
		}
	}

	/**
	 * Hands a changed link, such as one returned from ActivityComments, to the listing fragment
	 * through addLink. If the fragment is not attached, nothing happens.
	 */
	private void updateSubredditLink(Link link) {
		SubredditFragment subredditFragment = (SubredditFragment)getSupportFragmentManager().findFragmentByTag("fragment_subreddit");
		if(subredditFragment != null) {
			subredditFragment.addLink(link);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Empty implementations of callbacks required by the implemented interfaces; this activity
	 * does nothing with header visibility or scroll offset.
	 */
	@Override
	public void setHeaderVisible(boolean visible) {}

	@Override
	public void onScrolled(float offset) {}

	/**
	 * The menu is invalidated so onPrepareOptionsMenu can show the comment action now that
	 * currentLink is set. The presence of tablet_divider chooses between starting ActivityComments
	 * and replacing the comments pane in place.
	 */
	@Override
	public void onLinkSelected(Link link, String subreddit) {
		currentLink = link;
		invalidateOptionsMenu();
		if(findViewById(R.id.tablet_divider) == null) {
			Intent intent = new Intent(this, ActivityComments.class);
			intent.putExtra("link", link);
			intent.putExtra("subreddit", subreddit);
			// Request code 100 is matched in onActivityResult, where a returned "link" extra
			// updates the listing.
			startActivityForResult(intent, 100);
		} else {
			Bundle args = new Bundle();
			args.putParcelable("LINK", link);
			Fragment commentsFrag = new CommentsFragment();
			commentsFrag.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.comments_container, commentsFrag, "fragment_comments").commit();
		}
	}

	/**
	 * Handles results under two request codes: 100 from ActivityComments and 103 from
	 * ActivityMarkdownEditor. Any other code goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case 100:
				if(resultCode == Activity.RESULT_OK) {
					Bundle extras = intent.getExtras();
					if(extras != null) {
						Link link = extras.getParcelable("link");
						if(link != null) {
							updateSubredditLink(link);
						}
					}
				}
				break;
			// The result intent is checked for null and for both extras before use, because a
			// cancelled editor may return nothing.
			case 103:
				if(intent != null && intent.hasExtra("type") && intent.hasExtra("thing_id")) {
					String type = intent.getStringExtra("type");
					String thingId = intent.getStringExtra("thing_id");
					if(type.equals("t3")) { //Submitted new post
						// The listing is refreshed 2000 ms later through a Handler on the calling
						// thread, not immediately.
						Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
						//Refresh the listing after a short delay
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() { refreshSubreddit(); }
						}, 2000);
					}
					else if(type.equals("t1") && thingId != null) { //Submitted reply
						// The new comment is not in the intent; it is picked up from a static
						// field on the editor. The field is reset afterwards so the same comment
						// cannot be prepended twice.
						Comment comment = ActivityMarkdownEditor.resultComment;
						if(comment != null) {
							prependComment(comment);
							ActivityMarkdownEditor.resultComment = null;
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the views and the
		// attribute lookup below use it.
		SettingsStore.applyTheme(this, true);
		// Fallback colour for the status bar and action bar, used only when the theme does not
		// define rnSystemBarCol.
		int defaultStatusBarColor = 0x64000000;
		TypedValue typedValue = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValue, true)) {
			defaultStatusBarColor = typedValue.data;
		}
		// The translucent navigation bar and the status bar colour are set only in portrait;
		// landscape keeps the default window flags.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(defaultStatusBarColor);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subreddit);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Swipe-to-go-back is on unless the user turned it off, since the preference defaults to
		// true.
		if(preferences.getBoolean("swipe_to_go_back", true)) {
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
			// The action bar gets a drawable of the same colour as the status bar, so the two read
			// as one band.
			actionBarBackground = new ColorDrawable(defaultStatusBarColor);
			actionBar.setBackgroundDrawable(actionBarBackground);
		}
		drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);
		if(drawerLayout != null) {
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_end, GravityCompat.END);
			// Only onDrawerOpened does anything: it shows the action bar and loads the sidebar
			// when the drawer is first opened.
			drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerStateChanged(int newState) {}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {}

				@Override
				public void onDrawerOpened(View drawerView) {
					actionBar.show();
					//Load the sidebar the first time the drawer opens
					if(subredditName != null && drawerLayout != null) {
						// Looking up the "fragment_sidebar" tag stops the sidebar fragment from
						// being created again on each open or after recreation.
						Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_sidebar");
						if (fragment == null) {
							getSupportFragmentManager().beginTransaction().replace(R.id.right_drawer, SidebarFragment.newInstance(subredditName), "fragment_sidebar").commit();
						}
					}
				}

				@Override
				public void onDrawerClosed(View drawerView) {}
			});
		}
		// A null bundle means a fresh start, so the name is resolved and the listing fragment is
		// created. On recreation the fragment manager restores the fragments, and only the name is
		// read back from the bundle.
		if(savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				//User wants to view a particular subreddit from within the app
				subredditName = extras.getString("subreddit");
			}
			else {
				//Opened from a subreddit URL
				if(getIntent().getData() != null) {
					Matcher matcher = subredditPattern.matcher(getIntent().getData().getPath());
					if (!matcher.find()) {
						Toast.makeText(this, R.string.could_not_load_subreddit, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					subredditName = matcher.group(1);
				}
			}
			// Neither the extra nor the URL gave a name, so the activity closes without showing
			// anything.
			if(subredditName == null) {
				finish();
				return;
			}
			//Show/load the subreddit
			showSubredditFragment(subredditName);
		}
		else {
			if(savedInstanceState.containsKey("subreddit_display_name")) {
				subredditName = savedInstanceState.getString("subreddit_display_name");
			}
		}
		// Three special listing names get fixed titles; any other name gets an "r/" prefix, so
		// "pics" becomes "r/pics".
		if(subredditName != null) {
			if(subredditName.equals("friends")) {
				actionBar.setTitle("Friend's Posts");
			}
			else if(subredditName.equals("liked")) {
				actionBar.setTitle("Upvoted Posts");
			}
			else if(subredditName.equals("saved")) {
				actionBar.setTitle("Saved Posts");
			}
			else {
				actionBar.setTitle("r/" + subredditName);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The tablet menu is inflated when tablet_divider exists, so the menu matches the pane
		// layout chosen in onLinkSelected.
		if(findViewById(R.id.tablet_divider) == null) {
			inflater.inflate(R.menu.activity_subreddit_menu, menu);
		}
		else {
			//Additional menu items on tablet since comments are displayed in a fragment
			inflater.inflate(R.menu.activity_subreddit_tablet_menu, menu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The static link is cleared here so a later instance does not start with a post it never
		// selected.
		currentLink = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				subredditName = null;
				subredditFragment = null;
				finish();
				overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
				return true;
			// Opens the markdown editor to reply to the selected post with request code 103. The
			// post's selftext is passed as parent markdown only for self posts.
			case R.id.action_comment:
				if(currentLink != null) {
					Intent intent = new Intent(this, ActivityMarkdownEditor.class);
					intent.putExtra("EDITOR_TYPE", "t1");
					intent.putExtra("PARENT_FULLNAME", currentLink.getFullname());
					intent.putExtra("PARENT_AUTHOR", currentLink.getAuthor());
					Link link = currentLink;
					if(currentLink.getType() == Link.PostType.SELF_POST) {
						intent.putExtra("PARENT_MARKDOWN", link.getSelftext());
					}
					startActivityForResult(intent, 103);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
				}
				else {
					Toast.makeText(this, getString(R.string.no_post_selected), Toast.LENGTH_SHORT).show();
				}
				return true;
			// Each post-sort item stores SORT_POSTS and reloads the listing. Controversial and top
			// items also store SORT_POSTS_TIMESPAN; hot, new and rising leave the stored timespan
			// unchanged.
			case R.id.action_hot_posts:
				SettingsStore.setSortOption(this, "SORT_POSTS", "hot");
				refreshSubreddit();
				return true;
			case R.id.action_new_posts:
				SettingsStore.setSortOption(this, "SORT_POSTS", "new");
				refreshSubreddit();
				return true;
			case R.id.action_rising_posts:
				SettingsStore.setSortOption(this, "SORT_POSTS", "rising");
				refreshSubreddit();
				return true;
			case R.id.action_controversial_timespan_hour:
				SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "hour");
				refreshSubreddit();
				return true;
			case R.id.action_controversial_timespan_day:
				SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "day");
				refreshSubreddit();
				return true;
			case R.id.action_controversial_timespan_week:
				SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "week");
				refreshSubreddit();
				return true;
			case R.id.action_controversial_timespan_month:
				SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "month");
				refreshSubreddit();
				return true;
			case R.id.action_controversial_timespan_year:
				SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "year");
				refreshSubreddit();
				return true;
			case R.id.action_controversial_timespan_all:
				SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "all");
				refreshSubreddit();
				return true;
			case R.id.action_top_timespan_hour:
				SettingsStore.setSortOption(this, "SORT_POSTS", "top");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "hour");
				refreshSubreddit();
				return true;
			case R.id.action_top_timespan_day:
				SettingsStore.setSortOption(this, "SORT_POSTS", "top");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "day");
				refreshSubreddit();
				return true;
			case R.id.action_top_timespan_week:
				SettingsStore.setSortOption(this, "SORT_POSTS", "top");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "week");
				refreshSubreddit();
				return true;
			case R.id.action_top_timespan_month:
				SettingsStore.setSortOption(this, "SORT_POSTS", "top");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "month");
				refreshSubreddit();
				return true;
			case R.id.action_top_timespan_year:
				SettingsStore.setSortOption(this, "SORT_POSTS", "top");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "year");
				refreshSubreddit();
				return true;
			case R.id.action_top_timespan_all:
				SettingsStore.setSortOption(this, "SORT_POSTS", "top");
				SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "all");
				refreshSubreddit();
				return true;
			case R.id.action_refresh_subreddit:
				refreshSubreddit();
				return true;
			// Comment-sort items store SORT_COMMENTS and reload the comments pane. "Best" is
			// stored as "confidence".
			case R.id.action_hot_comments:
				SettingsStore.setSortOption(this, "SORT_COMMENTS", "hot");
				refreshComments();
				return true;
			case R.id.action_new_comments:
				SettingsStore.setSortOption(this, "SORT_COMMENTS", "new");
				refreshComments();
				return true;
			case R.id.action_controversial_comments:
				SettingsStore.setSortOption(this, "SORT_COMMENTS", "controversial");
				refreshComments();
				return true;
			case R.id.action_top_comments:
				SettingsStore.setSortOption(this, "SORT_COMMENTS", "top");
				refreshComments();
				return true;
			case R.id.action_best_comments:
				SettingsStore.setSortOption(this, "SORT_COMMENTS", "confidence");
				refreshComments();
				return true;
			case R.id.action_old_comments:
				SettingsStore.setSortOption(this, "SORT_COMMENTS", "old");
				refreshComments();
				return true;
			case R.id.action_qa_comments:
				SettingsStore.setSortOption(this, "SORT_COMMENTS", "qa");
				refreshComments();
				return true;
			case R.id.action_refresh_comments:
				refreshComments();
				return true;
			case R.id.action_search_subreddit:
				Intent searchIntent = new Intent(this, ActivitySearch.class);
				searchIntent.putExtra("search_query", "");
				// The search opens with an empty query and a filter such as "subreddit:pics" for
				// the current listing.
				searchIntent.putExtra("search_filter", "subreddit:" + subredditName);
				startActivity(searchIntent);
				return true;
			case R.id.action_refresh:
				//Only refreshes in the single-pane layout
				if(findViewById(R.id.tablet_divider) == null) {
					refreshSubreddit();
				}
				return true;
			case R.id.action_view_sidebar:
				// Opening the end drawer fires onDrawerOpened, which loads the sidebar fragment
				// the first time.
				drawerLayout.openDrawer(GravityCompat.END);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The comment action is hidden when logged out or when no post is selected. Each branch
		// checks that the item exists before touching it.
		if(AccountManager2.getInstance().isLoggedOut() && menu.findItem(R.id.action_comment) != null) {
			menu.findItem(R.id.action_comment).setVisible(false);
		} else if(menu.findItem(R.id.action_comment) != null) {
			if(currentLink != null) {
				menu.findItem(R.id.action_comment).setVisible(true);
			} else {
				menu.findItem(R.id.action_comment).setVisible(false);
			}
		}
		// Check marks are rebuilt from the stored sort values on every menu preparation, so they
		// follow choices made here or elsewhere.
		String postSort = SettingsStore.getSortOption(this, "SORT_POSTS");
		String postTimespan = SettingsStore.getSortOption(this, "SORT_POSTS_TIMESPAN");
		//Sort post menu
		if(postSort.equals("hot")) {
			menu.findItem(R.id.action_hot_posts).setChecked(true);
		}
		if(postSort.equals("new")) {
			menu.findItem(R.id.action_new_posts).setChecked(true);
		}
		if(postSort.equals("rising")) {
			menu.findItem(R.id.action_rising_posts).setChecked(true);
		}
		if(postSort.equals("controversial")) {
			menu.findItem(R.id.action_controversial_posts).setChecked(true);
		}
		// The stored timespan is checked in both the controversial and the top submenus, whichever
		// sort is active, because a single SORT_POSTS_TIMESPAN value serves both.
		if(postTimespan.equals("hour")) {
			menu.findItem(R.id.action_controversial_timespan_hour).setChecked(true);
		}
		if(postTimespan.equals("day")) {
			menu.findItem(R.id.action_controversial_timespan_day).setChecked(true);
		}
		if(postTimespan.equals("week")) {
			menu.findItem(R.id.action_controversial_timespan_week).setChecked(true);
		}
		if(postTimespan.equals("month")) {
			menu.findItem(R.id.action_controversial_timespan_month).setChecked(true);
		}
		if(postTimespan.equals("year")) {
			menu.findItem(R.id.action_controversial_timespan_year).setChecked(true);
		}
		if(postTimespan.equals("all")) {
			menu.findItem(R.id.action_controversial_timespan_all).setChecked(true);
		}
		if(postSort.equals("top")) {
			menu.findItem(R.id.action_top_posts).setChecked(true);
		}
		if(postTimespan.equals("hour")) {
			menu.findItem(R.id.action_top_timespan_hour).setChecked(true);
		}
		if(postTimespan.equals("day")) {
			menu.findItem(R.id.action_top_timespan_day).setChecked(true);
		}
		if(postTimespan.equals("week")) {
			menu.findItem(R.id.action_top_timespan_week).setChecked(true);
		}
		if(postTimespan.equals("month")) {
			menu.findItem(R.id.action_top_timespan_month).setChecked(true);
		}
		if(postTimespan.equals("year")) {
			menu.findItem(R.id.action_top_timespan_year).setChecked(true);
		}
		if(postTimespan.equals("all")) {
			menu.findItem(R.id.action_top_timespan_all).setChecked(true);
		}
		//Tablet mode
		if(findViewById(R.id.tablet_divider) != null) {
			//Sort comments menu
			String commentSort = SettingsStore.getSortOption(this, "SORT_COMMENTS");
			// The comment-sort check marks are set only when tablet_divider exists, matching the
			// tablet menu inflated in onCreateOptionsMenu.
			if(commentSort.equals("hot")) {
				menu.findItem(R.id.action_hot_comments).setChecked(true);
			}
			if(commentSort.equals("new")) {
				menu.findItem(R.id.action_new_comments).setChecked(true);
			}
			if(commentSort.equals("controversial")) {
				menu.findItem(R.id.action_controversial_comments).setChecked(true);
			}
			if(commentSort.equals("top")) {
				menu.findItem(R.id.action_top_comments).setChecked(true);
			}
			if(commentSort.equals("confidence")) {
				menu.findItem(R.id.action_best_comments).setChecked(true);
			}
			if(commentSort.equals("old")) {
				menu.findItem(R.id.action_old_comments).setChecked(true);
			}
			if(commentSort.equals("qa")) {
				menu.findItem(R.id.action_qa_comments).setChecked(true);
			}
		}
		//Search this subreddit
		if("friends".equals(subredditName)) {
			// The search action is hidden for the "friends" listing.
			menu.findItem(R.id.action_search_subreddit).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		// Saving the name lets onCreate restore the title and the sidebar's subreddit after
		// recreation.
		super.onSaveInstanceState(outstate);
		if(subredditName != null) {
			outstate.putString("subreddit_display_name", subredditName);
		}
	}

	@Override
	public void onLinkUpdated(Link link) {
		updateSubredditLink(link);
	}
}
