/*
 * Holds a user's uid, name and picture for display, for example as a comment author. The
 * two-argument constructor leaves the uid null, so callers must not rely on getUid for such users.
 */
package com.valrano.videosloucosengracados.model;

public class User {
    private int mId;
    private String mUid;
    private String mName;
    private String mPicture;

    public User(String uid, String name, String picture) {
        mUid = uid;
        mName = name;
        mPicture = picture;
    }

    public User(String name, String picture) {
        mName = name;
        mPicture = picture;
    }

    public int getId() {
        return mId;
    }

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public String getPicture() {
        return mPicture;
    }
}
