package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;

import com.google.firebase.auth.FirebaseAuth;
import com.valrano.videosloucosengracados.lib.DownloadFile;
import com.valrano.videosloucosengracados.lib.Utils;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
    }

    @After
    public void stopServer() {
        server.stop();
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

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(25);
        }
    }
}
