/*
 * Registers at UI rate for the default accelerometer and magnetometer and keeps the latest
 * magnetometer reading. On every accelerometer reading it writes "pitch / roll" in degrees, adding
 * " / azimuth" when a rotation matrix can be built from both readings. The text shows only after
 * receiveTestTextView supplies a view, and disableTiltSensor unregisters both sensors.
 */
package zaltaro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

/**
 * The accelerometer and the magnetic-field sensor. The device's tilt (pitch and roll, and the
 * azimuth once the magnetic field is known) is written to the text view it is given.
 */
public class TiltMagneticSensor implements SensorEventListener {

	private SensorManager sensorManager;
	private TextView tiltText;
	private float[] gravity = null;
	private float[] geomagnetic = null;

	public TiltMagneticSensor(MainActivity mAct){
		sensorManager = (SensorManager) mAct.getSystemService(Context.SENSOR_SERVICE);
		register(Sensor.TYPE_ACCELEROMETER);
		register(Sensor.TYPE_MAGNETIC_FIELD);
	}

	private void register(int type){
		Sensor sensor = sensorManager.getDefaultSensor(type);
		// A sensor the device lacks is skipped. Without a magnetometer the azimuth never appears.
		if(sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void receiveTestTextView(TextView text){
		tiltText = text;
	}

	public void disableTiltSensor(){
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event){
		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
			// The values are cloned because the system may reuse the event's array after the
			// callback returns.
			geomagnetic = event.values.clone();
			return;
		}
		if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		gravity = event.values.clone();
		// With the device lying flat, gravity is (0, 0, 9.81), so pitch is atan2(0, 9.81) = 0 and
		// roll is atan2(0, 9.81) = 0, giving "0.0 / 0.0".
		double pitch = Math.toDegrees(Math.atan2(-gravity[0], Math.sqrt(gravity[1] * gravity[1] + gravity[2] * gravity[2])));
		double roll = Math.toDegrees(Math.atan2(gravity[1], gravity[2]));
		String text = String.format("%.1f / %.1f", pitch, roll);
		float[] rotation = new float[9];
		if(geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)){
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			text += String.format(" / %.1f", Math.toDegrees(orientation[0]));
		}
		if(tiltText != null)
			tiltText.setText(text);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){}
}
