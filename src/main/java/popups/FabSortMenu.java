package popups;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.elneren.apps.reddit_now.R;

/**
 * The post sort choices (hot, new, rising, top and controversial with their timespans), shown
 * from the floating action button. The host handles the item ids as it does the options menu's.
 */
public class FabSortMenu extends PopupMenu {

    public FabSortMenu(Context context, View anchor) {
        super(context, anchor);
        inflate(R.menu.fab_sort_menu);
    }
}
