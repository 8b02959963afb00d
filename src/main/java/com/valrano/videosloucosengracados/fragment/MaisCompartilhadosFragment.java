/*
 * Shows posts ordered by share count as a list that grows while the user scrolls, optionally
 * limited to the category chosen in MainActivity. Startup and pull-to-refresh follow the same
 * chain: requestToken runs only while Utils.token is empty, prepareInit picks the list URL, and
 * init rebuilds the adapter, layout manager and scroll listener and then asks for page 1. Every
 * page request passes through preLoad, where an interstitial ad may hold it back until the ad's
 * close handler performs the load. The onLoadMore flag is shared by load and the scroll listeners,
 * so scrolling starts no new page while one is in flight. All Volley requests are tagged with the
 * fragment so init and onDestroy can cancel them together.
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
import com.android.volley.RequestQueue;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaisCompartilhadosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "MaisCompFragment";
    /**
     * Kept so that init, which runs later from callbacks, can find the RecyclerView.
     */
    public View rootView;
    /**
     * Shared by reference with whichever adapter init created; init replaces it and load appends
     * each page to it.
     */
    public ArrayList<Post> postsList;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Copied from MainActivity when the view is created; a value above 0 adds a categoria_id
     * filter to every page URL.
     */
    public int mCategoriaId;
    public PostsAdapter mAdapter;

    public PostsListAdapter mAdapterList;
    /**
     * Counts preLoad calls over the fragment's life and is never reset, so a refresh does not
     * restart the ad cycle.
     */
    private int countRequestAds;
    private InterstitialAd mInterstitialAd;
    /**
     * Last page asked for; onAdClosed reads it to run the load that the ad held back.
     */
    private int mCurrentPage = 1;
    /**
     * False while a page request is pending and true again on every exit from load, including
     * success, error and offline.
     */
    private boolean onLoadMore = true;
    /**
     * 1 selects a linear list with PostsAdapter, and any other value a two-column staggered grid
     * with PostsListAdapter; load picks which adapter to notify from this value, so it must match
     * what init built.
     */
    private int layoutType = 1;

    /**
     * Base URL with a token, set by prepareInit; load appends the filter, order and page
     * parameters to it.
     */
    private String urlPost;

    private FirebaseUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        MainActivity mainActivity = (MainActivity) getActivity();
        // Read once per view creation. The cast requires the host activity to be MainActivity.
        mCategoriaId = mainActivity.porCategoriaId;
        layoutType = mainActivity.layoutType;

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        // The title is replaced only when a category filter is active.
        if (mainActivity.porCategoriaId > 0) {
            getActivity().setTitle(mainActivity.porCategoriaNome);
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Queued on the view rather than run inside onCreateView; the token request happens only
        // when no token is cached yet.
        swipeRefreshLayout.post(new Runnable() {
            public void run() {
                if (Utils.token.equals("")) {
                    requestToken();
                } else {
                    prepareInit();
                }
            }
        });

        // Starts loading the first ad right away, so one can be ready by the fourth page request.
        prepareInterstitialAd();

        return rootView;
    }

    /**
     * Builds the base list URL. A signed-in user instead gets the mobile URL carrying a freshly
     * forced Firebase ID token, and init waits for that token (or its failure, with the base URL).
     */
    public void prepareInit() {
        // Default URL, built from the API token. It stays in use when there is no user or when the
        // ID token cannot be fetched.
        this.urlPost = Utils.urlPostsList + "&token=" + Utils.token;
        if (user != null) {
            user.getIdToken(true)
                    .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                        public void onSuccess(GetTokenResult result) {
                            urlPost =  Utils.urlPostsListMobile + "&token=" + result.getToken();
                            init();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception e) {
                            // Without the ID token the list loads from the default URL
                            init();
                        }
                    });
        } else {
            init();
        }
    }

    public void init() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // The list is made anew: the old one's scroll listener and page requests are dropped, so no
        // old page lands in it, and paging opens again.
        recyclerView.removeOnScrollListener(scrollListener);
        Utils.getRequestQueue(getActivity()).cancelAll(this);
        onLoadMore = true;

        // A fresh list, so a refresh starts empty; the adapter created below holds this same
        // reference.
        postsList = new ArrayList<>();

        if (this.layoutType == 1) {
            mAdapter = new PostsAdapter(getActivity(), getActivity().getSupportFragmentManager(), postsList);
            mLayoutManager = new LinearLayoutManager(getActivity());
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
            // Page 1 goes through the listener's onLoadMore, so it passes the same onLoadMore gate
            // and ad counter as pages reached by scrolling.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollListener.onLoadMore(1, 0, recyclerView);
                }
            });
            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapterList = new PostsListAdapter(getActivity(), getActivity().getSupportFragmentManager(), postsList);
            // Two columns, scrolling vertically.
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

    public void onRefresh() {
        // Reopens the paging gate even if a load was pending; init then cancels that request.
        onLoadMore = true;

        if (!Utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // Same branching as at startup: the token is requested only while none is cached.
            if (Utils.token.equals("")) {
                requestToken();
            } else {
                prepareInit();
            }
        }
    }

    /**
     * POSTs the credentials as form fields and stores the returned token in Utils.token for later
     * URLs. A network or JSON error stops the spinner and says so. Offline, a toast is shown.
     */
    public void requestToken() {
        if (Utils.isOnline(getActivity())) {
            StringRequest sr = new StringRequest(Request.Method.POST, Utils.urlRequestToken, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        Utils.token = object.getString("token");

                        // Utils.token is set only when parsing succeeds, so after a failure the
                        // next refresh asks for a token again.
                        prepareInit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), "Não foi possível carregar o conteúdo", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "Não foi possível carregar o conteúdo", Toast.LENGTH_LONG).show();
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", "app_user");
                    params.put("password", "PASSWORD_PLACEHOLDER");
                    return params;
                }
            };
            RequestQueue queue = Utils.getRequestQueue(getActivity());
            // Tagged so that cancelAll(this) in init and onDestroy also drops a token request
            // still in flight.
            sr.setTag(this);
            queue.add(sr);
        } else {
            Toast toast = Toast.makeText(getActivity(), "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    public void load(final int page) {
        // Closes the paging gate and shows the spinner; each path below hides the spinner and
        // reopens the gate.
        onLoadMore = false;
        swipeRefreshLayout.setRefreshing(true);

        // With category 5 and page 2 this becomes urlPost +
        // "&ativo=1&ordenar_por=compartilhamentos&categoria_id=5&pagina=2".
        String url = this.urlPost + "&ativo=1&ordenar_por=compartilhamentos";

        // A page of 0 or less sends no request; it only stops the spinner and reopens the gate.
        if (page > 0) {
            if (Utils.isOnline(getActivity())) {
                if (mCategoriaId > 0) {
                    url = url + "&categoria_id=" + mCategoriaId;
                }
                url = url + "&pagina=" + page;

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                String curtiu;
                                List<Post> items = new ArrayList<>();
                                try {
                                    JSONArray postsArray = response.getJSONArray("posts");
                                    // The pagination object is fetched but unused; if it is
                                    // missing, a JSONException is thrown before the loop and the
                                    // page adds no posts.
                                    response.getJSONObject("pagination");

                                    for (int i = 0; i < postsArray.length(); i++) {
                                        // Reset for each post, so a missing or null curtiu gives
                                        // an empty string rather than the previous post's value.
                                        curtiu = "";
                                        JSONObject postObj = postsArray.getJSONObject(i);
                                        if (!postObj.isNull("curtiu")) {
                                            curtiu = postObj.getString("curtiu");
                                        }
                                        Post item = new Post(
                                                postObj.getInt("id"),
                                                postObj.getString("descricao"),
                                                postObj.getString("arquivo_duracao"),
                                                postObj.getString("arquivo_url"),
                                                postObj.getString("arquivo_tamanho"),
                                                postObj.getString("capa_url"),
                                                postObj.getString("arquivo_formato"),
                                                postObj.getInt("curtidas"),
                                                postObj.getInt("compartilhamentos"),
                                                postObj.getInt("comentarios"),
                                                curtiu
                                        );
                                        items.add(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                int curSize;
                                if (layoutType == 1) {
                                    // The size is taken before addAll so that the inserted range
                                    // starts at the old end: with 10 posts shown and 10 new ones,
                                    // positions 10 to 19 are reported.
                                    curSize = mAdapter.getItemCount();
                                    postsList.addAll(items);
                                    mAdapter.notifyItemRangeInserted(curSize, items.size());
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    curSize = mAdapterList.getItemCount();
                                    postsList.addAll(items);
                                    mAdapterList.notifyItemRangeInserted(curSize, items.size());
                                    mAdapterList.notifyDataSetChanged();
                                }

                                // The toast also appears when a later page comes back empty, not
                                // only when the first page is empty.
                                if (items.size() == 0) {
                                    Toast toast = Toast.makeText(getActivity(), "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP, 0, 220);
                                    toast.show();
                                }

                                swipeRefreshLayout.setRefreshing(false);
                                onLoadMore = true;
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                Log.v("ApiAnuncios", "Erro: " + error.getMessage());

                                swipeRefreshLayout.setRefreshing(false);
                                onLoadMore = true;
                            }
                        });
                // Each attempt waits 10 s, and the backoff multiplier of 1.0 keeps every retry at
                // that same timeout.
                request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                request.setTag(this);
                Utils.getRequestQueue(getActivity()).add(request);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                onLoadMore = true;
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }

    public void preLoad(final int page) {
        // Stored before the ad check so that onAdClosed can load this same page.
        mCurrentPage = page;

        // When the ad is shown, the load is put off until onAdClosed; otherwise the page loads at
        // once.
        if (!showInterstitial()) {
            load(mCurrentPage);
        }
    }

    public void prepareInterstitialAd() {
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_interstitial_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            // Loads the next ad for a later cycle, then performs the page load that the ad held
            // back.
            public void onAdClosed() {
                requestNewInterstitial();
                load(mCurrentPage);
            }
        });

        requestNewInterstitial();
    }

    public void requestNewInterstitial() {
        // A new AdRequest is built on each call; addTestDevice makes the listed device receive
        // test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    // Shows the interstitial on every fourth page request, if one is loaded
    public boolean showInterstitial() {
        // Calls 4, 8, 12 and so on can show an ad. If none is loaded at call 4, that turn passes
        // and the next chance is call 8.
        countRequestAds++;
        if (countRequestAds % 4 == 0) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                return true;
            }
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

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The menu refresh runs the same path as a swipe.
            case R.id.action_refresh:
                onRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
