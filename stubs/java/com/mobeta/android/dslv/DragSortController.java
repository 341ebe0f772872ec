// Stand-in for drag-sort-listview's DragSortController (com.mobeta.android.dslv, not served): the members the app calls.
package com.mobeta.android.dslv;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Starts a drag when a row is touched on its drag handle, moves the row with the finger (drawn in
 * the background colour), and on release drops it at the row under the finger.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    private static final float DRAG_ELEVATION = 16f;

    private final DragSortListView listView;
    private int dragHandleId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode;
    private int removeMode;
    private int backgroundColor;

    private int dragPosition = AdapterView.INVALID_POSITION;
    private View floatView;
    private Drawable floatViewBackground;
    private int touchStartY;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /**
     * Stored but never read here, so rows are never removed by a fling or a click, as the
     * library's controller can do when removal is enabled.
     */
    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /**
     * Stored but never read here: a drag always starts on touch down on the handle, while the
     * library's controller can also start one on a drag or a long press.
     */
    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!sortEnabled || !listView.isDragEnabled()) {
                    return false;
                }
                int position = listView.pointToPosition(x, y);
                int dataPosition = position - listView.getHeaderViewsCount();
                if (position == AdapterView.INVALID_POSITION || dataPosition < 0 || dataPosition >= listView.getDataCount()
                        || !isOnDragHandle(position, x, y)) {
                    return false;
                }
                dragPosition = position;
                touchStartY = y;
                floatView = onCreateFloatView(position);
                return floatView != null;
            case MotionEvent.ACTION_MOVE:
                if (floatView == null) {
                    return false;
                }
                onDragFloatView(floatView, new Point(0, y - touchStartY), new Point(x, y));
                return true;
            case MotionEvent.ACTION_UP:
                if (floatView == null) {
                    return false;
                }
                //the row is put back first, so that the position under the finger is the target
                int from = dragPosition;
                endDrag();
                int target = listView.pointToPosition(x, y);
                if (target == AdapterView.INVALID_POSITION) {
                    //dropped above or below the rows: the first or last data row
                    target = (y < touchStartY) ? listView.getHeaderViewsCount()
                            : listView.getHeaderViewsCount() + listView.getDataCount() - 1;
                }
                target = Math.max(listView.getHeaderViewsCount(),
                        Math.min(target, listView.getHeaderViewsCount() + listView.getDataCount() - 1));
                listView.drop(from, target);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (floatView == null) {
                    return false;
                }
                endDrag();
                return true;
        }
        return false;
    }

    private boolean isOnDragHandle(int position, int x, int y) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View handle = (dragHandleId != 0) ? row.findViewById(dragHandleId) : row;
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        listView.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y);
    }

    private void endDrag() {
        onDestroyFloatView(floatView);
        floatView = null;
        dragPosition = AdapterView.INVALID_POSITION;
    }

    /**
     * Hands back the row itself, lifted and recoloured, where the library's float view manager
     * floats a bitmap copy of the row.
     */
    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row != null) {
            floatViewBackground = row.getBackground();
            row.setBackgroundColor(backgroundColor);
            row.setTranslationZ(DRAG_ELEVATION);
        }
        return row;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
        floatView.setTranslationY(location.y);
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        floatView.setTranslationY(0);
        floatView.setTranslationZ(0);
        floatView.setBackground(floatViewBackground);
        floatViewBackground = null;
    }
}
