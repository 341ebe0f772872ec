/*
 * Lets the user add subreddits to and remove subreddits from one multireddit, showing the current
 * names in a list backed by the shared subreddits field. Typing a name (with autocomplete
 * suggestions) and pressing add starts AddSubredditTask. Tapping a row asks for confirmation and
 * then starts RemoveSubredditTask. Each task calls RedditApi on a background thread with a path
 * built from the logged-in username and the multipath argument. It changes the list and refreshes
 * the adapter only when the call returns a non-null result. Names passed to addSubreddits before
 * the dialog is built appear when the adapter first reads the list, and onDismiss empties the list
 * again.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elneren.apps.reddit_now.R;

import java.util.ArrayList;
import java.util.List;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.reddit.SubredditNames;
import org.json.simple.JSONObject;

public class EditMultiredditDialog extends DialogFragment {

	/**
	 * Created in onCreateDialog; both task classes call it from onPostExecute, so they rely on the
	 * dialog having been built first.
	 */
	public SubredditAdapter subredditAdapter;
	/**
	 * Raw list shared by the dialog and its adapter; getItem casts every entry to String, so only
	 * names may be stored here.
	 */
	private List subreddits = new ArrayList();
	private ListView listView;
	private View dialogView;
	private Button addButton;

	/**
	 * Multireddit name from the "multipath" argument; the tasks insert it into
	 * "/user/<username>/m/<multipath>".
	 */
	private String multipath;

	/**
	 * The name travels in the arguments Bundle so a re-created fragment can read it again in
	 * onCreateDialog.
	 */
	public static EditMultiredditDialog newInstance(String multipath) {

		EditMultiredditDialog dialog = new EditMultiredditDialog();
		Bundle args = new Bundle();
		args.putString("multipath", multipath);
		dialog.setArguments(args);
		return dialog;
	}

	private class SubredditAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**
		 * Skips duplicates by equals, so two successful adds of "pics" leave one row, while "Pics"
		 * and "pics" are kept as two.
		 */
		private void addItem(String subreddit) {
			if (!subreddits.contains(subreddit)) {
				subreddits.add(subreddit);
			}
		}

		/**
		 * Removes the first equal entry and does nothing when the name is absent.
		 */
		private void removeItem(String subreddit) {
			if (subreddits.contains(subreddit)) {
				subreddits.remove(subreddit);
			}
		}

		private SubredditAdapter(Context context) {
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
			// Ids are positions, so after a removal every later row's id drops by one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when the ListView offers one and inflates only when
			// convertView is null.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_row_single_textview, parent, false);
			}

			TextView textView = convertView.findViewById(R.id.textView);
			textView.setText(getItem(position));

			return convertView;
		}
	}

	/**
	 * The position is turned into a name only when Yes is pressed, and the row leaves the list
	 * later, in RemoveSubredditTask, once the server call returns non-null.
	 */
	private void confirmRemove(int position) {
		new android.app.AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.remove_subreddit_from_multireddit_title))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String s = subredditAdapter.getItem(position);
						if(s != null){
							new RemoveSubredditTask(getActivity(), multipath, s).execute();
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {

		// When the argument is missing, multipath stays null.
		if (getArguments() != null && getArguments().containsKey("multipath")) {
			multipath = getArguments().getString("multipath");
		}

		// Inflated without a parent because the AlertDialog built below hosts the view.
		dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_create_multireddit, null);
		listView = dialogView.findViewById(R.id.list);

		subredditAdapter = new SubredditAdapter(getActivity());
		listView.setAdapter(subredditAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				confirmRemove(position);
			}
		});

		// Suggestions come from SubredditNames.subreddits, but any typed text can still be
		// submitted.
		final ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, SubredditNames.subreddits);

		//add subreddits
		final AutoCompleteTextView textView = dialogView.findViewById(R.id.subreddit_name);
		textView.setAdapter(autoCompleteAdapter);

		addButton = dialogView.findViewById(R.id.button_add_subreddit);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Trimming turns " pics " into "pics"; input of only spaces becomes empty and
				// triggers the toast instead of a request.
				String subreddit = textView.getText().toString().trim();

				if (subreddit.length() > 0) {
					new AddSubredditTask(getActivity(), multipath, subreddit).execute();
					// The field is cleared as soon as the request starts; the row itself appears
					// only after a successful result.
					textView.setText("");
				} else {
					Toast.makeText(getActivity(), getString(R.string.type_a_subreddit_prompt), Toast.LENGTH_LONG).show();
				}

			}
		});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setView(dialogView);
		dialogBuilder.setTitle(getString(R.string.edit_multireddit));
		// Back presses and outside taps do not close the dialog; only the Done button does.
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

	/**
	 * Appends every entry as given, without the duplicate check that addItem applies.
	 */
	public void addSubreddits(List subs) {
		this.subreddits.addAll(subs);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Emptying the shared list makes a reused instance start with no names.
		subreddits.clear();
	}

	/**
	 * Shows a progress dialog, calls the add endpoint off the main thread, then updates the list
	 * or shows an error on the main thread.
	 */
	public class AddSubredditTask extends AsyncTask<Void, Void, JSONObject> {

		private Context context;
		private String multipath;

		private ProgressDialog progressDialog;
		private String subreddit;

		public AddSubredditTask(Context context, String multipath, String subreddit) {
			this.context = context;
			this.progressDialog = new ProgressDialog(this.context);
			this.multipath = multipath;
			this.subreddit = subreddit;
		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage(context.getString(R.string.adding_subreddit));
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// When logged out, the login toast is posted to the main looper and null is returned,
			// so onAddResult then also shows the generic error toast.
			if (AccountManager2.getInstance().isLoggedOut()) {
				// toasts must be shown from the main thread
				new Handler(Looper.getMainLooper()).post(() ->
						Toast.makeText(context, "Login to add a subreddit to this multireddit", Toast.LENGTH_LONG).show());
				return null;
			} else {
				String userName = AccountManager2.getInstance().getUsername();
				// A null username also yields null, which ends in the error toast.
				if (userName == null) return null;
				// For username "someuser" and multipath "news", this builds
				// "/user/someuser/m/news".
				String multi_path = "/user/" + userName + "/m/" + multipath;
				return RedditApi.addSubredditToMultireddit(multi_path, subreddit);
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			onAddResult(result);
		}

		protected void onAddResult(JSONObject result) {
			// Any exception from dismissing the progress dialog is ignored so the list update
			// below still runs.
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}

			// Only nullness is checked; the contents of the returned JSONObject are not inspected.
			if (result != null) {
				subredditAdapter.addItem(subreddit);
				subredditAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Mirrors AddSubredditTask for removal, with its own progress message and login toast.
	 */
	public class RemoveSubredditTask extends AsyncTask<Void, Void, JSONObject> {

		private Context context;
		private String multipath;

		private ProgressDialog progressDialog;
		private String subreddit;

		public RemoveSubredditTask(Context context, String multipath, String subreddit) {
			this.context = context;
			this.progressDialog = new ProgressDialog(this.context);
			this.multipath = multipath;
			this.subreddit = subreddit;
		}

		@Override
		public void onPreExecute() {
			progressDialog.setMessage(context.getString(R.string.removing_subreddit));
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			if (AccountManager2.getInstance().isLoggedOut()) {
				// toasts must be shown from the main thread
				new Handler(Looper.getMainLooper()).post(() ->
						Toast.makeText(context, "Login to remove a subreddit from this multireddit", Toast.LENGTH_LONG).show());
				return null;
			} else {
				String userName = AccountManager2.getInstance().getUsername();
				if (userName == null) return null;
				// Uses the enclosing dialog's multipath, which is the same value confirmRemove
				// passed to this task.
				String multi_path = "/user/" + userName + "/m/" + EditMultiredditDialog.this.multipath;
				return RedditApi.removeSubredditFromMultireddit(multi_path, subreddit);
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			updateUi(result);
		}

		protected void updateUi(JSONObject result) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}

			// The list only drops the subreddit when the request returned a result.
			if (result != null) {
				subredditAdapter.removeItem(subreddit);
				subredditAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
			}

		}
	}
}
