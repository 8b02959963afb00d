/*
 * Describes one post from the feed: its file, its cover image, its counters and whether the
 * current user liked it. The counters and the like flag can change after construction, and the
 * rest is read-only. Both constructors derive the cover URL from the format in the same way. Only
 * the second constructor reads a like marker; the first always starts the post unliked.
 */
package com.valrano.videosloucosengracados.model;

public class Post {
    private int mId;
    private String mDescricao;
    private String mArquivoDuracao;
    private String mArquivoUrl;
    private String mArquivoTamanho;
    private String mCapaUrl;
    private int mCompartilhamentos;
    private int mCurtidas;
    private int mComentarios;
    private String mArquivoFormato;
    private boolean mCurtiu = false;

    public Post(int id, String descricao, String arquivoDuracao, String arquivoUrl, String arquivoTamanho, String capaUrl, String arquivoFormato, int curtidas, int compartilhamentos, int comentarios) {
        mId = id;
        mDescricao = descricao;
        mArquivoDuracao = arquivoDuracao;
        mArquivoUrl = arquivoUrl;
        mArquivoTamanho = arquivoTamanho;
        mCapaUrl = capaUrl;
        mCompartilhamentos = compartilhamentos;
        mCurtidas = curtidas;
        mComentarios = comentarios;
        mArquivoFormato = arquivoFormato;

        // Only the exact format "video" gets a height suffix: a cover URL ending "?id=7" becomes
        // "?id=7&h=400". Other formats keep the URL as given. Calling equals on the format means
        // it must not be null.
        if(mArquivoFormato.equals("video"))
        {
            mCapaUrl += "&h=400";
        }
    }

    /**
     * Same as the first constructor plus usuarioCurtiu, which must not be null because equals is
     * called on it.
     */
    public Post(int id, String descricao, String arquivoDuracao, String arquivoUrl, String arquivoTamanho, String capaUrl, String arquivoFormato, int curtidas, int compartilhamentos, int comentarios, String usuarioCurtiu) {
        mId = id;
        mDescricao = descricao;
        mArquivoDuracao = arquivoDuracao;
        mArquivoUrl = arquivoUrl;
        mArquivoTamanho = arquivoTamanho;
        mCapaUrl = capaUrl;
        mCompartilhamentos = compartilhamentos;
        mCurtidas = curtidas;
        mComentarios = comentarios;
        mArquivoFormato = arquivoFormato;

        if(mArquivoFormato.equals("video"))
        {
            mCapaUrl += "&h=400";
        }

        // An empty string or the text "null" leaves the post unliked. Only another value can set
        // mCurtiu to true.
        if(!usuarioCurtiu.equals("") && !usuarioCurtiu.equals("null"))
        {
            mCurtiu = true;
        }
    }

    public int getId() {
        return mId;
    }

    public String getDescricao() {
        return mDescricao;
    }

    public String getArquivoDuracao() {
        return mArquivoDuracao;
    }

    public String getArquivoUrl() {
        return mArquivoUrl;
    }

    public String getArquivoTamanho() {
        return mArquivoTamanho;
    }

    public String getCapaUrl() {
        return mCapaUrl;
    }

    /**
     * The suffix is appended to the stored URL, which for videos already ends with "&h=400". For
     * example, the suffix "&w=200" gives "...&h=400&w=200".
     */
    public String getCapaUrl(String capaSufixo) {
        return mCapaUrl + capaSufixo;
    }

    public int getCompartilhamentos() {
        return mCompartilhamentos;
    }

    public int getComentarios() {
        return mComentarios;
    }

    public int getCurtidas() {
        return mCurtidas;
    }
    /**
     * Replaces the like count outright. It does not touch mCurtiu, so a caller that toggles a like
     * must update both.
     */
    public void setCurtidas(int curtidas) {
        mCurtidas = curtidas;
    }

    public String getArquivoFormato()
    {
        return mArquivoFormato;
    }

    public boolean getCurtiu()
    {
        return mCurtiu;
    }

    /**
     * Overrides the flag the constructor derived from usuarioCurtiu.
     */
    public void setCurtiu(boolean curti)
    {
        mCurtiu = curti;
    }
}
