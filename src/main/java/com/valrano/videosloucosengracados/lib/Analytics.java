package com.valrano.videosloucosengracados.lib;

import android.util.Log;

/**
 * Reports the user's actions as events; each event is one line in the log under the tag
 * "Analytics".
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void eventShare(int postId, String formato) {
        Log.i(TAG, "share post=" + postId + " formato=" + formato);
    }

    public static void eventLike(int postId) {
        Log.i(TAG, "like post=" + postId);
    }

    public static void eventSearch(String q) {
        Log.i(TAG, "search q=" + q);
    }

    public static void eventRateApp(int which) {
        Log.i(TAG, "rate_app button=" + which);
    }
}
