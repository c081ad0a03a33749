package mobi.evnevik.android.starcompass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Info popup with four detail fields and one message field; onStart refills them on every show.
 */
public final class CompassInfoDialog extends Dialog implements View.OnClickListener {
	/* DATA */
	public TextView messageText;
	public TextView primaryText;
	public TextView secondaryText;
	public TextView detailText;
	public TextView extraText;

	/* FUNCTIONS */
	@Override
	public final void onClick(View view) {
		dismiss();
	}

	/**
	 * dialog creating
	 */
	public CompassInfoDialog(Context context) {
		super(context, R.style.dialog_theme);
	}

	/**
	 * create method of compass informations showing dialog
	 */
	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Any Chinese locale (language "zh", any country) gets the Chinese layout. The locale is
		// read once per dialog instance.
		Locale local = Locale.getDefault();
		String localName = local.getLanguage();
		boolean chinese = localName.equals("zh");
		if (chinese) {
			setContentView(R.layout.compassinfopopup_zh);
		} else {
			setContentView(R.layout.compassinfopopup);
		}
		// The lookups need the layout chosen above; before setContentView they would return null.
		findViewById(R.id.DialogCloseButton).setOnClickListener(this);
		primaryText = (TextView) findViewById(R.id.infoHeading);
		secondaryText = (TextView) findViewById(R.id.infoMagHeadingValue);

		detailText = (TextView) findViewById(R.id.infoDetails);
		extraText = (TextView) findViewById(R.id.infoAzimuth);
		messageText = (TextView) findViewById(R.id.infoMessage);
	}

	/**
	 * start compass informations showing dialog
	 */
	@Override
	protected final void onStart() {
		super.onStart();
		// Without a network provider, only the message field is shown and holds the latitude
		// text, which is then the "unavailable" text.
		if (!SuperCompassActivity.networkEnabled) {
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(SuperCompassActivity.latitudeText);
			primaryText.setVisibility(View.INVISIBLE);
			secondaryText.setVisibility(View.INVISIBLE);
			detailText.setVisibility(View.INVISIBLE);
			extraText.setVisibility(View.INVISIBLE);
			return;
		}
		if ((SuperCompassActivity.latitudeText != null)
				&& (SuperCompassActivity.longitudeText != null)) {
			messageText.setVisibility(View.INVISIBLE);
			primaryText.setVisibility(View.VISIBLE);
			secondaryText.setVisibility(View.VISIBLE);
			detailText.setVisibility(View.VISIBLE);
			extraText.setVisibility(View.VISIBLE);
			primaryText.setText(SuperCompassActivity.latitudeText);
			secondaryText.setText(SuperCompassActivity.longitudeText);
			// Country and locality on separate lines, e.g. "first\nsecond".
			detailText.setText(new StringBuilder(String.valueOf(SuperCompassActivity.countryName))
					.append("\n").append(SuperCompassActivity.localityName).toString());

			// Sublocality, road and street number joined by single spaces, e.g. "a b c".
			extraText.setText(new StringBuilder(String.valueOf(SuperCompassActivity.subLocalityName))
					.append(" ").append(SuperCompassActivity.roadName).append(" ")
					.append(SuperCompassActivity.streetNumber).toString());
			return;
		}
		// A coordinate is missing (no fix yet), so zero placeholders and the message are shown. This
		// branch does not change the visibility of the two heading fields.
		messageText.setVisibility(View.VISIBLE);
		detailText.setVisibility(View.INVISIBLE);
		extraText.setVisibility(View.INVISIBLE);
		primaryText.setText("0.0\u00b0");
		secondaryText.setText("0.0\u00b0");
		messageText.setText(R.string.compass_out_text);
	}
}
