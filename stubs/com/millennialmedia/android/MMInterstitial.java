// Stand-in for the Millennial Media SDK (not served by any registry): it shows no ad and makes no request.
// fetch() reports the request as completed at once; display() shows nothing.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMInterstitial implements MMAd {
	private String apid;
	private RequestListener listener;

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	/**
	 * The request is ignored here, unlike the SDK, which sends it with the fetch.
	 */
	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void fetch() {
		Log.i("MMSDK", "interstitial request " + apid + " completed");
		if (listener != null) listener.requestCompleted(this);
	}

	public void display() {
	}
}
