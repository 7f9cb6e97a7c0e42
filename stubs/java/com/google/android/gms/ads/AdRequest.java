package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (play-services-ads, pre-20 API): an ad request, built with
 * new AdRequest.Builder().build(), and the no-fill error code the ads here always end with.
 */
public final class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
