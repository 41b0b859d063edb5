/*
 * Robolectric tests for SensorScreen. They put preferences in a shared editor, add a named shadow
 * sensor and open the screen for its type. They then feed readings at chosen gaps on the fake
 * clock and check the shown values, rate, accuracy colours, permission toasts, recorded CSV or zip
 * files, chunking, pause behaviour and the graph screen. sendAfter times each reading from the
 * screen's lastTs field, so the throttling and chunk checks depend on that field.
 */
package gr.brimeza.med.lomiweb.billyk.NexusSensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SensorScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Preferences are put on this editor before open, which commits them so SensorScreen sees them
     * in onCreate.
     */
    final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
    final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    Sensor sensor;
    ActivityController<SensorScreen> controller;

    /**
     * Each call adds another shadow sensor with the same name and range; the field sensor always
     * points to the newest, which events are sent from.
     */
    ActivityController<SensorScreen> open(int type) {
        prefs.commit();
        sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName("Test sensor");
        shadowOf(sensor).setMaximumRange(19.6f);
        shadowOf(sm).addSensor(sensor);
        Intent intent = new Intent(app, SensorScreen.class).putExtra("sensor_type", type);
        return controller = Robolectric.buildActivity(SensorScreen.class, intent).setup();
    }

    /** Sends a reading ms milliseconds after the last one that the screen emitted. */
    void sendAfter(long ms, float... values) {
        // Moves the fake clock to exactly lastTs + ms. For example, with lastTs 1000, the clock at
        // 1200 and ms 500, it advances 300 to reach 1500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(controller.get().lastTs + ms - SystemClock.uptimeMillis()));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Empty views for unused axes still add their spaces, as in "1000.0  ".
     */
    static String values(Activity a) {
        return text(a, R.id.textView2res) + " " + text(a, R.id.textView3res) + " " + text(a, R.id.textView4res);
    }

    /**
     * Grants the permission and mounts storage before the toggle, so the toggle starts a real
     * recording.
     */
    SensorScreen recording() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorScreen s = open(Sensor.TYPE_ACCELEROMETER).get();
        toggle(s);
        return s;
    }

    static ToggleButton toggle(SensorScreen s) {
        ToggleButton rec = s.findViewById(R.id.toggleButton1);
        rec.performClick();
        return rec;
    }

    List<String> rows(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    File[] recordings() {
        File[] files = downloads.listFiles();
        // listFiles gives no fixed order. Names carry a timestamp, so sorting by name puts chunks
        // in the order they were written.
        Arrays.sort(files);
        return files;
    }

    @Test
    public void showsDetailsOfThreeAxisOneValueAndUnknownTypes() {
        SensorScreen acc = open(Sensor.TYPE_ACCELEROMETER).get();
        assertEquals("Test sensor", text(acc, R.id.textView1));
        // 19.6 is the maximum range set in open.
        assertEquals("19.6", text(acc, R.id.maxlres));
        assertEquals(acc.getString(R.string.TYPE_ACCELEROMETER_desc), text(acc, R.id.sensordescription));
        assertEquals("X: Y: Z:", text(acc, R.id.textView2) + " " + text(acc, R.id.textView3) + " " + text(acc, R.id.textView4));

        SensorScreen orientation = open(Sensor.TYPE_ORIENTATION).get();
        assertEquals("Azimuth:", text(orientation, R.id.textView2));

        SensorScreen light = open(Sensor.TYPE_LIGHT).get();
        assertEquals(light.getString(R.string.TYPE_LIGHT_desc), text(light, R.id.sensordescription));
        // A one-value type leaves the second label empty.
        assertEquals("", text(light, R.id.textView3));

        SensorScreen unknown = open(Sensor.TYPE_STEP_COUNTER).get();
        assertEquals("Unknown Sensor Type", text(unknown, R.id.textView2));
    }

    @Test
    public void throttlesAndAveragesReadings() {
        // A rate of 2 Hz means at most one shown reading per 500 ms.
        prefs.putFloat("maxFreqPref", 2);
        SensorScreen s = open(Sensor.TYPE_ACCELEROMETER).get();
        sendAfter(500, 1.23456f, 2, 3);
        // 1.23456 is rounded to three decimals, giving 1.235.
        assertEquals("1.235 2.0 3.0", values(s));
        assertEquals("2.0 Hz", text(s, R.id.samplingFreqres));

        // 499 ms is under the 500 ms gap, so the display does not change.
        sendAfter(499, 2, 4, 6);
        assertEquals("1.235 2.0 3.0", values(s));
        sendAfter(500, 3.1235f, 6, 9);
        // The held and new readings are averaged: (2 + 3.1235) / 2 = 2.56175 is shown as 2.562, (4
        // + 6) / 2 = 5.0 and (6 + 9) / 2 = 7.5.
        assertEquals("2.562 5.0 7.5", values(s));
    }

    @Test
    public void showsEveryRawReadingWithoutSmoothingOrThrottling() {
        prefs.putBoolean("smoothingPref", false).putString("decimalsPref", "1");
        SensorScreen pressure = open(Sensor.TYPE_PRESSURE).get();
        sendAfter(20, 1013.26f);
        sendAfter(20, 1000.04f);
        // Only the last raw reading shows, to one decimal: 1000.04 becomes 1000.0.
        assertEquals("1000.0  ", values(pressure));
        // A gap of 20 ms between readings gives 1000 / 20 = 50 Hz.
        assertEquals("50.0 Hz", text(pressure, R.id.samplingFreqres));

        SensorScreen unknown = open(Sensor.TYPE_STEP_COUNTER).get();
        // An unknown type shows its first value under a generic label.
        sendAfter(10, 5, 6);
        assertEquals("Sensor value : ", text(unknown, R.id.textView2));
        assertEquals("5.0", text(unknown, R.id.textView2res));
    }

    @Test
    public void colorsAccuracy() {
        SensorScreen s = open(Sensor.TYPE_ACCELEROMETER).get();
        int[] status = {SensorManager.SENSOR_STATUS_ACCURACY_HIGH, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM,
                SensorManager.SENSOR_STATUS_ACCURACY_LOW, SensorManager.SENSOR_STATUS_UNRELIABLE};
        String[] texts = {"High", "Medium", "Low", "Unreliable"};
        int[] colors = {Color.GREEN, Color.YELLOW, Color.RED, Color.WHITE};
        TextView accuracy = s.findViewById(R.id.accuracylres);
        for (int i = 0; i < 4; i++) {
            s.onAccuracyChanged(sensor, status[i]);
            assertEquals(texts[i], accuracy.getText().toString());
            assertEquals(colors[i], ((ColorDrawable) accuracy.getBackground()).getColor());
        }
    }

    @Test
    public void recordsReadingsToCsvInDownloads() throws Exception {
        SensorScreen s = recording();
        sendAfter(10, 1, 2, 3);
        sendAfter(10, 4, 5, 6);
        toggle(s);

        File[] files = recordings();
        assertEquals(1, files.length);
        // The name holds the sensor name, (1) and a yyyyMMdd_HHmmss timestamp.
        assertTrue(files[0].getName(), files[0].getName().matches("Test sensor\\(1\\)\\(\\d{8}_\\d{6}\\)\\.csv"));
        List<String> rows = rows(files[0]);
        // One row per reading; each row is a number followed by the values.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("\\d+,1\\.0,2\\.0,3\\.0"));
        assertEquals("Recording saved to .csv at " + downloads, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleResetsWithoutPermissionOrMountedStorage() {
        SensorScreen s = open(Sensor.TYPE_ACCELEROMETER).get();
        // Without the permission, the toggle stays off and the permission is requested instead.
        assertFalse(toggle(s).isChecked());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(s).getLastRequestedPermission().requestedPermissions);

        s.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("You can now start recording", ShadowToast.getTextOfLatestToast());
        s.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please provide permission in order to store recordings", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is now granted, but storage was never set to mounted, so the toggle still
        // turns back off.
        assertFalse(toggle(s).isChecked());
        assertEquals("CAUTION! You can  not record to external storage!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compressedRecordingLeavesOnlyTheZip() throws Exception {
        prefs.putBoolean("compressPref", true);
        SensorScreen s = recording();
        sendAfter(10, 1, 2, 3);
        toggle(s);

        File[] files = recordings();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().endsWith(").csv.zip"));
        try (ZipFile zip = new ZipFile(files[0])) {
            // The entry inside the zip is named like the file without .zip.
            String csv = files[0].getName().replace(".zip", "");
            String rows = new String(zip.getInputStream(zip.getEntry(csv)).readAllBytes());
            assertTrue(rows, rows.matches("\\d+,1\\.0,2\\.0,3\\.0\n"));
        }
    }

    @Test
    public void startsANewFileForEachChunk() throws Exception {
        // Chunks of one minute.
        prefs.putInt("minsPerChunkPref", 1);
        SensorScreen s = recording();
        sendAfter(10, 1, 2, 3);
        Thread.sleep(1000); // file names have whole seconds of the real clock
        // 61 s is past the one-minute chunk, so this reading goes into a new file.
        sendAfter(61_000, 4, 5, 6);
        toggle(s);

        File[] files = recordings();
        assertEquals(2, files.length);
        assertTrue(rows(files[0]).get(0).endsWith(",1.0,2.0,3.0"));
        assertEquals(1, rows(files[1]).size());
        assertTrue(rows(files[1]).get(0).endsWith(",4.0,5.0,6.0"));
    }

    @Test
    public void leavingEndsRecordingAndComingBackListensAgain() throws Exception {
        SensorScreen s = recording();
        sendAfter(10, 1, 2, 3);
        // Pausing stops the recording and writes its file, as the next two asserts show.
        controller.pause();

        assertFalse(((ToggleButton) s.findViewById(R.id.toggleButton1)).isChecked());
        assertTrue(rows(recordings()[0]).get(0).endsWith(",1.0,2.0,3.0"));
        // While paused the listener is off, so this reading changes nothing.
        sendAfter(10, 4, 5, 6);
        assertEquals("1.0 2.0 3.0", values(s));

        controller.resume();
        sendAfter(10, 7, 8, 9);
        assertEquals("7.0 8.0 9.0", values(s));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphPlotsTheReadingsWithWhatSensorScreenHandsOver() {
        SensorScreen s = open(Sensor.TYPE_ACCELEROMETER).get();
        s.findViewById(R.id.actGraph).performClick();
        SensorActivity graph = Robolectric.buildActivity(SensorActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Test sensor", graph.getTitle().toString());
        ViewGroup layout = (ViewGroup) graph.graph.getParent();
        StringBuilder shown = new StringBuilder();
        // The first four children are the units line and the three axis labels.
        for (int i = 0; i < 4; i++) {shown.append(((TextView) layout.getChildAt(i)).getText()).append(' ');}
        assertEquals("m/s² X: Y: Z: ", shown.toString());

        // Five readings of i, -i and 10i share one scale from -4 to 40.
        for (int i = 0; i < 5; i++) {sendAfter(20, i, -i, 10 * i);}
        Bitmap bitmap = Bitmap.createBitmap(graph.graph.getWidth(), graph.graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.graph.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int color : SensorActivity.AXIS_COLORS) {
            // Each axis colour must appear somewhere in the drawn bitmap.
            assertTrue(Integer.toHexString(color), Arrays.stream(pixels).anyMatch(p -> p == color));
        }
    }
}
