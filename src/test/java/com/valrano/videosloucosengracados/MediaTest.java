/*
 * Drives the media flow end to end against the test API server. Tapping a post's image asks for
 * storage permission, downloads the file through DownloadFile while a progress view shows, and
 * then starts VideoActivity or ImagemActivity with the local path. Sharing either refuses, waits,
 * or sends the downloaded file through a chooser. DownloadFile.onDownloadFileName is the state
 * these tests watch: it holds the name of the file in flight and is empty when nothing downloads,
 * so most waits poll it. Posts come from the first tab of MainActivity, which launchHome loads
 * before any row is touched.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.valrano.videosloucosengracados.lib.DownloadFile;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends WithApiServer {

    /**
     * Both storage permissions are granted, denied and reported together, so answerPermission
     * sends one result per entry of this array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private MainActivity home;
    private RecyclerView recentes;

    /**
     * Waits until the first tab holds 10 posts and has laid out at least one row. row() on
     * recentes needs those child views, and the tests index rows 0 and 4 of this list.
     */
    private void launchHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> posts(tab(home, 0)).size() == 10 && list(tab(home, 0)).getChildCount() > 0);
        recentes = list(tab(home, 0));
    }

    private static File downloaded(String name) {
        return new File(Utils.getDirectoryPathDownloads(RuntimeEnvironment.getApplication()), name);
    }

    /**
     * Pops the next started activity from Robolectric's queue and names it by class, or by action
     * for an implicit intent such as a chooser. Null means nothing was started.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** Answers the storage permission request that the activity made, as Android does with the user's answer. */
    private static void answerPermission(Activity activity, int result) {
        // Takes the permission request the tapped row started. It must carry request code 124, so
        // a request with another code fails here instead of going unanswered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(124, request.requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is applied to the application before the result arrives, so any permission
            // check the app makes on receiving it sees the new state. A denial only changes the
            // result array.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // The result uses the framework's permission-request extras, with one result per name in
        // STORAGE, which is how the activity's permission callback is reached.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result}));
    }

    @Test
    public void aVideoIsDownloadedOnceThePermissionIsGrantedAndThenPlays() throws Exception {
        launchHome();
        View row = row(recentes, 0);
        row.findViewById(R.id.foto).performClick();
        answerPermission(home, PackageManager.PERMISSION_DENIED);
        assertEquals(home.getString(R.string.read_and_write_message), ShadowToast.getTextOfLatestToast());
        // A denied request must not start a download, so the in-flight name stays empty.
        assertEquals("", DownloadFile.onDownloadFileName);
        row.findViewById(R.id.foto).performClick();
        answerPermission(home, PackageManager.PERMISSION_GRANTED);
        assertEquals("post-24.mp4", DownloadFile.onDownloadFileName);
        assertEquals(View.VISIBLE, row.findViewById(R.id.circle_progress).getVisibility());
        // Completion shows as the in-flight name being cleared. The progress circle then reads 100
        // and is hidden, and the play icon replaces the size label.
        waitFor(() -> DownloadFile.onDownloadFileName.isEmpty());
        assertEquals(100, ((DonutProgress) row.findViewById(R.id.circle_progress)).getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.circle_progress).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.layout_video_size).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_play).getVisibility());
        assertTrue(downloaded("post-24.mp4").length() > 0);

        // With the file now on disk, the same tap plays it instead of downloading. The intent
        // carries the post id, the local path and the cover image URL on the server.
        row.findViewById(R.id.foto).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(24, play.getIntExtra("id", 0));
        assertEquals(downloaded("post-24.mp4").getPath(), play.getStringExtra("video"));
        assertTrue(play.getStringExtra("capa").startsWith(server.url() + "imagens/"));

        // SearchableActivity hands the answer on to its list too
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("query", "surfar")).setup().get();
        RecyclerView found = (RecyclerView) search.findViewById(R.id.recycler_view);
        waitFor(() -> found.getChildCount() == 1);
        // The earlier grant is withdrawn so the search row has to ask again. This shows that
        // SearchableActivity forwards its permission answer to its own list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        row(found, 0).findViewById(R.id.foto).performClick();
        answerPermission(search, PackageManager.PERMISSION_GRANTED);
        assertEquals("post-2.mp4", DownloadFile.onDownloadFileName);
        waitFor(() -> downloaded("post-2.mp4").exists() && DownloadFile.onDownloadFileName.isEmpty());

        // A player built from the same play intent loads the local path into its VideoView.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        assertEquals(downloaded("post-24.mp4").getPath(), shadowOf((VideoView) player.findViewById(R.id.video)).getVideoPath());
    }

    @Test
    public void everyFourthPlayShowsTheInterstitialFirst() throws Exception {
        Activity activity = Robolectric.buildActivity(SearchableActivity.class).setup().get();
        // A post built by hand with the server's media and cover URLs, so preparePlay can be
        // called without a list.
        Post post = new Post(24, "Post", "0:02", server.url() + "media/post-24.mp4", "7 KB", server.url() + "imagens/capa-azul.png?post=24", "video", 0, 0, 0);
        int plays = 0;
        // Each of the four plays idles the main looper so posted work runs, then drains every
        // VideoActivity start from the queue. Four plays must yield exactly one interstitial log
        // entry.
        for (int i = 0; i < 4; i++) {
            Utils.preparePlay(activity, "/videos/post-24.mp4", post);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            while (VideoActivity.class.getName().equals(started(activity))) {
                plays++;
            }
        }
        assertEquals(4, plays);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void anImageIsSavedAndShown() throws Exception {
        launchHome();
        // Row 4 is the image post post-20.png. Its tap shows the small progress view and, once the
        // file exists and nothing is in flight, opens ImagemActivity.
        View row = row(recentes, 4);
        row.findViewById(R.id.foto).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_post).getVisibility());
        waitFor(() -> DownloadFile.onDownloadFileName.isEmpty() && downloaded("post-20.png").exists());

        Intent show = shadowOf(home).getNextStartedActivity();
        assertEquals(ImagemActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(20, show.getIntExtra("id", 0));
        assertEquals(downloaded("post-20.png").getPath(), show.getStringExtra("imagem"));
        ImagemActivity viewer = Robolectric.buildActivity(ImagemActivity.class, show).setup().get();
        // The viewer's image is waited for instead of checked at once, since it appears only after
        // the saved file is loaded.
        waitFor(() -> ((ImageView) viewer.findViewById(R.id.imagem)).getDrawable() != null);
    }

    @Test
    public void sharingSendsTheFileOrDownloadsAnImageFirstAndIsCounted() throws Exception {
        // A made-up activity that accepts ACTION_SEND for any type and default category, so the
        // share intents have an activity to resolve to.
        ComponentName target = new ComponentName("com.example.chat", "com.example.chat.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);

        launchHome();
        View video = row(recentes, 0);
        // Sharing a video that was never downloaded only shows a toast and starts nothing.
        video.findViewById(R.id.view_share).performClick();
        assertEquals("Para compartilhar você precisa carregar o video", ShadowToast.getTextOfLatestToast());
        assertNull(started(home));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        video.findViewById(R.id.foto).performClick();
        // A share tapped while the download runs is refused with a toast. Only after the in-flight
        // name clears does sharing open a chooser wrapping an ACTION_SEND with the local file's
        // URI.
        video.findViewById(R.id.view_share).performClick();
        assertEquals("Conteúdo está sendo baixado", ShadowToast.getTextOfLatestToast());
        waitFor(() -> DownloadFile.onDownloadFileName.isEmpty());
        video.findViewById(R.id.view_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(downloaded("post-24.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // An image share downloads the file itself first, so the chooser appears only after the
        // download. The test waits for it before reading the wrapped intent.
        row(recentes, 4).findViewById(R.id.view_share).performClick();
        waitFor(() -> DownloadFile.onDownloadFileName.isEmpty() && downloaded("post-20.png").exists());
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());

        // The server counted both shares: a new home shows them
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rows 0 and 4 are the video and the image shared above. Their counts are read from a
        // freshly loaded first tab.
        waitFor(() -> posts(tab(again, 0)).size() == 10 && list(tab(again, 0)).getChildCount() > 0);
        assertEquals(4, posts(tab(again, 0)).get(0).getCompartilhamentos());
        assertEquals(1, posts(tab(again, 0)).get(4).getCompartilhamentos());
    }
}
