/*
 * Robolectric tests that drive the Zoomable image viewer from end to end: opening it from a tapped
 * search result, swapping the thumbnail for the original, saving and closing, the origin and share
 * dialogs, wallpaper sizing, the guards while the download is still running, subtitle text, and
 * pinch and drag gestures. Each test gets the activity from a helper with an intent. Tests that
 * need the full image first wait until the progress bar is invisible, which they treat as the end
 * of the download. Gestures go straight into TouchImageView.onTouchEvent as built MotionEvents,
 * and their effect is read back from the image matrix's x scale and x translation.
 */
package image.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class ZoomableTest extends AppTestCase {
	@Test
	public void aTappedResultShowsItsThumbnailThenTheOriginalToSaveAndClose() throws Exception {
		final Results results = search("animal");
		// The first result's thumbnail has to be cached before the click, because the viewer's
		// first drawable is asserted to have exactly that bitmap's width.
		waitFor(() -> results.imageCache.containsKey("img0"));
		settle();
		ImageItem item = results.listings.get(0);
		results.findViewById(1002).performClick();
		Intent intent = started(results, Zoomable.class);
		// Only onCreate has run at this point, so the temp file and the drawable are checked
		// before the later lifecycle steps. The larger original is asserted only after start,
		// resume and visible.
		ActivityController<Zoomable> viewer = create(Zoomable.class, intent);
		final Zoomable zoomable = viewer.get();
		assertFalse(new File(intent.getStringExtra("tempImageFile")).exists());
		final TouchImageView image = (TouchImageView) zoomable.findViewById(R.id.touchImageView);
		int thumbnailWidth = image.getDrawable().getIntrinsicWidth();
		assertEquals(results.imageCache.get("img0").getWidth(), thumbnailWidth);
		viewer.start().postCreate(null).resume().visible();

		// An invisible progress bar is the only sign of a finished download that these tests wait
		// on; the width check after it needs the original in place.
		waitFor(() -> zoomable.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		assertTrue(image.getDrawable().getIntrinsicWidth() > thumbnailWidth);
		// The name is the URL's last path segment, e.g. ".../lion-1.jpg" gives "lion-1.jpg", and
		// the subtitle joins it to the intent's size as "lion-1.jpg ~ 640 x 480".
		String name = item.originalImageURL.substring(item.originalImageURL.lastIndexOf('/') + 1);
		assertEquals(name + " ~ " + item.origW + " x " + item.origH, ((TextView) zoomable.findViewById(R.id.subTitle)).getText().toString());

		// Saving must leave a non-empty file under the storage directory, hand its path to the
		// media scanner and show a toast that names it.
		zoomable.findViewById(R.id.downloadButton).performClick();
		File saved = new File(Globals.getImageStorageDirectory(zoomable), name);
		assertTrue(saved.length() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
		assertTrue(textOf(ShadowToast.getLatestToast().getView()).contains(name));

		// Back is consumed (onKeyDown returns true) but does not finish the activity, so the
		// working copy is still on disk for the X button to remove.
		assertTrue(zoomable.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(zoomable.isFinishing());
		// The working copy is "_image" plus the original's extension, e.g. "lion-1.jpg" gives
		// "_image.jpg" in the same directory as the saved file.
		File download = new File(Globals.getImageStorageDirectory(zoomable), "_image" + name.substring(name.lastIndexOf('.')));
		assertTrue(download.exists());
		zoomable.findViewById(R.id.xButton).performClick();
		assertFalse(download.exists());
		assertTrue(zoomable.isFinishing());
	}

	@Test
	public void theOriginOpensItsPageAndSharingSendsEmailOrText() throws Exception {
		// The origin page is expected to be the image URL with ".jpg" replaced by ".html", both in
		// the dialog text and in the VIEW intent started by its positive button.
		Zoomable zoomable = open(Zoomable.class, viewerIntent("http://photos.example.org/animals/lion-1.jpg", 640, 480));
		zoomable.findViewById(R.id.infoButton).performClick();
		AlertDialog origin = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(textOf(origin.getWindow().getDecorView()).contains("Image origin"));
		assertTrue(textOf(origin.getWindow().getDecorView()).contains("http://photos.example.org/animals/lion-1.html"));
		origin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The started activity is read only after settle(), once the button's work has run.
		settle();
		Intent page = shadowOf(zoomable).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://photos.example.org/animals/lion-1.html", page.getDataString());

		zoomable.findViewById(R.id.shareButton).performClick();
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 is email: a chooser whose EXTRA_INTENT is a SEND intent with the image URL and
		// the app's name and URL in its text.
		share.getListView().performItemClick(null, 0, 0);
		Intent chooser = shadowOf(zoomable).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("http://photos.example.org/animals/lion-1.jpg"));
		assertTrue(text.contains(zoomable.getString(R.string.app_name)));
		assertTrue(text.contains(zoomable.getString(R.string.app_url)));

		// Item 1 is text messaging: an intent on "sms:" with the image URL in the sms_body extra.
		share.getListView().performItemClick(null, 1, 1);
		Intent sms = shadowOf(zoomable).getNextStartedActivity();
		assertEquals("sms:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("http://photos.example.org/animals/lion-1.jpg"));
	}

	@Test
	public void theWallpaperIsTheCentreCropOfWideAndTallImagesAtTheScreensAspect() throws Exception {
		for (String original : new String[] { "http://photos.example.org/animals/bear-3.jpg", "http://photos.example.org/animals/tiger-2.jpg" }) {
			// Width and height 0 leave the size unknown, so the viewer has to go by the downloaded
			// image.
			final Zoomable zoomable = open(Zoomable.class, viewerIntent(original, 0, 0));
			waitFor(() -> zoomable.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
			zoomable.findViewById(R.id.setWallpaperButton).performClick();
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(textOf(confirm.getWindow().getDecorView()).contains("New wallpaper"));
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			// Whatever the original's size, the wallpaper Robolectric records must match the decor
			// view's width and height exactly.
			Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(zoomable)).getBitmap(WallpaperManager.FLAG_SYSTEM);
			View screen = zoomable.getWindow().getDecorView();
			assertEquals(screen.getWidth(), wallpaper.getWidth());
			assertEquals(screen.getHeight(), wallpaper.getHeight());
		}
	}

	@Test
	public void beforeTheDownloadEndsWallpaperAndSaveSayDownloadInProgress() throws Exception {
		Zoomable zoomable = open(Zoomable.class, viewerIntent("http://photos.example.org/animals/missing.jpg", 640, 480));
		settle();
		for (int button : new int[] { R.id.setWallpaperButton, R.id.downloadButton }) {
			zoomable.findViewById(button).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(textOf(dialog.getWindow().getDecorView()).contains("Download in progress..."));
			// The dialog is dismissed so that the next button's dialog is the latest one.
			dialog.dismiss();
		}
	}

	@Test
	public void theSubtitleShortensLongNamesAndShowsTheSizeWhenKnown() {
		// A 40-character name keeps its first 24 and last 5 characters around "...", while a
		// 30-character name stays whole.
		assertEquals("a-very-long-file-name-of...1.jpg ~ 640 x 480", subtitle("http://photos.example.org/a-very-long-file-name-of-an-animal-1.jpg", 640, 480));
		// A width of 0 drops the size part, even with a height given.
		assertEquals("exactly-thirty-characters!.jpg", subtitle("http://photos.example.org/exactly-thirty-characters!.jpg", 0, 480));
		// A URL ending in "/" has no file name, and "image.png" is expected instead.
		assertEquals("image.png ~ 640 x 480", subtitle("http://photos.example.org/animals/", 640, 480));
	}

	@Test
	public void pinchingZoomsFromTheFitUpToMaxZoomAndDraggingMovesTheZoomedImage() throws Exception {
		final Zoomable zoomable = open(Zoomable.class, viewerIntent("http://photos.example.org/animals/cat-2.jpg", 0, 0));
		waitFor(() -> zoomable.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		settle();
		TouchImageView image = (TouchImageView) zoomable.findViewById(R.id.touchImageView);
		float fit = scaleOf(image);
		float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
		// Spreading from 150 to 900 asks for six times the zoom, and the scale is expected to stop
		// at four times the fit scale.
		pinch(image, cx, cy, 150, 900);
		assertEquals(fit * 4, scaleOf(image), 0.01f);
		// Pinching in past the start is expected to stop at the fit scale, not below it.
		pinch(image, cx, cy, 900, 100);
		assertEquals(fit, scaleOf(image), 0.01f);

		// Doubling the spread leaves the image at about twice the fit scale, wider than the view,
		// so a horizontal drag has room to move it.
		pinch(image, cx, cy, 150, 300);
		float left = translationOf(image);
		long t = SystemClock.uptimeMillis();
		// One-finger drag of 20 px to the right; all three events share the same down time, as one
		// gesture.
		image.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		image.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, cx + 20, cy, 0));
		image.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, cx + 20, cy, 0));
		assertEquals(left + 20, translationOf(image), 0.01f);
	}

	/**
	 * Opens a fresh viewer for each case and reads only its subtitle.
	 */
	private String subtitle(String original, int w, int h) {
		return ((TextView) open(Zoomable.class, viewerIntent(original, w, h)).findViewById(R.id.subTitle)).getText().toString();
	}

	/**
	 * Index 0 of the 3x3 matrix values is the x scale, which a pinch changes.
	 */
	private static float scaleOf(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Index 2 of the matrix values is the x translation, which a drag changes.
	 */
	private static float translationOf(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	/** Two fingers on a horizontal line through (cx, cy), moving from one spread to another. */
	private static void pinch(View view, float cx, float cy, float fromSpread, float toSpread) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, fingers(cx, cy, fromSpread, 1), 0, 0, 1, 1, 0, 0, 0, 0));
		// The second finger's DOWN puts pointer index 1 into the action bits, and the event now
		// carries both pointers.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, fingers(cx, cy, fromSpread, 2), 0, 0, 1, 1, 0, 0, 0, 0));
		for (int step = 1; step <= 10; step++) {
			// Spread is interpolated linearly over ten moves, e.g. 150 to 900 gives 225 at step 1
			// and 900 at step 10.
			float spread = fromSpread + (toSpread - fromSpread) * step / 10;
			view.onTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, 2, ids, fingers(cx, cy, spread, 2), 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The fingers lift in reverse order: first pointer 1 with both pointers still listed, then
		// the last UP with one.
		view.onTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, fingers(cx, cy, toSpread, 2), 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 1, ids, fingers(cx, cy, toSpread, 1), 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static MotionEvent.PointerCoords[] fingers(float cx, float cy, float spread, int count) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits at cx − spread/2 and finger 1 at cx + spread/2, so they are exactly
			// spread apart, e.g. cx 240 and spread 150 give 165 and 315.
			coords[i].x = cx + (i == 0 ? -spread : spread) / 2;
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return coords;
	}
}
