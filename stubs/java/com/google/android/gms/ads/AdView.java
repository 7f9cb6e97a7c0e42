package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads (play-services-ads, pre-20 API): the banner. A plain, empty
 * FrameLayout; no ad is ever served, so each loadAd ends in the listener's onAdFailedToLoad with
 * AdRequest.ERROR_CODE_NO_FILL, on the main thread (later, as the SDK's answer would come).
 */
public class AdView extends FrameLayout {

	private String idBloque;
	private AdSize tamano;
	private AdListener oyente;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		idBloque = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		tamano = adSize;
	}

	public void setAdListener(AdListener adListener) {
		oyente = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// The real AdView throws here when size or unit id is unset.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// the listener set by then hears it (callers set it after loadAd)
				if (oyente != null) {
					oyente.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	// a destroyed banner tells its listener nothing more
	public void destroy() {
		oyente = null;
	}
}
