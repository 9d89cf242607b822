package swing.ourtime;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Finds the phone's position once. The newest last known position of the GPS and network
 * providers is passed to the LocationResult at once; when there is none, one update is asked of
 * each enabled provider and the first to come is passed on. When neither provider is enabled, the
 * handler gets message 200 (the screen then opens the location settings); that is sent only on the
 * first call, so coming back from the settings without turning location on does not reopen them.
 */
public class MyLocation {
	private static final String TAG = "MyLocation";

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	Handler mHandler;
	LocationManager lm;
	LocationResult locationResult;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	boolean mAskedSettings = false;

	public MyLocation(Context context, Handler handler) {
		mHandler = handler;
	}

	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		try{
			if(lm == null)
				lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if(lm == null)
				return false;
			lm.removeUpdates(locationListener);

			try{
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}catch (Exception e) {
				gps_enabled = false;
			}
			try{
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}catch (Exception e) {
				network_enabled = false;
			}

			if(!gps_enabled && !network_enabled){
				if(!mAskedSettings && mHandler != null){
					mAskedSettings = true;
					mHandler.sendEmptyMessage(200);
				}
				return false;
			}

			Location net_loc = null;
			Location gps_loc = null;
			if(gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(network_enabled)
				net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location last = gps_loc;
			if(last == null || (net_loc != null && net_loc.getTime() > last.getTime()))
				last = net_loc;
			if(last != null){
				locationResult.gotLocation(last);
				return true;
			}

			if(gps_enabled)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			if(network_enabled)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			return true;
		}catch (Exception e) {
			// A missing location permission ends up here.
			Log.v(TAG, "error message" + e.getMessage());
			return false;
		}
	}

	// One listener for both providers: the first position from either is passed on.
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			try{
				lm.removeUpdates(this);
				if(locationResult != null)
					locationResult.gotLocation(location);
			}catch (Exception e) {
				Log.v(TAG, "error message" + e.getMessage());
			}
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
}
