package com.elneren.apps.reddit_now.apis.reddit.things.interfaces;

/**
 * A screen part whose content can be loaded again from the start.
 */
public interface Reloadable {
    void reload();
}
