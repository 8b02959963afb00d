package com.valrano.videosloucosengracados.lib;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.valrano.videosloucosengracados.model.Post;

import java.io.File;

/**
 * Saves an image into the downloads folder, then shows it (Utils.preparePlay opens
 * ImagemActivity). An image already saved is shown at once.
 */
public class DownloadImageForGallery {

    public void iniciar(final Activity activity, final Post post, String filename, final ProgressBar progressPost) {
        File file = new File(Utils.getDirectoryPathDownloads(activity), filename);
        if (file.exists()) {
            Utils.preparePlay(activity, file.getPath(), post);
            return;
        }

        boolean started = DownloadFile.baixar(activity, post.getArquivoUrl(), file, new DownloadFile.Listener() {
            @Override
            void onFinish(File file) {
                progressPost.setVisibility(View.GONE);
                if (file != null) {
                    Utils.preparePlay(activity, file.getPath(), post);
                }
            }
        });

        if (started) {
            progressPost.setVisibility(View.VISIBLE);
        }
    }
}
