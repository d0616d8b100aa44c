// Stand-in for the Google AdMob SDK (not served by any registry): it shows no ad and makes no request.
package com.google.ads;

public class AdRequest {
	/**
	 * This stub has only NO_FILL; the SDK's enum also lists other error codes.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
