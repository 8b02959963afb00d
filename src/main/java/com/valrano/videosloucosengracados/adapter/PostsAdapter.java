/*
 * Binds a list of Post objects to feed rows of a RecyclerView and wires each row's actions.
 * onBindViewHolder fills a recycled row: cover image through Picasso, duration and size for
 * videos, and like, comment and share counts with singular or plural labels. Taps open the
 * comments dialog, share the post, send a like through Volley with a Firebase ID token, or
 * download the media. A like response updates the shared itens list and then rebinds all rows. A
 * video download first stores a DownloadVideo in a field, checks storage permissions, and starts
 * either at once or from onRequestPermissionsResult.
 */
package com.valrano.videosloucosengracados.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.valrano.videosloucosengracados.LoginActivity;
import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.fragment.CommentsDialogFragment;
import com.valrano.videosloucosengracados.lib.Analytics;
import com.valrano.videosloucosengracados.lib.DownloadFile;
import com.valrano.videosloucosengracados.lib.DownloadImageForGallery;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.DownloadVideo;
import com.valrano.videosloucosengracados.model.Post;
import com.valrano.videosloucosengracados.model.TagDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter also acts as the permission-result callback, so a video download that needs a
 * runtime permission starts only when onRequestPermissionsResult below is called with the result.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.MyViewHolder> implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static, so a listener set on one adapter instance is the one every MyViewHolder of every
     * instance calls on a row click.
     */
    private static OnItemClickListener listener;
    /**
     * The pending video download. It is set in prepareToDownloadVideo and read in
     * makeDownloadVideo. If a second video is tapped before the permission result arrives, only
     * the later one is downloaded.
     */
    private DownloadVideo downloadVideo;
    /**
     * Request code that matches the permission request in verifyPermissionReadAndWrite to its
     * result in onRequestPermissionsResult.
     */
    private final static int REQUEST_READ_AND_WRITE = 124;

    /**
     * Assigns the static field, so this replaces the listener for all adapter instances, not just
     * this one.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        PostsAdapter.listener = listener;
    }

    private Activity activity;
    private Context context;

    /**
     * The adapter keeps this list itself and does not copy it. sendLike writes like state and
     * counts into it by position.
     */
    private ArrayList<Post> itens;
    private String tokenUser;
    private static final String TAG = "PostsAdapter";
    private FragmentManager fragmentManager;

    /**
     * Replaced on every bind, so it only ever holds the most recently bound row. Each row keeps
     * its own copy as the tag of its image view.
     */
    public TagDownload myDownload;


    /**
     * No view or data work happens here. Rows are built in onCreateViewHolder and filled in
     * onBindViewHolder.
     */
    public PostsAdapter(Activity activity, FragmentManager fragmentManager, ArrayList<Post> itens) {

        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.itens = itens;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    /**
     * Rows are recycled, so every view whose state depends on the post is reset before the
     * branches below set it. This covers visibility, like colour, icon and count texts. Otherwise
     * a row would keep what was shown for an earlier post.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final Post post = itens.get(position);

        // Bundles the post with the row's download progress, size label and play icon, so the
        // image click handler can reach them through the view tag.
        myDownload = new TagDownload(post, holder.circleProgress, holder.layoutVideoSize, holder.imageViewIconPlay);

        AnimationUtils.loadAnimation(activity, R.anim.blink);

        // Hidden by default. Only the video branch below fills and shows the description.
        holder.descricao.setVisibility(View.GONE);

        holder.textViewDuracao.setText(post.getArquivoDuracao());

        holder.textViewVideoSize.setText(post.getArquivoTamanho() );

        holder.layoutVideoSize.setVisibility(View.GONE);
        holder.imageViewIconPlay.setVisibility(View.GONE);
        holder.circleProgress.setVisibility(View.GONE);

        // Extra query parameters for the cover URL. They stay empty for non-video posts, so
        // getCapaUrl gets "" for images.
        String big = "";
        holder.viewRodape.setVisibility(View.VISIBLE);

        // Formats are compared to the literal strings "video" and "image". Any other value leaves
        // the defaults set above.
        if (post.getArquivoFormato().equals("video")) {

            holder.layoutTimeVideo.setVisibility(View.VISIBLE);

            holder.descricao.setText(post.getDescricao());
            holder.descricao.setVisibility(View.VISIBLE);

            // When the helper reports no local copy, the size label invites a download. When it
            // reports one, the play icon is shown instead.
            boolean fileExists = Utils.verifyDownloadFileExists(activity, post.getArquivoUrl());

            if (!fileExists) {
                holder.layoutVideoSize.setVisibility(View.VISIBLE);
            } else {

                holder.imageViewIconPlay.setVisibility(View.VISIBLE);
            }
            // Extra cover image parameters for video posts
            big = "&zc=2&cc=000000&w=500&q=50";
        }

        if (post.getArquivoFormato().equals("image")) {

            holder.layoutTimeVideo.setVisibility(View.GONE);

            holder.layoutVideoSize.setVisibility(View.GONE);
        }

        // The comment area and the comment count both open the same dialog for this post and bound
        // position.
        holder.viewComment.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                CommentsDialogFragment frag = CommentsDialogFragment.newInstance(post.getId(), position, activity);
                frag.setStyle(DialogFragment.STYLE_NORMAL,R.style.DialogComments);
                frag.show(fragmentManager, "fragment_edit_name");
            }
        });

        holder.countComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CommentsDialogFragment frag = CommentsDialogFragment.newInstance(post.getId(), position, activity);
                frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogComments);
                frag.show(fragmentManager, "fragment_edit_name");
            }
        });

        holder.viewShare.setTag(post);

        holder.viewShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.share(activity, post, holder.progressPost);

            }
        });

        // A like needs a signed-in user. Without one, the tap only opens LoginActivity and sends
        // nothing.
        holder.viewLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {

                    // Passing true asks Firebase for a freshly refreshed ID token. sendLike runs
                    // only when that succeeds, and a failure has no listener here.
                    user.getIdToken(true)
                            .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                @Override
                                public void onSuccess(GetTokenResult result) {

                                    sendLike(result.getToken(), holder.iconLike, holder.countLikes, holder.textIconLike, position);
                                }
                            });

                } else {

                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        // The like icon and colour are reset to the not-liked look first, then switched to the
        // active look only when the post is marked as liked.
        holder.textIconLike.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
        holder.iconLike.setImageResource(R.mipmap.ic_thumb_up_black_24dp);

        if (post.getCurtiu()) {

            holder.textIconLike.setTextColor(ContextCompat.getColor(activity, R.color.colorTextPrimary));
            holder.iconLike.setImageResource(R.mipmap.ic_like_active);
        }

        // Label rule for every counter in this method: more than 1 uses the plural word, exactly 1
        // the singular, and 0 or less hides the label. For example, 3 gives "3 curtidas", 1 gives
        // "1 curtida" and 0 gives no label.
        if (post.getCurtidas() > 1) {

            holder.countLikes.setVisibility(View.VISIBLE);
            holder.countLikes.setText(post.getCurtidas() + " curtidas");
        } else if (post.getCurtidas() == 1) {

            holder.countLikes.setVisibility(View.VISIBLE);
            holder.countLikes.setText(post.getCurtidas() + " curtida");
        } else {

            // The text is cleared, so a recycled row keeps no count of another post.
            holder.countLikes.setText("");
            holder.countLikes.setVisibility(View.GONE);
        }

        if (post.getComentarios() > 1) {

            holder.countComments.setVisibility(View.VISIBLE);
            holder.countComments.setText(post.getComentarios() + " comentários");
        } else if (post.getComentarios() == 1) {

            holder.countComments.setVisibility(View.VISIBLE);
            holder.countComments.setText(post.getComentarios() + " comentário");
        } else {
            holder.countComments.setVisibility(View.GONE);
        }

        // Unlike the like count, the hidden share label keeps its old text. Only its visibility
        // changes.
        if (post.getCompartilhamentos() > 1)
        {

            holder.countShares.setVisibility(View.VISIBLE);
            holder.countShares.setText(post.getCompartilhamentos() + " compartilhamentos");
        }
        else if (post.getCompartilhamentos() == 1)
        {

            holder.countShares.setVisibility(View.VISIBLE);
            holder.countShares.setText(post.getCompartilhamentos() + " compartilhamento");
        }
        else
        {

            holder.countShares.setVisibility(View.GONE);
        }

        // The spinner shows while Picasso loads and is hidden by either callback, so it disappears
        // on failure too. The placeholder and error image are the same drawable.
        holder.progressPost.setVisibility(View.VISIBLE);
        try {

                Picasso.with(activity)
                        .load(post.getCapaUrl(big))
                        .placeholder(R.drawable.loading_black)
                        .error(R.drawable.loading_black)
                        .into(holder.foto, new Callback() {
                            @Override
                            public void onSuccess() {

                                if (holder.progressPost != null) {
                                    holder.progressPost.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError() {

                                if (holder.progressPost != null) {
                                    holder.progressPost.setVisibility(View.GONE);
                                }
                            }
                        });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The click handler reads the row's TagDownload from the view tag, not from the myDownload
        // field, which a later bind will have replaced.
        holder.foto.setTag(myDownload);
        holder.foto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TagDownload tagDownload = (TagDownload) v.getTag();
                Post postFoto = tagDownload.getPost();
                String filename = Utils.onlyFileName(postFoto.getArquivoUrl());

                // Videos go through the permission-checked download path. Any other format is
                // saved as an image with the row's spinner as its progress indicator.
                if (postFoto.getArquivoFormato().equals("video"))
                {
                    prepareToDownloadVideo(postFoto, filename, tagDownload.getCircleProgress(), tagDownload.getLayoutVideoSize(), tagDownload.getImageViewIconPlay());

                }
                else
                {
                    DownloadImageForGallery downloadImage = new DownloadImageForGallery();
                    downloadImage.iniciar(activity, postFoto, filename, holder.progressPost);
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return itens.size();
    }


    /**
     * The server's "curtiu" flag decides the new state, not the previous local one. The count
     * comes from the Post, not from the label, which may show another post by then.
     */
    private void sendLike(final String tokenUser, final ImageView iconLike, final TextView countLikes, final TextView textIconLike, final int position) {

        // The request is sent only when the helper reports a connection. Otherwise the user just
        // gets a toast.
        if (Utils.isOnline(activity))
        {
            // The ID token travels in the URL query, while the post id travels as a form parameter
            // through getParams.
            String url = Utils.urlPostLike + "token=" + tokenUser;

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    try {
                        // Expected shape: an object "response" holding "message", "status" and, on
                        // success, the boolean "curtiu". A missing field throws JSONException,
                        // which is only printed.
                        JSONObject json = new JSONObject(response);

                        JSONObject res = json.getJSONObject("response");

                        String message = res.getString("message");
                        String status  = res.getString("status");

                        // The server's message is shown whatever the status. The row changes only
                        // when the status is "ok".
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                        if (status.equals("ok")) {

                            try {

                                // The post's own count, as the row may show another post by now:
                                // 12 becomes 13 on a like.
                                int count = itens.get(position).getCurtidas();

                                // When true, the post counts as liked: the icon turns active and
                                // the count goes up by one.
                                boolean like = res.getBoolean("curtiu");
                                if (like)
                                {

                                    iconLike.setImageResource(R.mipmap.ic_like_active);

                                    itens.get(position).setCurtiu(true);

                                    count += 1;

                                    if (count > 1) {
                                        countLikes.setText(count + " curtidas");
                                        countLikes.setVisibility(View.VISIBLE);
                                    } else if (count == 1) {
                                        countLikes.setText(count + " curtida");
                                        countLikes.setVisibility(View.VISIBLE);
                                    }

                                    textIconLike.setTextColor(ContextCompat.getColor(activity, R.color.colorTextPrimary));

                                }
                                else
                                {
                                    iconLike.setImageResource(R.mipmap.ic_thumb_up_black_24dp);

                                    itens.get(position).setCurtiu(false);

                                    // An unlike lowers the count by one. For example, 1 becomes 0,
                                    // which clears and hides the label, matching the rule in
                                    // onBindViewHolder.
                                    count -= 1;

                                    if (count > 1) {
                                        countLikes.setText(count + " curtidas");
                                        countLikes.setVisibility(View.VISIBLE);
                                    } else if (count == 1) {
                                        countLikes.setText(count + " curtida");
                                        countLikes.setVisibility(View.VISIBLE);
                                    } else {

                                        countLikes.setText("");
                                        countLikes.setVisibility(View.GONE);
                                    }

                                    textIconLike.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
                                }

                                itens.get(position).setCurtidas(count);
                                // Rebinds the rows, so a row that shows another post by now shows
                                // that post again.
                                notifyDataSetChanged();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Runs whenever the status is "ok", even if updating the row above
                            // threw.
                            Analytics.eventLike(itens.get(position).getId());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {

                // Any network or HTTP failure leaves the list and row unchanged and only shows a
                // toast.
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(activity, "Não foi possível enviar sua curtida", Toast.LENGTH_LONG).show();
                }
            }) {

                //in this method you can add data that you want to send.
                @Override
                protected Map<String, String> getParams() {

                    // The position captured at bind time picks the post id, so the id comes from
                    // whatever post is at that index when Volley builds the request body.
                    Map<String, String> config = new HashMap<>();

                    config.put("post_id", "" + itens.get(position).getId());

                    return config;
                }
            };

            // Arguments are initial timeout 0 ms, one retry, backoff multiplier 1.0.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

            // The request goes on the queue the helper returns, and the listeners above run when
            // it completes.
            Utils.getRequestQueue(activity).add(request);
        }
        else
        {

            Toast.makeText(activity,"Precisa ter acesso a internet para enviar seu comentário", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The downloads directory is created if absent before the permission check. The transfer
     * itself starts in makeDownloadVideo once permission allows.
     */
    private void prepareToDownloadVideo(Post post, String filename, DonutProgress circleProgress, LinearLayout layoutVideoSize, ImageView imageViewIconPlay)
    {

        final File directory = Utils.getDirectoryPathDownloads(activity);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Stored in a field, not passed on, because the download may only start later from the
        // permission callback.
        downloadVideo = new DownloadVideo(post, filename, circleProgress, layoutVideoSize, imageViewIconPlay);
        verifyPermissionReadAndWrite();

    }

    /**
     * Precondition: prepareToDownloadVideo has set downloadVideo. Called directly when no
     * permission is missing, or from onRequestPermissionsResult after both are granted.
     */
    private void makeDownloadVideo() {

        DownloadFile download = new DownloadFile();
        download.iniciar(activity, downloadVideo.getPost(), downloadVideo.getFilename(), downloadVideo.getCircleProgress(), downloadVideo.getLayoutVideoSize(), downloadVideo.getImageViewIconPlay());
    }

    /**
     * Runtime permissions exist from API 23 (M). Below that, the download starts at once.
     */
    public void verifyPermissionReadAndWrite() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final List<String> permissionsList = new ArrayList<>();
            addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE);

            // A non-empty list means at least one permission is missing. The method then returns
            // and leaves the download to the permission callback.
            if (permissionsList.size() > 0) {
                activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_READ_AND_WRITE);
                return;
            } else {

                makeDownloadVideo();
            }
        } else {
            makeDownloadVideo();
        }
    }

    /**
     * Appends the permission when it is not granted. The boolean result is ignored by the only
     * caller shown.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Returns false for a missing permission when the system says no rationale should
                // be shown. Otherwise it returns true, including when the permission is already
                // granted.
                if (!activity.shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    /**
     * Results for other request codes are ignored, so only the storage request can start the
     * pending video download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_READ_AND_WRITE) {

            // Both permissions default to their current state, so that ones not requested (already
            // granted) pass, and an empty result, as when the request is cancelled, does not.
            Map<String, Integer> perms = new HashMap<>();

            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));

            // Reported results overwrite the defaults by name. This loop relies on permissions and
            // grantResults having the same length.
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);

            // Both permissions must be granted. For example, write granted and read denied shows
            // the explanation toast and downloads nothing.
            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                makeDownloadVideo();
            } else {

                Toast.makeText(activity, activity.getString(R.string.read_and_write_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called from MyViewHolder when a whole row is tapped, with the row view and its layout
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Looks up each row view once, when the holder is created. onBindViewHolder then only sets
     * data and listeners on these references.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView id;
        public TextView descricao;
        public AdjustableImageView foto;
        public RelativeLayout viewLike;
        public RelativeLayout viewComment;
        public RelativeLayout viewShare;
        public LinearLayout viewRodape;
        public TextView countComments;
        public TextView countShares;
        public TextView countLikes;
        public ImageView iconLike;
        public TextView textIconLike;
        public TextView textViewDuracao;

        public TextView textViewVideoSize;

        public LinearLayout layoutVideoSize;
        public ImageView imageViewIconPlay;
        public DonutProgress circleProgress;
        public RelativeLayout viewPost;
        public ProgressBar progressPost;

        public LinearLayout layoutTimeVideo;

        public TagDownload myDownload;

        public MyViewHolder(View view) {
            super(view);

            viewRodape      = view.findViewById(R.id.view_rodape);
            descricao       = view.findViewById(R.id.descricao_text_view);
            viewLike        = view.findViewById(R.id.view_like);
            viewShare       = view.findViewById(R.id.view_share);
            viewComment     = view.findViewById(R.id.view_comment);
            foto            = view.findViewById(R.id.foto);
            countComments   = view.findViewById(R.id.count_comments);
            countShares     = view.findViewById(R.id.count_shares);
            countLikes      = view.findViewById(R.id.count_likes);
            iconLike        = view.findViewById(R.id.icon_like);
            textIconLike    = view.findViewById(R.id.text_like);
            textViewDuracao = view.findViewById(R.id.duracao);

            textViewVideoSize = view.findViewById(R.id.video_size);

            layoutVideoSize = view.findViewById(R.id.layout_video_size);
            imageViewIconPlay = view.findViewById(R.id.icon_play);
            circleProgress = view.findViewById(R.id.circle_progress);
            viewPost = view.findViewById(R.id.view_post);
            progressPost = view.findViewById(R.id.progress_post);
            layoutTimeVideo = view.findViewById(R.id.layout_time_video);

            final View itemView = view;
            // Reads the static listener at click time, so a listener set after the row was created
            // still gets the tap.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {

                        // getLayoutPosition is taken at click time, so it reflects where the row
                        // currently sits in the layout rather than the position it was bound at.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }
}
