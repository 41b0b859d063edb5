/*
 * Shows live readings from one Android sensor, picked by the sensor type in the launching intent,
 * and can log them to CSV files in the public Downloads folder. onCreate reads the preferences,
 * registers the activity as the sensor listener and sets the labels and units for that sensor
 * type. onSensorChanged drops events that arrive sooner than ForcedSensorDelayMs after the last
 * accepted one, and can average the values buffered in between. It then updates the text views and
 * appends a row while recording. The toggle drives onToggleClicked and changeRecordingState, which
 * share the os/out writers and outputfilepath. Long recordings are split into chunks, and onPause
 * closes any open file and stops listening.
 */
package gr.brimeza.med.lomiweb.billyk.NexusSensors;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SensorScreen extends Activity implements SensorEventListener {

    int ForcedSensorDelayMs=500; //Sensor will be sampled at most every ForcedSensorDelayMs milliseconds. Use this if you want clean logs
    boolean SmoothResults = true; //whether the result shall be the (average) mean of the values received during the last ForcedSensorDelayMs milliseconds
    boolean compressoutput = false; //keep the log file as .csv(uncompressed) or zip it(compressed)
    int SensorDelay = SensorManager.SENSOR_DELAY_FASTEST;  //DEFAULT
    int decimalplaces = 2;
    int minutesperchunk = 480; // minutes recorded per output file before a new one is started
    /**
     * Set only at a chunk rollover so that changeRecordingState(true) closes the current file
     * before opening the next one; changeRecordingState clears it again once the close branch has
     * run.
     */
    boolean newChunkNow=false;
    boolean RECon=false; //whether a recording is on


    /**
     * Wall-clock time of the last accepted sample; dt in onSensorChanged is measured from it, both
     * for throttling and for the displayed sampling frequency.
     */
    Long lastTs;
    /**
     * Wall-clock time at which the current chunk started; set when recording is switched on and
     * reset at each rollover.
     */
    Long recOnTs;
    TextView title0, label1, label2, label3, label1res,label2res,label3res,accuracylres, maxlres,samplingFreqres,vendor,spower,sensordescription;
    ToggleButton recbtn;
    /**
     * The file stream and its writer are opened together in changeRecordingState and are used only
     * while RECon is true.
     */
    FileOutputStream os ;
    OutputStreamWriter out ;
    public SensorManager sm = null;
    Button graphBtn;
    /**
     * sid is the sensor type read from the intent; units and axisNum are set by the type switch in
     * onCreate and passed on to the graph screen.
     */
    int sid=0; String units; int axisNum;
    /**
     * Canonical path of the CSV currently being written, set as a side effect of getFileHandler
     * and read by zip when the file is closed.
     */
    private String outputfilepath="";


    /**
     * Raw per-axis values buffered between accepted samples; with smoothing on, they are averaged
     * into the accepted sample and then cleared.
     */
    private List<Float> cachedV0,cachedV1,cachedV2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*READ PREFERENCES*/
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SmoothResults=sharedPrefs.getBoolean("smoothingPref",SmoothResults);
        compressoutput=sharedPrefs.getBoolean("compressPref",compressoutput);
        // The delay preference is stored as a string and parsed into the rate passed to
        // registerListener; the default "0" is the value of SENSOR_DELAY_FASTEST.
        SensorDelay=Integer.valueOf(sharedPrefs.getString("delayPref","0"));
        decimalplaces=Integer.valueOf(sharedPrefs.getString("decimalsPref","3"));
        minutesperchunk=sharedPrefs.getInt("minsPerChunkPref",minutesperchunk);

        float maxFreq=sharedPrefs.getFloat("maxFreqPref",0);
        // The result is the minimum gap between accepted samples, for example maxFreq 4 Hz gives
        // Math.round(1000/4f) = 250 ms; a stored 0 disables throttling.
        if (maxFreq!=0) {ForcedSensorDelayMs=Math.round(1000/maxFreq);} else {ForcedSensorDelayMs=0;}



        cachedV0 = new ArrayList<>(); cachedV1 = new ArrayList<>(); cachedV2 = new ArrayList<>();
        // Starting from creation time means the first event is accepted only once
        // ForcedSensorDelayMs has passed since the screen was built.
        lastTs = System.currentTimeMillis();

        setContentView(R.layout.sensorscreenlayout);

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getExtras() must be non-null here, so the launching intent has to carry "sensor_type".
        sid=getIntent().getExtras().getInt("sensor_type");

        recbtn = findViewById(R.id.toggleButton1);
        title0= findViewById(R.id.textView1);
        label1= findViewById(R.id.textView2);
        label2= findViewById(R.id.textView3);
        label3= findViewById(R.id.textView4);
        label1res= findViewById(R.id.textView2res);
        label2res= findViewById(R.id.textView3res);
        label3res= findViewById(R.id.textView4res);
        accuracylres= findViewById(R.id.accuracylres);
        samplingFreqres= findViewById(R.id.samplingFreqres);
        sensordescription= findViewById(R.id.sensordescription);
        maxlres=findViewById(R.id.maxlres);
        vendor=findViewById(R.id.textView7);
        spower=findViewById(R.id.textView8);


        // Registers for the default sensor of the requested type at the rate chosen in
        // preferences; all events reach onSensorChanged below.
        sm.registerListener(this, sm.getDefaultSensor(sid),SensorDelay);

        title0.setText(sm.getDefaultSensor(sid).getName());
        vendor.setText(sm.getDefaultSensor(sid).getVendor());
        spower.setText(String.valueOf(sm.getDefaultSensor(sid).getPower()));
        maxlres.setText(String.valueOf(sm.getDefaultSensor(sid).getMaximumRange()));


        graphBtn= findViewById(R.id.actGraph);
        graphBtn.setText(R.string.ACT_GRAPH);
        graphBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent myIntent = new Intent();
                myIntent.setClass(SensorScreen.this, SensorActivity.class);
                myIntent.putExtra("sensorId", sid);
                myIntent.putExtra("axisNum", axisNum);
                myIntent.putExtra("sensorDesc", title0.getText());
                myIntent.putExtra("label1", label1.getText());
                myIntent.putExtra("label2", label2.getText());
                myIntent.putExtra("label3", label3.getText());
                myIntent.putExtra("units", units);
                startActivity(myIntent);
            }
        });

        // Only the three-axis types relabel the fields; single-axis types keep the layout's own
        // labels and fill only label1res later.
        switch (sid) {
            case Sensor.TYPE_ACCELEROMETER: {
                sensordescription.setText(getString(R.string.TYPE_ACCELEROMETER_desc));
                label1.setText("X:");
                label2.setText("Y:");
                label3.setText("Z:");
                axisNum=3;
                units=getString(R.string.UNIT_ACCEL);
                break;
            }
            case Sensor.TYPE_MAGNETIC_FIELD: {
                sensordescription.setText(getString(R.string.TYPE_MAGNETIC_FIELD_desc));
                label1.setText("X:");
                label2.setText("Y:");
                label3.setText("Z:");
                axisNum=3;
                units=getString(R.string.UNIT_MAGN);
                break;
            }
            case Sensor.TYPE_ORIENTATION: {
                sensordescription.setText(getString(R.string.TYPE_ORIENTATION_desc));
                label1.setText("Azimuth:");
                label2.setText("Pitch:");
                label3.setText("Roll:");
                axisNum=3;
                units=getString(R.string.UNIT_ORIENT);
                break;
            }
            case Sensor.TYPE_GYROSCOPE: {
                sensordescription.setText(getString(R.string.TYPE_GYROSCOPE_desc));
                label1.setText("X:");
                label2.setText("Y:");
                label3.setText("Z:");
                axisNum=3;
                units=getString(R.string.UNIT_GYR);
                break;
            }
            // Single-axis types set axisNum to 1 and no labels, so the graph screen gets whatever
            // texts the layout holds.
            case Sensor.TYPE_PRESSURE: {
                sensordescription.setText(getString(R.string.TYPE_PRESSURE_desc));
                axisNum=1;
                units=getString(R.string.UNIT_PRESS);
                break;
            }
            case Sensor.TYPE_TEMPERATURE:
            case Sensor.TYPE_AMBIENT_TEMPERATURE: {

                sensordescription.setText(getString(R.string.TYPE_TEMPERATURE_desc));
                axisNum=1;
                units=getString(R.string.UNIT_TEMP);
                break;
            }
            case Sensor.TYPE_LIGHT: {
                sensordescription.setText(getString(R.string.TYPE_LIGHT_desc));
                axisNum=1;
                units=getString(R.string.UNIT_LIGHT);
                break;
            }
            case Sensor.TYPE_PROXIMITY: {
                sensordescription.setText(getString(R.string.TYPE_PROXIMITY_desc));
                axisNum=1;
                units=getString(R.string.UNIT_PROX);
                break;
            }
            case Sensor.TYPE_GRAVITY: {
                sensordescription.setText(getString(R.string.TYPE_GRAVITY_desc));
                label1.setText("X:");
                label2.setText("Y:");
                label3.setText("Z:");
                axisNum=3;
                units=getString(R.string.UNIT_GRAV);
                break;
            }
            case Sensor.TYPE_LINEAR_ACCELERATION: {
                sensordescription.setText(getString(R.string.TYPE_LINEAR_ACCELERATION_desc));
                label1.setText("X:");
                label2.setText("Y:");
                label3.setText("Z:");
                axisNum=3;
                units=getString(R.string.UNIT_LINEAR_ACC);
                break;
            }
            case Sensor.TYPE_ROTATION_VECTOR: {
                sensordescription.setText(getString(R.string.TYPE_ROTATION_VECTOR_desc));
                label1.setText("X:");
                label2.setText("Y:");
                label3.setText("Z:");
                axisNum=3;
                units=getString(R.string.UNIT_ROT);
                break;
            }
            case Sensor.TYPE_RELATIVE_HUMIDITY: {
                sensordescription.setText(getString(R.string.TYPE_RELATIVE_HUMIDITY_desc));
                axisNum=1;
                units=getString(R.string.UNIT_REL_HUMID);
                break;
            }
            // Unknown types leave axisNum at 0 and units null, and both are still passed to the
            // graph screen.
            default: {
                label1.setText("Unknown Sensor Type");
                break;
            }
        }

    }



    /**
     * Rounds to b decimal places by scaling, for example round2(3.14159, 2) gives 314.159, which
     * rounds to 314 and becomes 3.14 again.
     */
    public static double round2(double num, int b){
        return Math.round(num * Math.pow(10, b))/Math.pow(10, b);
    }


    /**
     * Called for every sensor event; it buffers values, throttles, rolls recording chunks,
     * smooths, then displays and logs one sample.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {
        float[] values=e.values;

        // Buffering happens before the throttle check, so events that are dropped below still
        // count towards the next average.
        if (SmoothResults) { switch (e.values.length) {
            case 3:
                cachedV2.add(values[2]);cachedV1.add(values[1]);cachedV0.add(values[0]);
                break;
            case 2:
                cachedV1.add(values[1]); cachedV0.add(values[0]);
                break;
            case 1:
                cachedV0.add(values[0]);
                break;
            default: break;} }

        Long t = System.currentTimeMillis();
        // The gap since the last accepted sample decides acceptance; a shorter gap returns early
        // and leaves lastTs unchanged.
        Long dt = t - lastTs;
        //looking back check if sampling rate is ok
        if (dt < ForcedSensorDelayMs) {return; } // ONLY ACCEPT VALUES EVERY ForcedSensorDelayMs
        // The chunk rollover runs before any row is written, so the sample that triggers it goes
        // into the new file.
        if (RECon) {
            long currentdt = t - recOnTs;
            // currentdt/1000 is long division into whole seconds; with minutesperchunk 480 a new
            // file starts once more than 28800 s have passed since recOnTs.
            if (Math.round(currentdt/1000)>minutesperchunk*60){
                newChunkNow=true;
                changeRecordingState(true);
                recOnTs=t;
            }
        }
        // The missing breaks are deliberate: a three-value event falls through to average axes 2,
        // 1 and 0. Writing into values changes the event's own array, since values refers to
        // e.values.
        if (SmoothResults) {switch (e.values.length) {
            case 3:
                values[2] = calculateAverage(cachedV2); cachedV2.clear();
            case 2:
                values[1] = calculateAverage(cachedV1); cachedV1.clear();
            case 1:
                values[0] = calculateAverage(cachedV0); cachedV0.clear();
            default: break; }
        }


        // Updated only for accepted samples, so dt measures the gap between accepted samples and
        // not between raw events.
        lastTs = t;
        String timestamp=t.toString();
        // Shows the rate of accepted samples; for example dt 333 ms gives 1000/333 = 3.003, which
        // rounds to 3.0 Hz.
        double sampfreq=round2((double)1000/dt,2) ;
        samplingFreqres.setText(String.valueOf(sampfreq)+" Hz");

        // The sensor type decides how many values are shown and logged: three for vector sensors
        // and one for scalar or unknown ones.
        switch (sid) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_MAGNETIC_FIELD:
            case Sensor.TYPE_ORIENTATION:
            case Sensor.TYPE_GYROSCOPE:
            case Sensor.TYPE_GRAVITY:
            case Sensor.TYPE_LINEAR_ACCELERATION:
            case Sensor.TYPE_ROTATION_VECTOR: {

                if (RECon) {

                    try {
                        // Three-axis row format: epoch milliseconds, then x, y and z, each rounded
                        // to decimalplaces.
                        out.append( timestamp + "," + String.valueOf(round2(values[0],decimalplaces)) + "," + String.valueOf(round2(values[1],decimalplaces)) + "," + String.valueOf(round2(values[2],decimalplaces))+"\n" );
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Log.d("error appending","error"); } } //APPEND VALUES IF RECORDING

                label1res.setText(String.valueOf(round2(values[0],decimalplaces)));
                label2res.setText(String.valueOf(round2(values[1],decimalplaces)));
                label3res.setText(String.valueOf(round2(values[2],decimalplaces)));
                break;
            }

            case Sensor.TYPE_PRESSURE:
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
            case Sensor.TYPE_TEMPERATURE:
            case Sensor.TYPE_PROXIMITY:
            case Sensor.TYPE_LIGHT:
            case Sensor.TYPE_RELATIVE_HUMIDITY:{
                if (RECon) {
                    // Single-value row format: epoch milliseconds and the first value only.
                    try {  out.append(timestamp +"," + String.valueOf(round2(values[0],decimalplaces)) + "\n" ); } catch (IOException e1) {  e1.printStackTrace();
                    } } //APPEND VALUES IF RECORDING

                label1res.setText(String.valueOf(round2(values[0], decimalplaces)));
                break;
            }

            default: {
                if (RECon) {
                    try {out.append( timestamp + "," + String.valueOf(round2(values[0], decimalplaces)) + "\n" ); } catch (IOException e1) {e1.printStackTrace();
                } }//APPEND VALUES IF RECORDING

                // For unknown types the first label is overwritten on every sample, replacing the
                // text set in onCreate.
                label1.setText("Sensor value : ");
                label1res.setText(String.valueOf(round2(values[0], decimalplaces)));
                break;
            }
        }

    }

    /**
     * onoff false closes the current file; onoff true with newChunkNow closes it and then opens a
     * fresh one; onoff true alone only opens a file.
     */
    private void changeRecordingState(boolean onoff){
        if (!onoff || newChunkNow) {
            newChunkNow=false;
            try {
                out.flush(); out.close();
                os.flush(); os.close();
                // zip writes a .zip beside the CSV and deletes the CSV afterwards.
                if (compressoutput) {zip(new String[]{outputfilepath}, outputfilepath+".zip"); }
                Toast.makeText(this, "Recording saved to .csv at " +Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),Toast.LENGTH_LONG).show();
            } catch (IOException e) {e.printStackTrace(); }
        }
        if (onoff) {
            if (isExternalStorageWritable()) {

                // The file is named after the sensor, its type id and the current second, for
                // example "Name(1)(yyyyMMdd_HHmmss).csv".
                File writableFile = getFileHandler(sm.getDefaultSensor(sid).getName());
                try {
                    writableFile.createNewFile();
                    os = new FileOutputStream(writableFile);
                } catch (IOException e) { e.printStackTrace(); recbtn.setChecked(false); RECon=false; return; }

                out = new OutputStreamWriter(os);

            } else {
                // If external storage is not mounted, recording is switched back off before any
                // writer is created.
                recbtn.setChecked(false); RECon=false;
                Toast.makeText(this,"CAUTION! You can  not record to external storage!",Toast.LENGTH_SHORT).show();
                Toast.makeText(this,"CAUTION! You can  not record to external storage!",Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Maps the reported accuracy to a label and a background colour; any other status leaves the
     * field as it was.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
                accuracylres.setText(getString(R.string.High));
                accuracylres.setBackgroundColor(Color.GREEN);
                break; }
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: {
                accuracylres.setText(getString(R.string.Medium));
                accuracylres.setBackgroundColor(Color.YELLOW);
                break; }
            case  SensorManager.SENSOR_STATUS_ACCURACY_LOW:{
                accuracylres.setText(getString(R.string.Low));
                accuracylres.setBackgroundColor(Color.RED);
                break; }
            case SensorManager.SENSOR_STATUS_UNRELIABLE:{
                accuracylres.setText(getString(R.string.Unreliable));
                accuracylres.setBackgroundColor(Color.WHITE);
                break; }
        }

    }

    /**
     * Registers the listener again when the screen returns, because onPause unregisters it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sm.registerListener(this, sm.getDefaultSensor(sid),SensorDelay);
    }

    /**
     * Ends any recording when the screen leaves the foreground: the file is closed, optionally
     * zipped, and the toggle is reset, so recording must be restarted by hand afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (RECon){
            try {
                out.close();
                os.close();
                if (compressoutput) {zip(new String[]{outputfilepath},outputfilepath+".zip");}
                Toast.makeText(SensorScreen.this, "Recording saved to " +Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),Toast.LENGTH_SHORT).show();
            } catch (IOException e) {e.printStackTrace(); }
        }
        recbtn.setChecked(false); RECon=false;
        sm.unregisterListener(this);
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable, unlike in isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }return false;
    }

    /**
     * Builds the output file handle under the Downloads directory and records its canonical path
     * in outputfilepath for later zipping.
     */
    public File getFileHandler(String prefix){
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File writableExternalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"+ prefix + "("+this.sid+")("+timeStamp+").csv");
        try { outputfilepath = writableExternalFile.getCanonicalPath(); } catch (IOException e) {  e.printStackTrace(); }

        return writableExternalFile;
    }

    /**
     * Starts or stops recording from the toggle, but only once write permission is granted.
     */
    public void onToggleClicked(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
            // The assignment inside the condition copies the toggle state into RECon, and the
            // chunk start time is stamped only when turning on.
            if (RECon=recbtn.isChecked()) {
                recOnTs = System.currentTimeMillis(); }
            changeRecordingState(RECon);
        } else {
            // Request code 1 is matched in onRequestPermissionsResult; the toggle is reset, so the
            // user presses it again after granting.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            recbtn.setChecked(false); RECon=false;
            }
    }

    /**
     * Arithmetic mean of the buffered values, for example [1, 2, 3] gives 6/3 = 2; an empty list
     * returns 0.
     */
    private Float calculateAverage(List <Float> marks) {
        Float sum = Float.valueOf(0);
        if(!marks.isEmpty()) {
            for (Float mark : marks) {sum += mark; }
            return sum / marks.size();}
        return sum;
    }

    /**
     * Copies each file into one archive through an 8192-byte buffer. The ZipOutputStream is closed
     * in the outer finally block even when a copy throws.
     */
    public static void zip(String[] _files, String zipFileName) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
        try {
            byte data[] = new byte[8192];
            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, 8192);
                ZipEntry entry;
                try {
                    // The entry name is the part after the last "/", so the archive holds plain
                    // file names without directories.
                    entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 8192)) != -1) {out.write(data, 0, count);}
                } finally {
                    origin.close();
                    // The source file is deleted in the finally block once its stream is closed.
                    new File(_files[i]).delete(); //DELETE UNZIPPED FILE
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Only reports the outcome of the storage permission request; recording does not start here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[]grantResults) {
        switch (requestCode) {
            case 1: {
                // Empty grantResults counts as denied, and only the first result is checked.
                if (grantResults.length>0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this,"You can now start recording",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this,"Please provide permission in order to store recordings",Toast.LENGTH_SHORT).show(); }
                return; }
        }
    }
}
