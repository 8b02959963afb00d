/*
 * Walks through LoginActivity's three intro slides to a Google sign-in whose account comes back as
 * an activity result. It then checks that Firebase holds a user and MainActivity is started. A
 * cancelled sign-in leaves no user, and the no-login button goes home directly. The menu test
 * checks that MainActivity and SearchableActivity show Entrar or Sair according to the current
 * Firebase user, and that signing out restarts home.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithApiServer {

    /**
     * Finds a slide by the tag FragmentPagerAdapter gives it. A slide away from the current page
     * may not exist yet, so callers wait for it.
     */
    private static Fragment slide(LoginActivity login, int position) {
        return login.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_intro + ":" + position);
    }

    @Test
    public void theSlidesEndInGoogleSignInThroughFirebaseAndThenHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager slides = (ViewPager) login.findViewById(R.id.viewpager_intro);
        assertEquals(3, slides.getAdapter().getCount());

        // The first slide's button advances the pager by one.
        slide(login, 0).getView().findViewById(R.id.btn_comecar).performClick();
        assertEquals(1, slides.getCurrentItem());
        slides.setCurrentItem(2);
        waitFor(() -> slide(login, 2) != null && slide(login, 2).getView() != null);
        slide(login, 2).getView().findViewById(R.id.login_google).performClick();

        // The sign-in starts an activity for result. Answering it with an account name is how the
        // chosen account reaches LoginActivity.
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(chooser);
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "maria@exemplo.com"));
        // Sign-in completes asynchronously, and the activity finishing marks its end.
        waitFor(() -> login.isFinishing());

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The display name is the email's part before @.
        assertEquals("maria", user.getDisplayName());
        assertNotNull(user.getPhotoUrl());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        String idToken = user.getIdToken(true).getResult().getToken();
        // The token's middle part is its base64url payload. Its sub claim must be the user's uid
        // and its name claim the display name.
        JSONObject claims = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals(user.getUid(), claims.getString("sub"));
        assertEquals("maria", claims.getString("name"));
    }

    @Test
    public void aCancelledSignInStaysSignedOutAndNaoQueroLogarGoesHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onSignInGoogleApi();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        // A cancelled result with no data yields a toast and keeps the login screen open.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Login com o Google cancelado", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());

        ((ViewPager) login.findViewById(R.id.viewpager_intro)).setCurrentItem(1);
        // Moving to page 1 makes the pager create slide 2 as its neighbour, so the test waits for
        // that view.
        waitFor(() -> slide(login, 2) != null && slide(login, 2).getView() != null);
        slide(login, 2).getView().findViewById(R.id.nao_quero_login).performClick();
        // The no-login button finishes the activity and starts home without any user.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Both activities use the support action bar, so their menu is read from its Toolbar.
     */
    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void theMenuOffersEntrarOrSairAndSairSignsOut() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While signed out, only Entrar shows, and it opens LoginActivity.
        assertTrue(menu(home).findItem(R.id.action_signin).isVisible());
        assertFalse(menu(home).findItem(R.id.action_signout).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_signin);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        signIn("maria@exemplo.com");
        // A new home built after signing in shows only Sair, and so does SearchableActivity.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(menu(home).findItem(R.id.action_signin).isVisible());
        assertTrue(menu(home).findItem(R.id.action_signout).isVisible());
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "gato");
        SearchableActivity searchable = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        assertFalse(menu(searchable).findItem(R.id.action_signin).isVisible());
        assertTrue(menu(searchable).findItem(R.id.action_signout).isVisible());

        // Sair signs out and finishes home, then starts it again. The restarted home shows Entrar
        // again.
        shadowOf(home).clickMenuItem(R.id.action_signout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(home.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(menu(again).findItem(R.id.action_signin).isVisible());
        assertFalse(menu(again).findItem(R.id.action_signout).isVisible());
    }
}
