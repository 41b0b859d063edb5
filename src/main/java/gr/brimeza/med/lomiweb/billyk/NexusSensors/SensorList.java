/*
 * Lists every sensor the device reports, by name, in the order SensorManager returns them. Tapping
 * a row starts SensorScreen with only that sensor's type in "sensor_type". The options menu's
 * single item opens SettingsScreen.
 */
package gr.brimeza.med.lomiweb.billyk.NexusSensors;

import android.app.ListActivity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: one row per sensor of the device; a tap opens SensorScreen for it.
 */
public class SensorList extends ListActivity {

    /**
     * This list is kept in the same order as the row names, so a row's position indexes its
     * sensor.
     */
    List<Sensor> sensors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensors = ((SensorManager) getSystemService(SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL);
        List<String> names = new ArrayList<>();
        for (Sensor s : sensors) {names.add(s.getName());}
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent myIntent = new Intent(this, SensorScreen.class);
        // Only the type is passed, not the sensor itself.
        myIntent.putExtra("sensor_type", sensors.get(position).getType());
        startActivity(myIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has just one item, so any selection opens the settings.
        startActivity(new Intent(this, SettingsScreen.class));
        return true;
    }
}
