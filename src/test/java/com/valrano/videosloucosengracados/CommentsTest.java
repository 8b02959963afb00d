/*
 * Covers the comments dialog opened from a post in the recent tab. open builds a MainActivity,
 * waits for the recent tab's ten posts, taps the comment icon of the chosen row and waits for the
 * dialog fragment tagged "fragment_edit_name". It then returns that fragment's view, which rows
 * and count read through its recycler_view. The controller and home fields are set by open and
 * used afterwards to recreate the activity or check which activity was started, so open must run
 * first in each test.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.valrano.videosloucosengracados.fragment.CommentsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends WithApiServer {

    /**
     * Kept so a test can recreate the activity and look up the dialog that was restored
     * afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    /** Opens the comments of the recent tab's row at position, from its comment icon. */
    private View open(int position) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        Fragment recentes = tab(home, 0);
        // Rows must be laid out as well as loaded, because the click below goes to a row's view.
        waitFor(() -> posts(recentes).size() == 10 && list(recentes).getChildCount() > 0);
        row(list(recentes), position).findViewById(R.id.view_comment).performClick();
        // The dialog fragment is added asynchronously after the click, so it is only looked up
        // once it can be found by its tag.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        return dialog(home);
    }

    private static View dialog(MainActivity home) {
        // The lookup goes through the given activity's fragment manager, so after recreation it
        // returns the restored dialog rather than the old one.
        return ((CommentsDialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
    }

    /** Name, text and date of each comment row shown. */
    private static List<String> rows(View dialog) {
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        // Iterates the adapter's item count rather than the child count, so it covers every item
        // the adapter holds.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Each entry is formatted as "name: text (date)"; callers strip everything from " ("
            // onward when the relative date does not matter.
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.text)).getText() + " ("
                    + ((TextView) row.findViewById(R.id.date)).getText() + ")");
        }
        return rows;
    }

    private static int count(View dialog) {
        return ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void theCommentsComeNewestFirstPageByPage() throws Exception {
        View dialog = open(0);
        waitFor(() -> count(dialog) == 10);
        // The regex cuts from the first " (" to the end, removing the relative date, which depends
        // on when the test runs.
        assertEquals("Ana: Que isso?", rows(dialog).get(0).replaceAll(" \\(.*", ""));
        assertEquals("Beto: Melhor vídeo", rows(dialog).get(9).replaceAll(" \\(.*", ""));

        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // Scrolling to the last of the first ten comments asks for the next page, which brings two
        // more, making twelve.
        list.scrollToPosition(9);
        waitFor(() -> count(dialog) == 12);
    }

    @Test
    public void aPostWithNoCommentsSaysSo() throws Exception {
        // The post in row 2 has no comments, so the dialog answers with a toast instead of rows.
        open(2);
        waitFor(() -> "Nenhum comentário foi feito até agora".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signedInACommentIsSentAtTheTopAndItsAuthorMayDeleteIt() throws Exception {
        signIn("maria@exemplo.com");
        View dialog = open(1);
        // The post in row 1 starts with one comment, which is the one left after the deletion at
        // the end.
        waitFor(() -> count(dialog) == 1);
        EditText field = (EditText) dialog.findViewById(R.id.my_comment);

        // Sending with an empty field only shows a toast; the comment count does not change.
        dialog.findViewById(R.id.icon_send_comment).performClick();
        waitFor(() -> ShadowToast.showedToast("Precisa inserir algum texto"));
        assertEquals(1, count(dialog));

        field.setText("Muito engraçado");
        dialog.findViewById(R.id.icon_send_comment).performClick();
        waitFor(() -> ShadowToast.showedToast("Comentário enviado"));
        // The new comment is placed at the top, and its date reads "Agora" or a single-digit
        // number of seconds, so this assertion assumes the send finished within ten seconds.
        assertTrue(rows(dialog).get(0).matches("maria: Muito engraçado \\((Agora|\\d segundos atrás)\\)"));
        assertEquals("", field.getText().toString());
        // countLabel builds a fresh home screen, so this checks the count the server now reports,
        // in its plural form.
        assertEquals("2 comentários", countLabel());

        // Another's comment offers nothing; one's own offers to delete it
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // Tapping another user's comment must not open a confirmation; the next line passes when
        // the latest dialog is null or not an AlertDialog.
        row(list, 1).performClick();
        assertNull(ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        row(list, 0).performClick();
        // Tapping one's own comment opens an AlertDialog whose positive button deletes the
        // comment.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("Comentário excluído"));
        // After deletion the original comment is back at the top, and the label switches to the
        // singular.
        assertEquals(List.of("Ana: Kkkkkk"), List.of(rows(dialog).get(0).replaceAll(" \\(.*", "")));
        assertEquals("1 comentário", countLabel());
    }

    @Test
    public void aUserWithNoPhotoCommentsAndAfterARotationMayDeleteIt() throws Exception {
        // The payload has a subject and a name but no picture, which gives a user without a photo.
        String payload = "{\"sub\": \"u-caio\", \"name\": \"Caio\"}";
        // The token is assembled from dot-separated parts: a fixed header, the payload encoded as
        // unpadded, unwrapped URL-safe Base64, and an empty last part.
        String idToken = "e30." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".";
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        View dialog = open(1);
        waitFor(() -> count(dialog) == 1);
        ((EditText) dialog.findViewById(R.id.my_comment)).setText("Oi");
        dialog.findViewById(R.id.icon_send_comment).performClick();
        waitFor(() -> ShadowToast.showedToast("Comentário enviado"));
        assertEquals("Caio: Oi", rows(dialog).get(0).replaceAll(" \\(.*", ""));

        // recreate() destroys the activity and builds a new one the way a rotation does, and the
        // dialog fragment is restored into the new activity.
        controller.recreate();
        View rotated = dialog(controller.get());
        // The restored dialog loads its comments again, and shows two: the original plus the one
        // just sent.
        waitFor(() -> count(rotated) == 2);
        row((RecyclerView) rotated.findViewById(R.id.recycler_view), 0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Context context = confirm.getContext();
        // Unwraps ContextWrapper layers until an Activity is reached, so the assertion checks that
        // the confirmation belongs to the new activity and not the destroyed one; a context that
        // is neither wrapper nor activity would make the cast throw.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(controller.get(), context);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("Comentário excluído") && count(rotated) == 1);
    }

    /** The comment count that a new home shows for the post of row 1 (post 23). */
    private String countLabel() throws Exception {
        // A new activity is built because the open home's rows do not reflect counts changed from
        // the dialog.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> posts(tab(again, 0)).size() == 10 && list(tab(again, 0)).getChildCount() > 0);
        // Row 1 is the post commented on in these tests, so its count label reflects the sends and
        // deletes.
        return ((TextView) row(list(tab(again, 0)), 1).findViewById(R.id.count_comments)).getText().toString();
    }

    @Test
    public void signedOutSendingOpensTheSignIn() throws Exception {
        View dialog = open(0);
        ((EditText) dialog.findViewById(R.id.my_comment)).setText("Oi");
        dialog.findViewById(R.id.icon_send_comment).performClick();
        // With no signed-in user, sending starts the sign-in activity instead of posting the
        // comment.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
