package reddit.model;

import android.os.AsyncTask;

import org.json.simple.JSONObject;

import app.api.AccountManager2;
import app.api.RedditApi;

/**
 * Base for parsed models. It holds the raw data plus kind, id and name. Subclass constructors call
 * setData before anything else, because their getString helpers read getData().
 */
public abstract class Thing
{

    private JSONObject data;

    private String id;

    private String kind;

    private String name;

    public JSONObject getData()
    {
        return data;
    }

    public String getName2()
    {
        return name;
    }

    public String getId()
    {
        return this.id;
    }

    public String getKind()
    {
        return this.kind;
    }

    public void setData(JSONObject data)
    {
        this.data = data;
    }

    public void setName2(String name)
    {
        this.name = name;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setKind(String kind)
    {
        this.kind = kind;
    }

    /**
     * Calls RedditApi.postAction off the main thread. onPreExecute cancels the task for guests,
     * and the guest check is repeated in the background step, so the call is never made while
     * isLoggedOut() is true at that point.
     */
    public static class OneArgTask extends AsyncTask<Void, Void, Void>
    {

        private String value;

        public OneArgTask(String value)
        {
            this.value = value;
        }

        protected Void runInBackground(Void... params)
        {
            if (!AccountManager2.getInstance().isLoggedOut())
                RedditApi.postAction(value);
            return null;
        }

        protected Void doInBackground(Void... params)
        {
            return runInBackground(params);
        }

        public void onPreExecute()
        {
            if (AccountManager2.getInstance().isLoggedOut())
                cancel(true);
        }
    }

    /**
     * Same guest gating as OneArgTask, but calls RedditApi.sendAction.
     */
    public static class StringTask extends AsyncTask<Void, Void, Void>
    {

        private String value;

        public StringTask(String value)
        {
            this.value = value;
        }

        protected Void runInBackground(Void... params)
        {
            if (!AccountManager2.getInstance().isLoggedOut())
                RedditApi.sendAction(value);
            return null;
        }

        protected Void doInBackground(Void... params)
        {
            return runInBackground(params);
        }

        public void onPreExecute()
        {
            if (AccountManager2.getInstance().isLoggedOut())
                cancel(true);
        }
    }

    /**
     * Same guest gating, passing both strings to RedditApi.post in constructor order.
     */
    public static class TwoArgTask extends AsyncTask<Void, Void, Void>
    {

        private String first;

        private String second;

        public TwoArgTask(String first, String second)
        {
            this.first = first;
            this.second = second;
        }

        protected Void runInBackground(Void... params)
        {
            if (!AccountManager2.getInstance().isLoggedOut())
                RedditApi.post(first, second);
            return null;
        }

        protected Void doInBackground(Void... params)
        {
            return runInBackground(params);
        }

        public void onPreExecute()
        {
            if (AccountManager2.getInstance().isLoggedOut())
                cancel(true);
        }
    }

}
