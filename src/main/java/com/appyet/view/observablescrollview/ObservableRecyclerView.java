/*
 * Keeps a running vertical scroll offset from the deltas RecyclerView reports and passes it, with
 * the touch state, to one registered callbacks object. A touch-down seen in onInterceptTouchEvent
 * sets the first-scroll and dragging flags. onScrolled reports the offset, clears the first-scroll
 * flag after that report and records the scroll direction. Lifting or cancelling the touch in
 * onTouchEvent clears dragging and reports the last recorded direction. With no callbacks set, the
 * offset is still summed but nothing is reported and no direction is recorded.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * An androidx RecyclerView that reports its scrolling to ObservableScrollViewCallbacks (the
 * observablescrollview library only has one for the old support RecyclerView): the scroll offset,
 * the first scroll after a touch-down, and the direction on lifting the finger.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private int prevScrollY;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // The sum is clamped at zero, so a large upward delta never gives a negative offset: from
        // 30, a dy of -50 gives 0, not -20.
        scrollY = Math.max(0, scrollY + dy);
        if (callbacks == null)
            return;
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        if (firstScroll)
            firstScroll = false;
        // UP is recorded when the offset grows and DOWN when it shrinks; an equal offset keeps the
        // earlier state, so scrollState stays null until the first nonzero change.
        if (prevScrollY < scrollY)
            scrollState = ScrollState.UP;
        else if (scrollY < prevScrollY)
            scrollState = ScrollState.DOWN;
        prevScrollY = scrollY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A parent's intercept sees the start of every gesture, even when a child item consumes
        // the touch and onTouchEvent would not get the down event.
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = dragging = true;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int action = ev.getActionMasked();
            // The state passed is whatever the latest scroll recorded; it is never reset, so it
            // can come from an earlier gesture, or be null if no scroll has happened yet.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                callbacks.onUpOrCancelMotionEvent(scrollState);
            }
        }
        return super.onTouchEvent(ev);
    }
}
