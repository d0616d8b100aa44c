/*
 * Full-screen image viewer: it first paints a thumbnail passed in a temporary file, then downloads
 * the full image on a background task. The download is written to a fixed-name file and decoded
 * into a downsampled bitmap kept in imageCache, which is posted to the view on the UI thread. The
 * flag finishedDownloadingOriginalImage gates the wallpaper and save actions; until it is set they
 * show the wait dialog. Saving copies the downloaded file into the storage directory for the media
 * scanner, and setting the wallpaper crops imageCache to the wallpaper's aspect ratio. Favorites
 * live in the shared Globals.favorites map, and ad holders are revealed no sooner than two seconds
 * after onCreate.
 */
package image.pro;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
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
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;

/**
 * Implements AdListener so the AdMob view built in insertAdMob reports to onReceiveAd and the
 * other callbacks below.
 */
public class Zoomable extends SherlockActivity implements AdListener {

	/**
	 * Ad placement sizes in dp, given as width and height pairs. onCreate picks the widest pair
	 * that canFit the screen, and the Millennial Media listener converts the chosen pair to
	 * pixels.
	 */
	private static final int IAB_LEADERBOARD_HEIGHT=90;
	private static final int IAB_LEADERBOARD_WIDTH =728;
    
	private static final int BANNER_AD_HEIGHT=50;
    private static final int BANNER_AD_WIDTH=320;
    
    private static final int MED_BANNER_HEIGHT=60;
    private static final int MED_BANNER_WIDTH=480;

	 	
	/**
	 * Filled from the launching intent's extras in onCreate. A missing string becomes empty, and
	 * an empty originalImageURL falls back to the thumbnail URL.
	 */
	String thumbnailURL = "";
	String originalImageURL = "";
	String originalPageURL = "";
	String originalImageName ="";
	int origW = 0;
	int origH = 0;

	TouchImageView touchImageView = null; // DRAWS THE IMAGE
	ProgressBar progressBar = null;

	/**
	 * Set on the download thread once the scaled bitmap has been created. The wallpaper and
	 * download buttons check it, and so does the close button before deleting the file.
	 */
	private boolean finishedDownloadingOriginalImage = false;

	/**
	 * IMG_DIR comes from Globals in onCreate. IMG_FILE is assigned only inside loadPhoto, so it
	 * stays null until a download has begun writing.
	 */
	private File IMG_DIR = null;
	private File IMG_FILE = null;
	private boolean isInFavorites = false;

	private Toast xToast = null;

	private WallpaperManager wallpaperManager = null;
	private Display display = null;

	/**
	 * Target wallpaper size in pixels, refreshed by setDesiredWallpaperDimensions. After each
	 * refresh both values are at least 1, so the aspect-ratio division in setWallpaper has a
	 * nonzero divisor.
	 */
	private int wallpaperW = 1;
	private int wallpaperH = 1;
	private int displayW = 0;
	private int displayH = 0;
	
	/**
	 * Set only by insertAdMob. onDestroy reads it to know whether adView exists and must be
	 * destroyed.
	 */
	private boolean requestedAdView = false;

	private AdView adView;
	
	/**
	 * Downsampled full image: written by loadPhoto, shown by the view, cropped by setWallpaper and
	 * recycled in onDestroy.
	 */
	private Bitmap imageCache = null; // BITMAP CACHE		
	long timeMilli = 0;
	
	/**
	 * Starts as the 320 by 50 banner. onCreate may raise it before the ad request completes, and
	 * the listener reads it at that point.
	 */
	int placementWidth = BANNER_AD_WIDTH;
    int placementHeight = BANNER_AD_HEIGHT;	

	/** Called when the activity is first created. */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.zoomable);
		
		
		wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
		display = getWindowManager().getDefaultDisplay();
		setDesiredWallpaperDimensions();
				
		// SAVE THE IMAGE VALUES
		Bundle extras = getIntent().getExtras(); 
		// Without extras there are no URLs to show, so the activity closes at once.
		if (extras == null) {finish(); return;}
		thumbnailURL = (extras.getString("thumbnailUrl") != null)?extras.getString("thumbnailUrl"):"";
		if (thumbnailURL.length() == 0) {finish();}
		originalImageURL = (extras.getString("originalImageURL") != null)?extras.getString("originalImageURL"):"";
		// When no full-size URL is given, the thumbnail URL is the one downloaded as the full
		// image.
		if (originalImageURL.length() == 0) {originalImageURL = thumbnailURL;}
		originalPageURL = (extras.getString("originalPageURL") != null)?extras.getString("originalPageURL"):"";
		// getInt yields 0 for a missing key, so a missing size stays 0 and the dimensions are left
		// out of the subtitle.
		origW = extras.getInt("origW");
		origH = extras.getInt("origH");
		
		// GET THE WANTED COMPONENTS
		touchImageView = (TouchImageView) findViewById(R.id.touchImageView);
		
		// DISPLAY THE THUMBNAIL SAVED TO A TEMP FILE				
		String tempImgFilePath = "";
		if (getIntent().hasExtra("tempImageFile")) {  // if given a temporary file from invoker activity
			tempImgFilePath = extras.getString("tempImageFile");
		}
		// The thumbnail file is read whole into memory, decoded and painted, so something shows
		// while the full image downloads. It is deleted afterwards whether or not decoding
		// succeeded.
		if (tempImgFilePath.length() > 0) {
			File tempImgFile = new File(tempImgFilePath);
			if (tempImgFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(tempImgFile);
					BufferedInputStream in = new BufferedInputStream(fis);
		            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		            BufferedOutputStream out = new BufferedOutputStream(dataStream, 4096);
		            Globals.copy(in, out);
		            out.flush();
		            Globals.closeStream(fis);
		            byte[] data = dataStream.toByteArray();
		            //DRAW IMAGE
		            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		            touchImageView.setImageBitmap(b);		            
				} catch (Exception ex) {
					// ignore
				}
				tempImgFile.delete();			
			}
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Cochin-LT-Bold-Italic.ttf"); // font from assets
		((TextView) findViewById(R.id.title)).setTypeface(tf, Typeface.ITALIC);
		((TextView) findViewById(R.id.subTitle)).setTypeface(tf, Typeface.ITALIC);
		((Button) findViewById(R.id.infoButton)).setTypeface(tf, Typeface.ITALIC);
				
				
		semiTransparentBottomBar();
		defineButtons();		
		
		displayImageNameDimensions();
		
		// The key is the full image URL, the same key toggleFavorites uses, so the heart or minus
		// button shown matches the stored state.
		isInFavorites = Globals.favorites.containsKey(originalImageURL);
		
		adjustFavoritesButton();

		// Example: at density 1.5 the 728 dp leaderboard needs a screen at least 1092 px wide.
		// Failing that, 480 dp needs 720 px; otherwise the 320 by 50 default stays.
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;			
		} else if (canFit(MED_BANNER_WIDTH)) {
			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;			
		}
		
		insertMMedia();  // prepare ads to be requested at appropriate time
		
		//prep storage
		IMG_DIR = Globals.getImageStorageDirectory(this);
		timeMilli = System.currentTimeMillis(); // we record current time to be used later in the delay code
		downloadOriginalImage(originalImageURL);  // async download and paint on the screen
	}
			
	/**
	 * Takes the text after the last slash of the full image URL as the file name. That name is
	 * used for the gallery copy and supplies the download's extension. A URL ending in a slash
	 * yields an empty last piece, which becomes image.png.
	 */
	private void displayImageNameDimensions() {
		//DISPLAY THE IMAGE NAME AND DIMENSIONS
		String[] c  = originalImageURL.split("/", -1);
		if (c.length > 0) {
			originalImageName = c[c.length -1];
		}
    	if (originalImageName.length() == 0) {originalImageName = "image.png";}
    	
    	String subTitle = originalImageName;
    	// A name over 30 characters keeps its first 24 and last 5 characters around an ellipsis,
    	// so a 40-character name shows as 32 characters.
    	if (subTitle.length() > 30) {
    		String suffix = subTitle.substring(subTitle.length()-5);
    		subTitle = subTitle.substring(0, 24);
    		subTitle = subTitle+"..."+suffix;
    	}
    	// Dimensions from the extras are appended only when both are positive.
    	if ((origH > 0) && (origW > 0)) {
    		subTitle +=  " ~ " + origW + " x " + origH;
    	}
    	TextView st = (TextView) findViewById(R.id.subTitle);    	
    	if (st != null) {
    		st.setText(subTitle);
    	}
	}
	
	/**
	 * Attaches every button's listener. The wallpaper and download buttons defer to
	 * notReadyMessage until the download has finished; info, share and both favorites buttons act
	 * at once.
	 */
	private void defineButtons() {
		// Close button
        final View xButton = findViewById(R.id.xButton);
        xButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		// The finished flag guarantees IMG_FILE was assigned before exists is called
            		// on it.
            		if (finishedDownloadingOriginalImage && IMG_FILE.exists()) {
            			IMG_FILE.delete();
            		}
            		finish();
            }
		});
        
    	final View setWallpaperButton = findViewById(R.id.setWallpaperButton);
    	setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (finishedDownloadingOriginalImage) {
            		// Dialog 3 asks for confirmation and then calls setWallpaper. The ids here
            		// match the cases in onCreateDialog.
            		showDialog(3);
            	} else {
            		notReadyMessage();
            	}
            }
		});
        
    	final View downloadButton = findViewById(R.id.downloadButton);
    	downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (finishedDownloadingOriginalImage) {
            		// copyImageFile returns null when no file was produced, so only an existing
            		// file reaches the media scanner.
            		File imageFileName = copyImageFile();
            		if (imageFileName != null) {
            			galleryAddPic(imageFileName);
            		}
            	} else {
            		notReadyMessage();
            	}
            }
		});

    	final View infoButton = findViewById(R.id.infoButton);
    	infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(2);
            }
		});
    	
    	// The heart and minus buttons run the same toggle, and adjustFavoritesButton keeps only
    	// one of them visible.
    	final View heartButton = findViewById(R.id.heartButton);
    	heartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	toggleFavorites();
            }
		});
       	
    	final View minusButton = findViewById(R.id.minusButton);
    	minusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	toggleFavorites();
            }
		});
    	
    	final View shareButton = findViewById(R.id.shareButton);
    	shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(4); // share through email or SMS
            }
		});
    	
	}
		
	/**
	 * Dialog 1 asks the user to wait for the download.
	 */
	private void notReadyMessage() {
		showDialog(1);
		return;
	}
	
	/**
	 * Cuts a centred region matching the wallpaper's aspect ratio out of imageCache, scales it to
	 * the wallpaper size and hands it to WallpaperManager. Every exception is swallowed, and
	 * nothing happens while imageCache is null.
	 */
	private void setWallpaper() {
		boolean shouldRecycleBackgroundBitmap = true;
		Bitmap backgroundBitmap = null;
		Bitmap imageCache = this.imageCache;
		int width = 0;
		int height = 0;
		float aspect_ratio = 0;
		int cutoutX = 0;
		int cutoutY = 0;
		int cutoutWidth = 0;
		int cutoutHeight = 0;
		try {
			if (imageCache != null) {
				width = imageCache.getWidth();
				height = imageCache.getHeight();
				if ((width > 0) && (height > 0)) {
					aspect_ratio = (float)width/(float)height;
					cutoutX = 0;
					cutoutY = 0;
					cutoutWidth = width;
					cutoutHeight = height;
					// Example: a 2000 by 1000 image (ratio 2.0) with a 960 by 800 wallpaper (ratio
					// 1.2) is wider than the target. So cutoutWidth = 1000 * 1.2 + 0.5, truncated
					// to 1200, and cutoutX = 400.
					final float WALLPAPER_ASPECT_RATIO = (float)wallpaperW/(float)wallpaperH;
					if (aspect_ratio > WALLPAPER_ASPECT_RATIO) {
					    cutoutWidth = (int)(((float)height * WALLPAPER_ASPECT_RATIO) + 0.5F);
					    if (cutoutWidth > width) {cutoutWidth = width;};
					    if (cutoutWidth < 1) {cutoutWidth = 1;};
						cutoutX = (width - cutoutWidth)/2;
						if ((cutoutX + cutoutWidth) > width) {cutoutX--;}
						if (cutoutX < 0) {cutoutX = 0;}
					} else {
						cutoutHeight = (int)(((float)width / WALLPAPER_ASPECT_RATIO) + 0.5F);
						if (cutoutHeight > height) {cutoutHeight = height;};
					    if (cutoutHeight < 1) {cutoutHeight = 1;};						
						cutoutY = (height - cutoutHeight)/2;
						if ((cutoutY + cutoutHeight) > height) {cutoutY--;}
						if (cutoutY < 0) {cutoutY = 0;}
					}
					Matrix matrix = new Matrix();
					// Continuing the example, 960/1200 and 800/1000 both give 0.8, so the 1200 by
					// 1000 crop becomes exactly 960 by 800. Each axis is scaled on its own.
					matrix.postScale(((float)wallpaperW/cutoutWidth), ((float)wallpaperH)/cutoutHeight);
					backgroundBitmap = Bitmap.createBitmap(imageCache, cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true);
	            	// createBitmap can return the source bitmap itself. Recycling it then would
	            	// destroy imageCache, which the view is still drawing.
	            	if (imageCache == backgroundBitmap) {
	            		shouldRecycleBackgroundBitmap = false;
	            	}
	                try {									
						wallpaperManager.setBitmap(backgroundBitmap);
					} catch (Exception ex) {
						// ignore
					}
	                if (shouldRecycleBackgroundBitmap) {
	                	backgroundBitmap.recycle();
	                }
				}
			}
		} catch (Exception ex) {
			// ignore
		}
	}
	
	/**
	 * Returns null when the gallery copy does not exist afterwards. An existing file with the same
	 * name is overwritten, and a copy that fails partway is deleted.
	 */
	private File copyImageFile() {
		// Copies the downloaded IMG_FILE in 1 KB chunks into IMG_DIR under the name taken from the
		// URL. If IMG_FILE is null or missing, nothing is written, and the result depends only on
		// whether a file of that name already existed.
		File galleryPictureName = new File(IMG_DIR, originalImageName);
		if (IMG_FILE != null) {
			if (IMG_FILE.exists()) {
				InputStream is = null;
		    	OutputStream os = null;
		    	try {
		    		is = new FileInputStream(IMG_FILE);
		    		os = new FileOutputStream(galleryPictureName);
		    		byte[] buffer = new byte[1024]; 
		    		int length;
		    		while ((length = is.read(buffer)) > 0) {
		    			os.write(buffer, 0, length);
		    		}
		    	} catch (Exception ex) {
		    		// os is set only after the target was opened, so the partial file is deleted
		    		// only when this call created it.
		    		if (os != null) {
		    			galleryPictureName.delete();
		    		}
		    	} finally {
		    		try {
		    			is.close();
		    			os.close();
		    		} catch (Exception ex2) {
		    			// ignore
		    		}
		    	}
			}
		}
		if (!galleryPictureName.exists()) {
			galleryPictureName = null;
		}
		return galleryPictureName;
	}
	
	private void galleryAddPic(File imageFileName) {
		if (IMG_DIR != null) {
			// Add the picture to the gallery so we don't need to manually refresh anything. It will show up immediately
			MediaScannerConnection.scanFile(this, 
		            new String[] { imageFileName.toString() }, null,
		            new MediaScannerConnection.OnScanCompletedListener() {
		        public void onScanCompleted(String path, Uri uri) {
		        }
		    });
			Context context = getBaseContext();
			// Any earlier toast is cancelled first, so the new message replaces it rather than
			// queuing behind it.
			if (xToast != null) {
				xToast.cancel();
			}
			xToast = Toast.makeText(context, "Image saved in Gallery as:\n" + originalImageName, Toast.LENGTH_LONG);
			xToast.show();
		}
	}
	
	/**
	 * A zero-length animation from 0.5 to 0.5 alpha, kept after it ends, leaves the bottom bar
	 * background at half opacity without touching its layout.
	 */
	private void semiTransparentBottomBar() {
		AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
		alpha.setDuration(0); // Make animation instant
		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		RelativeLayout b = (RelativeLayout) findViewById(R.id.bottomBarBg);
		b.startAnimation(alpha);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);    
	    setDesiredWallpaperDimensions();
	    touchImageView.requestLayout();
	    RelativeLayout adMobView = (RelativeLayout) findViewById(R.id.adMobView);
	    if (adMobView != null) {adMobView.requestLayout();}	    
	}
	
	
	/**
	 * Fallback chain: the wallpaper manager's desired minimum size, else the current display size,
	 * else 320 by 480.
	 */
	private void setDesiredWallpaperDimensions() {
		wallpaperW = wallpaperManager.getDesiredMinimumWidth();
		wallpaperH = wallpaperManager.getDesiredMinimumHeight();
		displayW = display.getWidth();
		displayH = display.getHeight();
		if ((wallpaperW < 1) || (wallpaperH < 1)) {
			wallpaperW = displayW;
			wallpaperH = displayH;
		}
		if ((wallpaperW < 1) || (wallpaperH < 1)) {
			wallpaperW = 320;
			wallpaperH = 480;
		}
	}
	
	/**
	 * Builds a smart banner, registers this activity as its listener and adds it to the adMobView
	 * container. The flag is set before loadAd, so onDestroy releases the view even if the load
	 * never completes.
	 */
	private void insertAdMob() {
		RelativeLayout adMobView = (RelativeLayout) findViewById(R.id.adMobView);
		adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_AD_UNIT_ID");
		adView.setAdListener(this);
		adMobView.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		requestedAdView = true;
		adView.loadAd(new AdRequest());
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}


	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	/**
	 * Holds the ad holder back until two seconds after timeMilli. An ad received 500 ms in waits
	 * another 1500 ms. Anything after 2000 ms, or a negative gap if the clock moved back, is
	 * revealed at once.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		long deltaMilli = System.currentTimeMillis() - timeMilli;
		long delay;
		if ((deltaMilli >= 0) && (deltaMilli <= 2000)) {
			delay = 2000 - deltaMilli;
		} else {
			delay = 0;
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	        public void run() {
	        	revealAdViewsHolder();
	        }
	    }, delay);
	}
	
	/**
	 * Takes the ad view from the layout, picks a placement id by package name and starts a
	 * request. On success the listener sizes the view and reveals the holder, using the same
	 * two-second rule as onReceiveAd.
	 */
	private void insertMMedia() {
	
		// add the MMedia ad:
		// Retrieve the ad view created in the layout
	    MMAdView adView = (MMAdView)findViewById(R.id.adMMView);
	    
    	if (getPackageName().equals("imagepro.hdtattoodesignspro")) {
    		adView.setApid("YOUR_MM_APID_PRO");
    	} else {
    		adView.setApid("YOUR_MM_APID");
    	} 

	    // Create the request
	    MMRequest request = new MMRequest();
	    // Attach the request to the ad view
	    adView.setMMRequest(request);

	    // Set listener to handle ad events
	    adView.setListener(new RequestListener.RequestListenerImpl() {
            @Override
	        public void requestCompleted(MMAd mmAd){
				// The dp placement size is set on the view and also converted to pixels for its
				// layout params. For example, 320 by 50 dp at density 2 becomes 640 by 100 px.
				MMAdView adView = (MMAdView)findViewById(R.id.adMMView);
				//set the adView accordingly
		    	adView.setWidth(placementWidth);
		    	adView.setHeight(placementHeight);
		    	int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
		    	int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
		    	RelativeLayout.LayoutParams mmLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		    	adView.setLayoutParams(mmLayoutParams);
		    	adView.requestLayout();
		    	long deltaMilli = System.currentTimeMillis() - timeMilli;
		    	long delay;
		    	if ((deltaMilli >= 0) && (deltaMilli <= 2000)) {
		    		delay = 2000 - deltaMilli;
		    	} else {
		    		delay = 0;
		    	}
		    	Handler handler = new Handler();
		    	handler.postDelayed(new Runnable() {
		    		public void run() {
		    			revealAdViewsHolder();
		    		}
		    	}, delay);
	        }
	        @Override
	        public void requestFailed(MMAd mmAd, MMException e){
	        }
	    });
	    // Start retrieving the ad
	    adView.getAd();			
	}	
	
	/**
	 * Converts the width from dp to pixels at the current density and compares the result with the
	 * screen width in pixels.
	 */
	protected boolean canFit(int adWidth) {
    	int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
    	DisplayMetrics dm = getResources().getDisplayMetrics();
        return (dm.widthPixels >= adWidthPx);
    }

	/**
	 * Replaces the holder's layout params with wrap-content params, centred at the bottom of its
	 * parent.
	 */
	private void revealAdViewsHolder() {
	    RelativeLayout adViewsHolder = (RelativeLayout) findViewById(R.id.adViewsHolder);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    params.setMargins(0, 0, 0, 0);
	    adViewsHolder.setLayoutParams(params);
	    adViewsHolder.requestLayout();
	}
	
	/**
	 * Runs the download off the UI thread; loadPhoto posts the finished bitmap back to the UI
	 * thread itself.
	 */
	private void downloadOriginalImage(String url) {
		new ImageDownloadTask().execute(url);
	}
	
	private class ImageDownloadTask extends AsyncTask<String, Void, Void> { 
		 @Override
		 public Void doInBackground(String... params) {
			 // asynchronously load new images from server
			 loadPhoto(params[0]);
		     return null;
		 }
		 @Override
		 public void onPostExecute(Void result) { 
			 // nothing to do after the download
		 }
	 }
	
	/**
	 * Runs on the AsyncTask worker thread. It fetches the URL once, keeping the bytes in memory
	 * and in IMG_FILE, and decodes them to at most about twice the wallpaper's longer side. The
	 * result goes to imageCache and the view. An empty URL returns at once. Any failure is
	 * swallowed, leaving the thumbnail, the visible progress bar and a false finished flag.
	 */
	public void loadPhoto(String url) {
		if (url.length() == 0) {return;}
		InputStream input = null;
		OutputStream output = null;
		BufferedOutputStream fileOut = null;
		try {
    		URL url2 = new URL(url);
    		input = new BufferedInputStream(url2.openStream(), 4096);
    		//GET THE IMAGE AND STORE IT ALSO IN A FILE
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(dataStream, 4096);
            output = out;
    		try {
    			//SAVE IMAGE INTO FILE
    			String extension = "png";
    			// The extension is the text after the last dot of the image name. It defaults to
    			// png when the name has no dot or ends in one.
    			if (originalImageName.contains(".")) {
    	        	String[] c  = originalImageName.split("\\.", -1);
    	        	if (c.length > 0) {
    	        		extension = c[c.length -1];
    	        	}
    	        	if (extension.length() == 0) {extension = "png";}
    			}
            	// The file name is fixed apart from its extension, so each download overwrites the
            	// previous one of the same type. The close button deletes it, and copyImageFile reads
            	// it.
            	IMG_FILE  = new File(IMG_DIR, "_image."+extension);
            	if (!IMG_FILE.exists()) {
            		IMG_FILE.createNewFile();
            	}
            	FileOutputStream fileStream = new FileOutputStream(IMG_FILE);
            	fileOut = new BufferedOutputStream(fileStream);
	    		// Both outputs are handed to the copy: the in-memory buffer decoded below and the
	    		// file that copyImageFile later reads.
	    		Globals.copy(input, out, fileOut);
	    		out.flush();
	    		fileOut.flush();
	    		Globals.closeStream(fileOut);
	    		fileStream.flush();
	    		Globals.closeStream(fileStream);
	    		//DOWNLOAD WAS GOOD, NOW PUT IT INTO IMAGE VIEW FOR VISIBILITY
	            byte[] data = dataStream.toByteArray();
	            //BITMAP OPTIONS SCALING
	            int MAX_L = Math.max(wallpaperW, wallpaperH) * 2;
	            Bitmap b = null;
	            BitmapFactory.Options options = new BitmapFactory.Options();
        		// A bounds-only decode reads the image size without allocating pixels.
        		options.inJustDecodeBounds = true;
        		BitmapFactory.decodeByteArray(data, 0, data.length, options);
        		int scale = 1;
        		// The sample size doubles while halving once more would still leave both sides at
        		// least MAX_L. Example: a 960 by 800 wallpaper gives MAX_L = 1920. For an 8000 by
        		// 6000 image, scale stops at 2, because 6000/4 = 1500 is below 1920, so the image
        		// decodes at 4000 by 3000.
        		while ((options.outWidth/scale/2 >= MAX_L) && (options.outHeight/scale/2 >= MAX_L)) {
        			scale *= 2;
        		}
        		options = new BitmapFactory.Options();
                options.inSampleSize = scale;
    			options.inPurgeable = true;
    			b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    			data = null; // it would be good to free up some memory now
    			if (b != null) {
    				int width = b.getWidth();
    				int height = b.getHeight();
    				if ((width > 0) && (height > 0)) {
    					float originalImageDimensionScalingFactor = 1;
    					// The longer side is scaled to MAX_L only when both sides still exceed it.
    					// Continuing the example, 4000 by 3000 scales by 0.48 to 1920 by 1440. An
    					// image with one side at or below MAX_L keeps its decoded size.
    					if ((width > MAX_L) && (height > MAX_L)) {
    						originalImageDimensionScalingFactor = (float)MAX_L / (float)Math.max(width, height);
    					}
	    					boolean shouldRecycleBackgroundBitmap = true;
    						int scaledW = (int)((float)width * originalImageDimensionScalingFactor);
    						int scaledH = (int)((float)height * originalImageDimensionScalingFactor);
    						try {
								imageCache = Bitmap.createScaledBitmap(b, scaledW, scaledH, true);
			            		// createScaledBitmap can return the input bitmap itself. That
			            		// bitmap is now imageCache, so the finally block must not recycle
			            		// it.
			            		if (imageCache == b) {
			            			shouldRecycleBackgroundBitmap = false;
			            		}
								// View changes must happen on the UI thread, so the bitmap swap
								// and hiding the progress bar are posted there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// do UI work here
										touchImageView.setImageBitmap(imageCache);
										touchImageView.setMaxZoom(4f);
										progressBar.setVisibility(View.INVISIBLE);
									}
								});
								// This is reached only after imageCache was created, so
								// setWallpaper and copyImageFile have data once the flag is true.
								finishedDownloadingOriginalImage = true;
							} catch (Exception ex) {
								// ignore
							} finally {
								if (shouldRecycleBackgroundBitmap) {
									b.recycle();
								}
							}
    					}
    			}
    		} catch (Exception ex) {
    			//SOMETHING BAD HAPPENED, THIS IS BAD!
    			System.gc();
    		}
	    } catch (Exception ex) {
	    	//SOMETHING BAD HAPPENED, THIS IS BAD!
	    	System.gc();
	    } finally {
	    	// Closing in finally releases the connection and the file even when decoding failed.
	    	Globals.closeStream(input);
	        Globals.closeStream(output);
	        Globals.closeStream(fileOut);
	    }
    }	
	
	@Override
	protected void onResume() {
		super.onResume();
		return;
	}
	
	@Override
	protected void onDestroy() {
		// adView exists only when this flag is set. The cached bitmap is recycled and dropped so
		// its pixel memory is freed along with the activity.
		if (requestedAdView) {
			adView.destroy();
		}
		if (imageCache != null) {
			imageCache.recycle();
		}
		imageCache = null;
		System.gc();
		super.onDestroy();	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		// Dialog ids: 1 waits for the download, 2 shows the source page with a button to open it,
		// 3 confirms and sets the wallpaper, and 4 offers sharing. Any other id returns null.
		switch(id) {
		case 1:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Download in progress...");
			builder.setMessage("Please wait until the wallpaper download is complete.")
			       .setCancelable(false)
			       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                removeDialog(id);
			           }
			       });
			dialog = builder.create();
			break;
		case 2:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Image origin");
			builder.setMessage("Image found using Bing Image Search. Original location:\n"+originalPageURL)
			       .setCancelable(false)
			       .setPositiveButton("Original Page", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    // The stored page URL is opened with an ACTION_VIEW intent.
			        	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(originalPageURL));  
			                startActivity(browserIntent);
			                removeDialog(id);
			           }
			       })
			       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                removeDialog(id);
			           }
			       });
			dialog = builder.create();
			break;
		case 3:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("New wallpaper");
			builder.setMessage("Would you like to use this image as wallpaper?")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                setWallpaper();
			                removeDialog(id);
			           }
			       })
			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                removeDialog(id);
			           }
			       });
			dialog = builder.create();
			break;
		case 4:
		    final CharSequence[] items = {"Email", "Text"};			
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Share Wallpaper")
				.setItems(items, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int item) {
						// Item indexes follow the items array: 0 is Email and 1 is Text.
						if (item == 0) {
			    			email();
			    		}
						if (item == 1) {
			    			text();
			    		}
					}
				})
			       .setCancelable(false)
			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                removeDialog(id);
			           }
			       });
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
            // Returning true consumes the back key, so the default handling never finishes the
            // activity. The close button finishes it instead, after deleting the downloaded file.
            if (keyCode == KeyEvent.KEYCODE_BACK) { 
                    return true; 
            }
            return super.onKeyDown(keyCode, event); 
    }
	
	/**
	 * Adds or removes the current image in the shared favorites map and saves the map. It then
	 * reads the flag back from the map so the visible button matches what was stored.
	 */
	private void toggleFavorites() {
		if (Globals.favorites.containsKey(originalImageURL)) {
			Globals.favorites.remove(originalImageURL);
			SettingsGlobals.saveFavorites(this);
			if (xToast != null) {
				xToast.cancel();
			}
			xToast = Toast.makeText(this, "Removed from favorites", Toast.LENGTH_LONG);
			xToast.show();
		} else {
			long currentMilliSec = System.currentTimeMillis();
			// The record joins page URL, thumbnail URL, current time in ms, width and height, in
			// that order, with the shared separator. It is keyed by the full image URL, and a
			// missing size is stored as 0.
			String favoritesRecord = originalPageURL + Globals.favoritesSeparator + thumbnailURL + Globals.favoritesSeparator + Long.toString(currentMilliSec) + Globals.favoritesSeparator + Integer.toString(origW) + Globals.favoritesSeparator + Integer.toString(origH);
			Globals.favorites.put(originalImageURL, favoritesRecord);
			SettingsGlobals.saveFavorites(this);
			if (xToast != null) {
				xToast.cancel();
			}
			xToast = Toast.makeText(this, "Added to favorites", Toast.LENGTH_LONG);
			xToast.show();
		}
		isInFavorites = Globals.favorites.containsKey(originalImageURL);
		adjustFavoritesButton();
	}
	
	private void adjustFavoritesButton() {
		final Button heartButton = (Button) findViewById(R.id.heartButton);
		final Button minusButton = (Button) findViewById(R.id.minusButton);
		if (isInFavorites) {
			heartButton.setVisibility(View.GONE);
			minusButton.setVisibility(View.VISIBLE);
		} else {
			heartButton.setVisibility(View.VISIBLE);
			minusButton.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Opens an SMS composer with the image URL in the body. The signature is added only while the
	 * body is under 100 characters. The fixed text before the URL is 29 characters, so URLs
	 * shorter than 71 characters get the signature.
	 */
	public void text() {
		try {
			    String appUrl = getResources().getString(R.string.app_url);
			    String appName = getResources().getString(R.string.app_name);
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		        String smsBody = "\n\nTake a look at this image:\n" + originalImageURL;
		        String signatureLine = "\n\nFound using FREE Android \"" + appName + "\" app [ " + appUrl + " ]";
		        if (smsBody.length() < 100) {
		        	smsBody += signatureLine;
		        }
		        intent.putExtra("sms_body", smsBody); 
		        startActivity(intent);
		    } catch(Exception ex)  {
		        ex.printStackTrace();
		    }		
	}
	
	/**
	 * Uses the message/rfc822 type so the chooser offers mail apps. The intent carries an empty
	 * recipient, a fixed subject, and the image URL plus signature as the body.
	 */
	public void email() {
	    String appUrl = getResources().getString(R.string.app_url);
	    String appName = getResources().getString(R.string.app_name);
		String emailAddress = "";
		String subject = "Beautiful image";
		String msg = "\n\nTake a look at this image:\n" + originalImageURL;
    	msg += "\n\nFound using the FREE Android \"" + appName + "\" app [ " + appUrl + " ]";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);		        
		try {
		    startActivity(Intent.createChooser(emailIntent, "Send email..."));
		} catch (ActivityNotFoundException ex) {
			// When no app handles the intent, the shared toast is created if needed, then reused
			// to show a short notice.
			if (xToast == null) {
				xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			xToast.cancel();
			xToast.setText("Email not supported");
			xToast.show();	    		
		}
	}
}
