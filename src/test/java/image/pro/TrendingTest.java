package image.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TrendingTest extends AppTestCase {
	@Test
	public void keywordsRefreshedFromTheStandInAreSearchedFromTheMainScreen() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.trendingButton).performClick();
		// Only onCreate has run, so the updating label is checked before the refresh can end.
		ActivityController<Trending> screen = create(Trending.class, started(main, Trending.class));
		final Trending trending = screen.get();
		assertEquals(View.VISIBLE, trending.findViewById(R.id.updatingLabel).getVisibility());
		screen.start().postCreate(null).resume().visible();
		waitFor(() -> trending.findViewById(R.id.updatingLabel).getVisibility() == View.GONE);

		assertTrue(trending.trendingKeywords.contains("cat animal"));
		assertFalse(trending.trendingKeywords.contains("cat pictures"));
		// Every refreshed keyword must contain "animal"; "cat pictures" does not, so it is absent.
		for (String keyword : trending.trendingKeywords) assertTrue(keyword, keyword.contains("animal"));
		// The saved copy is the same list joined by ":!:".
		assertEquals(String.join(":!:", trending.trendingKeywords), SettingsGlobals.readTrendingKeywords(trending));
		ListView list = (ListView) trending.findViewById(R.id.categoryList);
		assertEquals(trending.trendingKeywords.size(), list.getAdapter().getCount());

		int cat = trending.trendingKeywords.indexOf("cat animal");
		list.performItemClick(null, cat, cat);
		// Tapping a row goes back through the main screen to Results with that keyword.
		assertEquals(Results.class.getName(), answer(main, trending).getComponent().getClassName());
		assertEquals("cat animal", Globals.currentQueryString);
	}

	@Test
	public void aKeywordTappedWhileTheRefreshRunsIsTheOneShown() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.trendingButton).performClick();
		Trending trending = create(Trending.class, started(main, Trending.class)).get();
		// The refresh refills the list in the background; the main looper is not run, so the list
		// still shows the defaults.
		for (int i = 0; i < 400 && !trending.trendingKeywords.contains("cat animal"); i++) Thread.sleep(50);
		// The list has changed in the background, yet row 0 still shows the default because the
		// looper has not run; the shown keyword is the one searched.
		assertTrue(trending.trendingKeywords.contains("cat animal"));
		((ListView) trending.findViewById(R.id.categoryList)).performItemClick(null, 0, 0);
		answer(main, trending);
		assertEquals("Kate Middleton", Globals.currentQueryString);
	}

	@Test
	public void aFreshStampKeepsTheDefaultOrSavedListAndAStaleOneRefreshesIt() throws Exception {
		SettingsGlobals.setLastUpdateTimeStamp(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
		// With a fresh stamp and nothing saved, the defaults remain.
		assertEquals("Kate Middleton", open(Trending.class, null).trendingKeywords.get(0));

		SettingsGlobals.writeTrendingKeywords(RuntimeEnvironment.getApplication(), "lion cubs:!:wolf pack");
		// A stamp 11 hours old still counts as fresh, so the saved list is shown and nothing
		// refreshes; at 13 hours it is stale.
		SettingsGlobals.setLastUpdateTimeStamp(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 11 * 60 * 60 * 1000);
		Trending trending = open(Trending.class, null);
		settle();
		assertEquals(View.GONE, trending.findViewById(R.id.updatingLabel).getVisibility());
		assertEquals(Arrays.asList("lion cubs", "wolf pack"), trending.trendingKeywords);

		long stale = System.currentTimeMillis() - 13 * 60 * 60 * 1000;
		SettingsGlobals.setLastUpdateTimeStamp(RuntimeEnvironment.getApplication(), stale);
		final Trending refreshed = open(Trending.class, null);
		waitFor(() -> refreshed.findViewById(R.id.updatingLabel).getVisibility() == View.GONE);
		assertTrue(refreshed.trendingKeywords.contains("cat animal"));
		assertTrue(SettingsGlobals.readTrendingKeywords(refreshed).contains("cat animal"));
		// The refresh also renews the stamp.
		assertTrue(SettingsGlobals.readLastUpdateTimeStamp(refreshed) > stale);
	}

	@Test
	public void eachToolbarButtonReachesItsScreenFromTheMainScreen() {
		MainActivity main = launch();
		assertEquals(Settings.class.getName(), pressInTrending(main, R.id.settingsButton).getComponent().getClassName());
		Intent favorites = pressInTrending(main, R.id.favoritesButton);
		assertEquals(Results.class.getName(), favorites.getComponent().getClassName());
		assertTrue(Globals.displayAsFavorites);
		Intent plus = pressInTrending(main, R.id.plusButton);
		assertEquals(Intent.ACTION_VIEW, plus.getAction());
		assertEquals(main.getString(R.string.app_url), plus.getDataString());
		// The main page button finishes Trending with nothing for the main screen to start.
		assertNull(pressInTrending(main, R.id.mainPageButton));
	}

	@Test
	public void theGeneralPathDropsTheRanksOfTheTrendingPage() {
		SettingsGlobals.setLastUpdateTimeStamp(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
		Trending trending = open(Trending.class, null);
		// Called directly on the test thread, with a fresh stamp so no refresh from onCreate
		// interferes.
		trending.fetchTrendingKeywords();
		assertTrue(trending.trendingKeywords.contains("cat"));
		// No keyword may keep a "1. " style rank prefix.
		for (String keyword : trending.trendingKeywords) assertFalse(keyword, keyword.matches("^\\d+\\. .*"));
		assertEquals(String.join(":!:", trending.trendingKeywords), SettingsGlobals.readTrendingKeywords(trending));
	}

	private Intent pressInTrending(MainActivity main, int button) {
		main.findViewById(R.id.trendingButton).performClick();
		Trending trending = follow(main, Trending.class);
		trending.findViewById(button).performClick();
		return answer(main, trending);
	}

	/** Hands Trending's result back to the main screen, and returns what that started. */
	private static Intent answer(MainActivity main, Activity trending) {
		assertTrue(trending.isFinishing());
		// Delivers Trending's result code and data to the main screen, which starts the chosen
		// screen.
		shadowOf(main).receiveResult(new Intent(main, Trending.class), shadowOf(trending).getResultCode(), shadowOf(trending).getResultIntent());
		return shadowOf(main).getNextStartedActivity();
	}
}
