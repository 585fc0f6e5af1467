package com.appyet.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sport.sport24.R;

/**
 * STAND-IN for the ad network (ads are not rebuilt here): every ad slot gets a plain grey
 * placeholder box that says "Ad".
 */
public class AdProvider {
    public TextView getAdView(Context context, ViewGroup parent) {
        TextView view = new TextView(context);
        view.setText(R.string.ad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.LTGRAY);
        view.setMinHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
