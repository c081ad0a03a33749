package mobi.evnevik.android.starcompass;

import android.content.Intent;
import android.view.View;

import mobi.evnevik.android.common.api.LinkIntents;

/**
 * 第三个按钮 监听
 */
final class AboutThirdClickListener implements View.OnClickListener {

    final About activity;

    AboutThirdClickListener(About b) {
        this.activity = b;
    }

    @Override
    public final void onClick(View v) {
        // Opens the more-apps list instead of the feedback page the other two buttons use.
        Intent i = LinkIntents.moreIntent(activity.getApplicationContext());
        activity
                .startActivity(i);
    }
}
