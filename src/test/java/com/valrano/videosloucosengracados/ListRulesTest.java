/*
 * Checks list behaviour with no server pages involved: the endless scroll listener, Post's like
 * flag and the two adapters' rows. The scroll tests feed the listener layout managers whose item
 * count and last visible positions are set by the test, then call onScrolled directly and record
 * which pages onLoadMore asks for. The adapter tests bind rows into a bare FrameLayout through
 * bind and read labels through shown, which treats a hidden label, or one with a hidden parent
 * within the row, as null.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.valrano.videosloucosengracados.adapter.PostsAdapter;
import com.valrano.videosloucosengracados.adapter.PostsListAdapter;
import com.valrano.videosloucosengracados.lib.EndlessRecyclerViewScrollListener;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.Post;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest extends WithApiServer {

    /** A layout manager whose item count and last visible row the test sets. */
    private static class Rows extends LinearLayoutManager {
        /**
         * Returned as the item count in place of a real adapter's count.
         */
        int count;
        /**
         * Returned as the last visible position; -1 stands for an empty list.
         */
        int lastVisible;

        Rows() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public int findLastVisibleItemPosition() {
            return lastVisible;
        }

        /**
         * onScrolled gets no RecyclerView; the listener reads the counts from the layout manager
         * it was built with.
         */
        void show(int count, int lastVisible, EndlessRecyclerViewScrollListener listener) {
            this.count = count;
            this.lastVisible = lastVisible;
            listener.onScrolled(null, 0, 0);
        }
    }

    @Test
    public void theScrollListenerAsksEachNextPageOnceAndStartsAgainWhenTheListShrinks() {
        final List<Integer> asked = new ArrayList<>();
        Rows rows = new Rows();
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(rows) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                asked.add(page);
            }
        };

        rows.show(0, -1, listener);    // page 1, which the caller asked for, has not come yet
        rows.show(10, 3, listener);    // page 1 came; more than five rows below the last shown
        rows.show(10, 5, listener);
        rows.show(10, 9, listener);    // near the end: page 2
        rows.show(10, 9, listener);    // page 2 has not come yet
        // Once page 2 arrives, the count grows to 20 with the end in view, so page 3 is asked for.
        rows.show(20, 19, listener);   // it came: page 3
        rows.show(20, 19, listener);   // page 3 brought nothing: nothing more is asked
        rows.show(0, -1, listener);    // emptied by a refresh
        rows.show(10, 9, listener);
        // Pages 2 and 3 are each asked for once. After the list shrinks to zero, the count starts
        // over, so the next end of list asks for page 2 again.
        assertEquals(List.of(2, 3, 2), asked);
    }

    @Test
    public void inAGridTheThresholdCountsEveryColumn() {
        final List<Integer> asked = new ArrayList<>();
        // A one-element array, so the anonymous layout manager sees changes the test makes after
        // creating it.
        final int[] lastVisible = {9};
        StaggeredGridLayoutManager grid = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public int getItemCount() {
                return 20;
            }

            @Override
            public int[] findLastVisibleItemPositions(int[] into) {
                // Returns the last visible position of each of the two columns, one apart.
                return new int[] {lastVisible[0], lastVisible[0] - 1};
            }
        };
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(grid) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                asked.add(page);
            }
        };
        listener.onScrolled(null, 0, 0);
        // With 20 items and last positions 9 and 8, nothing is asked for.
        assertEquals(List.of(), asked);
        lastVisible[0] = 15;    // within ten rows of the end: five in each column
        listener.onScrolled(null, 0, 0);
        // Last positions 15 and 14 ask for page 2, showing a threshold of ten items, wider than
        // the five used for a single-column list.
        assertEquals(List.of(2), asked);
    }

    @Test
    public void aPostIsLikedByAnyValueButNoneOrTheTextNull() throws Exception {
        // getString returns the four-character text "null" here, not a JSON null, which is the
        // case being tested.
        JSONObject curtiu = new JSONObject("{\"nulo\": \"null\", \"sim\": \"1\"}");
        String url = server.url() + "imagens/capa-azul.png";
        // Both the text "null" and the empty string mean not liked, and "1" means liked.
        assertFalse(new Post(1, "", "", url, "", url, "video", 0, 0, 0, curtiu.getString("nulo")).getCurtiu());
        assertFalse(new Post(1, "", "", url, "", url, "video", 0, 0, 0, "").getCurtiu());
        assertTrue(new Post(1, "", "", url, "", url, "video", 0, 0, 0, curtiu.getString("sim")).getCurtiu());
    }

    /**
     * Takes comments before shares but passes them to the constructor the other way round; the
     * count-label test's expectations confirm the fourth argument shows as comments and the fifth
     * as shares.
     */
    private static Post post(int id, String formato, int curtidas, int comentarios, int compartilhamentos, String url) {
        return new Post(id, "Post " + id, "0:02", url, "7 KB", url + "?post=" + id, formato,
                curtidas, compartilhamentos, comentarios, "");
    }

    private static View bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, FrameLayout parent, int position) {
        // A new holder is created on every call and there is no RecyclerView, so each call starts
        // from a freshly inflated row.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The text of a view of the row, or null when it or a parent of it within the row is hidden. */
    private static String shown(View row, int id) {
        TextView text = (TextView) row.findViewById(id);
        // Walks up from the label to the row, but not including it, so only the label and its
        // parents inside the row are checked.
        for (View view = text; view != row; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return text.getText().toString();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void theCountLabelsHideZeroAndTheListSaysWhatTheyCount() {
        // The activity only supplies the context and fragment manager the adapters need.
        SearchableActivity host = Robolectric.buildActivity(SearchableActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        String url = server.url() + "imagens/capa-azul.png";
        ArrayList<Post> posts = new ArrayList<>(List.of(post(1, "video", 0, 1, 2, url), post(2, "video", 1, 2, 0, url), post(3, "video", 2, 0, 1, url)));

        RecyclerView.Adapter list = new PostsAdapter(host, host.getSupportFragmentManager(), posts);
        RecyclerView.Adapter grid = new PostsListAdapter(host, host.getSupportFragmentManager(), posts);
        // In the list, a zero count is hidden and a nonzero count gets a word that agrees with it,
        // for example 1 gives "1 curtida" and 2 gives "2 curtidas".
        String[][] expected = {
                {null, "1 comentário", "2 compartilhamentos"}, {"1 curtida", "2 comentários", null}, {"2 curtidas", null, "1 compartilhamento"}};
        // Grid tiles show the same counts as bare numbers and hide zeros the same way.
        String[][] numbers = {{null, "1", "2"}, {"1", "2", null}, {"2", null, "1"}};
        for (int i = 0; i < 3; i++) {
            View row = bind(list, parent, i);
            View tile = bind(grid, parent, i);
            int[] ids = {R.id.count_likes, R.id.count_comments, R.id.count_shares};
            for (int j = 0; j < 3; j++) {
                assertEquals(expected[i][j], shown(row, ids[j]));
                assertEquals(numbers[i][j], shown(tile, ids[j]));
            }
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aVideoShowsItsSizeUntilItIsDownloadedAndAnImageShowsNeither() throws Exception {
        SearchableActivity host = Robolectric.buildActivity(SearchableActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        ArrayList<Post> posts = new ArrayList<>(List.of(
                post(1, "video", 0, 0, 0, server.url() + "media/post-1.mp4"),
                post(5, "image", 0, 0, 0, server.url() + "media/post-5.png")));

        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[] {
                new PostsAdapter(host, host.getSupportFragmentManager(), posts),
                new PostsListAdapter(host, host.getSupportFragmentManager(), posts)}) {
            View video = bind(adapter, parent, 0);
            // Before a download, the video shows its size and hides the play icon.
            assertEquals("7 KB", shown(video, R.id.video_size));
            assertEquals(View.GONE, video.findViewById(R.id.icon_play).getVisibility());

            // An empty file named after the media URL's file name, in the downloads directory, is
            // enough for the video to count as downloaded on the next bind.
            File dir = Utils.getDirectoryPathDownloads(host);
            dir.mkdirs();
            File file = new File(dir, "post-1.mp4");
            file.createNewFile();
            video = bind(adapter, parent, 0);
            assertEquals(null, shown(video, R.id.video_size));
            assertEquals(View.VISIBLE, video.findViewById(R.id.icon_play).getVisibility());
            // Deleted so the second adapter in the loop starts from a video that has not been
            // downloaded.
            file.delete();

            View image = bind(adapter, parent, 1);
            // An image shows neither the size nor the play icon.
            assertEquals(null, shown(image, R.id.video_size));
            assertEquals(View.GONE, image.findViewById(R.id.icon_play).getVisibility());
        }
    }
}
