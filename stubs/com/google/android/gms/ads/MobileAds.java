/*
 * Stand-in for the ads SDK's MobileAds, so the screens compile and run without it. It is not
 * Google's library: it starts nothing, records nothing and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, String appId) {
	}
}
