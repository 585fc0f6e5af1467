/*
 * Builds a vertical column of TextView rows inside a ScrollView from the inflated menu, and
 * rebuilds it on each inflateMenu call. A click on an enabled row is passed to the listener given
 * at construction.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * STAND-IN for Flipboard's bottomsheet-commons MenuSheetView, which is not served. Written for this
 * app with only what FeedArticleListFragment calls: a LIST of a menu's visible items (the type is
 * ignored: always a list), an optional title, dark or light colours, and disabled item ids greyed and not clickable.
 * Each row's view id is its menu item id.
 */
public class MenuSheetView extends FrameLayout {

    public enum MenuType {LIST, GRID}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final CharSequence title;
    private final OnMenuItemClickListener listener;
    private final boolean isDark;
    private final Menu menu;
    private final LinearLayout rows;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener,
                         boolean isDark) {
        super(context);
        this.title = title;
        this.listener = listener;
        this.isDark = isDark;
        this.menu = new PopupMenu(context, this).getMenu();
        ScrollView scrollView = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rows);
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Inflates menuRes and shows its visible items; the items in disabledIds are disabled. */
    public void inflateMenu(int menuRes, List<Integer> disabledIds) {
        menu.clear();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        rows.removeAllViews();
        if (title != null) {
            TextView header = row(title, 0xFF000000 | (isDark ? 0xB3B3B3 : 0x757575));
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            rows.addView(header);
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            boolean enabled = disabledIds == null || !disabledIds.contains(item.getItemId());
            item.setEnabled(enabled);
            int color = isDark ? (enabled ? 0xDEFFFFFF : 0x61FFFFFF) : (enabled ? 0xDE000000 : 0x61000000);
            TextView row = row(item.getTitle(), color);
            row.setId(item.getItemId());
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setTint(color);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                row.setCompoundDrawablePadding(dp(32));
            }
            row.setEnabled(enabled);
            if (enabled) {
                row.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                });
            }
            row.setClickable(enabled);
            rows.addView(row);
        }
    }

    private TextView row(CharSequence text, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(48));
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
