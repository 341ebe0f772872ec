package app.widget;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.elneren.apps.reddit_now.R;

/**
 * The overflow menu of the image and gallery viewers: open in browser, reverse image search,
 * share link, copy URL, download and share image.
 */
public class GalleryPopupMenu extends PopupMenu {

    public GalleryPopupMenu(Context context, View anchor) {
        super(context, anchor);
        inflate(R.menu.gallery_popup_menu);
    }
}
