/*
 * Builds its preference screen from the R.xml.settings resource; PreferenceActivity saves the
 * edited values itself.
 */
package mobi.evnevik.android.starcompass;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: whether accuracy changes vibrate ("SetVibrate" in the default preferences).
 */
public class SettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
