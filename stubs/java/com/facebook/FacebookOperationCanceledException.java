package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x: the error a dialog reports when it is closed without
 * doing anything.
 */
public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
