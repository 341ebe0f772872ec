package com.elneren.apps.reddit_now.markwon.plugins;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.glide.GlideImagesPlugin;

/**
 * Loads the images of rendered markdown with the given Glide request manager, so that the loads
 * follow the lifecycle of the screen that shows them.
 */
public class GlideImageLoader implements GlideImagesPlugin.GlideStore {

    private final RequestManager requestManager;

    public GlideImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @NonNull
    @Override
    public RequestBuilder<Drawable> load(@NonNull AsyncDrawable drawable) {
        return requestManager.load(drawable.getDestination());
    }

    @Override
    public void cancel(@NonNull Target<?> target) {
        requestManager.clear(target);
    }
}
