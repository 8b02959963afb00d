/*
 * Shows a full-screen dialog with the comments of one post, fetched page by page from a server,
 * and lets the Firebase-signed-in user add a comment or delete one of their own. The comments list
 * is shared with PostCommentsAdapter, so every load, insert and delete changes that list first and
 * then notifies the adapter. Paging starts with page 1, posted from onViewCreated. The endless
 * scroll listener asks for later pages only while the onLoadMore flag shows no page request in
 * flight. Sending and deleting each first fetch a fresh Firebase ID token and put it in the
 * request URL, and the server's JSON reply decides whether the local list changes.
 */
package com.valrano.videosloucosengracados.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.rey.material.widget.ProgressView;
import com.squareup.picasso.Picasso;
import com.valrano.videosloucosengracados.LoginActivity;
import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.adapter.PostCommentsAdapter;
import com.valrano.videosloucosengracados.lib.EndlessRecyclerViewScrollListener;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.PostComment;
import com.valrano.videosloucosengracados.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsDialogFragment extends DialogFragment {
    private static final String TAG = "Comments";

    public interface EditNameDialogListener {
        void onFinishEditDialog(int result);
    }

    /**
     * Used for toasts, dialogs, Picasso and the Volley queue; set by newInstance and replaced in
     * onAttach.
     */
    private Context context;
    /**
     * Static, so every instance shows the post from the latest newInstance call; loadComments
     * sends it as post and sendComment as post_id.
     */
    private static int postId;
    private static int position;
    // Recycler View
    private ArrayList<PostComment> comments;
    private PostCommentsAdapter mAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private ImageView iconSendComment;
    private FirebaseUser user;
    private EditText myComment;
    private CircleImageView myPicture;
    private ProgressView progressSendComment;
    /**
     * progressDeleteComment is created lazily by showProgressDeleteComment and reused for every
     * later delete.
     */
    private ProgressDialog progressDialog,progressDeleteComment;
    private ProgressView pv_circular;
    private RadioGroup radioGroup;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * True while no page request is running; loadComments clears it and both of its callbacks set
     * it back, so scrolling cannot start a second page request until the first one ends.
     */
    private boolean onLoadMore=true;

    public CommentsDialogFragment() {
    }

    /**
     * The post and position go into static fields, so every instance reads the values from the
     * most recent newInstance call. The context is the activity that the dialog is attached to.
     */
    public static CommentsDialogFragment newInstance(int postId, int pos, Context context) {
        CommentsDialogFragment.postId = postId;
        position = pos;
        CommentsDialogFragment frag = new CommentsDialogFragment();
        frag.context = context;
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment recreated by the framework comes through the empty constructor, so in that
        // case its context is set only here; otherwise this replaces the one given to newInstance.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_comments, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once per view; the send and delete handlers below use this value, and when it is
        // null a tap on send opens LoginActivity instead.
        user = FirebaseAuth.getInstance().getCurrentUser();
        if(user != null){
            myPicture = view.findViewById(R.id.my_picture);

            Picasso.with(context).load(user.getPhotoUrl())
                    .placeholder(R.mipmap.circle_avatar)
                    .error(R.mipmap.circle_avatar)
                    .into(myPicture);
        }
        myComment = view.findViewById(R.id.my_comment);

        iconSendComment = view.findViewById(R.id.icon_send_comment);
        iconSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before either branch, so it closes even when the tap
                // leads to the login screen.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if(user != null) {
                    // Swaps the send icon for a spinner; token failure and every branch of
                    // sendComment and its callbacks turn the spinner off and show the icon again.
                    iconSendComment.setVisibility(View.GONE);
                    progressSendComment.setVisibility(View.VISIBLE);
                    progressSendComment.start();
                    // getIdToken(true) asks Firebase for a refreshed token rather than a cached
                    // one, and the comment is sent only once that token arrives.
                    user.getIdToken(true)
                        .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult result) {
                                sendComment(result.getToken());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                progressSendComment.stop();
                                progressSendComment.setVisibility(View.GONE);
                                iconSendComment.setVisibility(View.VISIBLE);
                            }
                        });
                }else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        pv_circular = view.findViewById(R.id.progress_pv_circular);
        progressSendComment = view.findViewById(R.id.progress_send_comment);
        // Stays hidden until a send starts.
        progressSendComment.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Carregando...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Removes the title bar from the dialog window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Recycler View
        recyclerView = view.findViewById(R.id.recycler_view);
        comments = new ArrayList<>();
        mAdapter = new PostCommentsAdapter(context, comments);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        // Pages requested by the scroll listener are forwarded only while onLoadMore is true,
        // which drops any call that arrives while a page is still loading.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
            // Triggered only when new data needs to be appended to the list
                if(onLoadMore) {
                    loadComments(page);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Runs the first load from the view's message queue instead of inside onViewCreated,
        // starting at page 1 with zero items, the same call the scroll listener makes for later
        // pages.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                scrollListener.onLoadMore(1,0,recyclerView);
            }
        });

        mAdapter.setOnItemClickListener(new PostCommentsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // This position is the tapped row's index in comments and shadows the static field
                // of the same name.
                final PostComment comment = comments.get(position);
                if(user != null) {
                    // Only the author of a comment, matched by the server's sub value against the
                    // Firebase uid, gets the delete prompt; taps on other comments, or by a
                    // signed-out user, do nothing.
                    if (comment.getUser().getUid().equals(user.getUid())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Gostaria de excluir o seu comentário?")
                                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showProgressDeleteComment();
                                        // A fresh token is fetched before each delete; if that
                                        // fails, the progress dialog opened just above is closed
                                        // and the comment stays in the list.
                                        user.getIdToken(true)
                                                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                                    @Override
                                                    public void onSuccess(GetTokenResult result) {
                                                        // The row index and comment id captured at tap time
                                                        // are passed on to deleteComment.
                                                        deleteComment(position, comment.getId(), result.getToken());
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        hideProgressDeleteComment();
                                                    }
                                                });
                                    }
                                })
                                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .show();

                    }
                }
            }
        });

        recyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onResume() {
        // Get existing layout params for the window
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Assign window properties to fill the parent
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        // The attributes object is the window's own WindowManager.LayoutParams, so the cast back
        // holds, and setAttributes applies the new size.
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        // Call super onResume after sizing
        super.onResume();
    }

    /**
     * Requests one page of comments and appends it to the end of the list; page numbers start at 1
     * from the initial call in onViewCreated.
     */
    public void loadComments(int page){
        pv_circular.start();
        pv_circular.setVisibility(View.VISIBLE);

        // Cleared before the request goes out so the scroll listener cannot queue another page
        // until this one finishes.
        onLoadMore = false;
        String url = Utils.urlCommentsList;
        // Parameters are appended with a leading ampersand; for page 2 of post 57 the tail is
        // &pagina=2&token=<Utils.token>&post=57. Utils.token is a static value, not the Firebase
        // ID token used when sending and deleting.
        url += "&pagina=" + page + "&token=" + Utils.token + "&post="+ postId;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        ArrayList<PostComment> postcomments = new ArrayList<>();

                        try {
                            // Each element needs id, text, created and a user object with sub,
                            // name and picture; a missing key throws JSONException.
                            JSONArray cmts = response.getJSONArray("comments");

                            for (int i = 0; i < cmts.length(); i++) {
                                JSONObject cmt = cmts.getJSONObject(i);
                                postcomments.add(new PostComment(
                                        cmt.getInt("id"),
                                        cmt.getString("text"),
                                        cmt.getString("created"),
                                        new User(
                                                cmt.getJSONObject("user").getString("sub"),
                                                cmt.getJSONObject("user").getString("name"),
                                                cmt.getJSONObject("user").getString("picture")
                                        )
                                ));

                            }
                        } catch (JSONException e) {
                            // Parsing stops at the first bad element, but comments parsed before
                            // it stay in postcomments and are still shown below.
                            e.printStackTrace();
                        }

                        // Taken before addAll so it is the index where the new rows start; with 20
                        // rows and 10 new ones, rows 20 to 29 are inserted.
                        int curSize = mAdapter.getItemCount();

                        comments.addAll(postcomments);

                        mAdapter.notifyItemRangeInserted(curSize, postcomments.size());
                        mAdapter.notifyDataSetChanged();

                        // This toast appears for any empty page, including a page past the last
                        // comment, and also when parsing failed on the first element.
                        if(postcomments.size() == 0) {
                            Toast toast = Toast.makeText(context,"Nenhum comentário foi feito até agora",Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 220);
                            toast.show();
                        }
                        pv_circular.setVisibility(View.GONE);
                        onLoadMore = true;

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        pv_circular.setVisibility(View.GONE);
                        // Re-enabled on error too, so a later scroll can request the page again;
                        // no rows are added.
                        onLoadMore = true;
                    }
                });

        // Ten-second initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        Utils.getRequestQueue(context).add(jsonObjectRequest);
    }

    /**
     * Called with a fresh ID token from the send button. Each branch ends with the spinner stopped
     * and the send icon visible again, at once or in the request callbacks.
     */
    private void sendComment(String token) {
        final String text = myComment.getText().toString();
        // Only an exactly empty field is rejected; text made only of spaces is sent.
        if(!text.equals("")) {
            if(Utils.isOnline(context)) {
                Toast.makeText(context,"Enviando seu comentário...", Toast.LENGTH_SHORT).show();

                String url;
                url = Utils.urlCommentNew;
                // The token is appended directly to the base URL with no separator before it.
                url += "token=" + token;

                StringRequest newComment = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonRoot = new JSONObject(response);
                                    JSONObject jsonResponse = jsonRoot.getJSONObject("response");
                                    String message = jsonResponse.getString("message");

                                    // The server's message is shown whatever the status is.
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    // Only status ok changes the list and clears the input; any
                                    // other status leaves the typed text in place for another try.
                                    if (jsonResponse.getString("status").equals("ok")) {
                                        int commentId = jsonResponse.getInt("comment_id");
                                        Date currentTime = Calendar.getInstance().getTime();
                                        // The local creation time has a two-digit year, month,
                                        // day, 24-hour time and a zone offset such as +0000, with
                                        // no separators.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmssZ");
                                        String date = simpleDateFormat.format(currentTime);

                                        // The text is the one sent; a user without a photo has
                                        // no picture.
                                        PostComment comment = new PostComment(
                                                commentId, text, date, new User(
                                                user.getUid(), user.getDisplayName(), user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString())
                                        );
                                        // New comments go to the top at index 0, while pages from
                                        // loadComments are added at the end.
                                        comments.add(0, comment);
                                        mAdapter.notifyItemInserted(0);

                                        myComment.setText("");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // These lines run after the try, so the spinner is reset even when
                                // the reply is not valid JSON.
                                progressSendComment.stop();
                                progressSendComment.setVisibility(View.GONE);

                                iconSendComment.setVisibility(View.VISIBLE);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                progressSendComment.stop();
                                progressSendComment.setVisibility(View.GONE);
                                iconSendComment.setVisibility(View.VISIBLE);
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("text", text);
                        params.put("post_id", ""+postId);
                        return params;
                    }
                };

                // Zero initial timeout, with Volley's default retry count and backoff multiplier.
                newComment.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                Utils.getRequestQueue(context).add(newComment);
            }
            else{
                Toast.makeText(context,
                        "Precisa ter acesso a internet para enviar seu comentário", Toast.LENGTH_LONG).show();
                progressSendComment.stop();
                progressSendComment.setVisibility(View.GONE);
                iconSendComment.setVisibility(View.VISIBLE);

            }
        }else{
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(myComment, InputMethodManager.SHOW_IMPLICIT);
            Toast.makeText(context,
                    "Precisa inserir algum texto", Toast.LENGTH_LONG).show();
            progressSendComment.stop();
            progressSendComment.setVisibility(View.GONE);
            iconSendComment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server to delete comment commentid and, on status ok, removes the row at position.
     * The progress dialog is shown here as well as by the click handler, and both callbacks close
     * it.
     */
    public void deleteComment(final int position, final int commentid, String tokenSent){
        String url;
        url = Utils.urlCommentDelete;
        url += "token=" + tokenSent;

        showProgressDeleteComment();

        StringRequest delComment = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonRoot = new JSONObject(response);
                            JSONObject jsonResponse = jsonRoot.getJSONObject("response");
                            String message = jsonResponse.getString("message");

                            if (jsonResponse.getString("status").equals("ok")){
                                // position is the index captured when the row was tapped.
                                comments.remove(position);
                                // Update the adapter and notify data set changed
                                mAdapter.notifyItemRemoved(position);
                                // Rebinds the rows from position onward so they pick up their new
                                // indexes; the second argument is an item count, here the new list
                                // size.
                                mAdapter.notifyItemRangeChanged(position, comments.size());
                            }

                            // The server message is shown for either status; a JSON error shows
                            // the exception's text instead.
                            Toast toast = Toast.makeText(context,message,Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 120);
                            toast.show();
                        }catch (JSONException e){
                            Toast toast = Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 120);
                            toast.show();
                        }
                        // Closed after both the parsed and the failed-parse outcome; the error
                        // listener closes it too.
                        hideProgressDeleteComment();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        hideProgressDeleteComment();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the comment id goes in the body; authorship was checked on the device
                // before this call.
                params.put("commentid", ""+commentid);
                return params;
            }
        };

        delComment.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Utils.getRequestQueue(context).add(delComment);
    }

    /**
     * Can be called before any show: it does nothing if the dialog was never created or is not
     * showing.
     */
    public void hideProgressDeleteComment(){
        if (progressDeleteComment != null && progressDeleteComment.isShowing()) {
            progressDeleteComment.dismiss();
        }
    }

    /**
     * Creates the dialog on first use with the current context and reuses it afterwards, so its
     * message and settings are set only once.
     */
    public void showProgressDeleteComment(){
        if(progressDeleteComment==null){
            progressDeleteComment = new ProgressDialog(context);
            progressDeleteComment.setMessage("Excluindo comentário...");
            progressDeleteComment.setIndeterminate(true);
            progressDeleteComment.setCanceledOnTouchOutside(false);
        }
        progressDeleteComment.show();
    }
}
