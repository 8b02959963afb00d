package com.valrano.videosloucosengracados.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's choices between launches.
 */
public class PrefManager {

    private static final String PREF_NAME = "videos-loucos-engracados";
    private static final String LAYOUT_TYPE_LIST = "layoutTypeList";

    private SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 1 => lista    2 => tile
     */
    public int getLayoutTypeList() {
        return pref.getInt(LAYOUT_TYPE_LIST, 1);
    }

    public void setLayoutTypeList(int layoutType) {
        pref.edit().putInt(LAYOUT_TYPE_LIST, layoutType).apply();
    }
}
