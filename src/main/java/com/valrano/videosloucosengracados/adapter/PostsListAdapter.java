/*
 * Adapter that shows a list of posts as tiles, each with a cover image, like, comment and share
 * counters, and, for videos, the duration and description plus either a size badge or a play icon.
 * Tapping a cover starts a download: images go straight to the gallery downloader, while videos
 * are parked in downloadVideo until storage permissions are confirmed, so the request and the
 * permission result must run in that order. A like tap fetches a fresh Firebase ID token, posts it
 * with Volley, then writes the new like state and count into the Post and rebinds the list. The
 * permission result reaches this adapter only if the host activity hands its
 * onRequestPermissionsResult call on, since the adapter is not an Activity itself.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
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

public class PostsListAdapter extends RecyclerView.Adapter<PostsListAdapter.MyViewHolder> implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "PostsListAdapter";
    /**
     * Request code that tags the storage permission request, so onRequestPermissionsResult can
     * ignore results belonging to other requests.
     */
    private static final int REQUEST_READ_AND_WRITE = 124;
    private Activity activity;
    private ArrayList<Post> itens;
    /**
     * Static, so one listener is shared by every instance of this adapter, and setting it on any
     * instance replaces it for all of them.
     */
    private static OnItemClickListener listener;
    private FragmentManager fragmentManager;
    private Context context;
    /**
     * Overwritten on every bind, so it only refers to the tile bound last; each tile keeps its own
     * copy as the tag on its cover view.
     */
    public TagDownload myDownload;
    /**
     * Holds the video waiting for the permission check; a second video tap before the result
     * arrives replaces it, and only the latest one is downloaded.
     */
    private DownloadVideo downloadVideo;

    public PostsListAdapter(Activity activity, FragmentManager fragmentManager, ArrayList<Post> itens) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.itens = itens;
    }

    @Override
    public PostsListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_post_list, parent, false);
        return new PostsListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // The click listeners below capture this post and the position as they are at bind time.
        final Post post = itens.get(position);

        // Bundles the post with this holder's progress, size and play views so the cover click
        // handler can read them back from the view tag.
        myDownload = new TagDownload(post,
                holder.circleProgress, holder.layoutVideoSize, holder.imageViewIconPlay);

        // Holders are recycled, so every optional view is hidden first and then shown again below
        // only when this post needs it.
        holder.descricao.setVisibility(View.GONE);
        holder.textViewDuracao.setText(post.getArquivoDuracao());
        holder.textViewVideoSize.setText(post.getArquivoTamanho());
        holder.layoutVideoSize.setVisibility(View.GONE);
        holder.imageViewIconPlay.setVisibility(View.GONE);
        holder.circleProgress.setVisibility(View.GONE);

        //Share
        holder.viewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.share(activity, post, holder.progressPost);
            }
        });

        //Comment
        holder.viewComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the post id and the adapter position, so it can refer back
                // to this row.
                CommentsDialogFragment commentsDialogFragment = CommentsDialogFragment.newInstance(post.getId(), position, activity);

                commentsDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogComments);
                commentsDialogFragment.show(fragmentManager, "fragment_edit_name");
            }
        });

        //Like
        holder.viewLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser currentUser = auth.getCurrentUser();

                if(currentUser != null) {

                    // Passing true forces a token refresh before each like, so the server never
                    // receives a cached, possibly expired token.
                    currentUser.getIdToken(true)
                            .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                @Override
                                public void onSuccess(GetTokenResult result) {
                                    String token = result.getToken();
                                    sendLike(token, holder.iconLike, holder.countLikes, position);
                                }
                            });

                } else {

                    Intent login = new Intent(activity, LoginActivity.class);
                    activity.startActivity(login);
                }

            }
        });


        // The inactive look is restored first because a recycled holder may still show the active
        // look of a liked post.
        holder.countLikes.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
        holder.iconLike.setImageResource(R.mipmap.ic_thumb_up_black_24dp);

        if (post.getCurtiu()) {

            holder.countLikes.setTextColor(ContextCompat.getColor(activity, R.color.colorTextPrimary));
            holder.iconLike.setImageResource(R.mipmap.ic_like_active);
        }

        // A counter of zero hides its label rather than showing "0"; the comment and share
        // counters below follow the same rule.
        if (post.getCurtidas() > 0) {
            holder.countLikes.setVisibility(View.VISIBLE);
            holder.countLikes.setText(""+post.getCurtidas());

        } else {

            holder.countLikes.setVisibility(View.GONE);
        }

        if (post.getComentarios() > 0) {
            holder.countComments.setVisibility(View.VISIBLE);
            holder.countComments.setText(""+post.getComentarios());

        } else {

            holder.countComments.setVisibility(View.GONE);
        }

        if (post.getCompartilhamentos() > 0) {
            holder.countShares.setVisibility(View.VISIBLE);
            holder.countShares.setText("" + post.getCompartilhamentos());

        } else {

            holder.countShares.setVisibility(View.GONE);
        }


        //Image
        try{

            // Any exception thrown while building the Picasso request is only logged, so binding
            // goes on and the rest of the tile still renders.
            Picasso.with(activity)
                    .load(post.getCapaUrl())
                    .placeholder(R.drawable.loading_black)
                    .error(R.drawable.loading_black)
                    .into(holder.foto);

        } catch (Exception e) {

            e.printStackTrace();
        }

        holder.foto.setTag(myDownload);

        holder.foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TagDownload myTag = (TagDownload)v.getTag();

                Post post = myTag.getPost();

                String filename = Utils.onlyFileName(post.getArquivoUrl());

                // Any format other than "video" is handled as an image and saved through the
                // gallery downloader, which shows this holder's progressPost while it works.
                if (post.getArquivoFormato().equals("video")) {

                    prepareToDownloadVideo(post, filename, myTag.getCircleProgress(),
                            myTag.getLayoutVideoSize(), myTag.getImageViewIconPlay());

                } else {

                    DownloadImageForGallery downloadImage = new DownloadImageForGallery();
                    downloadImage.iniciar(activity, post, filename, holder.progressPost);
                }

            }
        });

        // For a video, the size badge is shown while the file has not yet been downloaded; once it
        // exists locally, the play icon is shown instead.
        if (post.getArquivoFormato().equals("video")) {

            holder.layoutTimeVideo.setVisibility(View.VISIBLE);

            holder.descricao.setText(post.getDescricao());
            holder.descricao.setVisibility(View.VISIBLE);

            if(!Utils.verifyDownloadFileExists(activity, post.getArquivoUrl())) {

                holder.layoutVideoSize.setVisibility(View.VISIBLE);
            } else {

                holder.imageViewIconPlay.setVisibility(View.VISIBLE);
            }

        }

        if (post.getArquivoFormato().equals("image")) {

            holder.layoutTimeVideo.setVisibility(View.GONE);
            holder.layoutVideoSize.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    /**
     * Looks up each child view once when the holder is created, so binding only sets values on
     * fields it already holds.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        public ImageView foto;
        public TextView id;
        public TextView descricao;
        public ImageView imageViewIconPlay;
        public TextView countComments;
        public TextView countShares;
        public TextView countLikes;
        public LinearLayout viewLike;
        public LinearLayout viewShare;
        public LinearLayout viewComment;
        public DonutProgress circleProgress;
        public ProgressBar progressPost;
        public ImageView iconLike;
        public LinearLayout layoutVideoSize;
        public LinearLayout layoutTimeVideo;
        public TextView textViewDuracao;
        public TextView textViewVideoSize;


        public MyViewHolder(View view) {
            super(view);

            foto = view.findViewById(R.id.foto);
            descricao = view.findViewById(R.id.descricao_text_view);
            imageViewIconPlay = view.findViewById(R.id.icon_play);
            countComments = view.findViewById(R.id.count_comments);
            countShares = view.findViewById(R.id.count_shares);
            countLikes = view.findViewById(R.id.count_likes);
            viewLike = view.findViewById(R.id.view_like);
            viewShare = view.findViewById(R.id.view_share);
            viewComment = view.findViewById(R.id.view_comment);
            circleProgress = view.findViewById(R.id.circle_progress);
            progressPost = view.findViewById(R.id.progress_post);
            iconLike = view.findViewById(R.id.icon_like);
            layoutVideoSize = view.findViewById(R.id.layout_video_size);
            layoutTimeVideo = view.findViewById(R.id.layout_time_video);
            textViewDuracao = view.findViewById(R.id.duracao);
            textViewVideoSize = view.findViewById(R.id.video_size);

            // Whole-tile taps go to the shared listener, if one is set, with the holder's current
            // layout position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Sends a like toggle for the post at position and, on an "ok" status, updates that Post's
     * like flag and count and refreshes the given views. It does nothing but show a toast when the
     * device is offline.
     */
    private void sendLike(final String token, final ImageView iconLike, final TextView countLikes, final int position) {

        if(!Utils.isOnline(activity)) {

            Toast.makeText(activity,
                    "Precisa ter acesso a internet para enviar seu comentário",
                    Toast.LENGTH_LONG).show();

            return;
        }

        // The ID token travels as a query parameter, while the post id is sent as a form parameter
        // by getParams.
        String url = Utils.urlPostLike+"token="+token;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // Expects a body shaped like {"response": {"message": ..., "status":
                            // ..., "curtiu": ...}}; if the "response" object, message or status is
                            // missing, the outer catch logs the error and nothing changes.
                            JSONObject jsonObj = new JSONObject(response).getJSONObject("response");

                            String message = jsonObj.getString("message");
                            String status = jsonObj.getString("status");

                            // The server's message is shown whatever the status is.
                            Toast.makeText(activity,
                                    message,
                                    Toast.LENGTH_LONG).show();

                            if (status.equals("ok")) {

                                try {

                                    // The post's own count, as the tile may show another post
                                    // by now. For example, 12 followed by a like gives 13, and 1
                                    // followed by an unlike gives 0, which hides the label.
                                    int count = itens.get(position).getCurtidas();

                                    // A missing "curtiu" field throws here and is caught by the
                                    // inner catch, so the count stays as it was, but the analytics
                                    // event below still fires.
                                    boolean curtiu = jsonObj.getBoolean("curtiu");

                                    if (curtiu) {
                                        iconLike.setImageResource(R.mipmap.ic_like_active);
                                        itens.get(position).setCurtiu(true);
                                        count++;
                                        if (count > 0) {
                                            countLikes.setText("" + count);
                                            countLikes.setVisibility(View.VISIBLE);
                                        }
                                        countLikes.setTextColor(ContextCompat.getColor(activity, R.color.colorTextPrimary));

                                    } else {
                                        iconLike.setImageResource(R.mipmap.ic_thumb_up_black_24dp);
                                        itens.get(position).setCurtiu(false);
                                        // Decrementing from 1 gives 0, which takes the else
                                        // branch, clears the label and hides it.
                                        count--;
                                        if (count > 0) {
                                            countLikes.setText("" + count);
                                            countLikes.setVisibility(View.VISIBLE);
                                        } else {
                                            countLikes.setText("");
                                            countLikes.setVisibility(View.GONE);
                                        }

                                        countLikes.setTextColor(ContextCompat.getColor(activity, R.color.colorText));

                                    }

                                    itens.get(position).setCurtidas(count);
                                    // Rebinds the tiles, so one that shows another post by now
                                    // shows that post again.
                                    notifyDataSetChanged();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Runs for every "ok" status, even when updating the like state
                                // above failed.
                                Analytics.eventLike(itens.get(position).getId());
                            }

                        } catch (JSONException jsonException) {

                            jsonException.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Any Volley failure, whether network, timeout or HTTP error status, ends here
                // with a generic toast.
                Toast.makeText(activity, "Não foi possível enviar sua curtida", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // The id is read when Volley builds the request body, so it comes from whatever
                // post sits at position at send time.
                params.put("post_id", ""+itens.get(position).getId());

                return params;
            }
        };

        //Quantidade de tentativas que o Volley vai fazer casa der erro
        int socketTimeout = 0;
        // DefaultRetryPolicy takes the initial timeout in milliseconds, then the maximum number of
        // retries and the backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        //Volley
        RequestQueue requestQueue = Utils.getRequestQueue(activity);
        // Volley delivers the listeners above on the main thread, which lets them change views and
        // adapter data directly.
        requestQueue.add(stringRequest);

    }

    /**
     * Makes sure the downloads directory exists, stores the video and its progress views in
     * downloadVideo, and then starts the permission check, which either downloads at once or waits
     * for the permission result.
     */
    private void prepareToDownloadVideo(Post post, String filename,
                                        DonutProgress donutProgress,
                                        LinearLayout layoutVideoSize,
                                        ImageView imageViewIconPlay) {

        File directoryPathDownloads = Utils.getDirectoryPathDownloads(activity);

        if (!directoryPathDownloads.exists()) {

            directoryPathDownloads.mkdirs();
        }

        downloadVideo = new DownloadVideo(post, filename, donutProgress, layoutVideoSize, imageViewIconPlay);

        verifyPermissionReadAndWrite();
    }

    /**
     * Reads everything from downloadVideo, so it must only run after prepareToDownloadVideo has
     * set that field.
     */
    private void makeDownloadVideo() {

        DownloadFile download = new DownloadFile();
        download.iniciar(activity,
                downloadVideo.getPost(),
                downloadVideo.getFilename(),
                downloadVideo.getCircleProgress(),
                downloadVideo.getLayoutVideoSize(),
                downloadVideo.getImageViewIconPlay());
    }

    /**
     * On API 23 and above, it gathers the storage permissions not yet granted; if any are missing
     * it requests them and returns, and the download then resumes only from
     * onRequestPermissionsResult. Below API 23 permissions are granted at install time, so it
     * downloads right away.
     */
    public void verifyPermissionReadAndWrite() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissions = new ArrayList<>();
            addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissions.size() > 0) {

                activity.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_READ_AND_WRITE);
                return;
            }

            makeDownloadVideo();
            return;
        } else {

            makeDownloadVideo();
        }
    }

    /**
     * Adds the permission to the list when it is not granted. It returns false when it is missing
     * and no rationale should be shown, and true otherwise; verifyPermissionReadAndWrite only
     * looks at the list.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

                permissionsList.add(permission);

                if (!activity.shouldShowRequestPermissionRationale(permission)) return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for any other request code are ignored.
        if (requestCode == REQUEST_READ_AND_WRITE) {

            // Permissions not part of this request were already granted
            HashMap<String, Integer> permissionResults = new HashMap<>();
            // These defaults, the current state, cover permissions that were already held and
            // therefore left out of the request. Any permission that was requested is overwritten by
            // its real result below.
            permissionResults.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            permissionResults.put(Manifest.permission.READ_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));

            // permissions and grantResults are parallel arrays; if the user cancels the dialog,
            // both are empty and the current state set above decides the outcome.
            for (int i = 0; i < permissions.length; i++) {

                permissionResults.put(permissions[i], grantResults[i]);
            }

            // Both keys were filled in above, so neither lookup returns null before unboxing; the
            // download starts only when both permissions are granted.
            if (
                    permissionResults.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            permissionResults.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                makeDownloadVideo();

            } else {

                // If either permission is denied, the user sees an explanation and the pending
                // video stays in downloadVideo without being downloaded.
                Toast.makeText(activity,
                        activity.getString(R.string.read_and_write_message),
                        Toast.LENGTH_LONG).show();

            }
        }
    }
}
