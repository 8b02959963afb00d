/*
 * Tests the search flow: a query submitted from MainActivity's menu starts SearchableActivity,
 * which loads matching posts page by page from the API server. The shadow installed through
 * @Config supplies the manifest-based searchable lookup that the menu's SearchView needs to submit
 * a query. The loaded list is read from SearchableActivity's postsList field by reflection.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.valrano.videosloucosengracados.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.ShadowSearchManagerWithSearchables.class)
public class SearchTest extends WithApiServer {

    /**
     * The host's part, which Robolectric leaves out: Android's SearchManager finds an activity's
     * searchable through the manifest's meta-data (its own, or its default_searchable's).
     */
    @Implements(SearchManager.class)
    public static class ShadowSearchManagerWithSearchables {
        /**
         * Reads the activity's meta-data. When it names a default_searchable, that activity's info
         * is used instead, with the value appended to the package name, so a relative name is
         * expected there. Without meta-data the activity itself is used.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws PackageManager.NameNotFoundException {
            Context context = RuntimeEnvironment.getApplication();
            PackageManager pm = context.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            String other = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
            if (other != null) {
                info = pm.getActivityInfo(new ComponentName(context, context.getPackageName() + other), PackageManager.GET_META_DATA);
            }
            // SearchableInfo's hidden static parser builds the result from that info, for user 0.
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, info),
                    ClassParameter.from(int.class, 0));
        }
    }

    @Test
    public void aQueryFromTheMenuListsTheMatchingPosts() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar bar = (Toolbar) home.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_searchable_activity);
        // Expanding the action view and submitting the query makes MainActivity start an
        // ACTION_SEARCH intent, which is then used to build SearchableActivity.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("PEGADINHA", true);

        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        final SearchableActivity searchable = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        waitFor(() -> found(searchable).size() == 3);

        assertEquals("PEGADINHA", searchable.getTitle());
        // Three matches arrive, in the order the server sends them, though the query's case
        // differs from the descriptions.
        assertEquals(List.of(23, 15, 3), ids(found(searchable)));
        for (Post post : found(searchable)) {
            assertTrue(post.getDescricao().startsWith("Pegadinha"));
        }
    }

    @Test
    public void aQueryThatMatchesNothingSaysSo() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "nada disso");
        Robolectric.buildActivity(SearchableActivity.class, search).setup();
        // No matches are reported with a toast.
        waitFor(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRefreshWhileAPageLoadsStartsAgainFromPageOneAlone() throws Exception {
        // A one-letter query matches enough posts to fill more than one page of 10.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "o");
        SearchableActivity searchable = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        waitFor(() -> found(searchable).size() == 10);
        List<Integer> first = ids(found(searchable));
        RecyclerView list = (RecyclerView) searchable.findViewById(R.id.recycler_view);
        list.scrollBy(0, 100000);    // at once to the end, so page 2 is asked for now

        // The refresh arrives while page 2 is still loading. The list must restart from page 1 and
        // must not also append that earlier page.
        shadowOf(searchable).clickMenuItem(R.id.action_refresh);
        waitFor(() -> found(searchable).size() >= 10);
        list.scrollToPosition(9);
        waitFor(() -> found(searchable).size() >= 18);
        list.scrollToPosition(17);
        // Stops either when the server has no more and the toast shows, or when posts beyond 18
        // arrive.
        waitFor(() -> ShadowToast.showedToast("Nenhum conteúdo foi encontrado") || found(searchable).size() > 18);
        // The first page matches the one before the refresh, and 18 posts with 18 distinct ids
        // show that no page was added twice.
        assertEquals(first, ids(found(searchable)).subList(0, 10));
        assertEquals(18, new HashSet<>(ids(found(searchable))).size());
        assertEquals(18, found(searchable).size());
    }

    private static List<Post> found(SearchableActivity searchable) {
        // postsList is null until the first load, and that is read as an empty list.
        List<Post> posts = ReflectionHelpers.getField(searchable, "postsList");
        return posts == null ? List.of() : posts;
    }
}
