package app.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import app.api.RedditApi;

/**
 * Deletes the user's own post or comment, given by its full name, in the background. The result
 * tells whether reddit took the request; subclasses show progress and apply the result.
 */
public abstract class ActionTask extends AsyncTask<Void, Void, Boolean> {

    protected final String fullname;
    protected final Activity activity;

    public ActionTask(String fullname, Activity activity) {
        this.fullname = fullname;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return RedditApi.delete(fullname);
    }
}
