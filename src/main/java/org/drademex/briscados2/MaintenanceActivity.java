/*
 * Shows a blocking maintenance screen whose text and buttons depend on an int mode passed in the
 * launching intent, with a retry button and an exit button. onCreate reads the mode and the
 * caller's requested result code once into fields, and the click handlers use them. Retry,
 * depending on the mode, rechecks the connection, opens a store link, resets the login and opens
 * the login menu, or returns RESULT_OK. Exit returns code 10. Every path that finishes clears
 * GlobalBean's open-maintenance flag first, and the activity is registered in
 * GCMIntentService.other_activity only while resumed.
 */
package org.drademex.briscados2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.drademex.briscados2.login.MenuLoginActivity;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.SoundManager;

public class MaintenanceActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Sentinel for a missing RETURNCODE extra; onCreate replaces it with RESULT_OK.
	 */
	public static final int NORETURNCODE = -1;
	/**
	 * Values of the MODO extra; a missing extra means MODOMANTENIMIENTO.
	 */
	public static final int MODOMANTENIMIENTO = 0;
	public static final int MODONOINTERNET = 1;
	public static final int MODOVERSION = 2;
	public static final int MODOPROBLEMAS = 3;
	public static final int MODOTOKEN = 4;
	
	/**
	 * Intent extra keys that callers use to pick the mode and the result code returned on a
	 * successful retry.
	 */
	public static final String MODO = "org.drademex.briscados.modo";
	public static final String RETURNCODE = "org.drademex.briscados.returcode";
	
	private int modo;
	private int returnCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintenance);

		modo = getIntent().getIntExtra(MODO, MODOMANTENIMIENTO);
		// Only the MODONOINTERNET retry path returns this code; the other paths use fixed codes.
		returnCode = getIntent().getIntExtra(RETURNCODE, NORETURNCODE);
		if(returnCode == NORETURNCODE){
			returnCode = RESULT_OK;
		}
		Typeface font = GlobalBean.getFont();
		TextView letraReintentar = (TextView)findViewById(R.id.maintenance_letra_reintentar);
		TextView txtReintentar = (TextView)findViewById(R.id.maintenance_reintentar);
		TextView letraSalir = (TextView)findViewById(R.id.maintenance_letra_salir);
		TextView txtSalir = (TextView)findViewById(R.id.maintenance_salir);
		TextView texto = (TextView)findViewById(R.id.maintenance_txt);
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceramain);
		
		letraSalir.setTypeface(font);
		txtSalir.setTypeface(font);
		letraReintentar.setTypeface(font);
		txtReintentar.setTypeface(font);
		texto.setTypeface(font);
		txtCabecera.setTypeface(font);
		
		
		// The letter view and the text view of each button both route to onClick, so tapping
		// either one does the same thing.
		letraSalir.setOnClickListener(this);
		txtSalir.setOnClickListener(this);
		txtReintentar.setOnClickListener(this);
		letraReintentar.setOnClickListener(this);
		
		Resources res = getResources();
		// MODOMANTENIMIENTO and any unknown mode keep the layout's default text. An unknown mode
		// also leaves retry visible and falls into the final branch of clickAction.
		if(modo == MODONOINTERNET){
			texto.setText(res.getString(R.string.maintenance_intenet));
		}
		else  if(modo == MODOPROBLEMAS){
			texto.setText(res.getString(R.string.maintenance_problemas));
		}
		else if(modo == MODOVERSION){
			texto.setText(res.getString(R.string.maintenance_version));
			// In version mode the retry button is relabelled as an update action.
			letraReintentar.setText(res.getString(R.string.letra_actualizar));
			txtReintentar.setText(res.getString(R.string.resto_actualizar));
		}
		
		else if(modo == MODOTOKEN){
			//BORRAMOS EL USUARIO 
						GlobalBean.setUsuario(null);
						texto.setText(res.getString(R.string.maintenance_token));
		}
		else if(modo == MODOMANTENIMIENTO){
				 // Plain maintenance offers no retry, so exit is the only way out.
				 letraReintentar.setVisibility(View.GONE);
				 txtReintentar.setVisibility(View.GONE);
		}
	}	
	/**
	 * Left empty so that back cannot dismiss the screen; only retry or exit can finish it.
	 */
	@Override
	public void onBackPressed(){
		//no se puede salir
	}


	@Override
	public void onClick(View v) {
		// The global sound manager may not be set yet; the NPE is caught so the click is still
		// handled.
		try{
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		switch (v.getId()) {
		case R.id.maintenance_letra_reintentar:
	
			clickAction();
			break;
		case R.id.maintenance_reintentar:
			
			clickAction();
			break;
		
		case R.id.maintenance_letra_salir:
			clickActionSalir();
			break;
		case R.id.maintenance_salir:
			clickActionSalir();
			break;
		
		}
		
		
	}

	private void clickAction(){
		 
		Intent intent = new Intent();
		if(modo == MODONOINTERNET){
			ConnectionManager cm = new ConnectionManager(this);
			// Without a connection the screen stays open and the user can retry again.
			if(  cm.verificaConexion(this)){
				setResult(returnCode, intent);
				GlobalBean.setOpenMaintenanceActivity(false);
				finish();
			}
		}else if(modo == MODOVERSION){
			
				// The URL comes from the server parameter map under MARKET_URL_INTERNA; this
				// screen stays open underneath the store.
				Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_INTERNA")));
				startActivity(intent1);
				
		}else if(modo == MODOTOKEN){
				GlobalBean.d("Reintentar MODO TOKEN");
				// Replaces the user with an empty bean and clears the stored login flag and data,
				// then starts the login menu without its splash instead of returning a result.
				GlobalBean.setUsuario(new UsuarioBean());
				ConfiguracionManager conf = new ConfiguracionManager(this); 
				conf.setLogado(false);
				conf.setDatosLogin("");
				MenuLoginActivity.muestraSplash = false;
				intent = new Intent(this,MenuLoginActivity.class);
				startActivity(intent);
				GlobalBean.setOpenMaintenanceActivity(false);
				finish();
		}
		else{
			// Maintenance, problems and unknown modes set SplashActivity.result to 123, reset
			// veces to 0 and return RESULT_OK.
			SplashActivity.result = 123;
			SplashActivity.veces = 0;
			setResult(RESULT_OK, intent);
			GlobalBean.setOpenMaintenanceActivity(false);
			finish();
		}
		
	}
	public void clickActionSalir(){
		// Exit writes 10 to both SplashActivity.result and the activity result.
		SplashActivity.result = 10;
		SplashActivity.veces = 0;
		Intent intent = new Intent();
		setResult(10, intent);
		GlobalBean.setOpenMaintenanceActivity(false);
		finish();
	}
	@Override
	 protected void onPause() {
	  super.onPause();
	  // Unregisters so GCMIntentService stops targeting this screen once it is no longer in the
	  // foreground.
	  GCMIntentService.other_activity = null;
	 }
	 
	 @Override
	 protected void onResume() {
	  super.onResume();
	  // Registers as the foreground activity while this screen is visible.
	  GCMIntentService.other_activity = this;
	 }
}
