/*
 * Drives MainActivity and SearchableActivity end to end against the test API server: tab titles
 * and order, the first page of each tab, paging on scroll, refresh, offline and refused-token
 * handling, leaving while a page loads, the list/grid switch and category filtering. launchHome
 * runs an activity up to resumed. networkThreads snapshots the live Volley network dispatcher
 * threads, so a test can compare before and after to count how many request queues it created.
 * Tests that change static state in Utils restore it in a finally block.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;

import com.valrano.videosloucosengracados.adapter.PostsAdapter;
import com.valrano.videosloucosengracados.adapter.PostsListAdapter;
import com.valrano.videosloucosengracados.lib.PrefManager;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithApiServer {

    /**
     * setup() takes the activity through create, start and resume before returning it.
     */
    private static MainActivity launchHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The live network threads of Volley's request queues, four to a queue. */
    private static Set<Thread> networkThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void homeShowsTheThreeTabsEachWithPageOneInItsOrder() throws Exception {
        // Taken before launch, so only threads started by this activity remain after the removal
        // below.
        Set<Thread> before = networkThreads();
        final MainActivity home = launchHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        PagerAdapter tabs = pager.getAdapter();
        assertEquals(3, tabs.getCount());
        assertEquals("Mais Recentes", tabs.getPageTitle(0));
        assertEquals("Mais Compartilhados", tabs.getPageTitle(1));
        assertEquals("Aleatório", tabs.getPageTitle(2));

        // With the second tab current, the ViewPager's default off-screen limit of one keeps both
        // neighbours alive, so all three tab fragments are created and load.
        pager.setCurrentItem(1);
        waitFor(() -> posts(tab(home, 0)).size() == 10 && posts(tab(home, 1)).size() == 10
                && posts(tab(home, 2)).size() == 10);
        // A token has been fetched by the time the lists have loaded.
        assertNotEquals("", Utils.token);

        List<Integer> recentes = ids(posts(tab(home, 0)));
        // Recent posts come in descending id order; id 19 is not among them.
        assertEquals(List.of(24, 23, 22, 21, 20, 18, 17, 16, 15, 14), recentes);

        List<Post> compartilhados = posts(tab(home, 1));
        // Each post has at least as many shares as the next, and the top one has four.
        for (int i = 1; i < compartilhados.size(); i++) {
            assertTrue(compartilhados.get(i - 1).getCompartilhamentos() >= compartilhados.get(i).getCompartilhamentos());
        }
        assertEquals(4, compartilhados.get(0).getCompartilhamentos());

        List<Integer> aleatorios = ids(posts(tab(home, 2)));
        // The random tab must differ from the recent order and still hold ten distinct posts.
        assertNotEquals(recentes, aleatorios);
        assertEquals(10, new HashSet<>(aleatorios).size());

        // Every request went through one queue
        Set<Thread> started = networkThreads();
        started.removeAll(before);
        // Volley starts four network dispatchers per request queue, so exactly four new threads
        // means all three tabs used a single queue.
        assertEquals(4, started.size());
    }

    @Test
    public void scrollingLoadsEachNextPageOnceWithTheInterstitialOnTheFourthRequest() throws Exception {
        final MainActivity home = launchHome();
        final Fragment recentes = tab(home, 0);
        waitFor(() -> posts(recentes).size() == 10);

        // Each scroll to the last item loads one more page: the first gives ten posts, the second
        // gives 20 and the third gives 22. A further scroll then asks for page 4, which is empty
        // and produces the toast.
        for (final int expected : new int[] {20, 22}) {
            RecyclerView list = list(recentes);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            waitFor(() -> posts(recentes).size() == expected);
        }
        list(recentes).scrollToPosition(21);
        waitFor(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));

        // Distinct ids equal to the list size shows that no page was appended twice.
        assertEquals(22, new HashSet<>(ids(posts(recentes))).size());
        assertEquals(22, posts(recentes).size());
        // Across the page requests, the interstitial is logged exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void refreshStartsAgainFromPageOneAndOfflineKeepsTheList() throws Exception {
        final MainActivity home = launchHome();
        final Fragment recentes = tab(home, 0);
        waitFor(() -> posts(recentes).size() == 10);
        list(recentes).scrollToPosition(9);
        waitFor(() -> posts(recentes).size() == 20);

        // Refreshing drops the pages loaded so far; both the post list and the adapter go back to
        // ten items.
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        waitFor(() -> posts(recentes).size() == 10 && list(recentes).getAdapter().getItemCount() == 10);

        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idling the main looper runs the pending page changes so every tab's view exists before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 0; i < 3; i++) {
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(home, i).getView().findViewById(R.id.swiperefresh);
            // The spinner is started by hand and onRefresh is called directly, as a swipe would
            // do. The toast and the stopped spinner are checked right away, with no wait, so the
            // offline path must run synchronously.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) tab(home, i)).onRefresh();
            assertEquals("Precisa estar conectado a internet para carregar o conteúdo", ShadowToast.getTextOfLatestToast());
            assertFalse(swipe.isRefreshing());
        }
        // Failing to refresh while offline leaves the loaded items in place.
        assertEquals(10, list(recentes).getAdapter().getItemCount());
    }

    @Test
    public void aRefusedTokenStopsTheSpinnerAndSaysSo() throws Exception {
        // The token URL is a static field, so it is swapped for an endpoint that refuses and
        // restored in finally, so it does not leak into other tests.
        String url = Utils.urlRequestToken;
        Utils.urlRequestToken = url.replace("token.json", "recusado.json");
        try {
            MainActivity home = launchHome();
            ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) {
                SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(home, i).getView().findViewById(R.id.swiperefresh);
                // Toasts are cleared on each pass, so the check below sees only the toast from
                // this tab's refresh.
                ShadowToast.reset();
                swipe.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) tab(home, i)).onRefresh();
                waitFor(() -> !swipe.isRefreshing());
                assertEquals("Não foi possível carregar o conteúdo", ShadowToast.getTextOfLatestToast());
            }
            // With the token refused, no posts load in the recent tab.
            assertEquals(0, posts(tab(home, 0)).size());
        } finally {
            Utils.urlRequestToken = url;
        }
    }

    @Test
    public void leavingWhileAPageLoadsDropsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Fragment recentes = tab(controller.get(), 0);
        waitFor(() -> posts(recentes).size() == 10);
        list(recentes).scrollToPosition(9);
        waitFor(() -> posts(recentes).size() == 20);
        list(recentes).scrollToPosition(19);
        waitFor(() -> posts(recentes).size() == 22);
        // A thread-safe list, since the request listener and the polling check may run on
        // different threads.
        final List<String> finished = new CopyOnWriteArrayList<>();
        // Registered only after the first three pages, so it records the request started below.
        Utils.getRequestQueue(controller.get()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.add(request.getUrl());
            }
        });

        list(recentes).scrollToPosition(21);    // page 4, which is empty
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is torn down after the page-4 request has been sent but before its response
        // is handled.
        controller.pause().stop().destroy();
        // Waiting for the page-4 request to finish makes sure its late response arrives before the
        // list size is checked.
        waitFor(() -> finished.stream().anyMatch(finishedUrl -> finishedUrl.contains("pagina=4")));
        // The response that arrives after destroy leaves the list at 22 posts.
        assertEquals(22, posts(recentes).size());
    }

    @Test
    public void theLayoutItemSwitchesListAndGridForHomeAndSearch() throws Exception {
        MainActivity home = launchHome();
        waitFor(() -> posts(tab(home, 0)).size() == 10);
        assertTrue(list(tab(home, 0)).getAdapter() instanceof PostsAdapter);

        // The layout item finishes the activity and starts a new one; the test builds that one
        // from the intent that was started.
        shadowOf(home).clickMenuItem(R.id.action_layout);
        assertTrue(home.isFinishing());
        Intent again = shadowOf(home).getNextStartedActivity();
        final MainActivity grid = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        waitFor(() -> posts(tab(grid, 0)).size() >= 10);
        RecyclerView list = list(tab(grid, 0));
        assertTrue(list.getAdapter() instanceof PostsListAdapter);
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The preference now holds 2, the grid layout, which is what the new activity read.
        assertEquals(2, new PrefManager(grid).getLayoutTypeList());

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "pegadinha");
        // The search screen reads the same preference, so its results also come up in the grid
        // adapter.
        SearchableActivity searchable = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        RecyclerView results = (RecyclerView) searchable.findViewById(R.id.recycler_view);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        assertTrue(results.getAdapter() instanceof PostsListAdapter);

        shadowOf(searchable).clickMenuItem(R.id.action_layout);
        // In search, the switch replaces the adapter in place without restarting the activity, and
        // sets the preference back to 1.
        waitFor(() -> results.getAdapter() instanceof PostsAdapter && results.getAdapter().getItemCount() > 0);
        assertEquals(1, new PrefManager(searchable).getLayoutTypeList());
    }

    @Test
    public void pickingACategoryShowsOnlyItsPostsUnderItsName() throws Exception {
        MainActivity home = launchHome();
        RecyclerView categorias = (RecyclerView) home.findViewById(R.id.categorias);
        // At least two category rows must be laid out, because the second one is clicked.
        waitFor(() -> categorias.getAdapter().getItemCount() == 4 && categorias.getChildCount() > 1);

        // Clicking a category starts a new MainActivity filtered to that category, named in its
        // title.
        categorias.getChildAt(1).performClick();
        Intent filtered = shadowOf(home).getNextStartedActivity();
        final MainActivity pegadinhas = Robolectric.buildActivity(MainActivity.class, filtered).setup().get();
        waitFor(() -> posts(tab(pegadinhas, 0)).size() == 4 && posts(tab(pegadinhas, 1)).size() == 4);

        assertEquals("Pegadinhas", pegadinhas.getTitle());
        // The recent tab's order is checked exactly; the other tab's is compared only as a set,
        // because its order is not fixed.
        assertEquals(List.of(23, 15, 11, 3), ids(posts(tab(pegadinhas, 0))));
        assertEquals(new HashSet<>(List.of(23, 15, 11, 3)), new HashSet<>(ids(posts(tab(pegadinhas, 1)))));
    }
}
