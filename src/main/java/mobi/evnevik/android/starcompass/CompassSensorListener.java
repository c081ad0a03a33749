/*
 * Turns orientation-sensor events into updates for the compass activity. Accuracy changes drive
 * the warning popup, vibration, the accuracy label and the accuracy image. New readings are stored
 * for drawing and passed on as a heading. State is shared with the activity through the static
 * accuracy label, the static popup flag and the instance wasAccurate flag.
 */
package mobi.evnevik.android.starcompass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class CompassSensorListener implements SensorEventListener {

	/* DATA */
	final SuperCompassActivity activity;

	/* FUNCTIONS */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			// Unreliable readings vibrate when the preference allows it (it defaults to on), and
			// they show the popup on every report without checking whether it is already showing.
			if (SuperCompassActivity.accuracyDialogEnabled) {
				if (activity.preferences.getBoolean("SetVibrate", true))
					activity.vibrator.vibrate(500L);
				activity.accuracyDialog.show();
			}
			activity.wasAccurate = false;

			SuperCompassActivity.accuracyText.setText(activity
					.getString(R.string.unreliable));
			SuperCompassActivity.accuracyText.setTextColor(activity.getResources()
					.getColor(R.color.compass_text_color_bad));
			activity.accuracyImage.setImageResource(R.drawable.compass_img_bad);
		} else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
			// Low accuracy shows the popup only if it is not already showing, and it leaves the
			// accuracy image as it was.
			if (!activity.accuracyDialog.isShowing() && SuperCompassActivity.accuracyDialogEnabled)
				activity.accuracyDialog.show();

			activity.wasAccurate = false;

			SuperCompassActivity.accuracyText.setText(activity
					.getString(R.string.low_accuracy));
			SuperCompassActivity.accuracyText.setTextColor(activity.getResources()
					.getColor(R.color.compass_text_color_moderate));
		} else if ((accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
				|| (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)) {
			activity.accuracyDialog.dismiss();
			// Because of wasAccurate, the vibration happens once when the reading becomes
			// accurate, not on every accurate report.
			if ((!activity.wasAccurate)
					&& activity.preferences.getBoolean("SetVibrate", true))
				activity.vibrator.vibrate(500L);
			// Re-enabling the popup here means a later drop in accuracy shows it again.
			SuperCompassActivity.accuracyDialogEnabled = true;
			activity.wasAccurate = true;

			SuperCompassActivity.accuracyText.setText(activity
					.getString(R.string.high_accuracy));
			SuperCompassActivity.accuracyText.setTextColor(activity.getResources()
					.getColor(R.color.compass_text_color_good));
			activity.accuracyImage.setImageResource(R.drawable.compass_img_good);
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// The array is kept so that CompassView can rotate by values[0]. Invalidating the view
			// then schedules that redraw.
			activity.orientationValues = event.values;
			float heading = event.values[0];
			activity.compassView.invalidate();
			activity.updateDirection(heading);
		}
	}

	CompassSensorListener(SuperCompassActivity superCompassActivity) {
		activity = superCompassActivity;
	}
}
