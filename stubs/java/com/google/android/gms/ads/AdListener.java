package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (play-services-ads, pre-20 API): the ad callbacks callers
 * override. Since no ad is ever served here, only onAdFailedToLoad is ever called.
 */
public abstract class AdListener {

	/**
	 * The real class also has onAdOpened, onAdClosed and onAdLeftApplication.
	 */
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
