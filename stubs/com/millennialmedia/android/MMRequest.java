// Stand-in for the Millennial Media SDK (not served by any registry): it shows no ad and makes no request.
package com.millennialmedia.android;

public class MMRequest {
}
