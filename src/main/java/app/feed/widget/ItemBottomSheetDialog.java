package app.feed.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet dialog that holds a feed item's action menu. */
public class ItemBottomSheetDialog extends BottomSheetDialog {

    public ItemBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
