/*
 * Shows one subreddit's links in a scrolling list or staggered grid, fetching them from RedditApi
 * and filtering them before they reach the shared LinkCardAdapter.items list. The first page is
 * loaded by LinkLoadTask, which replaces that list, and later pages are loaded by LinkListAdapter,
 * which stages them in pendingLinks until flushPending appends them. Both paths drop NSFW,
 * already-seen, hidden-subreddit, hidden-author and keyword-matching links according to
 * preferences. ScrollTracker turns list movement into distances for the host activity, enables
 * swipe refresh only at the very top, and fades a banner that BannerLoadTask fetches into
 * HeaderImageCache. refresh() bumps a generation counter under the pendingLinks lock so a page
 * already being fetched is thrown away rather than mixed into the new list.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityRedditNow;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.EndlessAdapter;
import app.adapter.LinkCardAdapter;
import app.api.AccountManager2;
import app.api.RedditApi;
import app.api.errors.BadRequestException;
import app.api.errors.RateLimitException;
import app.api.errors.RedditException;
import app.api.errors.TokenException;
import app.common.Refreshable;
import app.images.HeaderImageCache;
import app.images.ImageUtils;
import app.listener.MessageActionListener;
import reddit.model.Thing;
import app.resources.SettingsStore;
import app.util.DisplayUtils;
import app.utils.IntentUtils;

/**
 * The host activity must implement SubredditCallbacks (enforced in onAttach); refresh() is the
 * Refreshable entry point and is also wired to the swipe gesture.
 */
public class SubredditFragment extends Fragment implements Refreshable {

    private View rootView;

    /**
     * Becomes true in onActivityCreated when the layout has no list_view. It then chooses
     * setSelection over setSelectionFromTop and the 10dp rather than 5dp top padding.
     */
    private boolean useStaggeredGrid = false;


    private String subreddit;

    /**
     * Both are read from prefs in onActivityCreated. A "Black" theme, or any style other than
     * "show_header", turns off banner loading and the alpha changes in ScrollTracker.
     */
    private String theme;
    private String subredditStyle;
    /**
     * Typed as AbsListView so the same field can hold either the ListView or the StaggeredGridView
     * found in the layout.
     */
    private AbsListView listView;

    /**
     * Inflated only when null, so it outlives view recreation. It carries the loading and
     * end-of-list indicators, and tapping it asks the adapter for another page.
     */
    private View footerView;

    /**
     * Created once in onActivityCreated and kept while the fragment instance lives, so its items
     * survive a recreated view.
     */
    private LinkListAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;


    private SharedPreferences prefs;

	private ImageView bannerImage;
	private View bannerContainer;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private HeaderImageCache bannerCache;

	/**
	 * Written by ScrollTracker.onScroll and read by onPause. It stays -1 until the first scroll
	 * event, which onPause treats as being at the top.
	 */
	private int firstVisiblePosition = -1;

    /**
     * Never null: it starts as noOpCallbacks, onAttach swaps in the activity, and onDetach
     * restores the no-op. This lets ScrollTracker call it without checks.
     */
    public SubredditCallbacks callbacks = noOpCallbacks;

	/**
	 * Ignores every call, so scroll events after detach have no effect.
	 */
	private static SubredditCallbacks noOpCallbacks = new SubredditCallbacks() {
		@Override
		public void setHeaderVisible(boolean visible) {

		}

		@Override
		public void onScrolled(float distance) {

		}

		@Override
		public void onLinkSelected(Link link, String subreddit) {

		}

	};


	public interface SubredditCallbacks {
		void setHeaderVisible(boolean visible);
		void onScrolled(float distance);
		void onLinkSelected(Link link, String subreddit);
	}

	/**
	 * Looks up a subreddit's header info, downloads the image, and records in bannerCache either
	 * the bitmap or the fact that there is none.
	 */
	public class BannerLoadTask extends AsyncTask<String, Void, Bitmap> {

		private String subreddit;
		/**
		 * Passed as both the width and the height bounds to ImageUtils.loadBitmap.
		 */
		private int thumbnailSize = 320;

		public BannerLoadTask(String subreddit) {
			this.subreddit = subreddit;
		}

		/**
		 * The first element of the header info is used as the image address. A null info array or
		 * a null first element marks the subreddit as bannerless, and any exception ends with a
		 * null result.
		 */
		protected Bitmap doInBackground(String... urls) {
			try {
				String[] info = RedditApi.getSubredditHeaderInfo(subreddit);

				if (info != null) {
					if (info[0] != null) {
						return ImageUtils.loadBitmap(info[0], thumbnailSize, thumbnailSize);
					} else if (bannerCache != null) {
						bannerCache.markNoBanner(subreddit);
					}
				} else if (bannerCache != null) {
					bannerCache.markNoBanner(subreddit);
				}

			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Only landscape bitmaps from 100 to 1280 pixels wide are cached and shown. For example,
		 * 1000x300 is cached and faded in, 300x600 is portrait and marked as having no banner, and
		 * 2000x500 is too wide and also marked. A null result is marked the same way, so the cache
		 * is not asked again.
		 */
		protected void onPostExecute(Bitmap result) {
			if (bannerCache != null) {
				boolean belowThreshold = true;
				if (result == null) {
					bannerCache.markNoBanner(subreddit);
				} else if (result.getWidth() < result.getHeight()) {
					bannerCache.markNoBanner(subreddit);
				} else if (result.getWidth() >= 100 && result.getWidth() <= 1280) {
					bannerCache.putBanner(subreddit, result);
					belowThreshold = false;
				} else {
					bannerCache.markNoBanner(subreddit);
				}

				if (!belowThreshold) {
					showBanner(result, belowThreshold);
				}
			}
		}
	}

	/**
	 * The name is stored under "SUBREDDIT", the key onCreate reads back.
	 */
	public static SubredditFragment newInstance(String subreddit) {
		SubredditFragment fragment = new SubredditFragment();
		Bundle args = new Bundle();
		args.putString("SUBREDDIT", subreddit);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only logged-in gold accounts get the visit reported through AccountManager2. The local
	 * visited flag is set in every case so the row can redraw as read and the "ignore_read_posts"
	 * filter can skip it.
	 */
	private void markLinkVisited(Link link) {
		if(AccountManager2.getInstance().isLoggedIn()
				&& AccountManager2.getInstance().getAccount() != null
				&& AccountManager2.getInstance().getAccount().isGold()) {

			AccountManager2.getInstance().markVisited(getActivity(), link);
		}
		link.setVisited(true);
	}

	/**
	 * Endless adapter for pages after the first. fetchNextPage loads and filters a page into
	 * pendingLinks, and flushPending moves those links into the wrapped LinkCardAdapter's items.
	 */
	private class LinkListAdapter extends EndlessAdapter<LinkCardAdapter> {

		/**
		 * Staging list that is also the lock object shared with refresh() and flushPending. It
		 * must keep the same instance for that locking to hold.
		 */
		private List<Link> pendingLinks;

		/**
		 * Incremented by refresh so a page fetched before it is not added to pendingLinks.
		 */
		volatile int generation;

		/**
		 * The same LinkCardAdapter handed to the superclass constructor, fetched once through
		 * super.getWrappedAdapter().
		 */
		private LinkCardAdapter linkAdapter;
		/**
		 * Reloaded from SettingsStore at the start of each fetchNextPage, so filter changes apply
		 * to the next page.
		 */
		private List<String> hiddenSubreddits;
		private List<String> hiddenAuthors;
		private List<String> hiddenKeywords;

		/**
		 * Item clicks from the card adapter go to openLink, and item actions are ignored.
		 */
		public LinkListAdapter(Context context) {
			super(new LinkCardAdapter(SubredditFragment.this, subreddit, new MessageActionListener() {
				@Override
				public void onItemAction(int position) {
				}

				@Override
				public void onItemClick(int position) {
					openLink(position);
				}
			}));

			//the endless adapter wraps the link adapter
			pendingLinks = new ArrayList<>();
			linkAdapter = super.getWrappedAdapter();
		}

		/**
		 * Appends surviving links to pendingLinks instead of returning a list, and skips any link
		 * already in linkAdapter.items so overlapping pages add no duplicates. Subreddit and
		 * author names are lowercased before lookup, so the filter lists match only lowercase
		 * entries. Keywords match as substrings of the lowercased title: "cat" also hides
		 * "Concatenate". An exception stops the loop, but links already added stay in
		 * pendingLinks.
		 */
		private void filterLinks(List<Link> links, boolean ignoreSeen) {
			try {
				//get user preferences
				boolean hideNSFW = prefs.getBoolean("hide_nsfw_content", true) || AccountManager2.getInstance().isNsfwHidden();

				if(hideNSFW) {
					//filter read posts and nsfw posts
					for (Link link : links) {
						if (link.isOver18()
								|| (ignoreSeen && link.isVisited())
								|| linkAdapter.items.contains(link)) {
							continue;
						}

						//filter subreddits
						if (hiddenSubreddits != null
								&& hiddenSubreddits.size() > 0) {
							if (hiddenSubreddits.contains(link.getSubreddit().toLowerCase())) {
								continue;
							}
						}

						//filter authors
						if (hiddenAuthors != null
								&& hiddenAuthors.size() > 0) {
							if (hiddenAuthors.contains(link.getAuthor().toLowerCase())) {
								continue;
							}
						}

						// Links with a null or empty title skip the keyword check and are kept
						// unless an earlier rule removed them.
						if (hiddenKeywords != null
								&& hiddenKeywords.size() > 0
								&& link.getTitle() != null && link.getTitle().length() > 0) {
							boolean hide = false;
							for (String keyword : hiddenKeywords) {
								if (link.getTitle().toLowerCase().contains(keyword)) {
									hide = true;
									break;
								}
							}

							if (hide) {
								continue;
							}
						}

						pendingLinks.add(link);
					}

				} else {
					//filter read posts
					for (Link link : links) {
						if ((ignoreSeen && link.isVisited())
								|| linkAdapter.items.contains(link)) {
							continue;
						}

						//filter subreddits
						if (hiddenSubreddits != null
								&& hiddenSubreddits.size() > 0) {
							if (hiddenSubreddits.contains(link.getSubreddit().toLowerCase())) {
								continue;
							}
						}

						//filter authors
						if (hiddenAuthors != null
								&& hiddenAuthors.size() > 0) {
							if (hiddenAuthors.contains(link.getAuthor().toLowerCase())) {
								continue;
							}
						}

						if (hiddenKeywords != null
								&& hiddenKeywords.size() > 0
								&& link.getTitle() != null && link.getTitle().length() > 0) {
							boolean hide = false;
							for (String keyword : hiddenKeywords) {
								if (link.getTitle().toLowerCase().contains(keyword)) {
									hide = true;
									break;
								}
							}

							if (hide) {
								continue;
							}
						}

						pendingLinks.add(link);
					}
				}
			} catch(Exception e){
			}
		}

		@Override
		protected void flushPending() {
			synchronized (pendingLinks) {
				linkAdapter.items.addAll(pendingLinks);
				pendingLinks.clear();
			}
		}

		@Override
		protected boolean fetchNextPage() {
			int startGeneration = generation;
			//get filtered subreddits, authors and keywords from prefs for blocking links
			hiddenSubreddits = SettingsStore.getSubredditFilter(getActivity());
			hiddenAuthors = SettingsStore.getUsernameFilter(getActivity());
			hiddenKeywords = SettingsStore.getKeywordFilter(getActivity());

			// The last item's fullname becomes the paging cursor. With no items, lastLink stays
			// null and the request starts from the first page.
			int position = linkAdapter.getCount() - 1;
			Thing lastLink = null;
			if (position >= 0 && position < linkAdapter.getCount()) {
				lastLink = linkAdapter.getItem(position);
			}

			//make the api call to the reddit api
			List<Link> links = null;
			// Stays 25 only if prefs is null or the stored value fails to parse. Otherwise the
			// preference is used, defaulting to "50".
			int linkLimit = 25;

			try {
				//get link limit from settings
				if (prefs != null) {
					linkLimit = Integer.parseInt(prefs.getString("link_limit", "50"));
				}
			} catch (Exception e) {
			}


			try {
				// Sort and timespan come from SettingsStore under the keys "SORT_POSTS" and
				// "SORT_POSTS_TIMESPAN".
				links = RedditApi.getLinks(subreddit,
						SettingsStore.getSortOption(getActivity(), "SORT_POSTS"),
						SettingsStore.getSortOption(getActivity(), "SORT_POSTS_TIMESPAN"),
						lastLink != null ? lastLink.getFullname() : null,
						linkLimit);

			} catch (RedditException ex) {
				// On failure, links stays null. Each toast is posted through runOnUiThread, and
				// only token, rate-limit and bad-request errors produce one.
				try {
					//display a toast based on the exception type
					if (ex instanceof TokenException) {
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), getActivity().getString(R.string.token_exception), Toast.LENGTH_LONG).show();
								}
							});
						}
					} else if (ex instanceof RateLimitException) {
						if(getActivity() != null) {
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
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String detailedInfo = ex.getMessage();
									if (detailedInfo == null) {
										detailedInfo = "unknown";
									}
									Toast.makeText(getActivity(), SubredditFragment.this.getString(R.string.bad_request, detailedInfo), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch(Exception e) {
				}
			}

			// If refresh() ran during the fetch, the page belongs to the old list, so it is
			// dropped. Returning true keeps paging alive for the new list.
			synchronized (pendingLinks) {
				if (startGeneration != generation) {
					return true;
				}
				if (links != null) {
					//filter the loaded links into the pending links
					boolean ignoreSeen = prefs.getBoolean("ignore_read_posts", false);
					filterLinks(links, ignoreSeen);
					//if no links remained unfiltered due to ignoring seen links
					if (pendingLinks.size() == 0 && ignoreSeen) {
						filterLinks(links, false);
					}
				}
			}

			//stop loading more when the site returned a short page (filtered links don't end the list)
			if (links == null || links.size() < linkLimit) {
				return false;
			}
			return true;
		}

		@Override
		protected void showEndIndicator() {
			footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
			footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
			footerView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void showLoadingIndicator() {
			footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
			footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
			footerView.setVisibility(View.VISIBLE);
		}

		@Override
		public LinkCardAdapter getWrappedAdapter() {
			return linkAdapter;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		//clear listener
		callbacks = noOpCallbacks;
	}

	@Override
	public void onPause() {
		super.onPause();

		//save the first visible link of the list into shared preferences
		//so we can come back to the same position
		try {
			if (prefs.getBoolean("remember_subreddit_position", true)) {
				if (adapter != null && subreddit != null) {
					if (firstVisiblePosition > 1) {
						Thing firstVisible = adapter.linkAdapter.getItem(firstVisiblePosition);
						if (firstVisible != null) {
							SettingsStore.setLastLinkSeen(getActivity(), subreddit, firstVisible.getFullname());
						}
					} else {
						SettingsStore.removeLastLinkSeen(getActivity(), subreddit);
					}
				}
			}
		}catch (Exception e) {}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		rootView = v;

		if(footerView == null) {
		    footerView = LayoutInflater.from(getActivity()).inflate(R.layout.endless_list_footer_view, null, false);

            if(getActivity().getClass().equals(ActivitySubreddit.class)) {
                footerView.findViewById(R.id.end_of_list_indicator).setMinimumHeight(DisplayUtils.dpToPx(175));
            }
		}
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
               
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	callbacks = (SubredditCallbacks) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    if(getArguments() != null) {
		    if (getArguments().containsKey("SUBREDDIT")) {
			    subreddit = getArguments().getString("SUBREDDIT");
		    }
	    }

		setHasOptionsMenu(true);

	    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        View rootView = inflater.inflate(R.layout.fragment_subreddit, container, false);
        
        return rootView;
    }

	/**
	 * The position indexes the endless adapter. The link is marked visited before the host is
	 * told, then notifyDataSetChanged redraws it as read.
	 */
	public void openLink(int position) {
		if (callbacks != null) {
			Link link = (Link)adapter.getItem(position);
			if (link != null) {
				markLinkVisited(link);
				callbacks.onLinkSelected(link, subreddit);
				adapter.notifyDataSetChanged();
			}
		}
	}

    @Override
    public void refresh() {
		//clear the adapter of items and refresh
		if (adapter != null) {
			adapter.getWrappedAdapter().items.clear();
			synchronized (adapter.pendingLinks) {
				adapter.generation++;
				adapter.pendingLinks.clear();
			}
			adapter.notifyDataSetChanged();
		}
		new LinkLoadTask().execute();
    }

    /**
     * Loads the first page and replaces the adapter's items with it. It has no duplicate check,
     * since it overwrites the whole list.
     */
    private class LinkLoadTask extends AsyncTask<Void, Void, List<Link>> {

    	private String lastSeenLink = null;
    	private int linkLimit = 25;
    	/**
    	 * Size of the response before filtering; onPostExecute compares it to linkLimit to decide
    	 * whether the list has ended.
    	 */
    	private int rawLinkCount = 0;

    	private List<String> hiddenSubreddits;
		private List<String> hiddenAuthors;
		private List<String> hiddenKeywords;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

	        rootView.findViewById(R.id.empty_error).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);

	        //show refresh indicator while links are loading
	        swipeRefresh.setRefreshing(true);

	        //halt if the fragment is no longer added
	        if(!isAdded()){
		        cancel(true);
	        }


        }

	    /**
	     * The filter lists are read when the task is built, on the calling thread, rather than in
	     * doInBackground.
	     */
	    public LinkLoadTask() {
		    //get filtered subreddits, authors and keywords for blocking links
		    hiddenSubreddits = SettingsStore.getSubredditFilter(getActivity());
		    hiddenAuthors = SettingsStore.getUsernameFilter(getActivity());
		    hiddenKeywords = SettingsStore.getKeywordFilter(getActivity());

	    }

	    /**
	     * lastSeenLink is expected as "fullname,millis", the form onPostExecute splits on the
	     * comma.
	     */
	    public LinkLoadTask(String lastSeenLink) {
    		//get filtered subreddits, authors and keywords
		    hiddenSubreddits = SettingsStore.getSubredditFilter(getActivity());
		    hiddenAuthors = SettingsStore.getUsernameFilter(getActivity());
		    hiddenKeywords = SettingsStore.getKeywordFilter(getActivity());


		    this.lastSeenLink = lastSeenLink;
	    }

	    /**
	     * Returns a new list and uses the same rules as LinkListAdapter.filterLinks, except that
	     * it does not check for links already shown.
	     */
	    private List<Link> filterLinks(List<Link> inputLinks, boolean ignoreSeen) {
		    List<Link> filtered = new ArrayList<Link>();

		    try {
			    //get user preferences
			    boolean hideNSFW = prefs.getBoolean("hide_nsfw_content", true) || AccountManager2.getInstance().isNsfwHidden();

			    if(hideNSFW) {
				    //filter read posts and nsfw posts
				    for (Link link : inputLinks) {
					    if (link.isOver18() || (ignoreSeen && link.isVisited())) {
						    continue;
					    }

					    //filter subreddits
					    if (hiddenSubreddits != null
							    && hiddenSubreddits.size() > 0) {
						    if (hiddenSubreddits.contains(link.getSubreddit().toLowerCase())) {
							    continue;
						    }
					    }

					    //filter authors
					    if (hiddenAuthors != null
							    && hiddenAuthors.size() > 0) {
						    if (hiddenAuthors.contains(link.getAuthor().toLowerCase())) {
							    continue;
						    }
					    }

					    if (hiddenKeywords != null
							    && hiddenKeywords.size() > 0
							    && link.getTitle() != null && link.getTitle().length() > 0) {
						    boolean hide = false;
						    for (String keyword : hiddenKeywords) {
							    if (link.getTitle().toLowerCase().contains(keyword)) {
								    hide = true;
								    break;
							    }
						    }

						    if (hide) {
							    continue;
						    }
					    }

					    //add item
					    filtered.add(link);
				    }

			    } else {
				    //filter read posts
				    for (Link link : inputLinks) {
					    if (ignoreSeen && link.isVisited()) {
						    continue;
					    }

					    //filter subreddits
					    if (hiddenSubreddits != null
							    && hiddenSubreddits.size() > 0) {
						    if (hiddenSubreddits.contains(link.getSubreddit().toLowerCase())) {
							    continue;
						    }
					    }

					    //filter authors
					    if (hiddenAuthors != null
							    && hiddenAuthors.size() > 0) {
						    if (hiddenAuthors.contains(link.getAuthor().toLowerCase())) {
							    continue;
						    }
					    }

					    if (hiddenKeywords != null
							    && hiddenKeywords.size() > 0
							    && link.getTitle() != null && link.getTitle().length() > 0) {
						    boolean hide = false;
						    for (String keyword : hiddenKeywords) {
							    if (link.getTitle().toLowerCase().contains(keyword)) {
								    hide = true;
								    break;
							    }
						    }

						    if (hide) {
							    continue;
						    }
					    }

					    //add item
					    filtered.add(link);
				    }
			    }
		    } catch(Exception e){
		    }

		    return filtered;
	    }

        @Override
        protected List<Link> doInBackground(Void... params) {

			if(!isAdded() || isCancelled()) {
	            return null;
            }

			//make the api call to the reddit api
            List<Link> links = null;

		    try {
			    //get link limit from settings
			    if (prefs != null) {
				    linkLimit = Integer.parseInt(prefs.getString("link_limit", "50"));
			    }
		    } catch(Exception e) {}

			try {
                links = RedditApi.getLinks(subreddit,
						SettingsStore.getSortOption(getActivity(), "SORT_POSTS"),
						SettingsStore.getSortOption(getActivity(), "SORT_POSTS_TIMESPAN"),
						null,
						linkLimit);

            } catch (RedditException ex) {
	        	try {
					//display a toast based on the exception type
					if (ex instanceof TokenException) {
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), getActivity().getString(R.string.token_exception), Toast.LENGTH_LONG).show();

								}
							});
						}
					} else if (ex instanceof RateLimitException) {
						if(getActivity() != null) {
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
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										String detailedInfo = ex.getMessage();
										if (detailedInfo == null) {
											detailedInfo = "unknown";
										}
										Toast.makeText(getActivity(), getString(R.string.bad_request, detailedInfo), Toast.LENGTH_SHORT).show();
									} catch(Exception e) {
									}
								}
							});
						}
					}
				} catch(Exception e) {
				}
            }


            // Uses the same fallback as paging: if ignoring read posts removes every link, the
            // page is filtered again with read posts kept.
            if(links != null) {
					rawLinkCount = links.size();
					boolean ignoreSeen = prefs.getBoolean("ignore_read_posts", false);
	                List<Link> filtered = filterLinks(links, ignoreSeen);
					//if no links remained unfiltered due to ignoring seen links
					if(filtered.size() == 0 && ignoreSeen) {
						filtered = filterLinks(links, false);
					}
					return filtered;
            }

            return null;
        }
        
        @Override
        protected void onPostExecute(List<Link> result) {
            if(isAdded()) {
            	try {
					//hide the refresh indicator now that loading is done
					if (swipeRefresh.isRefreshing()) {
						swipeRefresh.setRefreshing(false);
					}

					if (result == null) {
						result = new ArrayList<>();
						rootView.findViewById(R.id.empty_error).setVisibility(View.VISIBLE);
					} else if (result.size() == 0) {
						rootView.findViewById(R.id.empty_error).setVisibility(View.VISIBLE);
					} else if (rawLinkCount < linkLimit) {
						//show the end of the list indicator
						footerView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
						footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.VISIBLE);
					} else {
						//hide the end of the list indicator
						footerView.findViewById(R.id.end_of_list_indicator).setVisibility(View.GONE);
						footerView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
					}

					// The items are replaced outright; links staged in pendingLinks are not
					// touched here.
					adapter.linkAdapter.items.clear();
					adapter.linkAdapter.items.addAll(result);
					adapter.notifyDataSetChanged();

					// A link saved 20 minutes earlier (1,200,000 ms, under 3,600,000) is looked up
					// by fullname, and the view jumps to it. The ListView places it 125dp from the
					// top, while the grid uses a plain selection.
					if (lastSeenLink != null) {
						//split the lastSeenLink into the link name and time seen
						String[] lastSeen = lastSeenLink.split(",");
						if (lastSeen.length == 2) {
							String linkName = lastSeen[0];
							long timeSeen = Long.parseLong(lastSeen[1]);
							//if the link was recorded as seen within the last hour, jump back to it

							if (System.currentTimeMillis() - timeSeen < 3600000) {
								for (int i = 0; i < result.size(); i++) {
									if (result.get(i).getFullname().equals(linkName)) {
										//jump to this link
										if (useStaggeredGrid) {
											listView.setSelection(i);
										} else {
											((ListView) listView).setSelectionFromTop(i, DisplayUtils.dpToPx(125));
										}
										break;
									}
								}
							}
						}
					}
				} catch(Exception e) {
					rootView.findViewById(R.id.empty_error).setVisibility(View.VISIBLE);
				}
	        }
        }
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
	    //set up the list view

		theme = prefs.getString("THEME", "Light");
		subredditStyle = prefs.getString("subreddit_style", "show_header");

	    //setup the reddit status button to open the reddit status page
	    Button btnRedditStatus = (Button)rootView.findViewById(R.id.btn_reddit_status);
	    btnRedditStatus.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    IntentUtils.openUrl(getActivity(), "https://www.redditstatus.com/");
		    }
	    });

	    //set the adapter for the list of links if one does not exists
	    if (adapter == null) {
		    adapter = new LinkListAdapter(getActivity());
	    }

	    //get reference to the list view
	    listView = (ListView)rootView.findViewById(R.id.list_view);
	    if(listView == null) {
	    	//no list view in this layout, so use the staggered grid view
		    useStaggeredGrid = true;

	        // Reached only when the layout has no list_view; the grid_view is used instead.
	        listView = (StaggeredGridView)rootView.findViewById(R.id.grid_view);
	    }
	    
	    swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
	    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	            //update the links when swipe refresh is triggered
	            refresh();
	        }
	    });
	    
	    //set the color schemes
	    swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2);

	    //if the list view exists, set and configure it
	    if(listView != null) {
	    	if(useStaggeredGrid) {

				try {
					// The column count is set only for a one-column preference in portrait. In
					// every other case the grid keeps its own column count. A failed cast to
					// StaggeredGridView falls back to the ListView path.
					int cols = Integer.parseInt(prefs.getString("card_layout_columns", "2"));
					if(cols == 1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						((StaggeredGridView) listView).setColumnCount(cols);
					}
					((StaggeredGridView) listView).addFooterView(footerView);
				} catch(ClassCastException e) {
					useStaggeredGrid = false;
				    ((ListView)listView).addFooterView(footerView);
				}

	    	} else {
			    ((ListView) listView).addFooterView(footerView);
		    }

	    	//set the adapter
		    listView.setAdapter(adapter);
		    
		    //set the empty view
		    View emptyErrorView = rootView.findViewById(android.R.id.empty);
			listView.setEmptyView(emptyErrorView);

		    //set the item click listener
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				    if(view == footerView) {
					    //the footer was tapped, so load more links
					    if(adapter != null) {
							footerView.setVisibility(View.GONE);
						    adapter.loadPage(adapter.getPage());
					    }
				    } else {
					    openLink(position);
				    }


			    }
		    });

			// The top bar counts as visible in ActivityRedditNow, or in any activity while in
			// portrait.
			boolean topBarVisible = false;
			if(getActivity() != null && getActivity().getClass() == ActivityRedditNow.class) {
				topBarVisible = true;
			} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				topBarVisible = true;
			}

			// Top padding is the action bar height plus, when the bar is visible, the status bar
			// height, plus 10dp for the grid or 5dp for the list. The same value becomes
			// ScrollTracker's topOffset, the exact top a first child has when the list sits at its
			// start.
			int top = 0;
			TypedValue tv = new TypedValue();
			if(getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				top = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

				//if the top bar is visible, start the list a bit lower to accommodate it.
				if(topBarVisible) {
					top += DisplayUtils.getStatusBarHeight(getActivity());
					//if a staggered grid view is used the padding is increased
					if(useStaggeredGrid) {
						top += DisplayUtils.dpToPx(10);
					} else {
						top += DisplayUtils.dpToPx(5);
					}
				} else {
					//if a staggered grid view is used the padding is increased

					if(useStaggeredGrid) {
						//small amount of padding
						top += DisplayUtils.dpToPx(10);
					} else{
						//small amount of padding
						top += DisplayUtils.dpToPx(5);
					}
				}

				//set the padding
				listView.setPadding(DisplayUtils.dpToPx(5), top, 0, 0);

				//also move the swipe refresh progress bar out of the way
				swipeRefresh.setProgressViewOffset(false, 0, DisplayUtils.dpToPx(15) + top);
			} else {
				//fall back to 5dp when actionBarSize is not found
				top = DisplayUtils.dpToPx(5);
				// Without an action bar size, the list gets 5dp padding on the left, top and
				// right.
				listView.setPadding(DisplayUtils.dpToPx(5), top, DisplayUtils.dpToPx(5), 0);
			}

			//set the listener for scroll events
		    listView.setOnScrollListener(new ScrollTracker(top));

		    // Looked up in both branches so it can be hidden, or later faded by updateBannerAlpha.
		    bannerContainer = rootView.findViewById(R.id.subreddit_banner_container);

			//load the subreddit banner if the header is shown
			if (!theme.equals("Black") && subredditStyle.equals("show_header")) {

				bannerImage = (ImageView) rootView.findViewById(R.id.subreddit_banner);
				fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

				//get the banner cache
				bannerCache = HeaderImageCache.getInstance(getActivity());

				//if the banner cache is loaded, and the subreddit is not a default subreddit, load the image
				if (bannerCache != null
						&& !(subreddit.equalsIgnoreCase("frontpage")
						|| subreddit.equalsIgnoreCase("all")
						|| subreddit.equalsIgnoreCase("popular"))) {

					//attempt to load the banner from the cache
					Bitmap banner = bannerCache.getBanner(subreddit);

					if (banner != null) {
						//show the banner
						showBanner(banner, false);
					} else {
						// A subreddit already marked as bannerless is not fetched again.
						boolean noBanner = bannerCache.hasNoBanner(subreddit);
						//if the subreddit was unchecked, see if it has one
						if (!noBanner) {
							//load the subreddit banner async
							new BannerLoadTask(subreddit).execute();
						}
					}
				}
			} else {
				//hide the banner container if the theme is black or the header is not shown
				bannerContainer.setVisibility(View.GONE);
			}
		}
	    
	    //if that adapter has no links, load the links
	    if(adapter.linkAdapter.isEmpty()) {

			// May be null, in which case LinkLoadTask skips the position restore.
			String lastSeen = SettingsStore.getLastLinkSeen(getActivity(), subreddit);
		    new LinkLoadTask(lastSeen).execute();
	    }
    } 

	/**
	 * Tracks a middle child as an anchor. The change in its top between scroll events is the
	 * distance reported to the host and used for banner fading.
	 */
	public class ScrollTracker implements AbsListView.OnScrollListener {
		private int lastFirstVisible = -1;
		private int topOffset;

		private View anchorView;
		private int anchorTop, anchorPosition;

		public ScrollTracker(int top) {
			topOffset = top;
		}

		/**
		 * Returns the child at the middle index; with 7 children that is index 3.
		 */
		private View getMiddleChild(AbsListView listView) {
			return listView.getChildAt(listView.getChildCount() / 2);
		}

		/**
		 * With no children the anchor stays unchanged, so it can remain null until rows appear.
		 */
		private void saveAnchor(AbsListView listView){
			if (listView.getChildCount() > 0) {
				anchorView = getMiddleChild(listView);
				anchorTop = anchorView.getTop();
				anchorPosition = listView.getPositionForView(anchorView);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView listView, int state) {
			if (state == SCROLL_STATE_TOUCH_SCROLL || state == SCROLL_STATE_FLING) {
				if (anchorView == null) {
					saveAnchor(listView);
				}
			}
		}

		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			if (listView != null) {
				if (visibleItemCount > 1) {
					firstVisiblePosition = firstVisibleItem + 1;
				} else {
					firstVisiblePosition = firstVisibleItem;
				}

				// Swipe refresh is enabled only when item 0's top equals topOffset exactly, so the
				// gesture works only at the very top of the list.
				boolean topCardVisible = false;
				if (listView.getChildCount() > 0 ) {
					boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
					boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == topOffset;
					topCardVisible = firstItemVisible && topOfFirstItemVisible;
				}
				swipeRefresh.setEnabled(topCardVisible);

				// If the anchor is not set, need to find an appropriate item
				// to set it to.
				if (anchorView == null) {
					saveAnchor(listView);
				} else {
					// If the anchor view is still a descendant of the list view
					// at the same position, report the distance it moved.
					boolean anchorIsAttached = anchorView.getParent() == listView;
					boolean anchorIsStillSame = anchorIsAttached
							&& listView.getPositionForView(anchorView) == anchorPosition;

					if (anchorIsStillSame) {
						// Positive when content moves down, toward the start of the list. The
						// anchor is saved again after reporting, so each event gives only the
						// change since the last one.
						float dy = anchorView.getTop() - anchorTop;

						callbacks.onScrolled(dy);
						if (!theme.equals("Black") && subredditStyle.equals("show_header")) {
							updateBannerAlpha(dy);
						}

						saveAnchor(listView);
					} else {
						anchorView = null;
					}
				}
			}


			// The header reacts only to one-item steps: 3 to 4 hides it and 4 to 3 shows it, while
			// larger jumps leave it alone.
			if (lastFirstVisible != -1) {
				if (lastFirstVisible < firstVisibleItem && (firstVisibleItem - 1) == lastFirstVisible ) {
					callbacks.setHeaderVisible(false);
				}

				if (lastFirstVisible > firstVisibleItem && (firstVisibleItem + 1) == lastFirstVisible) {
					callbacks.setHeaderVisible(true);
				}
			}
			lastFirstVisible = firstVisibleItem;
		}
	}

	/**
	 * Each pixel of movement changes alpha by 2/255. For example, dy = 51 adds 0.4 and dy = -25.5
	 * takes away 0.2, clamped to the range 0 to 1. The container becomes GONE at alpha 0 and
	 * VISIBLE again as soon as alpha rises.
	 */
	public void updateBannerAlpha(float dy) {
		if (dy > 0) {
			float alpha = bannerContainer.getAlpha() + (2 * dy)/255;
			alpha = Math.min(1f, alpha);

			bannerContainer.setAlpha(alpha);

			if (bannerContainer.getAlpha() > 0f && bannerContainer.getVisibility() == View.GONE) {
				bannerContainer.setVisibility(View.VISIBLE);
			}

		} else if (dy < 0) {

			float alpha = bannerContainer.getAlpha() - Math.abs(2 * dy)/255;
			alpha = Math.max(0f, alpha);

			bannerContainer.setAlpha(alpha);

			if (bannerContainer.getAlpha() == 0f && bannerContainer.getVisibility() == View.VISIBLE) {
				bannerContainer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing when belowThreshold is true. Otherwise the current image fades out, the new
	 * bitmap is set when that animation ends, and then it fades in. A new listener replaces the
	 * old one on each call.
	 */
	public void showBanner(final Bitmap bitmap, boolean belowThreshold) {
		//fade the old banner out, then set the new banner and fade it in
		if (!belowThreshold) {
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					bannerImage.setImageBitmap(bitmap);

					fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					bannerImage.startAnimation(fadeInAnimation);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			bannerImage.startAnimation(fadeOutAnimation);
		}
	}
	
	/**
	 * Passes the link to the wrapped LinkCardAdapter's updateItem; a null link or a missing
	 * adapter is ignored.
	 */
	public void addLink(Link link) {
		if (adapter != null && link != null) {
			adapter.getWrappedAdapter().updateItem(link);
		}
	}
	
	/**
	 * Ignored before onActivityCreated has found the list view.
	 */
	public void scrollToTop() {
		if(listView != null) {
			listView.smoothScrollToPosition(0);
		}
	}

	@Override
    public void onDestroyView(){
        super.onDestroyView();
    }
}
