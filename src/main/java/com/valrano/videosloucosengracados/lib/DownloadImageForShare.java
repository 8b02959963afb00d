package com.valrano.videosloucosengracados.lib;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.valrano.videosloucosengracados.model.Post;

import java.io.File;

/**
 * Downloads an image that is to be shared, then shares it (Utils.share).
 */
public class DownloadImageForShare {

    public void iniciar(final Context mc, final Post post, String filename, final ProgressBar progressbar) {
        File file = new File(Utils.getDirectoryPathDownloads(mc), filename);

        boolean started = DownloadFile.baixar(mc, post.getArquivoUrl(), file, new DownloadFile.Listener() {
            @Override
            void onFinish(File file) {
                progressbar.setVisibility(View.GONE);
                if (file != null) {
                    Utils.share(mc, post, progressbar);
                }
            }
        });

        if (started) {
            progressbar.setVisibility(View.VISIBLE);
        }
    }
}
