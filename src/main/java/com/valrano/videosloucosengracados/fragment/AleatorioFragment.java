/*
 * Shows a randomly ordered, paged feed of posts fetched over HTTP with Volley, optionally filtered
 * by a category read from MainActivity, as either a single-column list or a two-column staggered
 * grid. Start-up and refresh both go through requestToken when the shared Utils.token is empty,
 * then prepareInit picks the URL and init rebuilds the list, adapter and scroll listener.
 * Scrolling calls preLoad, which on every fourth call may show an interstitial ad first; load then
 * appends one page, or the ad's close handler loads the same page. The onLoadMore flag is cleared
 * while a page is in flight and set again when it ends, so page loads don't overlap. Requests are
 * tagged with the fragment so init and onDestroy can cancel them.
 */
package com.valrano.videosloucosengracados.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.valrano.videosloucosengracados.MainActivity;
import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.adapter.PostsAdapter;
import com.valrano.videosloucosengracados.adapter.PostsListAdapter;
import com.valrano.videosloucosengracados.lib.EndlessRecyclerViewScrollListener;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnRefreshListener lets the swipe gesture call onRefresh, the same path the refresh
 * menu item uses.
 */
public class AleatorioFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Inflated once in onCreateView; init finds the RecyclerView through it, so init must not run
     * before onCreateView.
     */
    public View rootView;

    private static final String TAG = "AleatorioFragment";
    /**
     * Page number last asked for by the scroll listener, kept in a field so the ad's close handler
     * can load the page the ad interrupted.
     */
    private int mCurrentPage = 1;
    /**
     * Gate for paging: false while a page request is running, and the scroll callbacks skip
     * preLoad until it is true again.
     */
    private boolean onLoadMore = true;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One list shared with whichever adapter is active; init replaces it and load appends to it.
     */
    public ArrayList<Post> postsList;
    public PostsAdapter mAdapter;
    public PostsListAdapter mAdapterList;

    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;

    private FirebaseUser user;

    private String urlPost;
    /**
     * Copied from the activity; a value above zero adds a categoria_id filter to each page URL.
     */
    public int mCategoriaId;

    private InterstitialAd mInterstitialAd;
    /**
     * Counts preLoad calls and is never reset, so an ad is tried on calls 4, 8, 12 and so on.
     */
    private int countRequestAds;

    /**
     * 1 selects the linear list with PostsAdapter; any other value selects the staggered grid with
     * PostsListAdapter. Read from the activity when the view is created.
     */
    private int layoutType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onOptionsItemSelected to receive the refresh action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);


        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        mCategoriaId = activity.porCategoriaId;
        layoutType = activity.layoutType;

        user = FirebaseAuth.getInstance().getCurrentUser();

        if(activity.porCategoriaId > 0){
            activity.setTitle(activity.porCategoriaNome);
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted to the view's queue so the first load runs after onCreateView has returned the
        // layout; an empty token means one must be fetched before any list URL can be built.
        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if(Utils.token.equals("")){
                            requestToken();
                        }else{
                            prepareInit();
                        }
                    }
                }
        );

        // Requested at creation so an ad has time to load before the fourth page request.
        prepareInterstitialAd();

        return rootView;
    }

    /**
     * The default URL carries the API token. A signed-in Firebase user switches to the mobile URL
     * with a freshly fetched ID token. In that case init runs only after the token arrives, or
     * with the default URL if it can't be had.
     */
    public void prepareInit(){
        // Set before the branch so the failure path and the signed-out path both use this URL.
        urlPost = Utils.urlPostsList + "&token=" + Utils.token;

        if(user != null) {
            user.getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                @Override
                public void onSuccess(GetTokenResult result) {
                    urlPost = Utils.urlPostsListMobile + "&token=" + result.getToken();
                    init();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Without the ID token the list loads from the default URL
                    init();
                }
            });
        }else{
            init();
        }
    }

    public void init(){
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // The list is made anew: the old one's scroll listener and page requests are dropped, so no
        // old page lands in it, and paging opens again.
        recyclerView.removeOnScrollListener(scrollListener);
        Utils.getRequestQueue(getActivity()).cancelAll(this);
        onLoadMore = true;

        postsList = new ArrayList<>();

        // Both branches build the same paging wiring; they differ only in adapter and layout
        // manager.
        if(layoutType == 1) {
            mAdapter = new PostsAdapter(getActivity(), getActivity().getSupportFragmentManager(), postsList);

            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);

            // Scroll-triggered pages arriving while onLoadMore is false are dropped, not queued.
            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (onLoadMore) {
                        preLoad(page);
                    }
                }
            };

            recyclerView.addOnScrollListener(scrollListener);
            // An empty list gives nothing to scroll, so page 1 is asked for by hand once the view
            // is posted; it goes through preLoad and counts toward the ad counter.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollListener.onLoadMore(1, 0, recyclerView);
                }
            });

            recyclerView.setAdapter(mAdapter);
        }else {
            mAdapterList = new PostsListAdapter(getActivity(), getActivity().getSupportFragmentManager(), postsList);

            // Two vertical columns whose items may differ in height.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);

            scrollListener = new EndlessRecyclerViewScrollListener(staggeredGridLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (onLoadMore) {
                        preLoad(page);
                    }
                }
            };

            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollListener.onLoadMore(1, 0, recyclerView);
                }
            });

            recyclerView.setAdapter(mAdapterList);
        }
    }

    /**
     * Sets onLoadMore back to true so a refresh can start even if a flag was left cleared. When
     * offline it only shows a message and stops the spinner.
     */
    public void onRefresh() {
        onLoadMore = true;

        if (!Utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);
        }else{
            // Same token check as at start-up: fetch a token first when none is stored.
            if(Utils.token.equals("")){
                requestToken();
            }else{
                prepareInit();
            }
        }
    }

    /**
     * Only a response that parses into a "token" field continues to prepareInit. Parse and network
     * errors stop the spinner and say so.
     */
    public void requestToken(){
        if(Utils.isOnline(getActivity())) {
            // Volley sends the map from getParams as the form body of this POST.
            StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlRequestToken,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                Utils.token = object.getString("token");
                                prepareInit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getActivity(), "Não foi possível carregar o conteúdo", Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(getActivity(), "Não foi possível carregar o conteúdo", Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", "example_user");
                    params.put("password", "PASSWORD_PLACEHOLDER");
                    return params;
                }
            };

            // The tag lets init and onDestroy cancel this request with cancelAll(this).
            postRequest.setTag(this);
            Utils.getRequestQueue(getActivity()).add(postRequest);
        }else{
            // Offline here starts no request; the spinner is left as it is.
            Toast toast = Toast.makeText(getActivity(), "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    public void load(int currentPage){
        // Cleared first so scroll events during the request are ignored; every exit path below
        // sets it back to true.
        onLoadMore = false;
        swipeRefreshLayout.setRefreshing(true);

        // Example: with mCategoriaId 5 and page 2 the final URL is urlPost +
        // "&ativo=1&ordenar_por=random&categoria_id=5&pagina=2".
        String url = this.urlPost + "&ativo=1&ordenar_por=random";

        // A page of zero or less fetches nothing and only resets the spinner and the flag.
        if(currentPage > 0) {
            if (Utils.isOnline(getActivity())) {

                if(mCategoriaId > 0){
                    url +="&categoria_id=" + mCategoriaId;
                }

                url +="&pagina=" + currentPage;

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                        url, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // New posts are gathered apart from postsList so the old size can
                                // serve as the insertion index.
                                ArrayList<Post> postsListAdd = new ArrayList<Post>();

                                try {
                                    JSONArray posts = response.getJSONArray("posts");
                                    JSONObject pagination = response.getJSONObject("pagination");

                                    for (int i = 0; i < posts.length(); i++) {
                                        JSONObject obj = posts.getJSONObject(i);

                                        // A null "curtiu" becomes an empty string before it
                                        // reaches Post.
                                        String curtiu = "";
                                        if (!obj.isNull("curtiu")) {
                                            curtiu = obj.getString("curtiu");
                                        }

                                        Post post = new Post(obj.getInt("id"), obj.getString("descricao"),
                                                obj.getString("arquivo_duracao"), obj.getString("arquivo_url"),
                                                obj.getString("arquivo_tamanho"), obj.getString("capa_url"),
                                                obj.getString("arquivo_formato"), obj.getInt("curtidas"),
                                                obj.getInt("compartilhamentos"), obj.getInt("comentarios"), curtiu);
                                        postsListAdd.add(post);
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if(layoutType == 1) {
                                    // Example: with 10 items shown and 10 new ones, the inserted
                                    // range starts at index 10 and covers 10 items.
                                    int countList = mAdapter.getItemCount();

                                    postsList.addAll(postsListAdd);
                                    mAdapter.notifyItemRangeInserted(countList, postsListAdd.size());
                                    mAdapter.notifyDataSetChanged();
                                }else {
                                    int countList = mAdapterList.getItemCount();

                                    postsList.addAll(postsListAdd);
                                    mAdapterList.notifyItemRangeInserted(countList, postsListAdd.size());
                                    mAdapterList.notifyDataSetChanged();
                                }

                                // An empty page, including one whose first entry failed to parse,
                                // shows the "nothing found" message.
                                if(postsListAdd.size() == 0){
                                    Toast toast = Toast.makeText(getActivity(), "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP, 0, 220);
                                    toast.show();
                                }

                                // Ending the spinner and reopening paging lets the next
                                // scroll-triggered page through.
                                swipeRefreshLayout.setRefreshing(false);
                                onLoadMore = true;
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.v("ApiAnuncios", "Erro: " + error.getMessage());
                                swipeRefreshLayout.setRefreshing(false);
                                onLoadMore = true;
                            }
                        });

                // Ten-second timeout per attempt, with Volley's default retry count and backoff
                // multiplier.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                jsonObjReq.setTag(this);
                Utils.getRequestQueue(getActivity()).add(jsonObjReq);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                onLoadMore = true;
            }
        }else{
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }

    /**
     * Stored before the ad check because, if an ad is shown, the load happens later in onAdClosed.
     */
    public void preLoad(int page){
        mCurrentPage = page;
        // When an ad is shown, the page load waits for onAdClosed, so the flag stays true
        // meanwhile and scrolling can still call preLoad.
        if(!showInterstitial()) {
            load(mCurrentPage);
        }
    }

    public void prepareInterstitialAd(){
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_interstitial_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The next ad is requested on close so one may be ready for the next fourth call,
                // then the interrupted page is loaded.
                requestNewInterstitial();
                load(mCurrentPage);
            }
        });

        requestNewInterstitial();
    }

    public void requestNewInterstitial(){
        // Each call loads a new ad into the same InterstitialAd; showInterstitial later checks
        // isLoaded to see if it is ready.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    public boolean showInterstitial(){
        countRequestAds++;
        // Example: calls 1 to 3 return false; call 4 shows the ad only if it has loaded, otherwise
        // the next chance is call 8.
        if(countRequestAds % 4 == 0 && mInterstitialAd.isLoaded()){
            mInterstitialAd.show();

            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // Token and page requests still in flight go with the screen; their answers would find
        // no activity.
        Utils.getRequestQueue(getActivity()).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Passes through to the default and adds no items itself.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The refresh action follows the same path as a swipe.
            case R.id.action_refresh:
                onRefresh();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
