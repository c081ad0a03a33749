/*
 * Passes each location fix to the activity's static updateLocation. When the provider is disabled,
 * it passes null instead. Enabling the provider and status changes are ignored.
 */
package mobi.evnevik.android.starcompass;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements
		LocationListener {

	final SuperCompassActivity activity;

	@Override
	public final void onLocationChanged(Location location) {
		SuperCompassActivity.updateLocation(activity, location);
	}

	@Override
	public final void onProviderDisabled(String s) {
		SuperCompassActivity.updateLocation(activity, null);
	}

	@Override
	public final void onProviderEnabled(String s) {

	}

	@Override
	public final void onStatusChanged(String s, int i, Bundle bundle) {

	}

	LocationUpdateListener(SuperCompassActivity supercompass) {
		activity = supercompass;
	}
}
