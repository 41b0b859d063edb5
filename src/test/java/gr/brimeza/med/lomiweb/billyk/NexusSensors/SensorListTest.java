/*
 * Robolectric tests that drive the start screen with two shadow sensors, Accelerometer and Light.
 * tap clicks a row, picks up the intent SensorList started, and builds SensorScreen from it. One
 * test checks the screen shows the tapped sensor. The other sets preferences through
 * SettingsScreen's dialogs and checks SensorScreen reads them and records a compressed file.
 */
package gr.brimeza.med.lomiweb.billyk.NexusSensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SensorListTest {
    final Application app = RuntimeEnvironment.getApplication();
    SensorList list;

    @Before
    public void addSensorsAndStart() {
        // The sensors must be added before setupActivity, because SensorList.onCreate reads the
        // sensor list only once.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        String[] names = {"Accelerometer", "Light"};
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT};
        for (int i = 0; i < 2; i++) {
            Sensor sensor = ShadowSensor.newInstance(types[i]);
            shadowOf(sensor).setName(names[i]);
            shadowOf(sm).addSensor(sensor);
        }
        list = Robolectric.setupActivity(SensorList.class);
    }

    /**
     * Rows are matched by text, so each name given must appear in exactly one row, or the first
     * match is used.
     */
    SensorScreen tap(String name) {
        shadowOf(list.getListView()).clickFirstItemContainingText(name);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(SensorScreen.class, intent).setup().get();
    }

    @Test
    public void tappingASensorOpensSensorScreenForIt() {
        // Two rows, one for each sensor added in addSensorsAndStart.
        assertEquals(2, list.getListView().getCount());
        SensorScreen screen = tap("Light");
        assertEquals("Light", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
        assertEquals(screen.getString(R.string.TYPE_LIGHT_desc), ((TextView) screen.findViewById(R.id.sensordescription)).getText().toString());
    }

    @Test
    public void settingsChosenOnTheSettingsScreenReachSensorScreen() {
        // menu.add with only a title gives the item the id Menu.NONE, so this clicks the settings
        // item.
        shadowOf(list).clickMenuItem(Menu.NONE);
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ListView prefs = settings.getListView();
        for (int i = 0; i < prefs.getCount(); i++) {
            Preference p = (Preference) prefs.getItemAtPosition(i);
            // Clicking compressPref flips it on; the .csv.zip name checked at the end depends on
            // this.
            if (p.getKey().equals("compressPref")) {prefs.performItemClick(null, i, i);}
            if (p.getKey().equals("maxFreqPref") || p.getKey().equals("decimalsPref")) {
                // Clicking an EditTextPreference opens its dialog; the text is set there and then
                // confirmed with the positive button.
                prefs.performItemClick(null, i, i);
                // 4 Hz, and an empty decimals field, which SensorScreen could not parse
                ((EditTextPreference) p).getEditText().setText(p.getKey().equals("maxFreqPref") ? "4" : "");
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Running the main looper lets the dialog's close and the preference save finish
                // before the next row is handled.
                ShadowLooper.idleMainLooper();
            }
        }

        // Recording needs both the write permission and mounted storage; without either, the
        // toggle turns itself back off.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorScreen screen = tap("Accelerometer");
        // 4 Hz becomes a delay of 1000 / 4 = 250 ms.
        assertEquals(250, screen.ForcedSensorDelayMs);
        // The empty decimals text was rejected by the change listener, so the value stays 3.
        assertEquals(3, screen.decimalplaces);
        ToggleButton rec = screen.findViewById(R.id.toggleButton1);
        // The first click starts a recording and the second stops it, which writes the file.
        rec.performClick();
        rec.performClick();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().endsWith(".csv.zip"));
    }
}
