package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (play-services-ads, pre-20 API): a banner size. Only SMART_BANNER
 * (full width, height by screen) is used.
 */
public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int ancho;
	private final int alto;

	private AdSize(int width, int height) {
		ancho = width;
		alto = height;
	}
}
