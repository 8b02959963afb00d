/*
 * Launches whatever activity the manifest declares as the launcher, then polls in two stages:
 * first until the visible tab's list and the category list both have laid-out rows, then until the
 * post progress view is gone. visibleList picks the pager page that sits at the pager's current
 * scroll offset, and texts walks a row's view tree depth-first to collect its texts. Those results
 * are printed, and the whole window is drawn into a bitmap and written out as a PNG.
 */
package com.valrano.videosloucosengracados;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (not a test; the normal test run leaves it out): runs the launcher activity in
 * Robolectric against the stand-in API server, waits for the first page, prints what the screen
 * shows and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppStart extends WithApiServer {

    @Test
    public void start() throws Exception {
        // The launcher is looked up through the package manager rather than named, so a change of
        // launcher activity needs no change here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This needs the package to declare a launcher activity; without one the intent is null
        // and this line throws.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before the waits begin.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        final ViewPager tabs = (ViewPager) activity.findViewById(R.id.viewpager);
        // The condition counts laid-out child views, not adapter items, so it only holds once rows
        // have actually been drawn in both lists.
        waitFor(() -> {
            RecyclerView list = visibleList(tabs);
            return list != null && list.getChildCount() > 0 && ((RecyclerView) activity.findViewById(R.id.categorias)).getChildCount() > 0;
        });
        // This is a separate wait from the row check, so the printout and screenshot are not taken
        // while this progress view is still showing.
        waitFor(() -> activity.findViewById(R.id.progress_post).getVisibility() == View.GONE);

        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            System.out.println("Tab: " + tabs.getAdapter().getPageTitle(i));
        }
        // The list is looked up again because the lambda's result was not kept; the first wait
        // showed it was non-null at that moment.
        RecyclerView list = visibleList(tabs);
        // Only rows currently laid out are printed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }

        View screen = activity.getWindow().getDecorView();
        // Under the native graphics mode set on the class, drawing into this bitmap produces real
        // pixels sized to the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or opening the stream fails.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * A ViewPager also keeps neighbouring pages as children, so the current page is the one whose
     * left edge equals the pager's scrollX; for example, with 1000px pages and item 1 current,
     * scrollX is 1000 and the page at left 1000 matches. Returns null if no page matches or the
     * matching page has no recycler_view.
     */
    private static RecyclerView visibleList(ViewPager tabs) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View page = tabs.getChildAt(i);
            if (page.getLeft() == tabs.getScrollX() && page.findViewById(R.id.recycler_view) != null) {
                return (RecyclerView) page.findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    /** The shown, non-empty texts of a row, in layout order. */
    private static List<String> texts(View view, List<String> found) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Subclasses such as Button and EditText count as TextViews too; an empty TextView adds
        // nothing, since it is not a ViewGroup either.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order and recursively, so texts come out depth-first
            // in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
