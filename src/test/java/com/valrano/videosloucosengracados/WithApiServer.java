package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.valrano.videosloucosengracados.lib.DownloadFile;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.Post;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the stand-in API server for each test, with Utils' URL fields pointed at it, and starts
 * each test signed out with no app token, as a new run of the app would.
 */
public abstract class WithApiServer {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        pointAppAt(server.url());
        Utils.token = "";
        DownloadFile.onDownloadFileName = "";
        FirebaseAuth.getInstance().signOut();
        dropRequestQueue();
    }

    @After
    public void stopServer() throws Exception {
        dropRequestQueue();
        server.stop();
    }

    /** Stops the app's request queue and forgets it, so that a test starts with none. */
    private static void dropRequestQueue() throws Exception {
        Field field = Utils.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((RequestQueue) field.get(null)).stop();
        }
        field.set(null, null);
    }

    /** Points every URL field of Utils (the app's setting) at the API under base. */
    static void pointAppAt(String base) throws IllegalAccessException {
        for (Field field : Utils.class.getFields()) {
            if (field.getName().startsWith("url") && Modifier.isStatic(field.getModifiers())) {
                String url = (String) field.get(null);
                field.set(null, base + url.substring(url.indexOf("/api/") + "/api/".length()));
            }
        }
    }

    /** Runs the main looper, its clock going with real time, until the condition holds; fails after 10 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(25);
        }
    }

    /** Signs in through the sign-in services, as LoginActivity does, with the account chosen. */
    static void signIn(String email) {
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        String idToken = GoogleSignIn.getSignedInAccountFromIntent(chosen).getResult().getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
    }

    /** The fragment of the home tab at position, or null while it has not been made. */
    static Fragment tab(AppCompatActivity home, int position) {
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** The posts that a tab's list holds (its public postsList); empty before its first load. */
    @SuppressWarnings("unchecked")
    static List<Post> posts(Fragment tab) throws Exception {
        Object posts = tab == null ? null : tab.getClass().getField("postsList").get(tab);
        return posts == null ? new ArrayList<Post>() : (List<Post>) posts;
    }

    static RecyclerView list(Fragment tab) {
        return (RecyclerView) tab.getView().findViewById(R.id.recycler_view);
    }

    /** The view of the list's row at position, scrolled into sight. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<Integer> ids(List<Post> posts) {
        List<Integer> ids = new ArrayList<>();
        for (Post post : posts) {
            ids.add(post.getId());
        }
        return ids;
    }
}
