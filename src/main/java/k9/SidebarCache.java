package k9;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import reddit.model.AccountModel;

/**
 * Keeps the subreddit info shown in sidebars for the lifetime of the process, keyed by subreddit
 * name, so that reopening a sidebar does not fetch it again.
 */
public class SidebarCache {

    private static final Map<String, AccountModel> cache =
            Collections.synchronizedMap(new HashMap<String, AccountModel>());

    public static Map<String, AccountModel> getCache() {
        return cache;
    }
}
