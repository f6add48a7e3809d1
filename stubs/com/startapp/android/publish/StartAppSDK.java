/*
 * Stand-in for the StartApp ad SDK, which is an ad service and is not served in this form.
 * It holds only the members that Proximity calls, and shows no ads.
 */
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

	public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
	}
}
