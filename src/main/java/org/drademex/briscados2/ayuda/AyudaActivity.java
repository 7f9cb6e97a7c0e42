/*
 * Help menu with five options: instructions, terms of use, privacy policy, configuration and
 * suggestions. Each option is shown as a letter view and a text view that share one click handler.
 * Three options open a browser on a URL built from the server base plus a locale-specific path
 * taken from GlobalBean. The other two start ConfiguracionActivity and SugessActivity inside the
 * app. The activity registers itself in GCMIntentService.other_activity while resumed.
 */
package org.drademex.briscados2.ayuda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.SoundManager;

public class AyudaActivity extends Activity implements  View.OnClickListener {
	/**
	 * Local sound manager that onCreate loads with the PULSABOTONERA sound.
	 */
	private SoundManager mSoundManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda);
		

		// Built and loaded here, but onClick plays through GlobalBean's shared manager instead.
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		mSoundManager.addSound(SoundManager.PULSABOTONERA, R.raw.pulsabotonera);
		
		
		// The shared GlobalBean font is applied to the header and all ten option views.
		Typeface font = GlobalBean.getFont();
		
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceraayuda);
		TextView letraInstrucciones = (TextView) findViewById(R.id.letrainstrucciones);
		TextView letraTerminos = (TextView) findViewById(R.id.letraterminos);
		TextView letraPolitica = (TextView) findViewById(R.id.letrapoliticas);
		TextView letraConfiguracion = (TextView) findViewById(R.id.letraconfiguracion);
		TextView letraSugerencias = (TextView) findViewById(R.id.letrasugerencias);
		
		TextView txtInstrucciones = (TextView) findViewById(R.id.txtinstrucciones);
		TextView txtTerminos = (TextView) findViewById(R.id.txtterminos);
		TextView txtPolitica = (TextView) findViewById(R.id.txtpoliticas);
		TextView txtConfiguracion = (TextView) findViewById(R.id.txtconfiguracion);
		TextView txtSugerencias = (TextView) findViewById(R.id.txtsugerencias);
		
		
		txtCabecera.setTypeface(font);
		
		letraInstrucciones.setTypeface(font);
		letraTerminos.setTypeface(font);
		letraPolitica.setTypeface(font);
		letraConfiguracion.setTypeface(font);
		letraSugerencias.setTypeface(font);
		
		txtInstrucciones.setTypeface(font);
		txtTerminos.setTypeface(font);
		txtPolitica.setTypeface(font);
		txtConfiguracion.setTypeface(font);
		txtSugerencias.setTypeface(font);
		
		// Both views of each option are registered, so tapping either the letter or the label runs
		// the same case.
		letraInstrucciones.setOnClickListener(this);
		letraTerminos.setOnClickListener(this);
		letraPolitica.setOnClickListener(this);
		letraConfiguracion.setOnClickListener(this);
		letraSugerencias.setOnClickListener(this);
		
		txtInstrucciones.setOnClickListener(this);
		txtTerminos.setOnClickListener(this);
		txtPolitica.setOnClickListener(this);
		txtConfiguracion.setOnClickListener(this);
		txtSugerencias.setOnClickListener(this);
		
		
		
	}

	@Override
	public void onClick(View v) {
		// Without a global sound manager the click runs silently rather than failing.
		if(GlobalBean.getSoundManager() != null)
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		
	// Each option has two cases, one for its letter view and one for its text view, with identical
	// bodies; change both together.
	switch (v.getId()) {
	case R.id.letrainstrucciones:
		
		// The URL is a plain string concatenation of the server base and the locale path, with no
		// separator added between them.
		Intent browserIntentLI = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor()+GlobalBean.getUriInstrucciones(GlobalBean.getLocale())));
		 startActivity(browserIntentLI);
		break;
	case R.id.txtinstrucciones:
		
		Intent browserIntentTI = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor()+GlobalBean.getUriInstrucciones(GlobalBean.getLocale())));
		 startActivity(browserIntentTI);
		break;
		
	// Configuration opens the in-app preference screen rather than a web page.
	case R.id.letraconfiguracion:
		Intent intent4 = new Intent(this, ConfiguracionActivity.class);
		startActivity(intent4);
		break;
	case R.id.txtconfiguracion:
		Intent intent5 = new Intent(this, ConfiguracionActivity.class);
		startActivity(intent5);
		break;
	case R.id.letraterminos:
		// Terms of use are built the same way as instructions, from the server base plus the
		// localized terms path.
		Intent browserIntentLT = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor()+GlobalBean.getUriTerminosdeuso(GlobalBean.getLocale())));
		 startActivity(browserIntentLT);
		break;
	case R.id.txtterminos:
		Intent browserIntentTT = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor()+GlobalBean.getUriTerminosdeuso(GlobalBean.getLocale())));
		 startActivity(browserIntentTT);
		break;
		
	case R.id.letrapoliticas:
		// Privacy policy uses the same server-plus-locale-path pattern.
		Intent browserIntentLP = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor()+GlobalBean.getUriPoliticaprivacidad(GlobalBean.getLocale())));
		 startActivity(browserIntentLP);
		break;
	case R.id.txtpoliticas:
		Intent browserIntentTP = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor()+GlobalBean.getUriPoliticaprivacidad(GlobalBean.getLocale())));
		 startActivity(browserIntentTP);
		break;
		
	case R.id.letrasugerencias:
		// Suggestions opens the in-app email form.
		Intent intent6 = new Intent(this, SugessActivity.class);
		startActivity(intent6);
		break;
	case R.id.txtsugerencias:
		Intent intent7 = new Intent(this, SugessActivity.class);
		startActivity(intent7);
		break;
	}
		
	}
	@Override
	 protected void onPause() {
	  super.onPause();
	  // Cleared on pause so notifications stop targeting this screen.
	  GCMIntentService.other_activity = null;
	 }
	 
	 @Override
	 protected void onResume() {
	  super.onResume();
	  // Set on resume so this screen is the current target.
	  GCMIntentService.other_activity = this;
	 }
}
