package com.elneren.apps.reddit_now.redditapi.mail;

import android.os.Binder;

/**
 * Local binder of RedditMailService: a bound client gets the running service.
 */
public class MailBinder extends Binder {

    private final RedditMailService service;

    public MailBinder(RedditMailService service) {
        this.service = service;
    }

    public RedditMailService getService() {
        return service;
    }
}
