package gr.brimeza.med.lomiweb.billyk.NexusSensors;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An EditTextPreference that stores its text as a float when its input takes decimals
 * (maxFreqPref), else as an int (minsPerChunkPref): the types that SensorScreen reads them in.
 */
public class NumberPreference extends EditTextPreference {

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        try {
            if ((getEditText().getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
                return persistFloat(Float.parseFloat(value));}
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {return false; } //an empty field keeps the stored value
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        Object stored = getSharedPreferences().getAll().get(getKey());
        return stored == null ? defaultReturnValue : stored.toString();
    }
}
