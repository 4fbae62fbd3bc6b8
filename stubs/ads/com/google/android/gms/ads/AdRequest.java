package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here: an ad request carries
 * nothing.
 */
public class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	/**
	 * Only build exists here, unlike the SDK's Builder, which also has targeting setters.
	 */
	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
