/*
 * Starts ad loads for the screens: a banner found in a given view tree, or a new interstitial on
 * each call. With the default listener, the interstitial shows itself as soon as it loads.
 */
package media.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the screens' banners and the interstitials that the counters set up.
 */
public class AdHelper {

	/**
	 * Loads a request into the banner with id adView under root.
	 */
	public static void loadBanner(Activity activity, View root) {
		// Assumes root holds a view with id adView; without one this is null and the next line
		// throws.
		AdView adView = root.findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Loads an interstitial and shows it once it has loaded. A given listener takes the place of
	 * the one that shows it.
	 */
	public static void setupInterstitial(Context context, AdListener listener) {
		final InterstitialAd interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
		// A caller's listener replaces this one entirely, so with it the ad loads but this method
		// never shows it.
		if (listener == null) {
			listener = new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.show();
				}
			};
		}
		interstitial.setAdListener(listener);
		interstitial.loadAd(new AdRequest.Builder().build());
	}
}
