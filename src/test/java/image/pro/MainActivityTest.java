/*
 * Checks that the main screen restores saved state and counts its starts, and that search starts
 * Results only for a non-empty keyword.
 */
package image.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestCase {
	@Test
	public void startReadsTheSavedStateAndCountsItself() {
		Globals.favorites.put("http://photos.example.org/animals/cat-1.jpg", "page_~FAV~_thumb_~FAV~_5_~FAV~_640_~FAV~_480");
		SettingsGlobals.saveFavorites(RuntimeEnvironment.getApplication());
		Globals.searchCounter = 7;
		SettingsGlobals.saveSearchCounter(RuntimeEnvironment.getApplication());
		// Clearing memory after saving means the asserted values can only come from storage on
		// launch.
		Globals.favorites.clear();
		Globals.searchCounter = 0;

		launch();
		assertEquals(1, MainActivity.startCount);
		assertEquals(7, Globals.searchCounter);
		assertTrue(Globals.favorites.containsKey("http://photos.example.org/animals/cat-1.jpg"));
		launch();
		assertEquals(2, MainActivity.startCount);
	}

	@Test
	public void aTypedKeywordStartsResultsAndAnEmptyFieldNothing() throws Exception {
		MainActivity main = launch();
		// The empty field starts nothing, so no intent is queued.
		main.findViewById(R.id.searchButton).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		((EditText) main.findViewById(R.id.searchField)).setText("lion");
		main.findViewById(R.id.searchButton).performClick();
		assertEquals(Results.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("lion", Globals.currentQueryString);
		assertFalse(Globals.displayAsFavorites);
	}
}
