/*
 * Shows image search results as a ViewPager of pages that each hold six thumbnails, taken either
 * from a scraped Bing image search or from the saved favorites. ImageSearchTask fetches and parses
 * result HTML into `listings`. A polling DataLoadingDaemon thread then starts an ImageDownloadTask
 * for each unloaded slot on the current page, with at most eight downloads in flight. loadPhoto
 * downloads, downsamples and center-crops each bitmap into `imageCache`, and resetViewPage pushes
 * cached bitmaps into the slot views. A random session id, mirrored in Globals.sessionId, is
 * checked at every async step so that work from a reset session is dropped. Each slot's views get
 * ids 1000 + index*3 plus 0 for the spinner, 1 for the layout and 2 for the image.
 */
package image.pro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;

public class Results extends SherlockActivity implements AdListener {
	ViewPager viewPager = null;
	ViewPageAdapter viewPageAdapter = null;

	/**
	 * Index of the page the ViewPager shows; the daemon, the cache trimming and resetViewPage all
	 * work relative to it.
	 */
	private int currentPage = 0; // Zero-based

	/**
	 * Stays -1 until newSessionId runs in onCreate; async work proceeds only while this equals
	 * Globals.sessionId.
	 */
	private int sessionId = -1;
	/**
	 * Offset added to listings.size() in the "&first=" parameter of follow-up searches. It doubles
	 * up to 64 and then grows by 2: 2, 4, 8, 16, 32, 64, 66, 68...
	 */
	private int extraAddition = 2;
	
	/**
	 * Tasks are added on the UI thread when started and removed in their onPostExecute;
	 * stopBackgroundTasks cancels whatever is still listed.
	 */
	private ArrayList<AsyncTask<?, ?, ?>> bgTasks = new ArrayList<AsyncTask<?, ?, ?>>();

	/**
	 * Cache capacity; trimImageCache evicts a whole page once the cache holds more than 31
	 * bitmaps.
	 */
	private static final int MAX_IMAGES = 31;
	/**
	 * Gate for the daemon's download pass. onConfigurationChanged clears it, and the daemon sets
	 * it again once the rebuilt slot layouts span the new display width.
	 */
	private boolean readyToProcessImages = true;
	/**
	 * Cap compared against imageDownloadCount before the daemon starts another download.
	 */
	private static final int MAX_CONCURRENT_IMAGE_DOWNLOADS = 8;

	private Context ctx;

	// constants
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	
	/**
	 * Size in dp requested for the banner ad; onCreate widens it when the screen can fit a larger
	 * format.
	 */
	int placementWidth = BANNER_AD_WIDTH;
	int placementHeight = BANNER_AD_HEIGHT;

	/**
	 * Slots per page; it also drives the view-id arithmetic and the page-of-index computations
	 * (page = index / 6).
	 */
	private static int PIX_PER_PAGE = 6;

	/**
	 * Set only in onConfigurationChanged, so both stay 0 until the first configuration change.
	 */
	private int displayW = 0;
	private int displayH = 0;

	/**
	 * Results in display order; the list index is the key used for view ids and cache keys.
	 * Additions and clears are done while holding its lock.
	 */
	public ArrayList<ImageItem> listings = new ArrayList<ImageItem>();
	/**
	 * Keys of the form "img" + index for downloads that failed; those slots show no spinner.
	 */
	public ArrayList<String> failedImageDownload = new ArrayList<String>();

	private Thread dlThread = null;
	/**
	 * Loop condition of the daemon; set only in onDestroy.
	 */
	private boolean dataLoadingShouldStop = false;
	/**
	 * Set in onPause and cleared in onResume; while set, the daemon only sleeps.
	 */
	private boolean dataLoadingShouldPause = false;
	
	/**
	 * Number of downloads in flight. The daemon increments it before posting a task, and
	 * ImageDownloadTask.onPostExecute decrements it.
	 */
	private AtomicInteger imageDownloadCount = new AtomicInteger(0);
	private AdView adView;
	
	/**
	 * True only after insertAdMob created adView; onDestroy checks it before calling destroy.
	 */
	private boolean requestedAdView = false;
	
	/**
	 * Maps "img" + listing index to the cropped, slot-sized bitmap. Callers hold its lock while
	 * reading or changing it.
	 */
	LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>();
	/**
	 * Once true, no follow-up searches start and slots past the end of listings are hidden. It is
	 * set when a parse adds nothing, or up front in favorites mode.
	 */
	private boolean nextUrlDownloadFailed = false;
	/**
	 * True while a follow-up search runs; fetchResults reads it to append the paging parameter,
	 * and ImageSearchTask.onPostExecute clears it.
	 */
	private boolean performingNextUrlSearch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);

		ctx = this;

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPageAdapter = new ViewPageAdapter();
		viewPager.setAdapter(viewPageAdapter);

		// Each page change refreshes the slots of the new page and may start a search for more
		// results.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageSelected(int arg0) {
				currentPage = arg0;
				resetViewPage();
				checkIfNeedToSearchForMoreImages();
			}

		});

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Cochin-LT-Bold-Italic.ttf");
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setTypeface(tf, Typeface.ITALIC);
    	
		// Converts dp paddings to pixels with rounding; at density 1.5, pad5 = (int)(0.5 + 7.5) =
		// 8 and pad6 = 9.
		pad1 = (int)(0.5f + 1 * Globals.density);	
		pad5 = (int)(0.5f + 5 * Globals.density);
		pad6 = (int)(0.5f + 6 * Globals.density);

		View backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});

		// The session id must exist before the daemon starts, since the daemon idles until
		// sessionId matches Globals.sessionId.
		newSessionId();

		// Runs until onDestroy sets dataLoadingShouldStop.
		dlThread = new Thread(new DataLoadingDaemon());
		dlThread.start();
		
		// Picks the largest banner format whose dp width fits the screen in pixels: 728x90, else
		// 480x60, else the default 320x50.
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;
		} else if (canFit(MED_BANNER_WIDTH)) {
			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;
		}
		insertMMedia();

		// Favorites are a fixed set, so marking further searches as failed stops paging requests.
		if (Globals.displayAsFavorites) {
			nextUrlDownloadFailed = true;
			parseFavorites();
		} else {
			imageSearch();
		}
		
		Globals.searchCounter++;
		SettingsGlobals.saveSearchCounter(this);

		// The interstitial appears on the 9th, 19th, 29th... search, and only when lastRatingType
		// is -1.
		if ((Globals.searchCounter % 10) == 9 && MainActivity.lastRatingType==-1) {
			showInterstitial();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 

		// The cache is cleared so thumbnails are downloaded again at the slot sizes of the new
		// layout, and downloads wait until that layout is measured.
		Display display = getWindowManager().getDefaultDisplay(); 
		displayW = display.getWidth(); 
		displayH = display.getHeight();

		readyToProcessImages = false; //Will be set to true once UI view is fully rebuilt
		resetImageCache();
		resetViewPage();
    };

     
	/**
	 * Builds a smart-banner AdMob view in the adMobView container with this activity as its
	 * listener. requestedAdView is set before loading so that onDestroy releases it.
	 */
	private void insertAdMob() {
		RelativeLayout adMobView = (RelativeLayout)findViewById(R.id.adMobView);
		adView = new AdView(this, AdSize.SMART_BANNER, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdListener(this);
        adMobView.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        requestedAdView = true;
        adView.loadAd(new AdRequest());
	}

    @Override
    public void onDismissScreen(Ad arg0) {
    }

    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
    }

    @Override
    public void onLeaveApplication(Ad arg0) {

    }

    @Override
    public void onPresentScreen(Ad arg0) {
    }

    @Override
    public void onReceiveAd(Ad arg0) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() { 
				RelativeLayout adMobView = (RelativeLayout)findViewById(R.id.adMobView);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				p.setMargins(0, 0, 0, 0);
				adMobView.setLayoutParams(p);  
				adMobView.requestLayout();
			}
		}, 0);  
    }

	/**
	 * Requests a banner ad into the layout's adMMView. The ad placement id depends on whether the
	 * package name equals one specific value. When the request completes, the view is resized to
	 * placementWidth by placementHeight dp, converted to pixels.
	 */
	private void insertMMedia() {
		MMAdView adView = (MMAdView) findViewById(R.id.adMMView);
		
		if (this.getPackageName().equals("imagepro.hdtattoodesignspro")) {
			adView.setApid("MM_BANNER_APID_1");
		} else {
			adView.setApid("MM_BANNER_APID_2");
		}
		MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		adView.setListener(new RequestListener.RequestListenerImpl() {
			@Override
			public void requestCompleted(MMAd mmAd) {
				MMAdView adView = (MMAdView) findViewById(R.id.adMMView);
	    		adView.setWidth(placementWidth);
	    		adView.setHeight(placementHeight);
				
	    		int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	    				placementWidth, getResources().getDisplayMetrics());
	    		int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	    				placementHeight, getResources().getDisplayMetrics());
	    		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	    				layoutWidth,
	    				layoutHeight);
	    		
	    		adView.setLayoutParams(layoutParams);
	    		adView.requestLayout();
			}

			@Override
			public void requestFailed(MMAd mmAd, MMException mmException) {
			}
		});
		adView.getAd();
	}

	/**
	 * Converts the ad width from dp to pixels and compares it with the screen width; at density
	 * 2.0 a 728 dp ad needs 1456 px, so a 1080 px screen fits only the 480 dp (960 px) format.
	 */
	protected boolean canFit(int adWidth) {
		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                adWidth, getResources().getDisplayMetrics());
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceAvailableWidthPx = displayMetrics.widthPixels;
        return deviceAvailableWidthPx >= adWidthPx;
	}

	/**
	 * Fetches an interstitial and shows it only when the fetch completes; a failed fetch shows
	 * nothing.
	 */
	public void showInterstitial() {
		final MMInterstitial interstitial = new MMInterstitial(this);
		MMRequest request = new MMRequest();
		interstitial.setMMRequest(request);
		if (this.getPackageName().equals("imagepro.hdtattoodesignspro")) {
			interstitial.setApid("MM_INTERSTITIAL_APID_1");
		} else {
			interstitial.setApid("MM_INTERSTITIAL_APID_2");
		}

		interstitial.setListener(new RequestListener.RequestListenerImpl() {
			
			@Override
			public void requestCompleted(MMAd mmAd) {
				interstitial.display();
			}
			
			@Override
			public void requestFailed(MMAd mmAd, MMException mmException) {
			}
		});
		interstitial.fetch();
	}

	/**
	 * A follow-up search starts when the page after the current one would be short of results. For
	 * example, with 24 listings on page 3, (3 + 1) * 6 = 24 >= 24 triggers it. Page 0 never
	 * triggers it. The flag is set before posting so that repeated page changes start only one
	 * search.
	 */
	private void checkIfNeedToSearchForMoreImages() {
		if (!nextUrlDownloadFailed) {
			if (!performingNextUrlSearch) {
				if (currentPage > 0) {
					if ((currentPage + 1) * PIX_PER_PAGE >= listings.size()) {
						performingNextUrlSearch = true;
						runOnUiThread(new Runnable() {
							public void run() {
								bgTasks.add(new ImageSearchTask().execute());
							}
						});
					}
				}
			}
		}

	}

	/**
	 * Pixel paddings for the slot views, computed from density in onCreate.
	 */
	private int pad1;
	private int pad5;
	private int pad6;

	// ////////////////////////////////////////
	// Parse favorites's original URLs for bitmap demand
	private void parseFavorites() {
		// Each favorites value splits into page URL, thumbnail URL, a sort number, width and
		// height. Records with fewer than five fields are skipped, and the stored size serves both
		// as the display size and as the original size.
		Set<String> keyset = Globals.favorites.keySet();
		ArrayList<String> favKeys = new ArrayList<String>();
		for (String originalImageURL : keyset) {
			favKeys.add(originalImageURL);
		}
		
		sortFavorites(favKeys);
		
		// Get image dimensions
		synchronized (listings) {
			for (String originalImageURL : favKeys) {
				String value = Globals.favorites.get(originalImageURL);
				String[] c = value.split(Globals.favoritesSeparator);
				if (c.length >= 5) {
					String origPageUrl = c[0];
					String thumbUrl = c[1];
					int origW = Integer.parseInt(c[3]);
					int origH = Integer.parseInt(c[4]);

					int w = origW; // Estimate
					int h = origH;

					listings.add(new ImageItem(thumbUrl, originalImageURL,
							origPageUrl, w, h, origW, origH));
				}
			}
		}

		// The adapter is notified only while this session is still current.
		if (sessionId == Globals.sessionId) {
			viewPageAdapter.notifyDataSetChanged();
			resetViewPage();
		}
	}
	
	/**
	 * Sorts keys by their third field in descending order, so the larger number comes first; e.g.
	 * 200 sorts before 100. A short or unparsable record counts as 0. Any exception thrown by the
	 * sort is swallowed, leaving the list as the sort left it.
	 */
	public void sortFavorites(ArrayList<String> favKeys) {
		try {
			Collections.sort(favKeys, new Comparator<String>() {
				public int compare(String key1, String key2) {
					String value1 = Globals.favorites.get(key1);
					String[] c1 = value1.split(Globals.favoritesSeparator);
					String value2 = Globals.favorites.get(key2);
					String[] c2 = value2.split(Globals.favoritesSeparator);
					long sec1 = 0;
					long sec2 = 0;
					if (c1.length >= 5 && c2.length >= 5) {
						try {
							sec1 = Long.parseLong(c1[2]);
						} catch (Exception ex) {
						}
						try {
							sec2 = Long.parseLong(c2[2]);
						} catch (Exception ex) {
						}
					}
					return sec2 > sec1 ? 1 : (sec2 < sec1 ? -1 : 0);
				}
			});
		} catch (Exception ex) {
		}
	}

	// ////////////////////////////////////////
	// Demand query string from its corresponding Fetch method
	private void imageSearch() {
		// Clears the cache and posts the search task to the UI thread, where AsyncTask.execute has
		// to be called.
		resetImageCache();
		
		runOnUiThread(new Runnable() {
			public void run() {
				bgTasks.add(new ImageSearchTask().execute());
			}
		});
	}
	
	// ////////////////////////////////////////
	// Fetch query string search results
	public String fetchResults(String query) {
		String url;

		// Builds the Bing image search URL. An optional refining keyword from resources is
		// appended after a space, and spaces later become "+".
		url = "http://www.bing.com/images/search?q=" + query;
		
		String refining_keyword = getResources().getString(R.string.search_keyword);
		if (refining_keyword.length() > 0) {
			// Append refining keyword to query string
			url += " " + refining_keyword;
		}
		
		// Filtering options..........................
		String[] option = Globals.filteringOptions.split("~");
		for (int i = 0; i < option.length - 1; i++) {
			String record = option[i];
			if (record.contains("=")) {
				String[] cat_nv = record.split("=");
				String cat_filter = "";
				if (cat_nv.length > 1) {
					cat_filter = cat_nv[1];
				}
				if (cat_filter.length() > 0) {
					if (!url.contains("&qft=")) {
						url += "&qft=";
					}
					url += "+filterui:" + cat_filter;
				}
			}
		}
		
		// The last option is the adult filter setting
		String kw = "off";
		// The last record sets "&adlt"; when it has no value the default "off" is used.
		if (option.length > 0) {
			String record = option[option.length - 1];
			if (record.contains("=")) {
				String[] cat_nv = record.split("=");
				if (cat_nv.length > 1) {
					     kw = cat_nv[1];
				}
			}
				
			url += "&adlt=" + kw;
		}

		url = url.replace(" ", "+");
		
		// Obtain additional url search results if performing nextUrl search
		if (performingNextUrlSearch) {
			// Asks for results after the ones already held. With 30 listings and extraAddition 2
			// this appends "&first=32", and the next follow-up uses an offset of 4.
			url += "&first=" + (listings.size() + extraAddition);
			if (extraAddition < 64) {
				extraAddition *= 2;
			} else {
				extraAddition += 2;
			}
		}

		return FetchHttpData.fetch2(url);
	}

	/**
	 * Scrapes each "dg_u" div with regexes. The thumbnail is the http URL in an img src, the
	 * display size comes from the width/height style, the original size from t2 "W x H" (falling
	 * back to the display size), the original image from the "oi" field and the source page from
	 * t3. Html.fromHtml decodes entities. Only blocks with a thumbnail URL and positive display
	 * size are added. When no block qualifies, nextUrlDownloadFailed stops further paging and lets
	 * the zero-results dialog appear if listings is empty.
	 */
	public void parseResults(String htmlData) {
		boolean emptySearch = true;

		Pattern baitPattern = Pattern.compile("<div class=\"dg_u\"(.+?)<\\/div>");
		Pattern thumbUrlPattern = Pattern.compile("<img([^>]+?)src([^\"]+?)\"(http[^\"]+?)\"");
		Pattern dimensionsPattern = Pattern.compile("width:(\\d+)px;height:(\\d+)");
		Pattern origDimensionsPattern = Pattern.compile("t2=\"(\\d+) x (\\d+)");
		Pattern origImageUrlPattern = Pattern.compile("oi:&quot;(.+?)&quot;");
		Pattern origPageUrlPattern = Pattern.compile("t3=\"([^\"]+?)\"");

		Matcher baitMatcher = baitPattern.matcher(htmlData);
		
		while (baitMatcher.find()) {
			String divBlock = baitMatcher.group(1);
			Matcher generalMatcher;

			String thumbUrl = "";
			generalMatcher = thumbUrlPattern.matcher(divBlock);
			if (generalMatcher.find()) {
				thumbUrl = Html.fromHtml(generalMatcher.group(3)).toString();
			}
			
			int w = 0;
			int h = 0;
			generalMatcher = dimensionsPattern.matcher(divBlock);
			if (generalMatcher.find()) {
				try {
					w = Integer.parseInt(generalMatcher.group(1));
					h = Integer.parseInt(generalMatcher.group(2));
				} catch (Exception ex) {}
			}
			
			String origImgUrl = "";
			generalMatcher = origImageUrlPattern.matcher(divBlock);
			if (generalMatcher.find()) {
				origImgUrl = Html.fromHtml(generalMatcher.group(1)).toString();
			}
			
			String origPageUrl = "";
			generalMatcher = origPageUrlPattern.matcher(divBlock);
			if (generalMatcher.find()) {
				origPageUrl = Html.fromHtml(generalMatcher.group(1)).toString();
				
				// Prepend a scheme when the page URL has none
				if (!origPageUrl.contains("http")) {
					// Checks only that "http" appears somewhere in the string, so "https" URLs are
					// left unchanged.
					origPageUrl = "http://" + origPageUrl;
				}
			}
			
			int origW = w;
			int origH = h;
			generalMatcher = origDimensionsPattern.matcher(divBlock);
			if (generalMatcher.find()) {
				try {
					origW = Integer.parseInt(generalMatcher.group(1));
					origH = Integer.parseInt(generalMatcher.group(2));
				} catch (Exception ex) {}
			}
			
			if (thumbUrl.length() > 0 && w > 0 && h > 0) {
				synchronized (listings) {
					emptySearch = false;
					
					listings.add(new ImageItem(thumbUrl, origImgUrl, origPageUrl,
								w, h, origW, origH));
				}
			}
		}
		
		if (emptySearch) {
			nextUrlDownloadFailed = true;
		}
	}

	/**
	 * Level 0 keeps listings; in-flight work is cancelled and the cache cleared before the
	 * activity finishes.
	 */
	public void finishActivity() {
		resetSession(0);
		finish();
	}

	public void resetSession(int cleanLevel) {
		// Pushing the count above the cap first stops the daemon from starting new downloads while
		// tasks are cancelled. The count is zeroed only after the new session id orphans any late
		// results.
		imageDownloadCount.set(MAX_CONCURRENT_IMAGE_DOWNLOADS + 1);
		stopBackgroundTasks();
		
		newSessionId();
		imageDownloadCount.set(0);

		// Level 1 also empties the result list, as the dialog's Retry does before searching again.
		if (cleanLevel == 1) {
			synchronized (listings) {
				listings.clear();
			}
		}
		
		if (viewPager != null && viewPageAdapter != null) {
			viewPageAdapter.notifyDataSetChanged();
		}
		resetImageCache();
	}

	public void newSessionId() {
		// A random id in [0, 1000000000). The shared copy lets any task or thread compare its own
		// session with the current one.
		sessionId = (int) (Math.random() * 1000000000);
		Globals.sessionId = sessionId;
	}
	
	/**
	 * Downloads one listing's image and caches a copy cropped and scaled to its slot. A negative
	 * argument requests the original image: index 6 arrives as -1 - 6 = -7 and is decoded back
	 * with -1 - (-7) = 6, so index 0 arrives as -1 and still differs from a thumbnail request.
	 * Loading flags are updated so the daemon neither repeats nor loses the item.
	 */
	public void loadPhoto(int i_listing) {
		boolean originalPhotoRequest = false;

		if (i_listing < 0) {
			originalPhotoRequest = true;
			i_listing = -1 - i_listing;
		}

		if (sessionId != Globals.sessionId)
			return;
		if (i_listing >= listings.size())
			return;

		ImageItem iItem = listings.get(i_listing);
		
		//Don't load photo if the URL hasn't been found
		boolean safeToProceed = true; 
		
		if (iItem.thumbnailURL.length() == 0) safeToProceed = false; 
		
		//Computing thumbnail dimensions
		int imgPage = i_listing / PIX_PER_PAGE;
		int tId = (i_listing % PIX_PER_PAGE) + 1; // 1 to PIX_PER_PAGE: the first image is 1, the second 2
		int baseId = 1000 + (imgPage) * 3 * PIX_PER_PAGE
				+ (tId - 1) * 3;

		int THUMBNAIL_W = 0;
		int THUMBNAIL_H = 0;
		float THUMBNAIL_ASPECT_RATIO = 1;
		ImageView imgView = (ImageView) findViewById(baseId + 2);
		// Only slots on the current page with a measured view can be sized. Other items are left
		// unfinished without downloading, so a later pass loads them once their slot can be sized;
		// an item without a thumbnail URL is marked finished.
		if (imgPage == currentPage && imgView != null) {
			// The slot's measured size becomes the target size, and its ratio the crop ratio.
			THUMBNAIL_W = imgView.getWidth();
			THUMBNAIL_H = imgView.getHeight();
		} else {
			safeToProceed = false; // The thumbnail isn't on the current page
		}

		if (THUMBNAIL_H < 1 || THUMBNAIL_W < 1 || imgView == null) {
			safeToProceed = false;
		} else {
			THUMBNAIL_ASPECT_RATIO = (float) THUMBNAIL_W / (float) THUMBNAIL_H;
		}

		if (!safeToProceed) {
			if (sessionId == Globals.sessionId && i_listing < listings.size()) {
				if (!originalPhotoRequest) {
					iItem.adLoading_ThumbnailBitmap = false;
					iItem.adFinishedLoading_ThumbnailBitmap = iItem.thumbnailURL.length() == 0;
				} else {
					iItem.adLoading_OriginalBitmap = false;
					iItem.adFinishedLoading_OriginalBitmap = iItem.thumbnailURL.length() == 0;
				}
			}
			
			return;
		}
		
		//Now, proceed to load the bitmap
		String url = "";
		// Falls back to the thumbnail when an original was requested but the item has no original
		// URL.
		if (originalPhotoRequest && iItem.originalImageURL.length() > 0) {
			url = iItem.originalImageURL;
		} else {
			url = iItem.thumbnailURL;
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new URL(url).openStream(), 4096);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 4096);

			// The whole response is buffered so it can be decoded twice: once for bounds only,
			// then with sampling.
			Globals.copy(in, out);
			out.flush();

			byte[] data = dataStream.toByteArray();

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(data, 0, data.length, o);

			// Picks the largest power of two that keeps both decoded sides at least the slot size.
			// A 1600x1200 source for a 300x200 slot gives scale 4 (800/600, then 400/300, then 200
			// < 300 stops), so the image decodes at 400x300.
			int scale = 1;
			while (o.outWidth / scale / 2 >= THUMBNAIL_W
					&& o.outHeight / scale / 2 >= THUMBNAIL_H) {
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o2);

			data = null;

			if (b != null) {
				int width = b.getWidth();
				int height = b.getHeight();
				if (width > 0 && height > 0) {
					float aspect_ratio = (float) width / (float) height;
					int cutoutX = 0;
					int cutoutY = 0;
					int cutoutWidth = width;
					int cutoutHeight = height;
					// Center-crops to the slot ratio. Continuing the example, 400/300 = 1.33 is
					// not above 1.5, so cutoutHeight = (int)(400 / 1.5 + 0.5) = 267 and cutoutY =
					// (300 - 267) / 2 = 16. The crop is then scaled by 0.75 and 0.749 to 300x200.
					if (aspect_ratio > THUMBNAIL_ASPECT_RATIO) { // Crop the long sides to the thumbnail aspect ratio
						cutoutWidth = (int) (height * THUMBNAIL_ASPECT_RATIO + 0.5f);
						if (cutoutWidth > width)
							cutoutWidth = width;
						if (cutoutWidth < 1)
							cutoutWidth = 1;
						cutoutX = (width - cutoutWidth) / 2;
						if (cutoutX + cutoutWidth > width)
							cutoutX--;
						if (cutoutX < 0)
							cutoutX = 0;
					} else {
						cutoutHeight = (int) (width / THUMBNAIL_ASPECT_RATIO + 0.5f);
						if (cutoutHeight > height)
							cutoutHeight = height;
						if (cutoutHeight < 1)
							cutoutHeight = 1;
						cutoutY = (height - cutoutHeight) / 2;
						if (cutoutY + cutoutHeight > height)
							cutoutY--;
						if (cutoutY < 0)
							cutoutY = 0;
					}

					Matrix matrix = new Matrix();
					float scaleWidth = ((float) THUMBNAIL_W) / cutoutWidth;
					float scaleHeight = ((float) THUMBNAIL_H) / cutoutHeight;
					matrix.postScale(scaleWidth, scaleHeight);
					boolean shouldRecycle = true; // Not recycled when the cache holds the source bitmap itself
					// Results for a session that has since been reset are not cached.
					if (sessionId == Globals.sessionId) {
						try {
							String imgKey = "img" + i_listing;
							synchronized (imageCache) {
								imageCache.put(
										imgKey,
										Bitmap.createBitmap(b, cutoutX,
												cutoutY, cutoutWidth,
												cutoutHeight, matrix, true));
								// A success clears any earlier failure mark, so resetViewPage
								// stops treating the slot as failed.
								synchronized (failedImageDownload) {
									failedImageDownload.remove(imgKey);
								}
								if (imageCache.get(imgKey) == b) {
									// createBitmap may return the source bitmap itself
									shouldRecycle = false;
								}

								// Runs while still holding the cache lock, so the eviction sees
								// the new entry.
								trimImageCache();
							}
						} catch (IllegalArgumentException ex) {
						}
					}
					if (shouldRecycle) {
						b.recycle();
					}
				}
			} else {
				//Bitmap wasn't successfully downloaded. 
				if (sessionId == Globals.sessionId) {
					String imgKey = "img" + i_listing;
					synchronized (failedImageDownload) {
						failedImageDownload.add(imgKey);
					}
					//Hide the spinner
					stopImageSpinner(i_listing);
				}
			}

			// Marks the item as finished so the daemon does not schedule it again; trimming or a
			// cache reset clears these flags so it can be loaded again.
			if (sessionId == Globals.sessionId && i_listing < listings.size()) {
				if (!originalPhotoRequest) {
					iItem.adLoading_ThumbnailBitmap = false;
					iItem.adFinishedLoading_ThumbnailBitmap = true;
				} else {
					iItem.adLoading_OriginalBitmap = false;
					iItem.adFinishedLoading_OriginalBitmap = true;
				}
			}
			return;
		} catch (IOException e2) {
			// A download that fails is marked failed like a bitmap that doesn't decode: its
			// spinner stops, and a cache reset lets the daemon try it again.
			if (sessionId == Globals.sessionId && i_listing < listings.size()) {
				synchronized (failedImageDownload) {
					failedImageDownload.add("img" + i_listing);
				}
				stopImageSpinner(i_listing);
				if (!originalPhotoRequest) {
					iItem.adLoading_ThumbnailBitmap = false;
					iItem.adFinishedLoading_ThumbnailBitmap = true;
				} else {
					iItem.adLoading_OriginalBitmap = false;
					iItem.adFinishedLoading_OriginalBitmap = true;
				}
			}
			return;
		} catch (OutOfMemoryError e3) {
			try {
				System.gc();
			} catch (Throwable th) {
			}
			return;
		} finally {
			// Both streams are closed on every path, including the early returns above.
			Globals.closeStream(in);
			Globals.closeStream(out);
		}

	}
	

	//Hides the spinner on the UI thread
	private void stopImageSpinner(int i_listing) {
		// Uses the same id scheme as the slot views, 1000 + index * 3, with the spinner at offset
		// 0. The view is touched only on the UI thread.
		final int baseId = 1000 + i_listing * 3;
		runOnUiThread(new Runnable() {
        	public void run() { 	
				ProgressBar progressBar = (ProgressBar) findViewById(baseId + 0);
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
        });
	}

	/**
	 * Called with the imageCache lock held. Finds the cached page farthest from currentPage,
	 * taking the first one in insertion order on a tie, and removes every entry on that page. With
	 * currentPage 5 and pages 3 to 6 cached, page 3 goes. The removed items' flags are cleared so
	 * they load again if their page is shown.
	 */
	private void trimImageCache() {
		if (imageCache.size() > MAX_IMAGES) { //If cache is larger than capacity,
											  // free the most distant page of images.
			int distantPage = -1;
			int maxPageDistance = 0;

			Set<String> keys = imageCache.keySet();
			for (String key : keys) {
				int page = 0;
				try {
					int imgId = Integer.parseInt(key.replace("img", ""));
					page = imgId / PIX_PER_PAGE;
				} catch (Exception ex) {
				}
				if (Math.abs(page - currentPage) > maxPageDistance) {
					maxPageDistance = Math.abs(page - currentPage);
					distantPage = page;
				}
			}

			// If every entry is on the current page, the fallback target is two pages back, or two
			// pages ahead near the start; that page may hold no entries, in which case nothing is
			// removed.
			if (distantPage < 0)
				distantPage = currentPage - 2;
			if (distantPage < 0)
				distantPage = currentPage + 2;

			ArrayList<String> imageRemoveIdx = new ArrayList<String>();
			for (String key : keys) {
				try {
					int imgId = Integer.parseInt(key.replace("img", ""));
					int page = imgId / PIX_PER_PAGE;
					if (page == distantPage) {
						imageRemoveIdx.add(key);
					}
				} catch (Exception ex) {
				}
			}

			for (String i : imageRemoveIdx) {
				imageCache.remove(i);

				try {
					int position = Integer.parseInt(i.replace("img", ""));
					if (position < listings.size()) {
						ImageItem iImage = listings.get(position);
						if (iImage != null) {
							iImage.adFinishedLoading_ThumbnailBitmap = false;
							iImage.adFinishedLoading_OriginalBitmap = false;
							iImage.adLoading_OriginalBitmap = false;
							iImage.adLoading_ThumbnailBitmap = false;
						}
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Refreshes the six slots of the current page. Slots past the end are hidden once no more
	 * results will come. A cached bitmap is shown with its spinner hidden. Otherwise the image is
	 * cleared and the spinner shows unless the download failed. It touches views, so callers run
	 * it on the UI thread.
	 */
	private void resetViewPage() {
        for (int i = 0; i < PIX_PER_PAGE; i++) {
			final int baseId = 1000 + currentPage * 3 * PIX_PER_PAGE + i * 3;
			RelativeLayout imageLayout = (RelativeLayout) findViewById(baseId + 1);
			if (imageLayout != null) {
				if (nextUrlDownloadFailed && 
						currentPage * PIX_PER_PAGE + i >= listings.size()) {
					imageLayout.setVisibility(View.INVISIBLE);
				} else {
					imageLayout.setVisibility(View.VISIBLE);
				}
				ImageView imgView = (ImageView) findViewById(baseId + 2);
				ProgressBar progressBar = (ProgressBar) findViewById(baseId + 0);
				if (imgView != null) {
					String imgKey = "img" + Integer.toString(currentPage
							* PIX_PER_PAGE + i);
					synchronized (imageCache) {
						if (imageCache.containsKey(imgKey)
								&& sessionId == Globals.sessionId) {
							Bitmap b = imageCache.get(imgKey);
							imgView.setImageBitmap(b);
							progressBar.setVisibility(View.INVISIBLE);
						} else {
							imgView.setImageDrawable(null);
							if (!failedImageDownload.contains(imgKey)) {
								progressBar.setVisibility(View.VISIBLE);
							} else {
								progressBar.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Clears the loading flags of every cached and every failed item before emptying both
	 * collections, so the daemon downloads those items again.
	 */
	public void resetImageCache() {
		synchronized (imageCache) {
			for (String i : imageCache.keySet()) {
				try {
					int position = Integer.parseInt(i.replace("img", ""));
					if (position < listings.size()) {
						ImageItem iImage = listings.get(position);
						if (iImage != null) {
							iImage.adFinishedLoading_ThumbnailBitmap = false;
							iImage.adFinishedLoading_OriginalBitmap = false;
							iImage.adLoading_OriginalBitmap = false;
							iImage.adLoading_ThumbnailBitmap = false;
						}
					}
				} catch (Exception ex) {
				}
			}
			
			imageCache.clear();
			System.gc();
		}
		
		synchronized (failedImageDownload) {
			for (String i : failedImageDownload) {
				try {
					int position = Integer.parseInt(i.replace("img", ""));
					if (position < listings.size()) {
						ImageItem iImage = listings.get(position);
						if (iImage != null) {
							iImage.adFinishedLoading_ThumbnailBitmap = false;
							iImage.adFinishedLoading_OriginalBitmap = false;
							iImage.adLoading_OriginalBitmap = false;
							iImage.adLoading_ThumbnailBitmap = false;
						}
					}
				} catch (Exception ex) {
				}
			}
			
			failedImageDownload.clear();
		}

	}

	/**
	 * cancel(true) may interrupt a running download. Each task is removed here, so its later
	 * removal in onPostExecute finds nothing.
	 */
	public void stopBackgroundTasks() {
		while (bgTasks.size() > 0) {
			AsyncTask<?, ?, ?> bgTask = bgTasks.get(0);
			if (bgTask != null) {
				bgTask.cancel(true);
				bgTasks.remove(bgTask);
			}
		}
	}

	// Thread that controls loading of data
	public class DataLoadingDaemon implements Runnable {
		@SuppressLint("NewApi")
		public void run() {
			while (!dataLoadingShouldStop) {
				int sleepTime = 1000;

				if (!dataLoadingShouldPause && sessionId == Globals.sessionId
						&& viewPager != null && listings.size() > 0) {
					sleepTime = 250;
					// Converts the current page into an inclusive range of listing indexes,
					// clamped to the last existing item.
					int firstId = currentPage * PIX_PER_PAGE; // The index, not the id
					int lastId = firstId + PIX_PER_PAGE - 1;
					if (lastId >= listings.size())
						lastId = listings.size() - 1;

					if (firstId <= lastId && readyToProcessImages) {
						// Perform background image download if needed
						
						// Priority one: Thumbnails
						for (int count = firstId; count <= lastId; count++) {
							if (!listings.get(count).adLoading_ThumbnailBitmap
									&& !listings.get(count).adFinishedLoading_ThumbnailBitmap) {
								// The cap is checked before each start, so a pass may leave some
								// slots for later passes.
								if (imageDownloadCount.get() < MAX_CONCURRENT_IMAGE_DOWNLOADS) {
									listings.get(count).adLoading_ThumbnailBitmap = true;
									imageDownloadCount.incrementAndGet();

									final int j = count;

									runOnUiThread(new Runnable() {
										public void run() {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												bgTasks.add(new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, j));
											} else {
												bgTasks.add(new ImageDownloadTask().execute(j));
											}
										}
									});
								}
							}
						}
						
						sleepTime = 100;

						// Priority two: Original images
						if (listings.get(firstId).adFinishedLoading_ThumbnailBitmap
								&& !listings.get(firstId).adLoading_OriginalBitmap
								&& !listings.get(firstId).adFinishedLoading_OriginalBitmap) {
							if (imageDownloadCount.get() < MAX_CONCURRENT_IMAGE_DOWNLOADS) {
								listings.get(firstId).adLoading_OriginalBitmap = true;
								imageDownloadCount.incrementAndGet();
								
								// Encoded as negative to request the original image; see
								// loadPhoto.
								final int j = -1 - firstId;
								
								runOnUiThread(new Runnable() {
									public void run() {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											bgTasks.add(new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, j));
										} else {
											bgTasks.add(new ImageDownloadTask().execute(j));
										}
									}
								});

							}
						}

					}

					// Wait until the first and last thumbnail layouts span
					// roughly the new display width
					if (!readyToProcessImages) {
						int imgLayoutFirstAndLastWidth = 0;
						// The step of PIX_PER_PAGE - 1 visits only the first and last slots (i = 0
						// and 5). With displayW 1080, widths of 540 + 540 fall within 20% and
						// release the gate.
						for (int i = 0; i < PIX_PER_PAGE; i += PIX_PER_PAGE - 1) {
							int baseId = 1000 + currentPage * 3 * PIX_PER_PAGE
									+ i * 3;
							RelativeLayout imageLayout = (RelativeLayout) findViewById(baseId + 1);
							imgLayoutFirstAndLastWidth += imageLayout.getWidth();
						}

						if (Math.abs(imgLayoutFirstAndLastWidth - displayW) < 0.2 * displayW)
							readyToProcessImages = true;
					}
				}

				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	private class ImageSearchTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(Void... dummy) {
			return fetchResults(Globals.currentQueryString);
		}

		@Override
		public void onPostExecute(String results) {
			runOnUiThread(new Runnable() {
				public void run() {
					bgTasks.remove(ImageSearchTask.this);
				}
			});
			// A result that arrives after a session change is discarded and in-flight work is
			// reset instead.
			if (sessionId == Globals.sessionId) {
				parseResults(results);
				// Dialog 2 appears only when nothing was ever found and no more results are
				// expected.
				if (listings.size() == 0 && nextUrlDownloadFailed && !Results.this.isFinishing()) {
					showDialog(2);
				}
				performingNextUrlSearch = false;

				if (sessionId == Globals.sessionId) {
					viewPageAdapter.notifyDataSetChanged();
				}
			} else {
				resetSession(0);
			}
		}
	}

	private class ImageDownloadTask extends AsyncTask<Integer, Void, Void> {
		@Override
		public Void doInBackground(Integer... params) {
			// May be negative for an original-image request, which always passes the size check.
			int i_listing = params[0];

			if (!isCancelled()) {
				if (sessionId == Globals.sessionId
						&& i_listing < listings.size()) {
					loadPhoto(i_listing);
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					bgTasks.remove(ImageDownloadTask.this);
				}
			});
			// Kept from going below zero, because resetSession zeroes the count while cancelled
			// tasks can still finish; the decrement is undone atomically, so no concurrent
			// increment from the daemon thread is lost.
			if (imageDownloadCount.decrementAndGet() < 0)
				imageDownloadCount.incrementAndGet();

			// Shows the new bitmap or the failure state if the user is still on this session.
			if (sessionId == Globals.sessionId) {
				resetViewPage();
			}
		}

	}
    
	/**
	 * A {@link PagerAdapter} that builds a page of thumbnails for each
	 * position.
	 */
	private class ViewPageAdapter extends PagerAdapter {
		/**
		 * Rounds the page count up, and always reports at least one page: 13 listings give 12 / 6
		 * + 1 = 3, and 0 give (-1) / 6 + 1 = 1.
		 */
		public int getCount() {
			int nPages = (listings.size() - 1) / PIX_PER_PAGE + 1;
			return nPages;
		}

		/**
		 * The page is attached to the pager before it is built, because buildThePage finds the
		 * slot holders through the activity's view tree.
		 */
		public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View page = inflater.inflate(R.layout.page, null);

			collection.addView(page, 0);

			buildThePage(page, position);

			return page;
		}

		/**
		 * For each of the six slots, looks up the holder "thumbnailHolder1" to "thumbnailHolder6"
		 * by reflecting on R.id, then adds a framed layout (base+1), an ImageView (base+2) and a
		 * bottom-aligned indeterminate progress bar (base+0). The ids use this page's position, so
		 * loadPhoto and resetViewPage can find the views.
		 */
		private void buildThePage(View page, int position) {
			for (int i = 0; i < PIX_PER_PAGE; i++) {
				// Insert thumbnail holder for imageLayout to our view

				// Background for frame of thumbnail
				RelativeLayout thumbnailHolder = null;
				String thumbnailHolderName = "thumbnailHolder" + (i + 1);
				try {
					Field field = R.id.class.getField(thumbnailHolderName);
					int thumbnailHolderId = field.getInt(null);
					thumbnailHolder = (RelativeLayout) findViewById(thumbnailHolderId);
				} catch (Exception ex) {
				}

				// Only fill holders that exist in the layout
				if (thumbnailHolder != null) {
					final int baseId = 1000 + position * 3 * PIX_PER_PAGE + i * 3;

					RelativeLayout imageLayout = new RelativeLayout(ctx);
					imageLayout.setPadding(pad1, pad1, pad1, pad1);
					imageLayout.setId(baseId + 1);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					thumbnailHolder.addView(imageLayout, lp);

					RelativeLayout imageLayoutBackground = new RelativeLayout(
							ctx);
					imageLayoutBackground.setPadding(0, 0, 0, 0);
					imageLayoutBackground
							.setBackgroundResource(R.drawable.res_photo_frame);
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					imageLayout.addView(imageLayoutBackground, lp2);

					ImageView imageView = new ImageView(ctx);
					imageView.setId(baseId + 2);
					imageView.setPadding(0, 0, 0, 0);
					RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					lp3.setMargins(pad5, pad5, pad6, pad6);
					imageLayout.addView(imageView, lp3);
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Passes the image view's id, which thumbnailClick maps back to a
							// listing index.
							thumbnailClick(v, v.getId());
						}
					});

					ProgressBar progressBar = new ProgressBar(ctx, null,
							android.R.attr.progressBarStyleHorizontal);
					progressBar.setId(baseId + 0);
					progressBar.setIndeterminate(true);
					progressBar.setPadding(pad5, pad5, pad5, pad5);
					RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					imageLayout.addView(progressBar, lp4);

				}
			}
		}

		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		public boolean isViewFromObject(View view, Object object) {
			// Each page view serves as its own key object.
			return view == object;
		}

		public void finishUpdate(ViewGroup arg0) {
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(ViewGroup arg0) {
		}
	}

	/**
	 * Reverses the id scheme: image id 1026 gives baseId 1024 and index (1024 - 1000) / 3 = 8.
	 * Only a cached thumbnail opens the Zoomable screen. It is written as a quality-90 JPEG to
	 * "_temp.jpg" in the image storage directory, and that path goes into the intent.
	 */
	private void thumbnailClick(View v, int id) {
		int baseId = id - 2;
		int i_listing = (baseId - 1000) / 3;

		if (i_listing < listings.size()) {
			final ImageItem iItem = listings.get(i_listing);
			if (iItem.thumbnailURL.length() > 0) {
				Intent intent = new Intent(this, Zoomable.class);
				intent.putExtra("thumbnailUrl", iItem.thumbnailURL);
				intent.putExtra("originalImageURL", iItem.originalImageURL);
				intent.putExtra("originalPageURL", iItem.originalPageURL);
				intent.putExtra("origW", iItem.origW);
				intent.putExtra("origH", iItem.origH);
				// If the thumbnail is cached, give the intent the filepath
				// of a temporary copy of it
				String imgKey = "img" + i_listing;

				synchronized (imageCache) {
					if (imageCache.containsKey(imgKey)
							&& sessionId == Globals.sessionId) {
						File IMG_DIR = Globals.getImageStorageDirectory(this);
						File tempImgFile = new File(IMG_DIR, "_temp.jpg");
						FileOutputStream out = null;
						try {
							if (!tempImgFile.exists())
								tempImgFile.createNewFile();
							out = new FileOutputStream(
									tempImgFile);

							Bitmap b = imageCache.get(imgKey);
							b.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.flush();
							out.close();
						} catch (Exception ex) {
						} finally {
							Globals.closeStream(out);
						}
						intent.putExtra("tempImageFile",
								tempImgFile.getAbsolutePath());

						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

					}
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	// Alert dialog
	protected Dialog onCreateDialog(int id) {
		// Only id 2, the zero-results dialog, is built; other ids return null.
		Dialog dialog;

		switch (id) {
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Zero results")
					.setMessage(
							"Sorry. Either there were no matches, your filters are too strict, or your internet connection is inactive...")
					.setCancelable(false)
					.setPositiveButton("Back",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									removeDialog(id);
									finishActivity();
								}
							})
					.setNegativeButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									removeDialog(id);
									// Retry clears listings as well, so the new search starts from
									// an empty grid.
									resetSession(1);
									imageSearch();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through finishActivity so the session is reset before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Resumes the daemon's download passes and refreshes the pager.
		dataLoadingShouldPause = false;

		if (viewPager != null && viewPageAdapter != null) {
			viewPageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Ends the daemon loop after its current sleep; resetSession then cancels outstanding
		// tasks and clears the cache.
		dataLoadingShouldStop = true;

		if (requestedAdView) {
			adView.destroy();
		}
		resetSession(0);

		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Makes the daemon sleep without downloading until onResume.
		dataLoadingShouldPause = true;
	}
}
