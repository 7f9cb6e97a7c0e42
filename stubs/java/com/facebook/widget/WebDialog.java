package com.facebook.widget;

import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Stand-in for the Facebook Android SDK 3.x WebDialog: only its completion listener, which the
 * SimpleFacebook stand-in answers from sendRequestDialog (values "request" and "to[i]", or an error).
 */
public class WebDialog {

	private WebDialog() {
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}
}
