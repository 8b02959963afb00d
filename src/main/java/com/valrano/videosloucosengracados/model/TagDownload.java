/*
 * Works like the download holder but has no file name. It groups a post with its progress ring,
 * its size layout and its play icon. All four are set once in the constructor, and the getters
 * return those same view objects, so callers can update what the user sees.
 */
package com.valrano.videosloucosengracados.model;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class TagDownload {
    Post post;
    DonutProgress circleProgress;
    LinearLayout layoutVideoSize;
    ImageView imageViewIconPlay;

    public TagDownload(Post post, DonutProgress circleProgress, LinearLayout layoutVideoSize, ImageView imageViewIconPlay) {
        this.post = post;
        this.circleProgress = circleProgress;
        this.layoutVideoSize = layoutVideoSize;
        this.imageViewIconPlay = imageViewIconPlay;
    }

    public Post getPost() {
        return post;
    }

    public DonutProgress getCircleProgress() {
        return circleProgress;
    }

    public LinearLayout getLayoutVideoSize() {
        return layoutVideoSize;
    }

    public ImageView getImageViewIconPlay()
    {
        return imageViewIconPlay;
    }
}
