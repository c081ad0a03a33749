package mobi.evnevik.android.starcompass;

import android.content.Intent;
import android.view.View;

import mobi.evnevik.android.common.api.LinkIntents;

/* (non-Javadoc)
 * @see android.view.View.OnClickListener#onClick(android.view.View)
 */
final class AboutFirstClickListener implements View.OnClickListener {

    final About activity;

    AboutFirstClickListener(About b) {
        this.activity = b;
    }

    @Override
    public final void onClick(View v) {
        // Opens the feedback page. The second button opens the same one.
        Intent i = LinkIntents.feedbackIntent(activity.getApplicationContext());
        activity.startActivity(i);
    }
}
