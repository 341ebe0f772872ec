package popup;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.elneren.apps.reddit_now.R;

/**
 * The overflow menu of the video players: open in browser, share, copy URL and download.
 */
public class VideoPopupMenu extends PopupMenu {

    public VideoPopupMenu(Context context, View anchor) {
        super(context, anchor);
        inflate(R.menu.video_popup_menu);
    }
}
