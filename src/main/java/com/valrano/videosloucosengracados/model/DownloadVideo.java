/*
 * A plain holder that pairs a post and a file name with the three views showing that post's
 * download: a DonutProgress ring, a size layout and a play icon. The constructor sets every field,
 * there are no setters, and the getters return the same objects, so callers update those views
 * directly.
 */
package com.valrano.videosloucosengracados.model;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class DownloadVideo {
    Post post;
    String filename;
    DonutProgress circleProgress;
    LinearLayout layoutVideoSize;
    ImageView imageViewIconPlay;

    public DownloadVideo(Post post, String filename, DonutProgress circleProgress, LinearLayout layoutVideoSize, ImageView imageViewIconPlay) {
        this.post = post;
        this.filename = filename;
        this.circleProgress = circleProgress;
        this.layoutVideoSize = layoutVideoSize;
        this.imageViewIconPlay = imageViewIconPlay;
    }

    public Post getPost() {
        return post;
    }

    public String getFilename() {
        return filename;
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
