package task;

import android.content.Context;
import android.os.AsyncTask;

import app.api.RedditApi;
import app.resources.SettingsStore;

/**
 * Loads one of the current account's multireddits by name. The result is its MultiredditModel,
 * or null when it does not exist (or can't be loaded).
 */
public class MultiredditLoadTask extends AsyncTask<Void, Void, Object> {

    protected final Context context;
    protected final String name;

    public MultiredditLoadTask(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @Override
    protected Object doInBackground(Void... params) {
        String username = SettingsStore.getCurrentAccount(context);
        if (username == null) {
            return null;
        }
        return RedditApi.getMultireddit("/user/" + username + "/m/" + name);
    }
}
