/*
 * A SwipeRefreshLayout that allows pull-to-refresh only when a given ListView, and its optional
 * header, sit at the very top. setView must be called before the gesture check runs; setHeaderView
 * is optional.
 */
package edu.dorrira.ictutils.library.pulltorefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListSwipeRefreshLayout extends SwipeRefreshLayout {

    private ListView list;
    private View headerView;

    public ListSwipeRefreshLayout(final Context context) {
        super(context);
    }

    public ListSwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true blocks the refresh gesture. A header whose top is not 0 counts as scrolled.
     * Otherwise the list can scroll up when its first visible position is past 0 or that row's top
     * is not 0; for example, position 0 with top -12 gives true.
     */
    @Override
    public boolean canChildScrollUp() {
        if (list == null) {
            throw new RuntimeException("ListView not defined. Have you called setView?");
        }
        boolean scroll;
        if (headerView == null || headerView.getTop() == 0) {
            if (list.getChildCount() == 0) {
                // an empty list cannot scroll up
                scroll = false;
            } else {
                scroll = list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() != 0;
            }
        } else {
            scroll = true;
        }
        return scroll;
    }

    public void setView(final ListView listView) {
        list = listView;
    }

    public void setHeaderView(final View view) {
        headerView = view;
    }


}
