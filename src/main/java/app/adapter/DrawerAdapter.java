/*
 * Builds and draws the rows of a navigation drawer list from a flat list of DrawerItem objects.
 * populate() rebuilds that list from the subscription state, the login state, the stored accounts
 * and five expand flags, then calls notifyDataSetChanged. getView picks a layout by the item's
 * runtime class, and isEnabled keeps header rows from being selected. The expand setters only
 * change flags, so a caller must call populate() afterwards for the drawer to change; reset()
 * clears every flag and repopulates by itself. The logged-in account's row carries a delete button
 * whose listener asks for confirmation, removes the account and restarts the app after a delay.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityRedditNow;
import com.elneren.apps.reddit_now.syncadapters.redditmail.SyncUtils;

import app.api.AccountManager2;
import app.resources.AppInfo;
import app.resources.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    /**
     * Shown as the title of the logged-in section header; when null, that header reads "Account".
     */
    private String accountName;
    /**
     * When true, populate() ends the list with an empty BlankItem row.
     */
    private boolean showBlankItem;
    /**
     * The five flags below decide whether populate() adds the child rows under "Search", "Go To",
     * "Subreddits", "Multireddits" and "View My". getView shows each flag as that row's checked
     * state, and all of them start false.
     */
    private boolean searchEnabled = false;
    private boolean goToEnabled = false;
    private boolean subredditsEnabled = false;
    private boolean multiredditsEnabled = false;
    private boolean viewMyEnabled = false;
    private Activity activity;
    /**
     * Current rows in display order; each populate() call replaces the whole list, and getItem and
     * getView index it directly.
     */
    private List items;
    /**
     * Names shown in the Subscriptions section; entries starting with "m/" are treated as
     * multireddits and all others as subreddits.
     */
    private List subreddits;
    private LayoutInflater inflater;

    // region models

    public class DrawerItem {
        /**
         * Header rows are drawn as section labels, and isEnabled reports them as disabled.
         */
        private boolean header;
        private String label;

        public DrawerItem(boolean header, String label) {
            this.header = header;
            this.label = label;
        }

        public boolean isHeader() {
            return header;
        }

        public String getTitle() {
            return label;
        }
    }

    /**
     * This and the classes below are marker types: getView chooses a layout with instanceof, so an
     * item's class, not any field, decides how it is drawn.
     */
    public class SubredditItem extends DrawerItem {

        public SubredditItem(boolean header, String label) {
            super(header, label);
        }
    }

    public class SubmenuItem extends DrawerItem {

        public SubmenuItem(boolean header, String label) {
            super(header, label);
        }
    }

    public class AccountItem extends IconItem {
        public AccountItem(boolean header, String label, int iconId) {
            super(header, label, iconId);
        }
    }

    public class SubscribeItem extends IconItem {
        public SubscribeItem(boolean header, String label, int iconId) {
            super(header, label, iconId);
        }
    }

    /**
     * Parent of AccountItem and SubscribeItem, so getView must test those two before IconItem, or
     * they would take the plain icon layout.
     */
    public class IconItem extends DrawerItem {
        private int iconRes;

        public IconItem(boolean header, String label, int iconId) {
            super(header, label);
            this.iconRes = iconId;
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    public class BlankItem extends DrawerItem {

        public BlankItem(boolean header, String label) {
            super(header, label);
        }
    }

    // endregion

    @Override
    public boolean isEnabled(int position) {
        // Headers return false so the list does not let them be clicked or highlighted.
        return !getItem(position).header;
    }

    /**
     * populate() runs here, so the list is complete, with every expand flag false, as soon as the
     * adapter exists.
     */
    public DrawerAdapter(Activity activity, boolean showBlankItem, String accountName, List displaySubreddits) {
        this.activity = activity;
        this.showBlankItem = showBlankItem;
        this.accountName = accountName;
        this.subreddits = displaySubreddits;
        inflater = LayoutInflater.from(activity);
        populate();
    }

    /**
     * Makes one AccountItem per stored OAuth account name, in stored order; a null or empty store
     * gives an empty list.
     */
    private List buildAccountItems() {
        List items = new ArrayList<AccountItem>();
        List<String> accounts = SettingsStore.getOauthAccounts(activity);
        if (accounts != null && accounts.size() > 0) {
            for (String account : accounts) {
                items.add(new AccountItem(false, account, R.drawable.ic_account_box));
            }
        }
        return items;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each position, which is how header rows become
        // unclickable.
        return false;
    }

    @Override
    public DrawerItem getItem(int position) {
        return (DrawerItem) items.get(position);
    }

    /**
     * Sections come in this order: the optional Subscribe row, the login rows when a login is
     * needed, Subscriptions, the logged-in user section, the Reddit tools, the Accounts section
     * when logged in, then Settings, Help and the optional blank row. Example: subreddits ["pics",
     * "m/foo"] with only multiredditsEnabled set gives the Subscriptions header, "Subreddits",
     * "Multireddits", "m/foo", then "Manage".
     */
    public void populate() {
        items = new ArrayList<DrawerItem>();

        if (!AppInfo.isSubscribed()) {
            items.add(new SubscribeItem(false, "Subscribe", R.drawable.ic_subscribe_24dp));
        }

        if (AccountManager2.getInstance().needsLogin()) {
            items.add(new DrawerItem(true, "Account"));
            items.add(new DrawerItem(false, "Log In"));
        }

        items.add(new DrawerItem(true, "Subscriptions"));
        // The "Subreddits" row appears whenever the list is non-empty, even when every entry is a
        // multireddit; "Manage" below is added even when the list is null or empty.
        if (subreddits != null && subreddits.size() > 0) {

            items.add(new DrawerItem(false, "Subreddits"));

            // add only subreddits; no multireddits...
            // multireddits start with "m/"
            if(isSubredditsEnabled()) {
                for (String subreddit : (List<String>)subreddits) {
                    if(!subreddit.startsWith("m/")) {
                        items.add(new SubredditItem(false, subreddit));
                    }
                }
            }

            // check if multireddits exist in the list of subreddits...
            boolean hasMultireddits = false;
            // A separate scan, so the "Multireddits" row appears whenever one exists, whether or
            // not the subreddit children are expanded.
            for(String subreddit : (List<String>)subreddits) {
                if(subreddit.startsWith("m/")) {
                    hasMultireddits = true;
                    break;
                }
            }

            // add multireddits if we have any...
            if(hasMultireddits) {
                items.add(new DrawerItem(false, "Multireddits"));

                if(isMultiredditsEnabled()) {
                    for (String subreddit : (List<String>)subreddits) {
                        if(subreddit.startsWith("m/")) {
                            items.add(new SubredditItem(false, subreddit));
                        }
                    }
                }
            }

        }
        items.add(new DrawerItem(false, "Manage"));

        // do this only if user is logged in
        if (AccountManager2.getInstance().isLoggedIn()) {

            // add logged-in user name as header
            items.add(new DrawerItem(true, accountName != null ? accountName : "Account"));

            items.add(new DrawerItem(false, "Messages"));
            items.add(new DrawerItem(false, "View My"));

            if(isViewMyEnabled()) {
                items.add(new SubmenuItem(false, "Profile"));
                items.add(new SubmenuItem(false, "Comments"));
                items.add(new SubmenuItem(false, "Submissions"));
                items.add(new SubmenuItem(false, "Saved Items"));
                items.add(new SubmenuItem(false, "Friend's Posts"));
            }

            items.add(new DrawerItem(false, "Submit Post"));

        }

        items.add(new DrawerItem(true, "Reddit"));
        items.add(new DrawerItem(false, "Browse Subreddits"));
        items.add(new DrawerItem(false, "Search"));

        if(isSearchEnabled()) {
            items.add(new SubmenuItem(false, "All of Reddit"));
            items.add(new SubmenuItem(false, "A Subreddit"));
            items.add(new SubmenuItem(false, "A User"));
            items.add(new SubmenuItem(false, "A Website"));
        }

        items.add(new DrawerItem(false, "Go To"));

        if(isGoToEnabled()) {
            items.add(new SubmenuItem(false, "Subreddit"));
            items.add(new SubmenuItem(false, "User"));
        }

        // work with user accounts
        if (AccountManager2.getInstance().isLoggedIn()) {
            items.add(new DrawerItem(true, "Accounts"));
            items.add(new DrawerItem(false, "Add Account"));
            // One row per stored account follows "Add Account"; getView gives only the row
            // matching the logged-in name a visible delete button.
            items.addAll(buildAccountItems());
        }

        // Settings and Help always come last, followed only by the optional blank row.
        items.add(new IconItem(false, "Settings", R.drawable.ic_settings_18dp));
        items.add(new IconItem(false, "Help", R.drawable.ic_help_18dp));

        if (showBlankItem) {
            items.add(new BlankItem(false, ""));
        }

        // Tells the attached list to redraw from the new rows; the flag setters do not do this
        // themselves.
        notifyDataSetChanged();
    }

    public boolean isGoToEnabled() {
        return goToEnabled;
    }

    public boolean isMultiredditsEnabled() {
        return multiredditsEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions, since populate() rebuilds the rows and they have no stable
        // identity.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused, so rows with
        // different layouts never get mixed up.
        DrawerItem item = getItem(position);

        View rootView = null;

        // Account and subscribe rows are tested before IconItem because they are subclasses of it.
        if (item instanceof AccountItem) {
            rootView = inflater.inflate(R.layout.drawer_list_account_item, parent, false);
            TextView label = ((TextView) rootView.findViewById(R.id.drawer_item_label));
            label.setText(item.getTitle());

            label.setCompoundDrawablesWithIntrinsicBounds(((AccountItem)item).getIconRes(), 0, 0, 0);
            ImageButton deleteAccount = ((ImageButton) rootView.findViewById(R.id.button_delete_account));

            // The delete button shows only on the row whose title equals the logged-in username,
            // ignoring case. Every other row hides it, and so does every row when nobody is logged
            // in.
            String loggedInUser = AccountManager2.getInstance().getUsername();
            if(loggedInUser != null) {
                if(loggedInUser.equalsIgnoreCase(item.getTitle())) {
                    deleteAccount.setVisibility(View.VISIBLE);
                    deleteAccount.setOnClickListener(new DeleteAccountListener(item.getTitle()));
                } else {
                    deleteAccount.setVisibility(View.GONE);
                }
            } else {
                deleteAccount.setVisibility(View.GONE);
            }
        } else if (item instanceof SubscribeItem) {
            rootView = inflater.inflate(R.layout.drawer_list_subscribe_item, parent, false);

            ((TextView) rootView.findViewById(R.id.drawer_item_label)).setText(item.getTitle());
            ((ImageView) rootView.findViewById(R.id.icon)).setImageResource(((SubscribeItem) item).getIconRes());
        } else if (item instanceof IconItem) {
            rootView = inflater.inflate(R.layout.drawer_list_icon_item, parent, false);

            ((TextView) rootView.findViewById(R.id.drawer_item_label)).setText(item.getTitle());
            ((ImageView) rootView.findViewById(R.id.icon)).setImageResource(((IconItem) item).getIconRes());
        } else if (item instanceof BlankItem) {
            rootView = inflater.inflate(R.layout.drawer_list_blank_item, parent, false);
        } else if (item instanceof SubredditItem) {
            // Subreddit rows and submenu rows share the indented layout, which has only a label.
            rootView = inflater.inflate(R.layout.drawer_list_submenu_item, parent, false);
            ((TextView) rootView.findViewById(R.id.drawer_item_label)).setText(item.getTitle());
        } else if (item instanceof SubmenuItem) {
            rootView = inflater.inflate(R.layout.drawer_list_submenu_item, parent, false);
            ((TextView) rootView.findViewById(R.id.drawer_item_label)).setText(item.getTitle());
        } else if (item instanceof DrawerItem) {
            // Plain DrawerItem rows: headers show the upper-cased title in the section header
            // view, and other rows show the title in a CheckedTextView.
            rootView = inflater.inflate(R.layout.drawer_list_item, parent, false);

            if (item.isHeader()) {

                rootView.findViewById(R.id.drawer_section_header).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.drawer_section_label)).setText(item.getTitle().toUpperCase());

            } else {
                CheckedTextView label = (CheckedTextView) rootView.findViewById(R.id.drawer_item_label);
                label.setVisibility(View.VISIBLE);
                label.setText(item.getTitle());

                // Rows with these exact titles act as expand toggles. Each is checked when its
                // flag is true, which matches whether populate() added its children, so a title
                // changed in populate() must be changed here too.
                if(item.getTitle().equals("Search")) {
                    label.setEnabled(true);
                    label.setChecked(isSearchEnabled());
                }

                if(item.getTitle().equals("Go To")) {
                    label.setEnabled(true);
                    label.setChecked(isGoToEnabled());
                }

                if(item.getTitle().equals("Subreddits")) {
                    label.setEnabled(true);
                    label.setChecked(isSubredditsEnabled());
                }

                if(item.getTitle().equals("Multireddits")) {
                    label.setEnabled(true);
                    label.setChecked(isMultiredditsEnabled());
                }

                if(item.getTitle().equals("View My")) {
                    label.setEnabled(true);
                    label.setChecked(isViewMyEnabled());
                }
            }
        }
        return rootView;
    }

    public boolean isSubredditsEnabled() {
        return subredditsEnabled;
    }

    public boolean isViewMyEnabled() {
        return viewMyEnabled;
    }

    /**
     * Collapses every expandable section and rebuilds the list, which also notifies the list view.
     */
    public void reset() {
        searchEnabled = false;
        goToEnabled = false;
        subredditsEnabled = false;
        multiredditsEnabled = false;
        viewMyEnabled = false;
        populate();
    }

    /**
     * The setters only store the flag; populate() must run afterwards for rows to appear or
     * disappear.
     */
    public void setGoToEnabled(boolean goToEnabled) {
        this.goToEnabled = goToEnabled;
    }

    public void setMultiredditsEnabled(boolean multiredditsEnabled) {
        this.multiredditsEnabled = multiredditsEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setSubredditsEnabled(boolean subredditsEnabled) {
        this.subredditsEnabled = subredditsEnabled;
    }

    public void setViewMyEnabled(boolean viewMyEnabled) {
        this.viewMyEnabled = viewMyEnabled;
    }

    /**
     * Keeps the account name of the row it was attached to and asks for confirmation before
     * removing that account.
     */
    private class DeleteAccountListener implements View.OnClickListener {

        private String accountName;

        public DeleteAccountListener(String accountName) {
            this.accountName = accountName;
        }

        @Override
        public void onClick(View v) {

            // show confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(activity.getString(R.string.remove_account_title));
            builder.setMessage(activity.getString(R.string.remove_account_message));
            builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the session, removing the sync account and reloading happen only
                    // when the store reports the account removed; the progress dialog and the
                    // restart below run either way.
                    if (SettingsStore.removeAccount(activity, accountName)) {
                        // account removed successfully
                        AccountManager2.getInstance().clearSession();
                        SyncUtils.RemoveSyncAccount(activity, accountName);
                        AccountManager2.getInstance().reload();
                    }
                    // show loading dialog
                    ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.removing_account));
                    progressDialog.show();

                    // The Handler is created inside the dialog's click callback, so the restart
                    // runs on that thread's looper after 5000 ms. The restart casts the activity,
                    // so the adapter must be built with an ActivityRedditNow for it to work.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            ((ActivityRedditNow) activity).restartApp();
                        }
                    };
                    handler.postDelayed(r, 5000);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog and leaves every account as it was.
                    dialog.cancel();
                }
            });
            // create dialog and show
            AlertDialog dlg = builder.create();
            dlg.show();

        }
    }
}
