/*
 * Binds PostComment items into RecyclerView rows that show the comment text, the author's name and
 * picture, and a date text computed from the creation time relative to today. Each holder caches
 * its four views and forwards row clicks, with the row's layout position, to one static listener
 * shared by every instance. getItens hands back the same list the adapter reads from.
 */
package com.valrano.videosloucosengracados.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.PostComment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class PostCommentsAdapter extends RecyclerView.Adapter<PostCommentsAdapter.MyViewHolder> {

    private static final String TAG = "PostCommentsAdapter";
    private Context context;
    private FragmentManager fragmentManager;
    private ArrayList<PostComment> itens;
    /**
     * This field is static, so setting it on any instance replaces it for all of them. While it is
     * null, clicks are ignored.
     */
    private static OnItemClickListener listener;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView picture;
        public TextView text;
        public TextView name;
        public TextView date;

        public MyViewHolder(View view) {
            super(view);

            picture = view.findViewById(R.id.picture);
            text = view.findViewById(R.id.text);
            name = view.findViewById(R.id.name);
            date = view.findViewById(R.id.date);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }

    }

    public PostCommentsAdapter(Context context, ArrayList<PostComment> itens) {
        this.context = context;
        this.itens = itens;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_post_comment, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Each item must have a non-null user, because both the name and the picture are read from
        // it.
        PostComment item = itens.get(position);

        holder.text.setText(item.getText());
        holder.name.setText(item.getUser().getName());
        // Utils.differentDateWithToday turns the creation value into the displayed text, measured
        // against the current day.
        holder.date.setText(Utils.differentDateWithToday(item.getCreated()));

        // The ic_white mipmap serves as both placeholder and error image, so the circle is never
        // empty while a picture loads or after a load fails.
        Picasso.with(context)
            .load(item.getUser().getPicture())
            .placeholder(R.mipmap.ic_white)
            .error(R.mipmap.ic_white)
            .into(holder.picture);

    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    public ArrayList<PostComment> getItens() {
        // Returns the list itself, not a copy, so callers can add or remove comments and then
        // notify the adapter to redraw.
        return itens;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        PostCommentsAdapter.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
