/*
 * Drives one launch of the app and prints what appears. It opens the compass screen, feeds a
 * 135-degree heading and a fix at 39.9087, 116.3975, and waits for the address text to fill in. It
 * then prints every visible text on the screen and on any dialog that is showing, and saves a PNG
 * of the screen under target. The address arrives asynchronously, so await has to keep running the
 * looper and the services until it shows.
 */
package mobi.evnevik.android.starcompass;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import mobi.evnevik.android.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the stand-in servers, the app launched as the launcher would, one compass reading
 * and one location fix, then the screen's texts (and a dialog's, if one shows) and a screenshot
 * (target/start-screenshot.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        SuperCompassActivity activity = startCompass().get();
        turnTo(activity, 135f);
        locate(activity, 39.9087, 116.3975);
        TextView address = (TextView) activity.findViewById(R.id.address_text);
        await("the address", () -> address.getText().length() > 0);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
        // getLatestDialog can return a dialog that was already dismissed, so isShowing is checked
        // before its texts are printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on the screen:");
            for (String text : texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
        // The bitmap matches the decor view's laid-out size; the class's native graphics mode
        // makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
    }
}
