package com.milanor.visditlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.milanor.vidsitlib.helpers.PlayListHelper;

import java.util.ArrayList;

/**
 * A ListView whose rows are reordered by drag: a long press picks a row up, moving the finger
 * over another row moves it there, lifting the finger drops it. The list handed in with setList
 * (the adapter's own list) is reordered and renumbered, so each item's position is its new index.
 */
public class DynamicPlayListListView extends ListView {

    private ArrayList<PlayListHelper> mList;
    /**
     * INVALID_POSITION means no row is being dragged.
     */
    private int mDragPosition = INVALID_POSITION;

    public DynamicPlayListListView(Context context) {
        super(context);
        init();
    }

    public DynamicPlayListListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicPlayListListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mDragPosition = position;
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    public void setList(ArrayList<PlayListHelper> list) {
        mList = list;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drag or no list, touches scroll and click as in a normal ListView.
        if (mDragPosition == INVALID_POSITION || mList == null)
            return super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting the finger or a cancel ends the drag.
            mDragPosition = INVALID_POSITION;
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int target = pointToPosition((int) event.getX(), (int) event.getY());
            // target < size keeps rows beyond the list, such as footers, out of the move.
            if (target != INVALID_POSITION && target != mDragPosition && target < mList.size()) {
                // Dragging row 1 onto row 3 of [A, B, C, D] gives [A, C, D, B].
                mList.add(target, mList.remove(mDragPosition));
                // Every item is renumbered, so each position equals its index again.
                for (int i = 0; i < mList.size(); i++)
                    mList.get(i).position = i;
                // The drag continues from the row's new place.
                mDragPosition = target;
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        }
        // Moves are consumed while dragging, so the list does not scroll under the finger.
        return true;
    }
}
