/*
 * Covers the like control on post rows, signed in and signed out, in both the list and grid
 * layouts. firstRow takes the newest post's row, icon reads which mipmap the like icon's drawable
 * was loaded from using Robolectric's drawable shadow, and tapLikeAndWaitFor taps the like control
 * and waits for its toast. Like state is kept by the server, so each like in the signed-in test is
 * undone before the next layout is tried, and a fresh activity shows what the server holds.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valrano.videosloucosengracados.lib.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LikeTest extends WithApiServer {

    /** The row of the newest post (24, which nobody likes yet) in the recent tab. */
    private static View firstRow(Fragment recentes) {
        return row(list(recentes), 0);
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which can be
        // compared directly with the mipmap ids.
        return shadowOf(((ImageView) row.findViewById(R.id.icon_like)).getDrawable()).getCreatedFromResId();
    }

    private static void tapLikeAndWaitFor(View row, String message) throws Exception {
        // Clearing first stops an earlier toast with the same text from satisfying the wait
        // straight away, as would happen on the second "Você curtiu".
        ShadowToast.reset();
        row.findViewById(R.id.view_like).performClick();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signedInALikeFollowsTheServerInTheListAndTheGrid() throws Exception {
        signIn("maria@exemplo.com");
        int colorText = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.colorText);
        int colorPrimary = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.colorTextPrimary);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment recentes = tab(home, 0);
        waitFor(() -> posts(recentes).size() == 10 && list(recentes).getChildCount() > 0);
        View row = firstRow(recentes);
        assertEquals(R.mipmap.ic_thumb_up_black_24dp, icon(row));

        // The like changes the icon and the text colour, and shows the count in singular form.
        tapLikeAndWaitFor(row, "Você curtiu");
        assertEquals(R.mipmap.ic_like_active, icon(row));
        assertEquals(colorPrimary, ((TextView) row.findViewById(R.id.text_like)).getCurrentTextColor());
        assertEquals("1 curtida", ((TextView) row.findViewById(R.id.count_likes)).getText().toString());

        // The home lists are those of the signed-in user: a new one shows the like
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> posts(tab(again, 0)).size() == 10 && list(tab(again, 0)).getChildCount() > 0);
        assertEquals(R.mipmap.ic_like_active, icon(firstRow(tab(again, 0))));

        tapLikeAndWaitFor(row, "Você descurtiu");
        assertEquals(R.mipmap.ic_thumb_up_black_24dp, icon(row));
        assertEquals(colorText, ((TextView) row.findViewById(R.id.text_like)).getCurrentTextColor());
        // Unliking brings the count to zero, and a count of zero is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.count_likes).getVisibility());

        // The preference is written directly, so the next activity uses the grid adapter without
        // going through the menu.
        new PrefManager(home).setLayoutTypeList(2);
        MainActivity grid = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> posts(tab(grid, 0)).size() >= 10 && list(tab(grid, 0)).getChildCount() > 0);
        View tile = firstRow(tab(grid, 0));
        TextView count = (TextView) tile.findViewById(R.id.count_likes);
        tapLikeAndWaitFor(tile, "Você curtiu");
        assertEquals(R.mipmap.ic_like_active, icon(tile));
        // The grid tile shows the bare number, without a word after it.
        assertEquals("1", count.getText().toString());
        assertEquals(colorPrimary, count.getCurrentTextColor());
        tapLikeAndWaitFor(tile, "Você descurtiu");
        assertEquals(R.mipmap.ic_thumb_up_black_24dp, icon(tile));
        assertEquals(View.GONE, count.getVisibility());

        // A tile that showed post 23 (2 likes) and now shows post 24 (none) counts from none
        RecyclerView.Adapter<RecyclerView.ViewHolder> tiles = list(tab(grid, 0)).getAdapter();
        // One holder is bound first to position 1 and then to position 0, as happens when a tile
        // is recycled; the like must then count from position 0's zero and show "1", not a number
        // carried over from the other post.
        RecyclerView.ViewHolder reused = tiles.createViewHolder(list(tab(grid, 0)), 0);
        tiles.bindViewHolder(reused, 1);
        tiles.bindViewHolder(reused, 0);
        tapLikeAndWaitFor(reused.itemView, "Você curtiu");
        assertEquals("1", ((TextView) reused.itemView.findViewById(R.id.count_likes)).getText().toString());
    }

    @Test
    public void signedOutALikeOpensTheSignIn() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> posts(tab(home, 0)).size() == 10 && list(tab(home, 0)).getChildCount() > 0);
        firstRow(tab(home, 0)).findViewById(R.id.view_like).performClick();
        // With no signed-in user, tapping like starts the sign-in activity.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
