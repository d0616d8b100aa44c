// Stand-in for the Google AdMob SDK (not served by any registry): it shows no ad and makes no request.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	// No ad is served here.
	public void loadAd(AdRequest request) {
		// This reports the failure at once, on the caller's thread; the SDK loads in the
		// background and calls back later.
		if (listener != null) listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	public void destroy() {
	}
}
