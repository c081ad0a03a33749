/*
 * Click handler for the about screen's second button: it builds the feedback intent from the
 * application context and starts it, the same target the first button opens.
 */
package mobi.evnevik.android.starcompass;

import android.content.Intent;
import android.view.View;

import mobi.evnevik.android.common.api.LinkIntents;

/**
 * second button 监听
 */
final class AboutSecondClickListener implements View.OnClickListener {

    final About activity;

    AboutSecondClickListener(About b) {
        this.activity = b;
    }

    @Override
    public final void onClick(View v) {
        Intent i = LinkIntents.feedbackIntent(activity.getApplicationContext());
        activity.startActivity(i);
    }
}
