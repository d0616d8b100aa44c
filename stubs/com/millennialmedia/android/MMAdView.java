// Stand-in for the Millennial Media SDK (not served by any registry): it shows no ad and makes no request.
// A blank view that the layouts hold; getAd() reports the request as completed at once.
package com.millennialmedia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MMAdView extends View implements MMAd {
	private String apid;
	private RequestListener listener;

	public MMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	/**
	 * The request is ignored here, unlike the SDK, which sends it with the ad request.
	 */
	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void getAd() {
		Log.i("MMSDK", "banner request " + apid + " completed");
		if (listener != null) listener.requestCompleted(this);
	}

	/**
	 * Width and height are ignored, so the view keeps its layout size.
	 */
	public void setWidth(int width) {
	}

	public void setHeight(int height) {
	}
}
