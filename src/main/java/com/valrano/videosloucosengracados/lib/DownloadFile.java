package com.valrano.videosloucosengracados.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.valrano.videosloucosengracados.model.Post;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a post's file into the downloads folder (Utils.getDirectoryPathDownloads), one file at
 * a time, and plays a video that is already there.
 */
public class DownloadFile {

    private static final String TAG = "DownloadFile";

    /**
     * Name of the file being downloaded; "" while nothing is downloading.
     */
    public static String onDownloadFileName = "";

    /**
     * Hears a download on the main thread. onFinish gets the file, or null when it failed.
     */
    abstract static class Listener {
        void onProgress(int percent) {
        }

        abstract void onFinish(File file);
    }

    /**
     * A video already downloaded is played; otherwise the ring shows the percentage while it
     * downloads, and the play icon replaces the size once it is there.
     */
    public void iniciar(Activity activity, Post post, String filename, final DonutProgress circleProgress, final LinearLayout layoutVideoSize, final ImageView imageViewIconPlay) {
        File file = new File(Utils.getDirectoryPathDownloads(activity), filename);
        if (file.exists()) {
            Utils.preparePlay(activity, file.getPath(), post);
            return;
        }

        boolean started = baixar(activity, post.getArquivoUrl(), file, new Listener() {
            @Override
            void onProgress(int percent) {
                circleProgress.setProgress(percent);
            }

            @Override
            void onFinish(File file) {
                circleProgress.setVisibility(View.GONE);
                if (file != null) {
                    imageViewIconPlay.setVisibility(View.VISIBLE);
                } else {
                    layoutVideoSize.setVisibility(View.VISIBLE);
                }
            }
        });

        if (started) {
            layoutVideoSize.setVisibility(View.GONE);
            circleProgress.setProgress(0);
            circleProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts downloading url into file on a background thread. While another file is downloading
     * nothing starts: a toast says so and false is returned. The file only gets its name once it
     * is whole.
     */
    static boolean baixar(final Context context, final String url, final File file, final Listener listener) {
        if (!onDownloadFileName.isEmpty()) {
            Toast toast = Toast.makeText(context, "Conteúdo está sendo baixado", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
            return false;
        }
        onDownloadFileName = file.getName();

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(file.getPath() + ".part");
                boolean ok = false;
                try {
                    file.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int total = connection.getContentLength();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        int lastPercent = 0;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(percent);
                                    }
                                });
                            }
                        }
                    }
                    ok = part.renameTo(file);
                } catch (IOException e) {
                    Log.v(TAG, "Erro: " + e.getMessage());
                    part.delete();
                }

                final boolean success = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadFileName = "";
                        if (!success) {
                            Toast.makeText(context, "Não foi possível baixar o conteúdo", Toast.LENGTH_LONG).show();
                        }
                        listener.onFinish(success ? file : null);
                    }
                });
            }
        }).start();
        return true;
    }
}
