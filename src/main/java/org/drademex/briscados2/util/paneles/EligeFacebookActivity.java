/*
 * Offers to connect with Facebook through SimpleFacebook. Either view of the connect option starts
 * a login, and either view of the "not now" option simply finishes. The listener reports the
 * outcome: on success it shows a message, returns RESULT_OK and closes. On refused permissions, an
 * exception or a failure it shows an error and stays open, so the user can try again.
 * onActivityResult must pass results on to SimpleFacebook, or the login window's answer never
 * reaches the listener. While the screen is resumed it is also the value of
 * GCMIntentService.other_activity.
 */
package org.drademex.briscados2.util.paneles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sromku.simple.fb.SimpleFacebook;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.MensajesManager;

/**
 * Conectar con Facebook (SimpleFacebook). Al entrar se cierra; BriscadosActivity ya ve la
 * sesion (isLogin) en sus avisos.
 */
public class EligeFacebookActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate; onClick and onActivityResult both use it.
	 */
	SimpleFacebook mSimpleFacebook;
	/**
	 * Visible only between onThinking and an outcome, since every outcome callback hides it again.
	 */
	ProgressBar progressbar;

	SimpleFacebook.OnLoginListener onLoginListener = new SimpleFacebook.OnLoginListener() {

		public void onThinking() {
			progressbar.setVisibility(View.VISIBLE);
		}

		public void onLogin() {
			progressbar.setVisibility(View.GONE);
			MensajesManager msg = new MensajesManager(EligeFacebookActivity.this);
			msg.showText(getString(R.string.efb_conectado), 1);
			// An empty result Intent is enough to signal success. Finishing through "not now" sets
			// no result, so the caller gets Android's default RESULT_CANCELED.
			setResult(RESULT_OK, new Intent());
			finish();
		}

		public void onNotAcceptingPermissions() {
			progressbar.setVisibility(View.GONE);
			MensajesManager msg = new MensajesManager(EligeFacebookActivity.this);
			// The activity is not finished here, so the user stays on the screen and can press
			// connect again.
			msg.showText(getString(R.string.efb_error), 1);
		}

		public void onException(Throwable throwable) {
			progressbar.setVisibility(View.GONE);
			// Exceptions and failures are logged with their detail, but the user sees the same
			// generic error as when permissions are refused.
			GlobalBean.d("EligeFacebook: " + throwable);
			MensajesManager msg = new MensajesManager(EligeFacebookActivity.this);
			msg.showText(getString(R.string.efb_error), 1);
		}

		public void onFail(String reason) {
			progressbar.setVisibility(View.GONE);
			GlobalBean.d("EligeFacebook: " + reason);
			MensajesManager msg = new MensajesManager(EligeFacebookActivity.this);
			msg.showText(getString(R.string.efb_error), 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eligefacebook);

		mSimpleFacebook = SimpleFacebook.getInstance(this);

		Typeface font = GlobalBean.getFont();
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceraeligefacebook);
		TextView letraConectar = (TextView) findViewById(R.id.efb_letra_conectar);
		TextView txtConectar = (TextView) findViewById(R.id.efb_conectar);
		TextView letraAhoraNo = (TextView) findViewById(R.id.efb_letra_ahorano);
		TextView txtAhoraNo = (TextView) findViewById(R.id.efb_ahorano);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		// Hidden until a login actually starts.
		progressbar.setVisibility(View.GONE);

		txtCabecera.setTypeface(font);
		letraConectar.setTypeface(font);
		txtConectar.setTypeface(font);
		letraAhoraNo.setTypeface(font);
		txtAhoraNo.setTypeface(font);

		// The letter and the text of each option share one listener, and onClick groups their ids
		// in pairs.
		letraConectar.setOnClickListener(this);
		txtConectar.setOnClickListener(this);
		letraAhoraNo.setOnClickListener(this);
		txtAhoraNo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		GlobalBean.pulsaBoton();

		switch (v.getId()) {
			case R.id.efb_letra_conectar:
			case R.id.efb_conectar:
				// Returns at once; the outcome arrives later through onLoginListener.
				mSimpleFacebook.login(onLoginListener);
				break;
			case R.id.efb_letra_ahorano:
			case R.id.efb_ahorano:
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// la ventana de Facebook devuelve aqui
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause, so the static field holds this screen only while it is in the
		// foreground.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
