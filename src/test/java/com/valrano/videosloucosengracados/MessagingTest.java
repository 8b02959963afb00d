/*
 * Calls the Firebase messaging service directly, as Firebase would, and checks two outcomes.
 * First, data messages become notifications whose tap target depends on the type field. Second, a
 * new token either registers the device with the API server or is kept in the AppRegister
 * preferences with is_register false. The registration test swaps the static Utils.urlUserRegister
 * and the active network to produce each failure, then puts the URL back.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valrano.videosloucosengracados.lib.Utils;
import com.valrano.videosloucosengracados.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends WithApiServer {

    /**
     * Created through Robolectric so the service has a context and system services. JUnit builds a
     * new test instance, and so a new service, for each test.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /** Delivers a data message as Firebase would; returns the notification posted, if any. */
    private Notification deliver(String... data) {
        // Arguments are read as key, value pairs. An odd count would read past the end of the
        // array.
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the first notification listed belongs to this message alone, and an
        // empty list yields null.
        nm.cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void dataMessagesBecomeNotificationsByTheirType() {
        // "simple", "promo" and a missing type all post the title and message and open
        // MainActivity.
        for (String[] simple : new String[][] {
                {"type", "simple", "title", "Novo vídeo", "message", "Veja agora"},
                {"type", "promo", "title", "Novo vídeo", "message", "Veja agora"},
                {"title", "Novo vídeo", "message", "Veja agora"}}) {
            Notification notification = deliver(simple);
            assertEquals("Novo vídeo", shadowOf(notification).getContentTitle());
            assertEquals("Veja agora", shadowOf(notification).getContentText());
            assertEquals(MainActivity.class.getName(), opens(notification).getComponent().getClassName());
        }

        Notification store = deliver("type", "app_google_store", "title", "Outro app", "message", "Baixe", "package", "com.exemplo.app");
        assertEquals("Outro app", shadowOf(store).getContentTitle());
        assertEquals(Intent.ACTION_VIEW, opens(store).getAction());
        assertEquals("market://details?id=com.exemplo.app", opens(store).getDataString());

        // A message with no data at all posts no notification.
        assertEquals(null, deliver());
    }

    private static SharedPreferences registration() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppRegister", Context.MODE_PRIVATE);
    }

    @Test
    public void aNewTokenRegistersTheDeviceOrIsKeptForLater() throws Exception {
        String deviceId = FirebaseInstanceId.getInstance().getId();
        service.onNewToken("token-1");
        // Registration finishes later, so the test waits for the is_register key. That key is
        // written on success and failure alike.
        waitFor(() -> registration().contains("is_register"));
        assertTrue(registration().getBoolean("is_register", false));
        assertEquals(1, registration().getInt("id", 0));
        assertEquals(deviceId, registration().getString("device_id", null));

        // Refused by the server (no gcm_regid), a server error, and no network
        String url = Utils.urlUserRegister;
        // Each entry is a token and the register URL to use; a null URL means the network is cut
        // instead. The entries are an empty token against the real URL, a server URL that fails,
        // and no connection.
        String[][] failures = {{"", url}, {"token-2", server.url() + "nada.json?"}, {"token-3", null}};
        for (String[] failure : failures) {
            // Preferences are cleared so the wait below sees this attempt's write, not the
            // previous one.
            registration().edit().clear().commit();
            if (failure[1] == null) {
                ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(null);
            } else {
                Utils.urlUserRegister = failure[1];
            }
            service.onNewToken(failure[0]);
            waitFor(() -> registration().contains("is_register"));
            assertFalse(registration().getBoolean("is_register", true));
            // On every failure the token and device id are still saved, with is_register false.
            assertEquals(failure[0], registration().getString("device_token", null));
            assertEquals(deviceId, registration().getString("device_id", null));
        }
        Utils.urlUserRegister = url;
    }
}
