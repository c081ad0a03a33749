/*
 * Draws the compass dial centred in the view, turned against the latest heading. The constructor
 * decodes the dial twice from the activity's raw resource: full size into slot 0 and half size
 * into slot 3. onDraw uses slot 0 in portrait and slot 3 in landscape, where the dial is moved 20
 * pixels up. The angle comes from the activity's orientationValues, which the sensor listener
 * fills.
 */
package mobi.evnevik.android.starcompass;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;

import java.io.InputStream;

import mobi.evnevik.android.common.api.HttpHelper;

final class CompassView extends View {
	/* DATA */
	private boolean attached;
	private Paint paint = new Paint();
	final SuperCompassActivity activity;
	private Resources resources;
	InputStream stream;
	int widths[] = new int[6];
	int heights[] = new int[6];
	private Bitmap bitmaps[] = new Bitmap[6];

	/* FUNCTIONS */
	/**
	 * draw compass image
	 */
	private void drawCompassImage(Canvas canvas, int imageIndex) {
		// Bitmap filtering smooths the image when it is drawn rotated.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.FILTER_BITMAP_FLAG));
		if (activity.orientationValues != null) {
			// Drawing after a rotation of minus the heading, at minus half the size, centres the
			// bitmap on the translated origin. For example, a 400x400 image is drawn from (-200,
			// -200).
			canvas.rotate(-activity.orientationValues[0]);
			canvas.drawBitmap(bitmaps[imageIndex],
					-widths[imageIndex] / 2,
					-heights[imageIndex] / 2, paint);
			// A rotation of 360 plus the heading undoes the earlier turn, because a full turn
			// changes nothing.
			canvas.rotate(360F + activity.orientationValues[0]);
		} else {
			// Before the first sensor reading, the dial is drawn unrotated.
			canvas.drawBitmap(bitmaps[imageIndex],
					-widths[imageIndex] / 2,
					-heights[imageIndex] / 2, paint);
		}
	}

	/**
	 * initiate compass image
	 */
	public CompassView(SuperCompassActivity superCompassActivity,
			Context context) {
		super(context);
		activity = superCompassActivity;
		resources = activity.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// With a sample size of 2, a 400x400 image decodes as 200x200. These options are passed
		// only to the second decode.
		options.inSampleSize = 2;
		stream = resources.openRawResource(activity.compassImageResource);
		bitmaps[0] = BitmapFactory.decodeStream(stream);
		HttpHelper.closeQuietly(stream);
		widths[0] = bitmaps[0].getWidth();
		heights[0] = bitmaps[0].getHeight();

		// The first decode read the stream to its end: the half-size dial needs it anew.
		stream = resources.openRawResource(activity.compassImageResource);
		bitmaps[3] = BitmapFactory.decodeStream(stream, null, options);
		HttpHelper.closeQuietly(stream);
		widths[3] = bitmaps[3].getWidth();
		heights[3] = bitmaps[3].getHeight();
	}

	/**
	 * init window attachment
	 */
	@Override
	protected final void onAttachedToWindow() {
		attached = true;
		super.onAttachedToWindow();
	}

	/**
	 * exit window attachment
	 */
	@Override
	protected final void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}

	/**
	 * overwrite drawing of compass image
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		int orientation;
		paint.setColor(Color.RED);
		canvas.drawColor(Color.TRANSPARENT);
		paint.setAntiAlias(true);
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		int centerX = canvasWidth / 2;
		int centerY = canvasHeight / 2;
		orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			canvas.translate(centerX, centerY);
			drawCompassImage(canvas, 0);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			canvas.translate(centerX, centerY - 20);
			drawCompassImage(canvas, 3);
			break;
		// Other orientations draw nothing.
		default:
			break;
		}
	}
}
