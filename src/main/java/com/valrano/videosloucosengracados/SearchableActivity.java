/*
 * Runs a post search. A search intent supplies the query, and the code makes sure a shared token
 * exists, fetching one by POST when it is empty. It then builds a RecyclerView whose
 * endless-scroll listener asks for page after page of matching posts. Each page request passes
 * through preLoad, which on every fourth call may show a loaded interstitial and hold the load
 * until the ad closes. The onLoadMore flag, shared by the scroll listeners and load, keeps one
 * page request at a time. The layout type is kept in preferences, and switching it rebuilds the
 * list through onRefresh.
 */
package com.valrano.videosloucosengracados;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.valrano.videosloucosengracados.adapter.PostsAdapter;
import com.valrano.videosloucosengracados.adapter.PostsListAdapter;
import com.valrano.videosloucosengracados.lib.Analytics;
import com.valrano.videosloucosengracados.lib.EndlessRecyclerViewScrollListener;
import com.valrano.videosloucosengracados.lib.PrefManager;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "SearchableActivity";
    PrefManager prefManager;

    private InterstitialAd mInterstitialAd;
    /**
     * Counts calls to showInterstitial, starting from zero; an ad is tried only when the count
     * reaches a multiple of four.
     */
    private int countRequestAds;

    private FirebaseAuth auth;
    private FirebaseUser user;

    public PostsAdapter itemsAdapter;
    public int mCategoriaId;
    public JSONArray postsArray;
    public JSONObject pagination;
    public int totalCountPosts = 0;
    /**
     * Current search text; load sends it as the descricao filter when it is not empty.
     */
    public String q = "";

    private RecyclerView recyclerView;
    /**
     * Shared with whichever adapter init created, so pages appended here by load show up in that
     * adapter.
     */
    private ArrayList<Post> postsList;
    private PostsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private PostsListAdapter mAdapterList;
    private EndlessRecyclerViewScrollListener scrollListener;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Page asked for by the last preLoad, kept so onAdClosed can load the same page once an
     * interstitial is dismissed.
     */
    private int mCurrentPage = 1;
    /**
     * True while no page load is running; the scroll listeners ignore load requests while it is
     * false.
     */
    private boolean onLoadMore = true;
    /**
     * Any value other than 1 takes the staggered grid branch in init and load.
     */
    private int layoutType = 1; // 1 => lista    2 => tile

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_searchable);
        setTitle("");

        prefManager = new PrefManager(this);
        // The saved preference replaces the default of 1 before any list is built.
        layoutType = prefManager.getLayoutTypeList();

        auth = FirebaseAuth.getInstance();
        // Read once per creation; the menu's sign-in and sign-out items depend on it, and signOut
        // restarts the activity so it is read again.
        user = FirebaseAuth.getInstance().getCurrentUser();

        // Prepared before the first page request, so showInterstitial has a chance of finding an
        // ad already loaded.
        prepareInterstitialAd();

        AdView mAdView = findViewById(R.id.adViewSearch);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // The first search comes from the launching intent; later ones arrive through onNewIntent.
        handleSearch(getIntent());
    }

    @Override
    public void onRefresh() {
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
            // Nothing will load, so the spinner is stopped here or it would keep turning.
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // Same token check as in handleSearch. init() is only called directly once a token
            // exists.
            if (Utils.token.equals("")) {
                requestToken();
            } else {
                init();
            }
        }
    }

    public void init() {
        recyclerView = findViewById(R.id.recycler_view);
        // The list is made anew: the old one's scroll listener and page requests are dropped, so no
        // old page lands in it, and paging opens again.
        recyclerView.removeOnScrollListener(scrollListener);
        // Page requests get this activity as their tag in load, which is what this call matches.
        Utils.getRequestQueue(this).cancelAll(this);
        onLoadMore = true;
        postsList = new ArrayList<>();

        // 1 gives a linear list with PostsAdapter; anything else gives a two-column staggered grid
        // with PostsListAdapter, both backed by the same postsList.
        if (layoutType == 1) {
            mAdapter = new PostsAdapter(this, getSupportFragmentManager(), postsList);
            mLayoutManager = new LinearLayoutManager(this);

            recyclerView.setLayoutManager(mLayoutManager);

            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (onLoadMore) {
                        preLoad(page);
                    }
                }
            };

            recyclerView.addOnScrollListener(scrollListener);

            // The first page is asked for by hand, posted to run after init returns, and it goes
            // through the onLoadMore check and preLoad like any scroll-triggered page, so it
            // counts toward the ad counter too.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollListener.onLoadMore(1, 0, recyclerView);
                }
            });

            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapterList = new PostsListAdapter(this, getSupportFragmentManager(), postsList);
            StaggeredGridLayoutManager mLayoutManagerList = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

            recyclerView.setLayoutManager(mLayoutManagerList);

            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManagerList) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_searchable_activity);

        SearchView searchView;
        // On API 11 and newer the item's own action view is used; older devices go through the
        // compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView = (SearchView) searchMenuItem.getActionView();
        } else {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        }

        // Binds the box to this activity's searchable configuration, so a submitted query is
        // delivered as an ACTION_SEARCH intent that handleSearch reads.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.hint_search));

        MenuItem signout = menu.findItem(R.id.action_signout);
        MenuItem signin = menu.findItem(R.id.action_signin);
        // Exactly one of the two account items stays visible, chosen by the user read in onCreate.
        if (user != null) {
            signin.setVisible(false);
        } else {
            signout.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        if (id == R.id.action_layout) {
            // Toggles the layout: 1 becomes 2, and any other value becomes 1. The value is saved
            // before onRefresh rebuilds the list.
            if (layoutType == 1) {
                layoutType = 2;
            } else {
                layoutType = 1;
            }
            this.prefManager.setLayoutTypeList(layoutType);

            this.onRefresh();

            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_signin) {
            Intent signIntent = new Intent(this, LoginActivity.class);
            startActivity(signIntent);
            return true;
        } else if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        } else if (id == R.id.action_signout) {
            signOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored so later getIntent calls, such as the restart in signOut, repeat the newest
        // search instead of the first one.
        setIntent(intent);
        handleSearch(intent);
    }

    public void handleSearch(Intent intent) {
        String queryAction = Intent.ACTION_SEARCH;
        String action = intent.getAction();

        // Intents with any other action leave the screen unchanged.
        if (queryAction.equalsIgnoreCase(action)) {
            // "query" is the same key as SearchManager.QUERY, where the search box puts the
            // submitted text.
            q = intent.getStringExtra("query");

            setTitle(q);

            Analytics.eventSearch(q);

            // onRefresh, requestToken and load all use this view, so they depend on this lookup
            // having run first.
            swipeRefreshLayout = findViewById(R.id.swiperefresh_search);
            swipeRefreshLayout.setOnRefreshListener(this);
            /*
             * Fetching the token first if needed, then the posts
             */
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (Utils.token.equals("")) {
                        requestToken();
                    } else {
                        init();
                    }
                }
            });
        }
    }

    /**
     * Posts the credentials from getParams to the token URL. On success the token goes into the
     * static Utils.token shared with load, and init builds the list. When offline it only shows a
     * toast.
     */
    public void requestToken() {
        if (Utils.isOnline(this)) {
            String url = Utils.urlRequestToken;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // The response must carry a "token" field. If parsing fails, the token
                        // stays empty and init() is not called, so nothing loads and it says so.
                        Utils.token = result.getString("token");

                        init();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(SearchableActivity.this, "Não foi possível carregar o conteúdo", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the list is not initialised.
                    error.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(SearchableActivity.this, "Não foi possível carregar o conteúdo", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("username", "demo_user");
                    params.put("password", "YOUR_PASSWORD");

                    return params;
                }
            };
            Utils.getRequestQueue(this).add(stringRequest);

        } else {
            Toast toast = Toast.makeText(this, "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    /**
     * Method to load data from server
     * @param page Current page to display in list
     */
    public void load(int page) {
        // Cleared first so scroll events that fire during the request do not start a second load
        // of the same page.
        onLoadMore = false;

        swipeRefreshLayout.setRefreshing(true);

        String urlPostsList = Utils.urlPostsList;
        //append filters
        urlPostsList += "&ativo=1";

        if (page > 0) {
            if (Utils.isOnline(this)) {
                //append filters
                if (!q.equals("")) {
                    // Uri.encode escapes the query, so "gato preto" becomes
                    // "&descricao=gato%20preto". The page number and token follow it.
                    urlPostsList += "&descricao=" + Uri.encode(q);
                }
                urlPostsList += "&pagina=" + page + "&token=" + Utils.token;

                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, urlPostsList, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // This local list shadows the field and holds only this page's
                                // posts; the shared list is reached through
                                // SearchableActivity.this.
                                ArrayList<Post> postsList = new ArrayList<>();
                                JSONArray json = null;

                                // If an item fails to parse, the posts read before it are still
                                // shown and the rest of the page is dropped.
                                try {
                                    json = response.getJSONArray("posts");
                                    response.getJSONObject("pagination");

                                    for (int i = 0; i < json.length(); i++) {
                                        JSONObject e = json.getJSONObject(i);
                                        String curtidoValue = "";
                                        // isNull is also true when the key is absent, so a missing
                                        // or null "curtiu" becomes an empty string.
                                        if (!e.isNull("curtiu")) {
                                            curtidoValue = e.getString("curtiu");
                                        }

                                        Post videoItem = new Post(
                                                e.getInt("id"),
                                                e.getString("descricao"),
                                                e.getString("arquivo_duracao"),
                                                e.getString("arquivo_url"),
                                                e.getString("arquivo_tamanho"),
                                                e.getString("capa_url"),
                                                e.getString("arquivo_formato"),
                                                e.getInt("curtidas"),
                                                e.getInt("compartilhamentos"),
                                                e.getInt("comentarios"),
                                                curtidoValue
                                        );
                                        postsList.add(videoItem);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // countPosts is the size before appending: with 10 shown and 10
                                // new, the inserted range starts at 10 with a count of 10.
                                if (layoutType == 1) {
                                    int countPosts = mAdapter.getItemCount();
                                    SearchableActivity.this.postsList.addAll(postsList);
                                    mAdapter.notifyItemRangeInserted(countPosts, postsList.size());
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    int countPosts = mAdapterList.getItemCount();
                                    SearchableActivity.this.postsList.addAll(postsList);
                                    mAdapterList.notifyItemRangeInserted(countPosts, postsList.size());
                                    mAdapterList.notifyDataSetChanged();
                                }

                                // Also shown when a later page comes back empty after the last
                                // results, not only when the search finds nothing.
                                if (postsList.size() == 0) {
                                    Toast toast = Toast.makeText(SearchableActivity.this, "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP, 0, 220);
                                    toast.show();
                                }

                                swipeRefreshLayout.setRefreshing(false);
                                onLoadMore = true;
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.v(TAG, "Erro: " + error.getMessage());
                                swipeRefreshLayout.setRefreshing(false);

                                onLoadMore = true;
                            }
                        });
                // Each try waits up to 10 seconds, with one retry at Volley's default backoff
                // multiplier.
                req.setRetryPolicy(new DefaultRetryPolicy(10000,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // This tag lets init cancel requests from a list it is replacing.
                req.setTag(this);
                Utils.getRequestQueue(this).add(req);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                onLoadMore = true;
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }

    /**
     * The storage permission is asked by the list's adapter; the answer is handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((ActivityCompat.OnRequestPermissionsResultCallback) recyclerView.getAdapter())
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void signOut() {
        auth.signOut();
        Toast.makeText(this, "Você deslogou =(", Toast.LENGTH_SHORT).show();

        // Restarting with the same intent runs the search again and rebuilds the menu for the
        // signed-out state.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Every page request goes through here. With an ad ready on the fourth call, the load waits
     * for onAdClosed; otherwise it runs at once.
     */
    public void preLoad(int page) {
        mCurrentPage = page;

        if (!showInterstitial()) {
            // lista chamo o método de carregar caso o anúncio não tenha aparecido
            load(mCurrentPage);
        }
    }

    public void prepareInterstitialAd(){
        // When the ad closes, the next ad is requested and the page held in mCurrentPage is
        // loaded, so an ad shown by preLoad still ends in a load.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_interstitial_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                requestNewInterstitial();

                // lista chamo o método de carregar após exibir o anúncio
                load(mCurrentPage);
            }
        });

        requestNewInterstitial();
    }

    public void requestNewInterstitial(){
        // The builder registers one test device; each closed ad is followed by a fresh request, so
        // a new ad can be ready for the next fourth call.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * The counter advances on every call, shown or not. Calls 1 to 3 return false; call 4 shows
     * the ad only if it has loaded, otherwise it returns false and the next try comes at call 8.
     */
    public boolean showInterstitial() {
        boolean retorno = false;

        countRequestAds = countRequestAds + 1;
        if ((countRequestAds % 4) == 0) {
            if (mInterstitialAd.isLoaded()) {
                retorno = true;
                mInterstitialAd.show();
            }
        }

        return retorno;
    }
}
