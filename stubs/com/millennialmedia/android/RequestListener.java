// Stand-in for the Millennial Media SDK (not served by any registry): it shows no ad and makes no request.
package com.millennialmedia.android;

/**
 * This stub has only the two request callbacks; the SDK's listener declares more.
 */
public interface RequestListener {
	void requestCompleted(MMAd mmAd);

	void requestFailed(MMAd mmAd, MMException mmException);

	public static class RequestListenerImpl implements RequestListener {
		public void requestCompleted(MMAd mmAd) {
		}

		public void requestFailed(MMAd mmAd, MMException mmException) {
		}
	}
}
