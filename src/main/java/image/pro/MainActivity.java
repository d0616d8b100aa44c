/*
 * Main screen. Every create loads the saved filters, favorites, search counter and rating values
 * into static fields, counts the start and saves the count, then wires the buttons. Search and
 * favorites both open Results and tell it what to show only through Globals. Trending is started
 * for a result, and its code line is sent to the same actions that the buttons use.
 */
package image.pro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The launcher. Reads the saved state, counts the start, and leads to the search results,
 * favorites, settings and trending screens.
 */
public class MainActivity extends SherlockActivity {
	/**
	 * Read back with the rating parameters, raised once per onCreate and saved at once: 1 after
	 * the first launch, 2 after the second.
	 */
	public static int startCount = 0;
	public static int lastRatingType = 0;
	public static int lastRatingVersion = 0;
	public static long lastMilliSecond = 0;

	/**
	 * Tags the Trending request so that onActivityResult acts on nothing else.
	 */
	private static final int TRENDING_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Globals.density = getResources().getDisplayMetrics().density;
		// The saved values must be loaded before the increment, so the count builds on the stored
		// one and is not reset.
		SettingsGlobals.readFilteringOptions(this);
		SettingsGlobals.readFavorites(this);
		SettingsGlobals.readSearchCounter(this);
		SettingsGlobals.readRatingParameters(this);
		startCount++;
		SettingsGlobals.saveRatingParameters(this);

		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		findViewById(R.id.favoritesButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFavorites();
			}
		});
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Settings.class));
			}
		});
		findViewById(R.id.trendingButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, Trending.class), TRENDING_REQUEST);
			}
		});
		findViewById(R.id.plusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAppPage();
			}
		});
	}

	// An empty field starts nothing.
	private void search() {
		String query = ((EditText) findViewById(R.id.searchField)).getText().toString().trim();
		if (query.length() == 0) return;
		// These globals must be set before startActivity, because the Results intent carries no
		// query.
		Globals.currentQueryString = query;
		Globals.displayAsFavorites = false;
		startActivity(new Intent(this, Results.class));
	}

	private void showFavorites() {
		Globals.displayAsFavorites = true;
		startActivity(new Intent(this, Results.class));
	}

	private void openAppPage() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_url))));
	}

	/**
	 * Trending hands back a code line: "settings", "favorites", "plus" or "trendingKeyword:<kw>".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Trending answers only with RESULT_OK and a data intent; a cancelled return does nothing.
		if (requestCode != TRENDING_REQUEST || resultCode != RESULT_OK || data == null) return;
		String codeLine = data.getStringExtra("codeLine");
		if (codeLine == null) return;
		if (codeLine.equals("settings")) {
			startActivity(new Intent(this, Settings.class));
		} else if (codeLine.equals("favorites")) {
			showFavorites();
		} else if (codeLine.equals("plus")) {
			openAppPage();
		} else if (codeLine.startsWith("trendingKeyword:")) {
			((EditText) findViewById(R.id.searchField)).setText(codeLine.substring("trendingKeyword:".length()));
			search();
		}
	}
}
