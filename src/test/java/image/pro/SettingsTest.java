/*
 * Checks the Settings screen and the "category=value" records it keeps in
 * Globals.filteringOptions: category buttons, the checked row for the stored value, and the saved
 * filter shaping a search.
 */
package image.pro;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

public class SettingsTest extends AppTestCase {
	@Test
	public void aChosenFilterIsSavedAndShapesTheNextSearch() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.settingsButton).performClick();
		Settings settings = follow(main, Settings.class);
		// The third category button selects color, the only value that changes below.
		settings.findViewById(R.id.topButton3).performClick();
		choose(settings, 1); // black and white
		// The other values are the ones that launch read at start.
		assertEquals("size=imagesize-large~shape=~color=color-bw~style=~people=~filter=strict", Globals.filteringOptions);
		settings.findViewById(R.id.doneButton).performClick();
		assertTrue(settings.isFinishing());

		// Clearing memory means the values seen after search must come from storage.
		Globals.filteringOptions = "";
		final Results results = search("animal");
		assertEquals("size=imagesize-large~shape=~color=color-bw~style=~people=~filter=strict", Globals.filteringOptions);
		waitFor(() -> results.imageCache.size() >= Math.min(6, results.listings.size()) && results.listings.size() > 0);
		for (Bitmap thumbnail : results.imageCache.values()) {
			// The centre pixel of each thumbnail must be grey, with channels within 3 levels of
			// each other.
			int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
			assertEquals(Color.red(pixel), Color.green(pixel), 3);
			assertEquals(Color.green(pixel), Color.blue(pixel), 3);
		}
	}

	@Test
	public void switchingCategoriesMovesTheHighlightAndChecksTheStoredOption() {
		Globals.filteringOptions = "size=imagesize-large~shape=~color=~style=~people=~filter=strict";
		Settings settings = open(Settings.class, null);
		// The stored imagesize-large is row 3 of the size list, shown first.
		assertEquals(3, list(settings).getCheckedItemPosition());
		assertEquals("filter", ((Button) settings.findViewById(R.id.topButton6)).getText().toString());

		settings.findViewById(R.id.topButton6).performClick();
		// Switching to filter checks strict, row 2; the highlight moves to button 6 and button 1
		// turns transparent.
		assertEquals(2, list(settings).getCheckedItemPosition());
		assertEquals(Color.rgb(51, 181, 229), ((ColorDrawable) settings.findViewById(R.id.highlight6).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) settings.findViewById(R.id.highlight1).getBackground()).getColor());

		settings.findViewById(R.id.topButton2).performClick();
		// Shape's stored empty value checks row 0.
		assertEquals(0, list(settings).getCheckedItemPosition());
	}

	@Test
	public void optionsStartAtEachFirstEntryAndAnyStoresAnEmptyValue() {
		Settings settings = open(Settings.class, null);
		// With no options, Settings stores each category's first entry: empty values and
		// filter=off.
		assertEquals("size=~shape=~color=~style=~people=~filter=off", Globals.filteringOptions);
		choose(settings, 2); // medium
		assertEquals("size=imagesize-medium~shape=~color=~style=~people=~filter=off", Globals.filteringOptions);
		choose(settings, 0); // any size
		assertEquals("size=~shape=~color=~style=~people=~filter=off", Globals.filteringOptions);

		// Order is kept and the malformed "broken" entry is dropped, as the saved string after the
		// choice shows.
		Globals.filteringOptions = "shape=aspect-tall~size=imagesize-small~broken";
		settings = open(Settings.class, null);
		// Size is the category shown, and imagesize-small is row 1.
		assertEquals(1, list(settings).getCheckedItemPosition());
		choose(settings, 4); // wallpaper
		assertEquals("shape=aspect-tall~size=imagesize-wallpaper", Globals.filteringOptions);
	}

	private static ListView list(Settings settings) {
		return (ListView) settings.findViewById(R.id.filteringList);
	}

	private static void choose(Settings settings, int row) {
		// No row view is passed; only the position and id matter here.
		list(settings).performItemClick(null, row, row);
	}
}
