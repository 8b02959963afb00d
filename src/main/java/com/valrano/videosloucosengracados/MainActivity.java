package com.valrano.videosloucosengracados;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.valrano.videosloucosengracados.adapter.MainFragmentPagerAdapter;
import com.valrano.videosloucosengracados.adapter.PostCategoriasAdapter;
import com.valrano.videosloucosengracados.lib.PrefManager;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.PostCategoria;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home: the categories above the three tabs of posts. Started with a category's extras, the tabs
 * show only that category.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    // Read by the tab fragments when they make their views
    public int porCategoriaId = 0;
    public String porCategoriaNome = "";
    public int layoutType = 1; // 1 => lista    2 => tile

    private PrefManager prefManager;
    private FirebaseUser user;
    private ViewPager viewPager;
    private ArrayList<PostCategoria> categorias;
    private PostCategoriasAdapter categoriasAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        porCategoriaId = getIntent().getIntExtra("categoria_id", 0);
        if (porCategoriaId > 0) {
            porCategoriaNome = getIntent().getStringExtra("categoria_nome");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        prefManager = new PrefManager(this);
        layoutType = prefManager.getLayoutTypeList();

        user = FirebaseAuth.getInstance().getCurrentUser();

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new MainFragmentPagerAdapter(getSupportFragmentManager()));

        initCategorias();

        Utils.verifyAppRate(this);
    }

    /**
     * Lists the categories; picking one opens home again, filtered by it.
     */
    public void initCategorias() {
        RecyclerView recyclerView = findViewById(R.id.categorias);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        categorias = new ArrayList<>();
        categoriasAdapter = new PostCategoriasAdapter(this, categorias);
        categoriasAdapter.setOnItemClickListener(new PostCategoriasAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                PostCategoria categoria = categorias.get(position);
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                intent.putExtra("categoria_id", categoria.getId());
                intent.putExtra("categoria_nome", categoria.getNome());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(categoriasAdapter);

        if (Utils.isOnline(this)) {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, Utils.urlCategoriasList, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONArray json = response.getJSONArray("categorias");
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject e = json.getJSONObject(i);
                                    categorias.add(new PostCategoria(
                                            Utils.valueIntJSON(e, "id"),
                                            Utils.valueStringJSON(e, "nome"),
                                            Utils.valueStringJSON(e, "foto")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            categoriasAdapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.v(TAG, "Erro: " + error.getMessage());
                        }
                    });
            Utils.getRequestQueue(this).add(req);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The searchable of this activity is SearchableActivity (the manifest's default_searchable)
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_searchable_activity).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.hint_search));

        menu.findItem(R.id.action_signin).setVisible(user == null);
        menu.findItem(R.id.action_signout).setVisible(user != null);

        return true;
    }

    /**
     * The refresh item is left to the fragment of the tab on screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_layout) {
            layoutType = layoutType == 1 ? 2 : 1;
            prefManager.setLayoutTypeList(layoutType);
            restart();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_signin) {
            startActivity(new Intent(this, LoginActivity.class));
            return true;
        } else if (id == R.id.action_signout) {
            FirebaseAuth.getInstance().signOut();
            Toast.makeText(this, "Você deslogou =(", Toast.LENGTH_SHORT).show();
            restart();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts this screen again with its intent, so the tabs and the menu are built anew.
     */
    private void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * The storage permission is asked by the adapter of the tab on screen; the answer is handed
     * on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Fragment tab = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
        RecyclerView recyclerView = tab.getView().findViewById(R.id.recycler_view);
        ((ActivityCompat.OnRequestPermissionsResultCallback) recyclerView.getAdapter())
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
