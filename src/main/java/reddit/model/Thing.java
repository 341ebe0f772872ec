/*
 * Base model for API objects that keeps the raw JSONObject plus id, kind and fullname, which
 * subclass constructors fill through the setters. Three nested AsyncTask subclasses send save,
 * unsave and report calls through RedditApi off the main thread. Each one checks AccountManager2's
 * logged-out state both in onPreExecute and in its background step.
 */
package reddit.model;

import android.os.AsyncTask;

import org.json.simple.JSONObject;

import app.api.AccountManager2;
import app.api.RedditApi;

public abstract class Thing
{

    /**
     * Stored as passed, without a copy, so later changes the caller makes to the same JSONObject
     * show up through getData.
     */
    private JSONObject data;

    private String id;

    private String kind;

    /**
     * Backs getFullname and setFullname. Subclasses that declare their own private name field, as
     * TrophyModel does, keep that value separately from this one.
     */
    private String name;

    public JSONObject getData()
    {
        return data;
    }

    public String getFullname()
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

    public void setFullname(String name)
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
     * Calls RedditApi.unsave off the main thread. onPreExecute cancels the task for guests,
     * and the guest check is repeated in the background step, so the call is never made while
     * isLoggedOut() is true at that point.
     */
    public static class UnsaveTask extends AsyncTask<Void, Void, Void>
    {

        private String value;

        public UnsaveTask(String value)
        {
            this.value = value;
        }

        /**
         * Always returns null. doInBackground only forwards here, so changes to the background
         * work belong in this method.
         */
        protected Void runInBackground(Void... params)
        {
            if (!AccountManager2.getInstance().isLoggedOut())
                RedditApi.unsave(value);
            return null;
        }

        protected Void doInBackground(Void... params)
        {
            return runInBackground(params);
        }

        /**
         * Declared public although the AsyncTask hook is protected. It runs inside execute before
         * the background step, so a cancel(true) here marks the task cancelled before
         * doInBackground would start.
         */
        public void onPreExecute()
        {
            if (AccountManager2.getInstance().isLoggedOut())
                cancel(true);
        }
    }

    /**
     * Same guest gating as UnsaveTask, but calls RedditApi.save.
     */
    public static class SaveTask extends AsyncTask<Void, Void, Void>
    {

        private String value;

        public SaveTask(String value)
        {
            this.value = value;
        }

        protected Void runInBackground(Void... params)
        {
            if (!AccountManager2.getInstance().isLoggedOut())
                RedditApi.save(value);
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
     * Same guest gating, passing both strings to RedditApi.report in constructor order.
     */
    public static class ReportTask extends AsyncTask<Void, Void, Void>
    {

        private String fullname;

        private String reason;

        public ReportTask(String fullname, String reason)
        {
            this.fullname = fullname;
            this.reason = reason;
        }

        protected Void runInBackground(Void... params)
        {
            if (!AccountManager2.getInstance().isLoggedOut())
                RedditApi.report(fullname, reason);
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
