// Stand-in for drag-sort-listview's DragSortListView (com.mobeta.android.dslv, not served): the members the app calls.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new position. The touch handling lives in the
 * FloatViewManager (a DragSortController, also set as the touch listener); a finished drag is
 * reported to the DropListener with positions in the adapter's data.
 */
public class DragSortListView extends ListView {

    /**
     * Told when a dragged row is dropped.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * Creates, moves and removes the view that follows the finger during a drag.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setFloatViewManager(FloatViewManager floatViewManager) {
        this.floatViewManager = floatViewManager;
    }

    public FloatViewManager getFloatViewManager() {
        return floatViewManager;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * Number of rows that hold data (rows of the adapter, without headers and footers).
     */
    int getDataCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    /**
     * Ends a drag: list positions are turned into data positions and passed to the drop listener.
     */
    void drop(int fromListPosition, int toListPosition) {
        int from = fromListPosition - getHeaderViewsCount();
        int to = toListPosition - getHeaderViewsCount();
        if (dropListener != null && from >= 0 && to >= 0 && from < getDataCount() && to < getDataCount()) {
            dropListener.drop(from, to);
        }
    }
}
