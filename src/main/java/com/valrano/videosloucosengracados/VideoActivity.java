package com.valrano.videosloucosengracados;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Plays a downloaded video: extras "id" (the post), "video" (the file) and "capa" (the cover,
 * shown until the video starts).
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        final ImageView capa = findViewById(R.id.capa);
        Picasso.with(this).load(getIntent().getStringExtra("capa")).into(capa);

        VideoView video = findViewById(R.id.video);
        video.setMediaController(new MediaController(this));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                capa.setVisibility(View.GONE);
            }
        });
        video.setVideoPath(getIntent().getStringExtra("video"));
        video.start();
    }
}
