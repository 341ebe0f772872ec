package popups;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.elneren.apps.reddit_now.R;

/**
 * The comment sort choices (hot, new, top, best, controversial, old, Q&A), shown from the
 * floating action button. The host handles the item ids as it does the options menu's.
 */
public class FabCommentSortMenu extends PopupMenu {

    public FabCommentSortMenu(Context context, View anchor) {
        super(context, anchor);
        inflate(R.menu.fab_comment_sort_menu);
    }
}
