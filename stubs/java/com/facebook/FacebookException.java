package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x: the unchecked exception its dialogs report (here the
 * request dialog of the SimpleFacebook stand-in).
 */
public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
