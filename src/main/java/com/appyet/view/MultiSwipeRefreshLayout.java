package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose swipe gesture is driven by several children (a list and its empty
 * view): a pull starts a refresh only when every visible swipeable child is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(final int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
            swipeableChildren[i] = findViewById(ids[i]);
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null || swipeableChildren.length == 0)
            return super.canChildScrollUp();
        for (View view : swipeableChildren) {
            if (view != null && view.isShown() && !view.canScrollVertically(-1))
                return false;
        }
        return true;
    }
}
