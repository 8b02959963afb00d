/*
 * Stand-in for AdMob's banner AdView (com.google.android.gms.ads), which can't be had here: an
 * ad service is not rebuilt. It is an empty frame; no ad is served into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
