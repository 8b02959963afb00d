/*
 * Holds a post category's id, name and picture, all set by the constructor, plus a post count read
 * through getPosts.
 */
package com.valrano.videosloucosengracados.model;

public class PostCategoria {
    private int mId;
    private String mNome;
    private String mFoto;
    private int mPosts;

    public PostCategoria(int id, String nome, String foto) {
        mId = id;
        mNome = nome;
        mFoto = foto;
    }

    public int getId() {
        return mId;
    }

    public String getNome() {
        return mNome;
    }

    public String getFoto() {
        return mFoto;
    }

    public int getPosts() { return mPosts; }
}
