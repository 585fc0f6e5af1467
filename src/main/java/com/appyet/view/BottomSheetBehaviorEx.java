package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The bottom sheet behaviour of the activity's mini-player frame (set in the layout by class name). */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {
    public BottomSheetBehaviorEx() {
        super();
    }

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
