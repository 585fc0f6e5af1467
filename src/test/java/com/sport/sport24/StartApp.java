/*
 * Launches the app against the local servers and prints its tab titles. It then triggers a refresh
 * of the first screen, waits for the list to fill and lays the window out at a fixed 480×800
 * pixels. It prints the visible text of each attached list row and saves a PNG of the drawn
 * window. NATIVE graphics mode makes the draw call produce real pixels.
 */
package com.sport.sport24;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (./start), not part of the test run: starts the stub servers and
 * MainActivity, prints the navigation and the rows of the first screen, saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity activity = TestSupport.startApp();
        TabLayout navigation = activity.findViewById(R.id.main_navigation);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < navigation.getTabCount(); i++)
            entries.append(i == 0 ? "" : " | ").append(navigation.getTabAt(i).getText());
        System.out.println("Navigation: " + entries);

        // The database starts empty: swipe to refresh, as a user would, to sync the feeds.
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).onRefresh();
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        // The refresh loads in the background; waitUntil idles the main looper until the adapter
        // exists and holds at least one item.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs fix the window at 480×800 pixels, the same size as the bitmap below; only
        // the rows attached by this layout are printed, so the row count depends on how many fit
        // in 800 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("First screen: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(list.getChildAt(i), row);
            System.out.println("  " + row.toString().trim());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must exist or
        // FileOutputStream throws; the quality value 100 has no effect for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Depth-first walk that appends the text of each visible, non-empty TextView followed by two
     * spaces, which the caller trims; only the view's own visibility is checked, not its parents'.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append("  ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), out);
    }
}
