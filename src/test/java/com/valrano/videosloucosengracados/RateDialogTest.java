/*
 * Checks the app-rating prompt on MainActivity. It stays hidden for the first three launches and
 * appears once the stored install date is two days old. Its positive button is logged under the
 * Analytics tag and opens a view intent.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest extends WithApiServer {

    @Test
    public void theRateDialogWaitsForThreeLaunchesAndTwoDaysAndReportsItsButton() {
        // The library keeps one instance for the process; this test's app starts without it
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);

        // None of the first three launches may show a dialog.
        for (int launch = 1; launch <= 3; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }

        // Two days later (the install date the library keeps is moved back)
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L - 60000).commit();
        // The fourth launch, with the install date moved a minute past two days back, shows the
        // dialog.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The logged message names the clicked button's constant, and the same click starts an
        // ACTION_VIEW intent.
        assertEquals("rate_app button=" + DialogInterface.BUTTON_POSITIVE, ShadowLog.getLogsForTag("Analytics").get(0).msg);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }
}
