package com.elneren.apps.reddit_now.markwon.plugins;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import app.util.DisplayUtils;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.ImageSizeResolverDef;

/**
 * Sizes inline images: an image keeps its aspect ratio, fits the width of the text and is never
 * taller than a fixed height on screen, so that one picture cannot fill a whole comment list.
 */
public class ImagePlugin extends AbstractMarkwonPlugin {

    private static final int MAX_IMAGE_HEIGHT_DP = 240;

    private final int maxImageHeight;

    public ImagePlugin(Context context) {
        this.maxImageHeight = DisplayUtils.dpToPx(context, MAX_IMAGE_HEIGHT_DP);
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        builder.imageSizeResolver(new ImageSizeResolverDef() {
            @NonNull
            @Override
            public Rect resolveImageSize(@NonNull AsyncDrawable drawable) {
                final Rect bounds = super.resolveImageSize(drawable);
                final int height = bounds.height();
                if (height > maxImageHeight) {
                    final int width = Math.round(bounds.width() * (maxImageHeight / (float) height));
                    return new Rect(0, 0, width, maxImageHeight);
                }
                return bounds;
            }
        });
    }
}
