package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here: a banner that reads its
 * ads:adSize and ads:adUnitId from the layout, logs each request under the tag "Ads" and stays
 * empty.
 */
public class AdView extends FrameLayout {

	private final String adSize;
	private final String adUnitId;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdsAttrs);
		adSize = a.getString(R.styleable.AdsAttrs_adSize);
		adUnitId = a.getString(R.styleable.AdsAttrs_adUnitId);
		a.recycle();
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * Unlike the SDK, which fetches an ad in the background and notifies a listener, this only
	 * logs.
	 */
	public void loadAd(AdRequest request) {
		if (adSize == null || adUnitId == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		Log.i("Ads", "Banner request for " + adUnitId + ": no fill");
	}
}
