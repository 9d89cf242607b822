/*
 * Stand-in for the ads SDK's AdRequest, so the screens compile and run without it. It is not
 * Google's library: a request carries nothing and asks for nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	AdRequest() {
	}

	public static class Builder {
		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
