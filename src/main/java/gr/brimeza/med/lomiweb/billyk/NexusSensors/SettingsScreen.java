package gr.brimeza.med.lomiweb.billyk.NexusSensors;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that SensorScreen.onCreate reads, each under its key and in its type.
 */
public class SettingsScreen extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // SensorScreen parses decimalsPref as an int, so an empty field keeps the stored value.
        findPreference("decimalsPref").setOnPreferenceChangeListener((preference, value) -> value.toString().matches("\\d{1,9}"));
    }
}
