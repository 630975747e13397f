/*
 * Listens to the GPS provider on the main looper and keeps the latitude, longitude and altitude of
 * the last fix. Each fix and each provider change is passed to the MainActivity it was built with.
 * Positions read zero until isPositionSetted turns true, and disableGPS stops the updates.
 */
package zaltaro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import belsato.client.R;

/**
 * GPS position from Android's location manager. Each new fix is handed to
 * MainActivity.updateGPSposition on the main thread, and the GPS going off or out of service is
 * told with MainActivity.showGPSNoticeDialog.
 */
public class GPSClient implements LocationListener {

	private static final String TAG = "GPSClient";

	private MainActivity clientActivity;
	private LocationManager locationManager;
	private double latitude = 0;
	private double longitude = 0;
	private double altitude = 0;
	private boolean positionSetted = false;

	public GPSClient(MainActivity mAct){
		clientActivity = mAct;
		locationManager = (LocationManager) mAct.getSystemService(Context.LOCATION_SERVICE);
		try{
			// Asks for a fix at most once per 1000 ms with no minimum distance (0 m), delivered on
			// the main looper so the activity callbacks run on the UI thread. If the request
			// throws, for example a SecurityException without location permission, it is only
			// logged and the getters stay at zero.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
		}catch(Exception e){
			Log.e(TAG, "GPS updates cannot be requested");
		}
	}

	public double getCurrentLatitude(){ return latitude; }
	public double getCurrentLongitude(){ return longitude; }
	public double getCurrentAltitude(){ return altitude; }

	public boolean isEnabeled(){
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** True once a first fix has come. */
	public boolean isPositionSetted(){
		return positionSetted;
	}

	public void disableGPS(){
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location){
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		// The flag is set before updateGPSposition is called, so the activity sees a filled
		// position when it is told.
		positionSetted = true;
		clientActivity.updateGPSposition();
	}

	@Override
	public void onProviderDisabled(String provider){
		clientActivity.showGPSNoticeDialog(clientActivity.getString(R.string.L_GPS_DISABLED));
	}

	@Override
	public void onProviderEnabled(String provider){
		clientActivity.showGPSNoticeDialog(clientActivity.getString(R.string.L_GPS_POSITION_SEARCHING));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){
		// Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE raise a notice; AVAILABLE is passed over
		// silently.
		if(status == LocationProvider.OUT_OF_SERVICE)
			clientActivity.showGPSNoticeDialog(clientActivity.getString(R.string.L_GPS_OUT_OF_SERVICE));
		else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			clientActivity.showGPSNoticeDialog(clientActivity.getString(R.string.L_GPS_TEMPORARILY_UNAVAILABLE));
	}
}
