package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads (play-services-ads, pre-20 API): the full-screen ad. It never
 * loads: loadAd ends in the listener's onAdFailedToLoad with AdRequest.ERROR_CODE_NO_FILL, on the
 * main thread, and show() does nothing.
 */
public final class InterstitialAd {

	private String idBloque;
	private AdListener oyente;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		idBloque = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		oyente = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// The real one throws here without a unit id.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (oyente != null) {
					oyente.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/** Nothing loaded, nothing to show. */
	public void show() {
	}
}
