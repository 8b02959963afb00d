package com.valrano.videosloucosengracados;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows a downloaded image: extras "id" (the post) and "imagem" (the file).
 */
public class ImagemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagem);

        ImageView imagem = findViewById(R.id.imagem);
        Picasso.with(this).load(new File(getIntent().getStringExtra("imagem"))).into(imagem);
    }
}
