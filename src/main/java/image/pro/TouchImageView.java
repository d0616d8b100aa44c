/*
 * One Matrix is the only transform. fitImage resets it to the centred fit whenever the bitmap or
 * view size changes; the pinch listener and the drag handler then post scales and translations
 * onto it, each followed by keepInView's correction. The zoom field tracks the scale relative to
 * the fit, so the clamps never read the matrix back.
 */
package image.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view. Pinching zooms between the fit (1) and the factor
 * given to setMaxZoom; while zoomed, dragging moves the image, keeping its edges on the screen.
 */
public class TouchImageView extends ImageView {
	private Matrix matrix = new Matrix();
	/**
	 * At its default of 1, pinching can neither enlarge nor shrink the image until setMaxZoom
	 * raises it.
	 */
	private float maxZoom = 1f;
	private float zoom = 1f; // Relative to the fit
	private PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the target zoom, then scales by the ratio to the current one: at zoom 2
				// with maxZoom 3 and a gesture factor of 2, newZoom is 3 and the matrix scales by
				// 1.5.
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float x) {
		maxZoom = x;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private void fitImage() {
		Drawable d = getDrawable();
		// Nothing is done before layout or without an image; onSizeChanged and setImageBitmap each
		// call again, so the later of the two does the fit.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		// The smaller ratio fits both sides: a 2000x500 image in a 1000x500 view scales by 0.5 to
		// 1000x250 and is moved down (500 - 250) / 2 = 125.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2, (getHeight() - scale * d.getIntrinsicHeight()) / 2);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below already reflects this event.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags move the image only while zoomed and not pinching, but last is updated
			// regardless, so the next drag does not jump by the skipped distance.
			if (!scaleDetector.isInProgress() && zoom > 1f) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInView();
			}
			last.set(event.getX(), event.getY());
			break;
		}
		// Consuming every event keeps the MOVE events of this gesture coming.
		return true;
	}

	// An image narrower than the view is centred; a wider one may not leave a gap at either edge.
	private void keepInView() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	/**
	 * Returns the offset along one axis that keeps the image on screen. Fits: start 100, end 700
	 * in 1000 gives (1000 - 700 - 100) / 2 = 100, moving it to 200..800. Wider: start 50 shifts by
	 * -50; end 900 in 1000 shifts by 100.
	 */
	private static float shift(float start, float end, int size) {
		if (end - start <= size) return (size - end - start) / 2;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}
}
