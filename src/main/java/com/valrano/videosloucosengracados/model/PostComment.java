/*
 * Holds one comment on a post: its id, text, creation text and author User. All are fixed at
 * construction and exposed only through getters.
 */
package com.valrano.videosloucosengracados.model;

public class PostComment {
    private int mId;
    private String mText;
    private String mCreated;
    private User mUser;

    public PostComment(int id, String text, String created, User user) {
        mId = id;
        mText = text;
        mCreated = created;
        mUser = user;
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public String getCreated() {
        return mCreated;
    }

    public User getUser() {
        return mUser;
    }
}
