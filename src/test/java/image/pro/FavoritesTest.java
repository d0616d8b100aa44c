/*
 * Checks favorites from both ends. Hearting in the viewer saves a record that a fresh favorites
 * listing reads back. Records written with favorite() are listed newest first. Thumbnail loading
 * either fills the slots or marks the failure. favorite builds records as page, thumbnail, time
 * added, width and height joined by favoritesSeparator.
 */
package image.pro;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends AppTestCase {
	private static final String CAT = "http://photos.example.org/animals/cat-2.jpg";

	@Test
	public void aHeartedImageIsListedAfterARestartAndMinusRemovesIt() throws Exception {
		Zoomable viewer = open(Zoomable.class, viewerIntent(CAT, 640, 480));
		viewer.findViewById(R.id.heartButton).performClick();
		assertTrue(textOf(ShadowToast.getLatestToast().getView()).contains("Added to favorites"));
		assertEquals(View.GONE, viewer.findViewById(R.id.heartButton).getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.minusButton).getVisibility());

		// Emptying memory leaves only the saved copy, which launch reads back, to fill the
		// listing.
		Globals.favorites.clear();
		Results favorites = openFavorites();
		assertEquals(1, favorites.listings.size());
		ImageItem item = favorites.listings.get(0);
		assertEquals(CAT, item.originalImageURL);
		assertEquals("http://photos.example.org/animals/cat-2.html", item.originalPageURL);
		assertEquals(640, item.origW);

		viewer = open(Zoomable.class, viewerIntent(CAT, 640, 480));
		viewer.findViewById(R.id.minusButton).performClick();
		assertTrue(textOf(ShadowToast.getLatestToast().getView()).contains("Removed from favorites"));
		// Reading storage again shows the removal was saved, not just made in memory.
		SettingsGlobals.readFavorites(RuntimeEnvironment.getApplication());
		assertTrue(Globals.favorites.isEmpty());
	}

	@Test
	public void theFavoritesScreenListsNewestFirstAndSkipsShortRecords() throws Exception {
		long now = System.currentTimeMillis(), day = 24L * 60 * 60 * 1000;
		// Inserted out of order, so the listing order can only come from the third field, the
		// added time.
		favorite("http://x.org/ninety-days.jpg", now - 90 * day);
		favorite("http://x.org/today.jpg", now);
		favorite("http://x.org/thirty-days.jpg", now - 30 * day);
		// A two-field record lacks the time and size and is skipped: three listings out of four
		// records.
		Globals.favorites.put("http://x.org/short.jpg", "page" + Globals.favoritesSeparator + "thumb");
		SettingsGlobals.saveFavorites(RuntimeEnvironment.getApplication());

		Results favorites = openFavorites();
		assertEquals(3, favorites.listings.size());
		assertEquals("http://x.org/today.jpg", favorites.listings.get(0).originalImageURL);
		assertEquals("http://x.org/thirty-days.jpg", favorites.listings.get(1).originalImageURL);
		assertEquals("http://x.org/ninety-days.jpg", favorites.listings.get(2).originalImageURL);
	}

	@Test
	public void everyFavoriteThumbnailArrivesWhenTheLoadingThreadPassesBeforeTheLayout() throws Exception {
		favorite("http://photos.example.org/animals/cat-2.jpg", 2);
		favorite("http://photos.example.org/animals/dog-1.jpg", 1);
		SettingsGlobals.saveFavorites(RuntimeEnvironment.getApplication());
		MainActivity main = launch();
		main.findViewById(R.id.favoritesButton).performClick();
		// Only onCreate runs here, so its loading thread starts before any layout exists.
		ActivityController<Results> controller = create(Results.class, started(main, Results.class));
		// The loading thread polls once a second until the listings exist, then passes over them.
		Thread.sleep(1500);
		settle();
		Results favorites = controller.start().postCreate(null).resume().visible().get();
		// Slot 3's frame layout has id 1000 + 2 * 3 + 1.
		waitFor(() -> favorites.imageCache.containsKey("img0") && favorites.imageCache.containsKey("img1")
			&& favorites.findViewById(1000 + 2 * 3 + 1).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void aThumbnailThatFailsToDownloadStopsItsSpinnerAndIsMarkedFailed() throws Exception {
		favorite("http://photos.example.org/animals/missing.jpg", 1);
		SettingsGlobals.saveFavorites(RuntimeEnvironment.getApplication());
		final Results favorites = openFavorites();
		// Slot 1's progress bar has id 1000.
		waitFor(() -> favorites.findViewById(1000).getVisibility() == View.INVISIBLE);
		// A failed thumbnail is recorded and still counts as finished.
		assertTrue(favorites.failedImageDownload.contains("img0"));
		assertTrue(favorites.listings.get(0).adFinishedLoading_ThumbnailBitmap);
	}

	private Results openFavorites() {
		MainActivity main = launch();
		main.findViewById(R.id.favoritesButton).performClick();
		assertTrue(Globals.displayAsFavorites);
		return follow(main, Results.class);
	}

	/**
	 * added is a millisecond time; other tests pass 2 and 1 so that cat is listed before dog.
	 */
	private static void favorite(String original, long added) {
		String s = Globals.favoritesSeparator;
		Globals.favorites.put(original, "http://x.org/page" + s + original + s + added + s + "640" + s + "480");
	}
}
