/*
 * Stand-in for AdjustableImageView of "thecheeselibrary", which no registry here serves: a plain
 * ImageView (the layouts set adjustViewBounds).
 */
package com.inthecheesefactory.thecheeselibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
