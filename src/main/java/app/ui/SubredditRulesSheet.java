/*
 * Fetches and displays the rules of one subreddit in a bottom sheet. onCreate reads the
 * "SUBREDDIT" argument, onCreateView inflates the layout, and onViewCreated keeps the root view.
 * onActivityCreated then finds the progress bar, error text and RecyclerView and starts
 * RulesLoadTask. The task calls RedditApi.getSubredditRules off the main thread and either fills
 * the list through RulesAdapter or reveals the error text.
 */
package app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elneren.apps.reddit_now.R;

import app.adapter.RulesAdapter;
import app.api.RedditApi;
import org.json.simple.JSONArray;

public class SubredditRulesSheet extends BottomSheetDialogFragment {

	// subreddit
	private String subreddit;

	/**
	 * Set in onViewCreated and read in onActivityCreated, which runs after it, so the view lookups
	 * find the inflated layout.
	 */
	private View rootView;
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private TextView errorText;

	/*
	 * @subreddit - the name of the subreddit to get the rules
	 */
	public static SubredditRulesSheet newInstance(String subreddit) {
		SubredditRulesSheet f = new SubredditRulesSheet();
		Bundle args = new Bundle();
		args.putString("SUBREDDIT", subreddit);
		f.setArguments(args);
		return f;
	}

	/**
	 * This and the next two lifecycle overrides only call super.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		progressBar = rootView.findViewById(R.id.progress_bar);
		errorText = rootView.findViewById(R.id.error_text);
		recyclerView = rootView.findViewById(R.id.recycler_view);

		// Runs each time onActivityCreated does, so a re-created sheet fetches the rules again.
		new RulesLoadTask(subreddit).execute();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("SUBREDDIT")) {
			subreddit = getArguments().getString("SUBREDDIT");
		}

		if (subreddit == null) {
			// A missing or null "SUBREDDIT" argument leads to dismiss() here, so no fetch is made for a
			// null name.
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_subreddit_rules, container, false);
	}

	private class RulesLoadTask extends AsyncTask<Void, Void, JSONArray> {

		/**
		 * The task keeps its own copy of the name, taken when it was constructed.
		 */
		String subreddit;

		private RulesLoadTask(String subreddit) {
			this.subreddit = subreddit;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			return RedditApi.getSubredditRules(subreddit);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			showRules(result);
		}

		protected void showRules(JSONArray rules) {
			// The spinner is hidden whether or not rules arrived.
			progressBar.setVisibility(View.GONE);
			// A null result and an empty array both show the error text, so a subreddit that
			// returns no rules looks the same as one whose fetch returned null.
			if (rules == null || rules.size() <= 0) {
				errorText.setVisibility(View.VISIBLE);
			} else {
				// The layout manager is attached only on this branch; the list stays empty
				// otherwise.
				recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

				RulesAdapter rulesAdapter = new RulesAdapter(rules);
				recyclerView.setAdapter(rulesAdapter);
				// Rows are not clickable; the sheet only displays the rules.
				recyclerView.setClickable(false);
			}
		}
	}
}
