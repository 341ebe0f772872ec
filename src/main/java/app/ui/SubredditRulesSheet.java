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

/**
 * Bottom sheet that fetches and lists the rules of the subreddit passed in the "SUBREDDIT"
 * argument.
 */
public class SubredditRulesSheet extends BottomSheetDialogFragment {

	// subreddit
	private String subreddit;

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
		f.z1(args);
		return f;
	}

	@Override
	public void H0() {
		super.H0();
	}

	@Override
	public void O0() {
		super.O0();
	}

	@Override
	public void P0() {
		super.P0();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;
	}

	@Override
	public void m0(Bundle savedInstanceState) {
		// Relies on rootView having been set in onViewCreated. If this runs first, the lookups
		// below hit a null view.
		super.m0(savedInstanceState);

		progressBar = rootView.findViewById(R.id.progress_bar);
		errorText = rootView.findViewById(R.id.error_text);
		recyclerView = rootView.findViewById(R.id.recycler_view);

		// Each call starts a new fetch. The result is applied on the main thread in onPostExecute.
		new RulesLoadTask(subreddit).execute();

	}

	@Override
	public void s0(Bundle savedInstanceState) {
		super.s0(savedInstanceState);
		if (q() != null && q().containsKey("SUBREDDIT")) {
			subreddit = q().getString("SUBREDDIT");
		}

		if (subreddit == null) {
			// A missing or null "SUBREDDIT" argument leads to S1() here, so no fetch is made for a
			// null name.
			S1();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_subreddit_rules, container, false);
	}

	private class RulesLoadTask extends AsyncTask<Void, Void, ad.a_2> {

		String subreddit;

		private RulesLoadTask(String subreddit) {
			this.subreddit = subreddit;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected ad.a_2 doInBackground(Void... params) {
			return RedditApi.getSubredditRules(subreddit);
		}

		@Override
		protected void onPostExecute(ad.a_2 result) {
			showRules(result);
		}

		protected void showRules(ad.a_2 rules) {
			progressBar.setVisibility(View.GONE);
			// A null result and an empty list both end in the error text. The layout manager and
			// adapter are only set when there are rules to show.
			if (rules == null || rules.size() <= 0) {
				errorText.setVisibility(View.VISIBLE);
			} else {
				recyclerView.setLayoutManager(new LinearLayoutManager(l(), LinearLayoutManager.VERTICAL, false));

				RulesAdapter rulesAdapter = new RulesAdapter(rules);
				recyclerView.setAdapter(rulesAdapter);
				recyclerView.setClickable(false);
			}
		}
	}
}
