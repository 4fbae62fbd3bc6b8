package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here: each request is logged
 * under the tag "Ads" and answered with no fill, so no interstitial ever loads or shows.
 */
public class InterstitialAd {

	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (adUnitId == null) {
			throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
		}
		Log.i("Ads", "Interstitial request for " + adUnitId + ": no fill");
		if (adListener != null) {
			// The SDK calls back later on the main thread; here onAdFailedToLoad runs at once,
			// inside loadAd.
			adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	public void show() {
		Log.w("Ads", "The interstitial has not loaded");
	}
}
