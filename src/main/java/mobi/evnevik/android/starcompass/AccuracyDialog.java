/*
 * Shows the accuracy warning popup, with a Chinese or English layout chosen by the device
 * language. Its close button dismisses it and decides, from the shared accuracy label, whether the
 * popup may appear again.
 */
package mobi.evnevik.android.starcompass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public final class AccuracyDialog extends Dialog implements View.OnClickListener {
	/* FUNCTIONS */
	@Override
	public final void onClick(View view) {
		// Any click closes the popup. Only the close button goes on to set the flag.
		dismiss();
		switch (view.getId()) {
		case R.id.DialogCloseButton:
			// Later popups stay enabled only when the label holds one of the two accurate-heading
			// texts. Any other text, such as a low or unreliable reading, turns them off until the
			// sensor listener turns them on again.
			if (!SuperCompassActivity.accuracyText.getText().equals(
					"\u6307\u5357\u9488\u6b63\u5e38,\u6307\u5411\u51c6\u786e")
					&& !SuperCompassActivity.accuracyText.getText().equals(
							"heading accurate"))
				SuperCompassActivity.accuracyDialogEnabled = false;
			else
				SuperCompassActivity.accuracyDialogEnabled = true;
			break;
		}
	}

	/**
	 * dialog creating
	 */
	public AccuracyDialog(Context context) {
		super(context, R.style.dialog_theme);
	}

	/**
	 * create method for accuracy dialog
	 */
	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Locale local = Locale.getDefault();
		String localName = local.getLanguage();
		boolean chinese = localName.equals("zh");
		if (chinese) {
			setContentView(R.layout.accuracypopup);
		} else {
			setContentView(R.layout.accuracypopup_en);
		}
		findViewById(R.id.DialogCloseButton).setOnClickListener(this);
	}
}
