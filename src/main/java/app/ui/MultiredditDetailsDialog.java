/*
 * Shows a read-only list of subreddit names; tapping one opens ActivitySubreddit with that name in
 * the "subreddit" extra. The caller fills the shared list through addSubreddits.
 * onSaveInstanceState copies the list into the Bundle, and onCreateDialog restores it only when
 * the list is still empty, so a re-created dialog shows the same names without doubling them.
 * onDismiss clears the list, and only the Done button closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;

import java.util.ArrayList;
import java.util.List;

public class MultiredditDetailsDialog extends DialogFragment {

	private SubredditListAdapter subredditAdapter;
	/**
	 * getItem casts each entry to String, and onSaveInstanceState copies the entries into a String
	 * list, so only names belong here.
	 */
	private List subreddits = new ArrayList();

	private ListView listView;
	private View dialogView;

	/**
	 * Takes no arguments; the rows come only from addSubreddits or from saved state.
	 */
	public static MultiredditDetailsDialog newInstance(){
		return new MultiredditDetailsDialog();
	}

	private class SubredditListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private SubredditListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return subreddits.size();
		}

		@Override
		public String getItem(int position) {
			return (String) subreddits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_row_single_textview, parent, false);
			}

			TextView textView = convertView.findViewById(R.id.textView);

			textView.setText(getItem(position));

			return convertView;
		}
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			ArrayList<String> saved = savedInstanceState.getStringArrayList("subreddits");
			// If addSubreddits already filled the list before re-creation, the saved copy is
			// skipped, so three names never turn into six.
			if (saved != null && subreddits.isEmpty()) {
				subreddits.addAll(saved);
			}
		}

		dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_multireddit_details, null);
		listView = dialogView.findViewById(R.id.list);

		subredditAdapter = new SubredditListAdapter(getActivity());
		listView.setAdapter(subredditAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ActivitySubreddit.class);
				// The row's name is passed under the "subreddit" key.
				intent.putExtra("subreddit", subredditAdapter.getItem(position));
				startActivity(intent);
			}
		});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setView(dialogView);
		// Not cancelable, so back presses and outside taps leave it open.
		dialogBuilder.setCancelable(false);

		return dialogBuilder
				.setPositiveButton(getString(R.string.done),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dismiss();
							}
						})
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A new ArrayList is made because the Bundle needs an ArrayList, and the copy is a
		// snapshot of the list at save time.
		outState.putStringArrayList("subreddits", new ArrayList<String>(subreddits));
	}

	public void addSubreddits(List subs) {
		this.subreddits.addAll(subs);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Emptying the list on dismiss means a later show starts from nothing unless names are
		// added again.
		subreddits.clear();
	}
}
