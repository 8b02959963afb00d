/*
 * Binds a list of PostCategoria items into RecyclerView rows that show a name and a background
 * image, which Picasso loads from the item's photo. onCreateViewHolder inflates a row, and its
 * holder caches the two views and attaches a click handler; onBindViewHolder then fills those
 * views by position. Clicks go to one static listener, so the latest setOnItemClickListener call
 * on any instance receives the clicks from rows of every instance.
 */
package com.valrano.videosloucosengracados.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.model.PostCategoria;

import java.util.ArrayList;

public class PostCategoriasAdapter extends RecyclerView.Adapter<PostCategoriasAdapter.MyViewHolder> {

    private static final String TAG = "PostCategoriasAdapter";
    private Context context;
    private ArrayList<PostCategoria> itens;
    /**
     * This field is static, so every adapter instance shares it. It stays null until
     * setOnItemClickListener is called, and clicks are ignored while it is null.
     */
    private static OnItemClickListener listener;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView nome;
        public ImageView bg;

        public MyViewHolder(View view) {
            super(view);

            nome = view.findViewById(R.id.nome);
            bg = view.findViewById(R.id.bg);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Passes the row's layout position, which the listener can use to index
                        // the same list the adapter binds from.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }

    }

    public PostCategoriasAdapter(Context context, ArrayList<PostCategoria> itens) {
        this.context = context;
        this.itens = itens;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_post_categoria, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Reads from the list passed to the constructor and held by reference, so changes the
        // caller makes show up on the next bind.
        PostCategoria item = itens.get(position);

        holder.nome.setText(item.getNome());

        try {

            // The loading drawable doubles as the error image, so a failed load looks like one
            // still in progress; on any exception it is shown too, and the name stays bound.
            Picasso.with(context)
                .load(item.getFoto())
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .into(holder.bg);

        } catch(Exception e) {
            e.printStackTrace();
            // Cancels any request still tied to this ImageView before the fallback is set, so a
            // late result cannot replace it.
            Picasso.with(context).cancelRequest(holder.bg);
            holder.bg.setImageResource(R.drawable.loading);
        }

    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        PostCategoriasAdapter.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
