/*
 * Shows a list of trending search keywords and sends the chosen keyword or button code back to the
 * calling screen. The list starts from built-in defaults, which are replaced by a saved list when
 * one exists. If the last update is over twelve hours old, a background task scrapes Bing image
 * pages for fresh keywords, saves them joined by ":!:" along with a timestamp, then hides the
 * updating label and rebinds the list. Every pick and every button except the main page one ends
 * the activity through returnToFront, which sets an OK result carrying a "codeLine" extra.
 */
package image.pro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

public class Trending extends SherlockActivity {
	/**
	 * Shared by both threads: the UI thread fills it in readTrendingKeywords, and the background
	 * task refills it inside synchronized blocks.
	 */
	public ArrayList<String> trendingKeywords = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trending);

		// This runs before the buttons are wired, and it may already start the background update.
		displayTrendingKeywords();
		
		// Title font
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Cochin-LT-Bold-Italic.ttf");
		((TextView) findViewById(R.id.mainTitle)).setTypeface(tf, Typeface.BOLD);
		
		defineButtons();
	}
	
	/**
	 * The main page button calls finish without setResult, so the caller gets no "codeLine" extra
	 * from it.
	 */
	private void defineButtons() {
		// Settings button
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnToFront("settings");
			}
		});
		
		// Favorites button
		findViewById(R.id.favoritesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnToFront("favorites");
			}
		});
		
		// Plus button
		findViewById(R.id.plusButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnToFront("plus");
			}
		});
		
		// Main page button
		findViewById(R.id.mainPageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * The suppression covers the fast-scroll and scrollbar-position calls made below.
	 */
	@SuppressLint("NewApi")
	public void displayTrendingKeywords() {
		
		// This must come first so that trendingKeywords is filled before the adapter copies it.
		readTrendingKeywords();
		
		ListView categoryList = (ListView) findViewById(R.id.categoryList);
		categoryList.setFastScrollEnabled(true);
		categoryList.setFastScrollAlwaysVisible(true);
		categoryList.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);		
		// A copy, since a background refresh may refill trendingKeywords before onPostExecute
		// hands the list a new adapter, and a list must not change under its adapter.
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, 
			android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<String>(trendingKeywords));
		
		categoryList.setAdapter(categoryAdapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, 
				int position, long item_id) {
				// The keyword is read from the shown adapter, since a background refresh may have
				// refilled trendingKeywords before the list got its new adapter.
				if (position < parent.getCount()) {
					// Tapping "Roses", for example, returns the code "trendingKeyword:Roses".
					returnToFront("trendingKeyword:" + parent.getItemAtPosition(position));
				}
			}
		});   
		categoryList.setClickable(true);
	}

	protected void onPrepareList(ListView list) {
	}

	/**
	 * Precedence runs from built-in defaults, to the saved list, to a fresh fetch started in the
	 * background when the stored list is stale.
	 */
	public void readTrendingKeywords() {
		String[] defaultTrendingKeywords = 
		{ "Kate Middleton", "Charles Durning", "New York", "Wissam Al Mana", "Japanese Art", 
		"Bar Refaeli", "Roses", "Zooey Deschanel", "Harry Carey Jr.", "Whales", "Randi Zuckerberg",
		"London", "Lucy Liu", "Circus", "Zach Gilford", "Baby pandas", "Robert Griffin III", 
		"Central Park", "Frank Calabrese" };
		
		trendingKeywords.clear();
		for (String kw : defaultTrendingKeywords) {
			trendingKeywords.add(kw);
		}
		
		String savedTrendingKeywords = SettingsGlobals.readTrendingKeywords(this);
		// An empty saved string keeps the defaults; "Whales:!:London" becomes the two entries
		// Whales and London.
		if (savedTrendingKeywords.length() > 0) {
			trendingKeywords.clear();
			
			for (String kw : savedTrendingKeywords.split(":!:")) {
				trendingKeywords.add(kw);
			}
		}
		
		long lastUpdateMilliSeconds = SettingsGlobals.readLastUpdateTimeStamp(this);
		long currentMilliSec = System.currentTimeMillis();
		
		// The limit is 12*60*60*1000 = 43,200,000 ms; a negative stored stamp also triggers a
		// refresh.
		if (lastUpdateMilliSeconds < 0 || (currentMilliSec - lastUpdateMilliSeconds) > (12 * 60 * 60) * 1000) {
			
			updatingLabelShow(true);
			
			new TrendingKeywordsUpdateTask().execute();
		}
	}
	
	/**
	 * It posts to the UI thread, so both the UI thread and the background task can call it.
	 */
	private void updatingLabelShow(boolean show) {

		final boolean shouldShow = show;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView updatingLabel = (TextView) findViewById(R.id.updatingLabel);
				updatingLabel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
			}
			
		});
	}

	/**
	 * Runs on the background thread. When nothing matches, the list and the saved keywords stay as
	 * they were, but the timestamp is still written, so the next attempt waits twelve hours.
	 */
	public void fetchTrendingKeywords() {
		String url = "http://www.bing.com/images/";

		String html = FetchHttpData.fetch2(url);

		ArrayList<String> readKw = new ArrayList<String>();
		Pattern baitPattern = Pattern.compile("class=\"sg_txt[^>]+?>([^<]+)<");
		Matcher baitMatcher = baitPattern.matcher(html);
		while (baitMatcher.find()) {
			// This strips a leading list number, so "1. Whales" becomes "Whales".
			String kwLine = baitMatcher.group(1).replaceAll("^\\d+\\. ", "");
			readKw.add(kwLine);
		}

		if (readKw.size() > 0) {

			synchronized (trendingKeywords) {
				trendingKeywords.clear();

				for (String kw : readKw) {
					trendingKeywords.add(kw);
				}
			}

			// It is saved as one string that readTrendingKeywords splits on the same separator.
			String trendingKeywordsLine = StringUtils.join(trendingKeywords, ":!:");
			SettingsGlobals.writeTrendingKeywords(this, trendingKeywordsLine);
		}
		
		long currentMilliSec = System.currentTimeMillis();
		SettingsGlobals.setLastUpdateTimeStamp(this, currentMilliSec);
	}

	/**
	 * It makes two searches for the resource keyword: the first with "%20trending" appended, the
	 * second plain. For the keyword cat, that is q=cat%20trending and then q=cat. Results from
	 * both are appended in order, and duplicates are kept.
	 */
	public void semiTrendingKeywords() {

		ArrayList<String> tempKwList = new ArrayList<String>();
		
		String refining_keyword = getResources().getString(R.string.search_keyword);

		for (int iSearch = 0; iSearch < 2; ++iSearch) {		
			String url = "http://www.bing.com/images/search?q=" + refining_keyword;
			if (iSearch == 0) url += "%20trending";

			String html = FetchHttpData.fetch2(url);

			ArrayList<String> readKw = new ArrayList<String>();
			// The capture group takes the text after "Search for:" up to the next double quote.
			Pattern baitPattern = Pattern.compile("class=\"iol_rsc.+?Search for:([^\\\"]+)\\\"");
			Matcher baitMatcher = baitPattern.matcher(html);
			while (baitMatcher.find()) {
				String kwLine = baitMatcher.group(1);
				kwLine = kwLine.trim();
				
				// Only add kw's that match the current search keyword
				if (kwLine.toLowerCase().contains(refining_keyword.toLowerCase())) {
					if (!kwLine.toLowerCase().contains("trending indicators")) {
						readKw.add(kwLine);
					}
				}
			}

			if (readKw.size() > 0) {
				for (String kw : readKw) {
					tempKwList.add(kw);
				}
			}
		}

		// The stored list is replaced only when at least one suggestion matched; the timestamp is
		// written either way.
		if (tempKwList.size() > 0) {

			synchronized (trendingKeywords) {
				trendingKeywords.clear();

				for (String kw : tempKwList) {
					trendingKeywords.add(kw);
				}
			}

			String trendingKeywordsLine = StringUtils.join(trendingKeywords, ":!:");
			SettingsGlobals.writeTrendingKeywords(this, trendingKeywordsLine);
		}
		
		long currentMilliSec = System.currentTimeMillis();
		SettingsGlobals.setLastUpdateTimeStamp(this, currentMilliSec);
	}
	
	/**
	 * The caller reads the "codeLine" extra to learn which action or keyword was chosen.
	 */
	private void returnToFront(String codeLine) {
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("codeLine", codeLine);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	private class TrendingKeywordsUpdateTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			// The screen is left as is while updating.
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			String refining_keyword = getResources().getString(R.string.search_keyword);
			// A keyword of zero or one characters selects the general image page instead of a
			// refined search.
			if (refining_keyword.length() <= 1) {
				fetchTrendingKeywords();
			}
			else {
				semiTrendingKeywords();
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			updatingLabelShow(false);
			
			// Update listview with new keywords
			ListView categoryList = (ListView) findViewById(R.id.categoryList);
			// This adapter is built on trendingKeywords itself rather than on a copy.
			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(Trending.this, 
				android.R.layout.simple_list_item_1, android.R.id.text1, trendingKeywords);
			
			categoryList.setAdapter(categoryAdapter);
		}
	}
}
