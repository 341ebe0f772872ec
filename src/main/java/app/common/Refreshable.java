package app.common;

/**
 * A page of the main screen or the subreddit screen whose content can be reloaded by its host.
 */
public interface Refreshable {
    /**
     * Reloads the content from the first page.
     */
    void refresh();
}
