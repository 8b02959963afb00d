/*
 * Exercises Utils' static helpers and PageFragment without the API server. The areas covered are
 * relative date text in Portuguese, JSON readers that fall back to an empty value, file-name and
 * on-device file lookups, and the GPS dialog. Each test builds its own input.
 */
package com.valrano.videosloucosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valrano.videosloucosengracados.fragment.PageFragment;
import com.valrano.videosloucosengracados.lib.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    /**
     * Formats the moment millis before now in the yyMMddHHmmssZ form the helper parses. A negative
     * value gives a moment in the future.
     */
    private static String ago(long millis) {
        return Utils.differentDateWithToday(new SimpleDateFormat("yyMMddHHmmssZ").format(new Date(System.currentTimeMillis() - millis)));
    }

    @Test
    public void datesAreShownRelativeToNowUntilAWeek() {
        long second = 1000;
        long minute = 60 * second;
        long hour = 60 * minute;
        long day = 24 * hour;
        // Half a second ahead of now still counts as now.
        assertEquals("Agora", ago(-500));
        // The pattern drops milliseconds, so 20.5 s ago can come out as 20 or 21 whole seconds
        // depending on where the clock falls. The regex accepts both.
        assertTrue(ago(20 * second + 500).matches("2[01] segundos atrás"));
        // Each later case sits in the middle of its unit, so a second of drift while the test runs
        // cannot change the count. For example, 5 min 30 s gives 5 minutes, not 6.
        assertEquals("1 minuto atrás", ago(minute + 30 * second));
        assertEquals("5 minutos atrás", ago(5 * minute + 30 * second));
        assertEquals("1 hora atrás", ago(hour + 30 * minute));
        assertEquals("3 horas atrás", ago(3 * hour + 30 * minute));
        assertEquals("1 dia atrás", ago(day + hour));
        assertEquals("6 dias atrás", ago(6 * day + hour));

        // From seven days on, the text switches to an absolute day, month name and time in pt-BR.
        // The expected text is built here with the same pattern.
        Date weekAgo = new Date(System.currentTimeMillis() - 7 * day - hour);
        assertEquals(new SimpleDateFormat("d 'de' MMMM 'às' HH:mm", new Locale("pt", "BR")).format(weekAgo),
                Utils.differentDateWithToday(new SimpleDateFormat("yyMMddHHmmssZ").format(weekAgo)));
        // A string the helper cannot parse yields an empty string instead of an exception.
        assertEquals("", Utils.differentDateWithToday("ontem"));
    }

    @Test
    public void jsonHelpersGiveTheValueOrAnEmptyOne() throws Exception {
        JSONObject json = new JSONObject("{\"n\": 5, \"d\": 2.5, \"s\": \"texto\", \"nulo\": null, \"user\": {\"n\": 7, \"name\": \"Ana\"}}");
        // Int reads give 0 for a missing key, a JSON null or a non-numeric string.
        assertEquals(5, Utils.valueIntJSON(json, "n"));
        assertEquals(0, Utils.valueIntJSON(json, "falta"));
        assertEquals(0, Utils.valueIntJSON(json, "nulo"));
        assertEquals(0, Utils.valueIntJSON(json, "s"));

        assertEquals("texto", Utils.valueStringJSON(json, "s"));
        // String reads turn numbers into their text and give "" for a missing key or a null.
        assertEquals("5", Utils.valueStringJSON(json, "n"));
        assertEquals("", Utils.valueStringJSON(json, "falta"));
        assertEquals("", Utils.valueStringJSON(json, "nulo"));

        assertEquals(2.5, Utils.valueDoubleJSON(json, "d"), 0);
        assertEquals(0, Utils.valueDoubleJSON(json, "nulo"), 0);
        assertEquals(0, Utils.valueDoubleJSON(json, "s"), 0);

        // Nested reads give the empty value when the outer key is missing, null or not an object,
        // and also when the inner key is missing or of the wrong type.
        assertEquals("Ana", Utils.valueObjectForStringJSON(json, "user", "name"));
        assertEquals("", Utils.valueObjectForStringJSON(json, "user", "falta"));
        assertEquals("", Utils.valueObjectForStringJSON(json, "nulo", "name"));
        assertEquals("", Utils.valueObjectForStringJSON(json, "s", "name"));

        assertEquals(7, Utils.valueObjectForIntJSON(json, "user", "n"));
        assertEquals(0, Utils.valueObjectForIntJSON(json, "user", "name"));
        assertEquals(0, Utils.valueObjectForIntJSON(json, "falta", "n"));
    }

    @Test
    public void fileNamesAreTheLastPartOfAPathAndAreLookedForInTheAppsFiles() throws Exception {
        // The name is the text after the last slash, and a trailing slash is ignored, so "a/b/"
        // gives "b".
        assertEquals("c.mp4", Utils.onlyFileName("http://host/a/b/c.mp4"));
        assertEquals("c.mp4", Utils.onlyFileName("c.mp4"));
        assertEquals("b", Utils.onlyFileName("a/b/"));

        Context context = RuntimeEnvironment.getApplication();
        // The lookup takes the last part of the URL and checks for that file in
        // Utils.getEnvironment's directory. The file is absent at first, then created there.
        assertFalse(Utils.fileInDevicethroughUrl(context, "http://host/media/post-9.mp4"));
        File file = new File(Utils.getEnvironment(context), "post-9.mp4");
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertTrue(Utils.fileInDevicethroughUrl(context, "http://host/media/post-9.mp4"));
    }

    @Test
    public void theGpsDialogShowsOnlyWhileGpsIsOffAndOpensItsSettings() {
        Activity activity = Robolectric.buildActivity(SearchableActivity.class).setup().get();
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // With GPS on, no dialog is shown.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Utils.GPSEnable(activity, "Ligue o GPS");
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Utils.GPSEnable(activity, "Ligue o GPS");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button's handler runs once the main looper idles, and it starts the
        // location settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aPageFragmentShowsItsNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses a plain Activity and the platform fragment manager. commitNow makes the fragment's
        // view exist before it is read as the first child of the content view.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, PageFragment.newInstance(3)).commitNow();
        TextView page = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Fragment #3", page.getText().toString());
    }
}
