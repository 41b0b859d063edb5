/*
 * Builds a vertical screen from the starting intent's extras: a units line, one coloured label per
 * axis, and a graph that fills the rest. It listens to the sensor it looks up from the "sensorId"
 * extra only between onResume and onPause. Each event's first axisNum values go into GraphView,
 * which keeps the latest MAX_POINTS readings and redraws. All axes share one vertical scale taken
 * from every value kept.
 */
package gr.brimeza.med.lomiweb.billyk.NexusSensors;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The graph screen: plots the latest readings of the sensor that SensorScreen hands over in its
 * extras, one line per axis, each in the colour of its label.
 */
public class SensorActivity extends Activity implements SensorEventListener {

    /**
     * Entry i colours both label i and the line of axis i, so a label tells which line is which.
     */
    static final int[] AXIS_COLORS = {Color.RED, 0xFF00A000, Color.BLUE};
    static final int MAX_POINTS = 100; //readings kept on the graph, the oldest dropped first

    public SensorManager sm = null;
    /**
     * sid goes to getDefaultSensor, which looks a sensor up by its type.
     */
    int sid, axisNum;
    GraphView graph;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        sid = extras.getInt("sensorId");
        // SensorScreen leaves axisNum 0 for types it doesn't know and shows their first value.
        axisNum = Math.max(1, extras.getInt("axisNum"));
        setTitle(extras.getCharSequence("sensorDesc"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView units = new TextView(this);
        units.setText(extras.getString("units"));
        layout.addView(units);
        // Only the first axisNum of these keys are read, in axis order.
        String[] labels = {"label1", "label2", "label3"};
        for (int i = 0; i < axisNum; i++) {
            TextView label = new TextView(this);
            label.setText(extras.getCharSequence(labels[i]));
            label.setTextColor(AXIS_COLORS[i]);
            layout.addView(label);
        }
        graph = new GraphView(this, axisNum);
        // A height of 0 with weight 1 makes the graph take whatever height the text lines leave.
        layout.addView(graph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on every resume pairs with the unregister in onPause, so readings
        // start again when the screen comes back.
        sm.registerListener(this, sm.getDefaultSensor(sid), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sm.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        // copyOf keeps axisNum values, padding with zeros if an event has fewer. For example, with
        // axisNum 1 and an event of {5, 6}, only {5} is stored.
        graph.add(Arrays.copyOf(e.values, axisNum));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Draws each axis's readings as a line from left to right, scaled so that the lowest and the
     * highest value shown fill the height.
     */
    static class GraphView extends View {
        final List<float[]> readings = new ArrayList<>();
        final Paint paint = new Paint();
        final int axes;

        GraphView(Context context, int axes) {
            super(context);
            this.axes = axes;
            paint.setStrokeWidth(4);
        }

        void add(float[] values) {
            readings.add(values);
            // The list never holds more than MAX_POINTS readings; the 101st reading pushes out the
            // first.
            if (readings.size() > MAX_POINTS) {readings.remove(0);}
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Min and max span every axis of every kept reading, so the lines are drawn against
            // one shared scale.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (float[] r : readings) {
                for (float v : r) {min = Math.min(min, v); max = Math.max(max, v);}
            }
            // With a single reading or constant values, max - min is 0 and dy would divide by
            // zero. Widening by 1 each way draws the flat line mid-height. With no readings the
            // loops below draw nothing.
            if (max == min) {max += 1; min -= 1;}
            // Dividing by MAX_POINTS - 1 puts point 99 of a full list at the right edge; a shorter
            // list fills only the left part.
            float dx = (float) getWidth() / (MAX_POINTS - 1);
            // Half a stroke is reserved at the top and the bottom so thick lines stay inside. For
            // example, a height of 404, a stroke of 4, min -1 and max 3 give dy = 100: the value 3
            // lands at y 2 and -1 at y 402.
            float dy = (getHeight() - paint.getStrokeWidth()) / (max - min);
            float top = paint.getStrokeWidth() / 2;
            for (int a = 0; a < axes; a++) {
                paint.setColor(AXIS_COLORS[a]);
                for (int i = 1; i < readings.size(); i++) {
                    // y grows downwards, so max - v puts the highest value at the top.
                    canvas.drawLine((i - 1) * dx, top + (max - readings.get(i - 1)[a]) * dy,
                            i * dx, top + (max - readings.get(i)[a]) * dy, paint);
                }
            }
        }
    }
}
