package org.drademex.briscados2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import org.drademex.briscados2.util.GlobalBean;

/**
 * Pantalla de espera del arranque. BriscadosActivity carga parametros y lista en segundo plano
 * y pone result a -1 cuando tiene las dos cosas (10 = salir, desde MaintenanceActivity).
 * Aqui solo se consulta result cada ESPERA ms y se devuelve con setResult; si no llega nada en
 * MAX_VECES consultas se devuelve 123 (BriscadosActivity lo trata como "desde el splash").
 */
public class SplashActivity extends Activity {

	/** 123 = esperando; -1 = todo cargado; 10 = salir */
	public static int result = 123;
	/** contador de espera; quien cambia result lo pone a 0 */
	public static int veces = 0;
	/** parametros del servidor (y complementos) cargados */
	public static boolean parametros = false;
	/** lista de partidas cargada */
	public static boolean refrescado = false;

	/**
	 * Checked every 500 ms. With MAX_VECES at 40, that is 20 seconds of counted waiting before
	 * giving up with 123.
	 */
	private static final int ESPERA = 500;
	private static final int MAX_VECES = 40;

	private Handler handler = new Handler();
	private boolean activa = false;
	private boolean terminado = false;

	private Runnable compruebaResult = new Runnable() {
		public void run() {
			comprueba();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		TextView txtCabecera = (TextView) findViewById(R.id.cabecerasplash);
		txtCabecera.setTypeface(GlobalBean.getFont());

		// Reseteo de los flags de un arranque anterior (mismo proceso): si siguen los dos a true
		// sin que se haya liberado result, son viejos; dejarlos liberaria el splash antes de
		// tiempo. Si ya hay result != 123, las tareas de este arranque ya acabaron: no se tocan.
		if (result == 123 && parametros && refrescado) {
			parametros = false;
			refrescado = false;
		}
		// The counter restarts with each splash, so the timeout runs from this screen's creation.
		veces = 0;

		// The first check runs at once, so a result set before the splash opened ends it straight
		// away.
		handler.post(compruebaResult);
	}

	/**
	 * Termina en cuanto result deja de ser 123. Solo cuenta la espera mientras el splash esta
	 * delante: con MaintenanceActivity encima se sigue esperando (su reintento pone veces a 0).
	 */
	private void comprueba() {
		// A run already queued when termina ran must not set the result or finish a second time.
		if (terminado)
			return;
		if (result != 123) {
			termina(result);
			return;
		}
		// Time only counts between onResume and onPause.
		if (activa)
			veces++;
		if (veces >= MAX_VECES) {
			GlobalBean.d("Splash: tiempo agotado");
			termina(123);
		} else {
			handler.postDelayed(compruebaResult, ESPERA);
		}
	}

	private void termina(int res) {
		// Set before removing callbacks, so any later run stops at the guard in comprueba.
		terminado = true;
		handler.removeCallbacks(compruebaResult);
		setResult(res, new Intent());
		finish();
	}

	/**
	 * Back is ignored; the splash ends only through termina.
	 */
	@Override
	public void onBackPressed() {
		// no se sale del splash: acaba solo
	}

	@Override
	protected void onDestroy() {
		// Drops pending checks so comprueba is not run again for a destroyed screen.
		handler.removeCallbacks(compruebaResult);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activa = false;
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activa = true;
		GCMIntentService.other_activity = this;
	}
}
