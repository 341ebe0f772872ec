/*
 * View flipper that shows gallery images, one page per item. Each call inflates a page, starts an
 * asynchronous Picasso load of the image into it, and appends the page. The page's progress bar is
 * hidden once the load succeeds or fails. On detach, an IllegalArgumentException from the parent
 * class is caught and flipping is stopped instead.
 */
package com.elneren.apps.reddit_now.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import app.util.DisplayUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class RedditGalleryView extends ViewFlipper {

    private Context context;

    public RedditGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void addGalleryItem(Link.Gallery gallery) {
        // Inflated with no parent, so layout parameters on the item's root are dropped and addView
        // gives it default ones.
        View item = LayoutInflater.from(context).inflate(R.layout.reddit_gallery_item, null);
        ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progress_bar);
        ImageView imageView = (ImageView) item.findViewById(R.id.image_view);

        int height = DisplayUtils.dpToPx(140);

        // A width of 0 lets Picasso derive the width from the 140 dp height while keeping the
        // image's proportions.
        Picasso.with(context).load(gallery.getUrl())
                .resize(0, height)
                .centerCrop()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(GONE);
                    }
                });

        addView(item);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }

}
