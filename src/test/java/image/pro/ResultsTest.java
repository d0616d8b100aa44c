package image.pro;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import imagesearch.ImageSearchStandIn;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ResultsTest extends AppTestCase {
	@Test
	public void aSearchShowsTheFirstPageOfThumbnailsCroppedToTheirSlots() throws Exception {
		final Results results = search("animal");
		// Six cached thumbnails fill the first page's slots.
		waitFor(() -> results.imageCache.size() == 6);
		assertEquals(ImageSearchStandIn.PAGE_SIZE, results.listings.size());
		settle();
		for (int slot = 0; slot < 6; slot++) {
			// Each slot takes three ids from 1000 on; the image view is the third.
			ImageView image = (ImageView) results.findViewById(1000 + slot * 3 + 2);
			Bitmap thumbnail = ((BitmapDrawable) image.getDrawable()).getBitmap();
			// Each thumbnail bitmap matches its view's size exactly, so it was cropped to the
			// slot.
			assertEquals(image.getWidth(), thumbnail.getWidth());
			assertEquals(image.getHeight(), thumbnail.getHeight());
		}
		assertTrue(results.listings.get(0).thumbnailURL.startsWith("http://www.bing.com/th?id="));
		// The search raised the counter and saved it, as the read-back shows.
		assertEquals(1, Globals.searchCounter);
		SettingsGlobals.readSearchCounter(RuntimeEnvironment.getApplication());
		assertEquals(1, Globals.searchCounter);
	}

	@Test
	public void theLastFilledPageFetchesMoreFromFirst() throws Exception {
		final Results results = search("animal");
		waitFor(() -> results.listings.size() == 12);
		// The test fetches the request itself to get the batch that the thirteenth listing must
		// come from.
		String next = FetchHttpData.fetch2("http://www.bing.com/images/search?q=animal+animal&qft=+filterui:imagesize-large&adlt=strict&first=14");
		// With 12 listings, page 1 is the last filled one, so showing it starts the next fetch.
		results.viewPager.setCurrentItem(1);
		waitFor(() -> results.listings.size() > 12);
		assertTrue(next.contains(results.listings.get(12).originalImageURL));
		for (int i = 0; i < 12; i++) assertNotEquals(results.listings.get(i).originalImageURL, results.listings.get(12).originalImageURL);
	}

	@Test
	public void zeroResultsOffersRetryAndBack() throws Exception {
		final Results results = search("spaceship");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(textOf(dialog.getWindow().getDecorView()).contains("Zero results"));

		final int shown = ShadowDialog.getShownDialogs().size();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 1);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(results::isFinishing);
	}

	@Test
	public void theInterstitialIsRequestedOnTheNinthSearchOnlyWhileLastRatingTypeIsMinusOne() throws Exception {
		// Counter 8 makes the next search the ninth; only lastRatingType -1 shows an "interstitial
		// request" line under log tag MMSDK.
		saveCounters(8, 0);
		search("cat");
		assertFalse(interstitialRequested());

		saveCounters(8, -1);
		search("cat");
		assertTrue(interstitialRequested());
	}

	private static void saveCounters(int searchCounter, int lastRatingType) {
		Globals.searchCounter = searchCounter;
		SettingsGlobals.saveSearchCounter(RuntimeEnvironment.getApplication());
		MainActivity.lastRatingType = lastRatingType;
		SettingsGlobals.saveRatingParameters(RuntimeEnvironment.getApplication());
	}

	private static boolean interstitialRequested() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MMSDK")) {
			if (item.msg.startsWith("interstitial request")) return true;
		}
		return false;
	}
}
