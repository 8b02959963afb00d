/*
 * Shows a paged feed of posts as JSON from Volley, in either a single-column list or a two-column
 * staggered grid, with swipe and menu refresh. Loading runs in a fixed order: if the shared
 * Utils.token is empty, requestToken fetches it first; then prepareInit builds urlPost, possibly
 * with a Firebase ID token; then init rebuilds the adapter and scroll listener and asks for page
 * 1. Every page request goes through preLoad, which may show an interstitial ad and defer load
 * until the ad closes. The onLoadMore flag is cleared by load and set again on each of its
 * outcomes, so scroll callbacks don't start a page while one is in flight. Token and page requests
 * are tagged with the fragment so init and onDestroy can cancel them together.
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
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class RecentesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "RecentesFragment";

    /**
     * Base posts URL with its token, set by prepareInit; load appends the filter and page
     * parameters to it.
     */
    private String urlPost;
    /**
     * Category filter copied from the activity; only values above zero add categoria_id to the
     * page URL.
     */
    public int mCategoriaId;
    /**
     * 1 selects the linear list with PostsAdapter; any other value selects the two-column grid
     * with PostsListAdapter.
     */
    private int layoutType;
    public PostsAdapter mAdapter;
    public PostsListAdapter mAdapterList;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backing list shared with whichever adapter is active; init replaces it and load appends to
     * it.
     */
    public ArrayList<Post> postsList;
    public ListView listView;
    public JSONObject pagination;
    public JSONArray postsArray;
    public int totalCountPosts = 0;
    /**
     * Page from the latest preLoad, kept so the ad-close callback loads that same page.
     */
    private int mCurrentPage = 1;
    /**
     * Gate read by the scroll callbacks: true lets them request a page.
     */
    private boolean onLoadMore = true;
    /**
     * Counts preLoad calls for the ad rule in showInterstitial; it is never reset.
     */
    private int countRequestAds;
    /**
     * Read once in onCreateView; null when nobody is signed in, which keeps prepareInit on the
     * app-token URL.
     */
    private FirebaseUser user;
    private EndlessRecyclerViewScrollListener scrollListener;
    private InterstitialAd mInterstitialAd;


    // View
    public View rootView;

    public RecentesFragment() {
        // Default layout until onCreateView copies the activity's choice.
        layoutType = 1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive menu selections, so the refresh item reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Get the view from fragment_list.xml
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // The host must be MainActivity; any other activity throws a ClassCastException here.
        MainActivity activity = (MainActivity) getActivity();
        mCategoriaId = activity.porCategoriaId;
        layoutType = activity.layoutType;

        user = FirebaseAuth.getInstance().getCurrentUser();

        // The title changes only when a category is chosen; otherwise the activity's title stays.
        if (activity.porCategoriaId > 0) activity.setTitle(activity.porCategoriaNome);

        // Find the swipe refresh layout on the fragment_list.xml layout
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the first load runs after the layout is attached, with the same token check as
        // onRefresh.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if(Utils.token.equals("")) {
                                            requestToken();
                                        }
                                        else {
                                            prepareInit();
                                        }
                                    }
                                }
        );

        // Preparing the ad here lets it finish loading before the fourth page request can ask for
        // it.
        prepareInterstitialAd();

        return rootView;
    }


    /**
     * Builds the posts URL. A signed-in user switches to the mobile URL carrying a forced-refresh
     * Firebase ID token instead of the app token. If the token call fails, init runs with the
     * default URL.
     */
    public void prepareInit() {

        // Default URL with the app token; for a signed-in user the success callback overwrites it.
        urlPost = Utils.urlPostsList + "&token=" + Utils.token;

        if(user != null) {
            user.getIdToken(true)
                    .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                        @Override
                        public void onSuccess(GetTokenResult result) {
                            // A fresh ID token replaces the app token and the URL switches to the
                            // mobile list.
                            urlPost = Utils.urlPostsListMobile + "&token=" + result.getToken();
                            init();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Without the ID token the list loads from the default URL
                            init();
                        }
                    });
        }
        else {
            init();
        }
    }


    /**
     * Rebuilds the list from page 1, picking adapter and layout manager by layoutType; urlPost
     * must be set first, since every load builds on it.
     */
    public void init() {

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // The list is made anew: the old one's scroll listener and page requests are dropped, so no
        // old page lands in it, and paging opens again.
        recyclerView.removeOnScrollListener(scrollListener);
        // Matches every request tagged with this fragment, i.e. pending token and page requests.
        Utils.getRequestQueue(getActivity()).cancelAll(this);
        onLoadMore = true;

        // A new list object, so the new adapter starts empty and no item from before the refresh
        // survives.
        postsList = new ArrayList<>();

        if(layoutType == 1) {

            mAdapter = new PostsAdapter(getActivity(), getActivity().getSupportFragmentManager(), postsList);

            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);

            // When scrolling nears the end the listener calls back with a page number; the
            // callback drops it while onLoadMore is false.
            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if(onLoadMore) {
                        preLoad(page);
                    }
                }
            };
            // Adds the scroll listener to RecyclerView
            recyclerView.addOnScrollListener(scrollListener);
            // Efetua a primeira carga
            recyclerView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      // The first page goes through the same gate and preLoad, so
                                      // it also counts toward the ad counter.
                                      scrollListener.onLoadMore(1, 0, recyclerView);
                                  }
                              }
            );
            recyclerView.setAdapter(mAdapter);
        }
        else {

            mAdapterList = new PostsListAdapter(getActivity(), getActivity().getSupportFragmentManager(), postsList);

            // Two columns, scrolling vertically.
            RecyclerView.LayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mStaggeredLayoutManager);

            // The cast is needed because the layout manager is held as a plain
            // RecyclerView.LayoutManager.
            scrollListener = new EndlessRecyclerViewScrollListener((StaggeredGridLayoutManager) mStaggeredLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if(onLoadMore) {
                        preLoad(page);
                    }
                }
            };
            // Adds the scroll listener to RecyclerView
            recyclerView.addOnScrollListener(scrollListener);
            // Efetua a primeira carga
            recyclerView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      scrollListener.onLoadMore(1, 0, recyclerView);
                                  }
                              }
            );
            recyclerView.setAdapter(mAdapterList);
        }
    }



    /**
     * Resets the gate first so a refresh still works if a flag was left false. When offline it
     * only shows a toast, stops the spinner and keeps the current list.
     */
    public void onRefresh() {
        onLoadMore = true;
        if(!Utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // An empty token means none has been fetched yet, so refresh starts from the token
            // step.
            if (Utils.token.equals("")) {
                requestToken();
            } else {
                prepareInit();
            }
        }
    }


    /**
     * Fetches the app token by POST. On success it stores the token in the shared Utils.token, so
     * later calls skip this request, and continues with prepareInit. Parse and network errors stop
     * the spinner and say so; the list stays empty until the next refresh.
     */
    public void requestToken() {

        // When offline nothing is queued and no retry is scheduled; only the toast below appears.
        if(Utils.isOnline(getActivity())) {

            // Request a string response from the url
            StringRequest req = new StringRequest(Request.Method.POST, Utils.urlRequestToken,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                // getString throws JSONException if "token" is missing, which
                                // lands in the catch and skips prepareInit.
                                Utils.token = responseJson.getString("token");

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
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(getActivity(), "Não foi possível carregar o conteúdo", Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", "api_user");
                    params.put("password", "API_PASSWORD_PLACEHOLDER");
                    return params;
                }
            };
            // Add the request to the queue
            req.setTag(this);
            // Tagged like the page requests so cancelAll(this) also drops a pending token request.
            Utils.getRequestQueue(getActivity()).add(req);
        }
        else {
            Toast toast = Toast.makeText(getActivity(), "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }



    /**
     * Requests one page and appends its posts. Example: category 5, page 2 gives urlPost +
     * "&ativo=1&categoria_id=5&pagina=2". The spinner and gate are set first, and each branch
     * below turns the spinner off and reopens the gate.
     */
    public void load(int currentPage) {

        onLoadMore = false;
        swipeRefreshLayout.setRefreshing(true);
        String urlPage = urlPost + "&ativo=1";

        // Page 0 or below sends no request; the else branch only undoes the spinner and gate.
        if(currentPage > 0) {

            if(Utils.isOnline(getActivity())) {

                if (mCategoriaId > 0) {
                    urlPage = urlPage + "&categoria_id=" + mCategoriaId;
                }
                urlPage = urlPage + "&pagina="+currentPage;

                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, urlPage, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        ArrayList<Post> postsListInsert = new ArrayList<>();

                        try {
                            JSONArray posts = response.getJSONArray("posts");
                            // The pagination value isn't kept, but if it is missing or not an
                            // object this throws before the loop and the page comes out empty.
                            response.getJSONObject("pagination");

                            for(int i=0; i<posts.length();i++) {

                                JSONObject obj = posts.getJSONObject(i);

                                String curtiu = "";
                                // isNull is true for both a JSON null and an absent key, so either
                                // leaves curtiu as "".
                                if(!obj.isNull("curtiu")) {
                                    curtiu = obj.getString("curtiu");
                                }

                                // Any missing or mistyped field throws and ends the loop; posts
                                // parsed before it are still appended below.
                                Post post = new Post(
                                        obj.getInt("id"),
                                        obj.getString("descricao"),
                                        obj.getString("arquivo_duracao"),
                                        obj.getString("arquivo_url"),
                                        obj.getString("arquivo_tamanho"),
                                        obj.getString("capa_url"),
                                        obj.getString("arquivo_formato"),
                                        obj.getInt("curtidas"),
                                        obj.getInt("compartilhamentos"),
                                        obj.getInt("comentarios"),
                                        curtiu
                                );

                                postsListInsert.add(post);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }


                        if(layoutType == 1) {

                            // Size before the append, so the inserted range starts there: 10 items
                            // and 8 new ones give positions 10 to 17.
                            int curSize = mAdapter.getItemCount();
                            postsList.addAll(postsListInsert);
                            mAdapter.notifyItemRangeInserted(curSize, postsListInsert.size());
                            mAdapter.notifyDataSetChanged();

                        }
                        else {

                            int curSize = mAdapterList.getItemCount();
                            postsList.addAll(postsListInsert);
                            mAdapterList.notifyItemRangeInserted(curSize, postsListInsert.size());
                            mAdapterList.notifyDataSetChanged();

                        }

                        // An empty page only shows a toast; the gate still reopens, so a later
                        // scroll can ask again.
                        if(postsListInsert.size() == 0) {
                            Toast toast = Toast.makeText(getActivity(), "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 220);
                            toast.show();
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        onLoadMore = true;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors are only logged; the user sees the spinner stop and no
                        // message.
                        Log.v("ApiAnuncios", "Erro: " + error.getMessage());
                        swipeRefreshLayout.setRefreshing(false);
                        onLoadMore = true;
                    }
                });
                // Ten seconds per attempt, with Volley's default retry count and backoff
                // multiplier.
                int socketTimeout = 10000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                req.setRetryPolicy(policy);

                // add the request object to the queue to be executed
                req.setTag(this);
                // The tag lets init and onDestroy cancel this page if it is still pending.
                Utils.getRequestQueue(getActivity()).add(req);
            }
            else {
                swipeRefreshLayout.setRefreshing(false);
                onLoadMore = true;
            }
        }
        else {
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }



    /*
    When a request to load more data is made, check if
    * method `showInterstitial()` returns `true` or `false`.
    * - If `true`, then `load()` would be called after
    * `InterstitialAd.onAdClosed()` is called.
    * - If `false`, then `load()` would be called in here.
    */
    public void preLoad(int currentPage) {
        // Stored before the ad decision so onAdClosed can load this same page afterwards.
        mCurrentPage = currentPage;

        if(!showInterstitial()) {
            load(mCurrentPage);
        }
    }


    /*
    Define listener to InterstitialAd and then load a new ad on
    * `InterstitialAd.onAdClosed()` event.
    */
    public void prepareInterstitialAd() {
        // A new ad object each time the view is created, bound to the current activity.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_interstitial_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                requestNewInterstitial();
                // Efetua a nova carga
                load(mCurrentPage);
            }
        });
        // Starts the first ad load so one may be ready when showInterstitial checks.
        requestNewInterstitial();
    }


    /*
    Request New Interstitial Ad
    Admob needs: Building a new `AdRequest` and loading it via the
    * `InterstitialAd` object.
    */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        // Loading runs in the background; isLoaded stays false until it finishes.
        mInterstitialAd.loadAd(adRequest);
    }


    /*
    Show Interstitial
    Shows the ad on every fourth load request
    */
    public boolean showInterstitial() {
        // Every call counts, shown or not: calls 4, 8, 12 qualify, so if no ad is loaded on the
        // 4th the next chance is the 8th.
        countRequestAds ++;

        // Show the ad if it's ready.
        if (countRequestAds % 4 == 0 && mInterstitialAd.isLoaded()) {
            // Returning true tells preLoad to skip load; onAdClosed runs it once the ad is
            // dismissed.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * The refresh item runs the same path as a swipe; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
