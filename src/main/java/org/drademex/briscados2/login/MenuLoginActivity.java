/*
 * Signs an existing account in: entrar checks the typed email and sends LOGIN with the device
 * ANDROID_ID as password on a HiloHtml thread. The handler turns an OK reply into a UsuarioBean
 * through creaUsuario, saves the login record, the email and the logged-in flag with
 * ConfiguracionManager, stores the user in GlobalBean, opens BriscadosActivity with fromMenuLogin
 * set and finishes. Any other reply only shows an error under the form. The static muestraSplash
 * decides whether a short overlay panel covers the screen when it opens.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Entrada al juego: correo de la cuenta + ANDROID_ID del dispositivo como password (igual que
 * CreateUserActivity al registrar). Con OK guarda el registro de login y abre BriscadosActivity.
 */
public class MenuLoginActivity extends Activity implements View.OnClickListener {

	/** MaintenanceActivity lo pone a false para volver aqui sin el splash */
	public static boolean muestraSplash = true;

	private static final int ACCION_LOGIN = 40;
	/**
	 * Milliseconds the splash panel stays visible before the posted runnable hides it.
	 */
	private static final int TIEMPO_SPLASH = 1500;

	ConfiguracionManager conf = new ConfiguracionManager(this);
	TextView txtError;
	View panelSplash;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			String res = mh.getHtml();

			switch (mh.getAccion()) {

				// OK|token|id|nombre|...|ID_PERFIL (18 campos) ; KO|NO_USER
				case ACCION_LOGIN:
					// substring(3) strips the leading "OK|" before parsing. A non-numeric id or
					// puntos makes creaUsuario throw; the catch leaves usu null, so the raw reply
					// is shown as a server error instead.
					if (res != null && res.startsWith("OK|")) {
						UsuarioBean usu = null;
						try {
							usu = creaUsuario(res.substring(3));
						} catch (Exception e) {
							GlobalBean.d("Login: registro no valido " + e.getMessage());
						}
						if (usu != null) {
							conf.setDatosLogin(usu.getDatosLogin());
							conf.setLogado(true);
							conf.setNick(usu.getEmail());
							GlobalBean.setUsuario(usu);

							// el siguiente BriscadosActivity no abre el splash y revisa evaluado
							BriscadosActivity.fromMenuLogin = true;
							// CLEAR_TOP: si queda un BriscadosActivity debajo (token caducado) se rehace
							Intent intent = new Intent(MenuLoginActivity.this, BriscadosActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							// Finishing removes the login screen, so going back from
							// BriscadosActivity does not return here.
							finish();
						} else {
							muestraError(getString(R.string.text_server_ko) + " INFO: " + res);
						}
					} else if (res != null && res.startsWith("KO")) {
						muestraError(getString(R.string.ml_no_usuario));
					} else {
						muestraError(getString(R.string.text_server_ko) + " INFO: " + res);
					}
					break;
			}
		}
	};

	/**
	 * Mismo orden y misma lectura que BriscadosActivity.onCreate (rama de 18 campos).
	 */
	private UsuarioBean creaUsuario(String strDatosLogin) {
		String[] arrDatosLogin = strDatosLogin.split("\\|");
		String params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|puntosoffline|idfacebook|ID_PERFIL";
		// split pierde el ultimo campo vacio: se repite el anterior como hace BriscadosActivity
		if (arrDatosLogin.length == 17) {
			strDatosLogin += "|" + arrDatosLogin[16];
		}
		ParametrosManager parMgr = new ParametrosManager(params, strDatosLogin);
		// Only puntosoffline has a fallback, 1000 when absent or not a number; a failure on id or
		// puntos propagates to the handler's catch.
		int id = Integer.parseInt(parMgr.get("id"));
		int puntos = Integer.parseInt(parMgr.get("puntos"));
		int puntosOffline = 1000;
		try {
			puntosOffline = Integer.parseInt(parMgr.get("puntosoffline"));
		} catch (NumberFormatException e) {
			puntosOffline = 1000;
		}
		return new UsuarioBean(id,
				parMgr.get("nombre"),
				parMgr.get("ap1"),
				parMgr.get("ap2"),
				parMgr.get("email"),
				parMgr.get("pass"),
				parMgr.get("pais"),
				parMgr.get("codpais"),
				parMgr.get("comaut"),
				parMgr.get("ciudad"),
				parMgr.get("pueblo"),
				parMgr.get("cp"),
				GlobalBean.getAplicacion(),
				parMgr.get("token"),
				puntos,
				puntosOffline,
				parMgr.get("idfacebook"),
				parMgr.get("partauto"),
				parMgr.get("ID_PERFIL"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menulogin);

		Typeface font = GlobalBean.getFont();

		TextView txtCabecera = (TextView) findViewById(R.id.cabeceramenulogin);
		TextView letraEntrar = (TextView) findViewById(R.id.ml_letra_entrar);
		TextView txtEntrar = (TextView) findViewById(R.id.ml_entrar);
		TextView letraCrear = (TextView) findViewById(R.id.ml_letra_crear);
		TextView txtCrear = (TextView) findViewById(R.id.ml_crear);
		EditText editMail = (EditText) findViewById(R.id.ml_mail_edit);
		txtError = (TextView) findViewById(R.id.ml_error);
		panelSplash = findViewById(R.id.ml_splash);

		txtCabecera.setTypeface(font);
		letraEntrar.setTypeface(font);
		txtEntrar.setTypeface(font);
		letraCrear.setTypeface(font);
		txtCrear.setTypeface(font);

		letraEntrar.setOnClickListener(this);
		txtEntrar.setOnClickListener(this);
		letraCrear.setOnClickListener(this);
		txtCrear.setOnClickListener(this);

		// el ultimo correo con el que se entro
		String nick = conf.getNick();
		// The stored nick is skipped both when null and when it is the text "null".
		if (nick != null && !"null".equals(nick))
			editMail.setText(nick);

		if (muestraSplash) {
			panelSplash.setVisibility(View.VISIBLE);
			// Posted as a Runnable, so it runs by itself and never reaches handleMessage and its
			// cast to MensajeHilo.
			handler.postDelayed(new Runnable() {
				public void run() {
					panelSplash.setVisibility(View.GONE);
				}
			}, TIEMPO_SPLASH);
		} else {
			panelSplash.setVisibility(View.GONE);
		}
	}

	private void muestraError(String texto) {
		txtError.setText(texto);
		txtError.setVisibility(View.VISIBLE);
	}

	private void entrar() {
		EditText editMail = (EditText) findViewById(R.id.ml_mail_edit);
		String email = editMail.getText().toString().trim();

		// Rejects a blank email, one over 50 characters or one failing StringUtil.validarMail, and
		// returns before any dialog or request is created.
		if ("".equals(email) || email.length() > 50 || !StringUtil.validarMail(email)) {
			muestraError(getString(R.string.val_email));
			return;
		}
		// Hides an earlier error so only this attempt's outcome is shown.
		txtError.setVisibility(View.GONE);

		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.ml_entrando));

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "LOGIN"));
		params.add(new BasicNameValuePair("email", email));
		// la cuenta va unida al dispositivo
		params.add(new BasicNameValuePair("password", ConfiguracionManager.getAndroidID(getContentResolver())));

		HiloHtml hh = new HiloHtml(pg, this, handler, GlobalBean.getUriCreateUser(), params, ACCION_LOGIN, true);
		hh.start();
	}

	@Override
	public void onClick(View v) {
		GlobalBean.pulsaBoton();

		switch (v.getId()) {
			// The initial letter and the text of each option act as one button.
			case R.id.ml_letra_entrar:
			case R.id.ml_entrar:
				entrar();
				break;
			case R.id.ml_letra_crear:
			case R.id.ml_crear:
				Intent intent = new Intent(this, CreateUserActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This screen uses the GCM service's main_activity slot, not other_activity; it is cleared
		// on pause and set again on resume.
		GCMIntentService.main_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.main_activity = this;
	}
}
