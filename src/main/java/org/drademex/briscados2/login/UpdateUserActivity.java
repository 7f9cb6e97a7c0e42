/*
 * Edits the logged-in user's profile and saves it to the server. onCreate fills eight fields from
 * GlobalBean.getUsuario(). A save click runs guardar, which validates the fields and keeps them in
 * enviado. It then starts a HiloHtml thread with this activity's handler. handleMessage copies
 * enviado into the bean and stores the login record only when the reply starts with "OK". onResume
 * and onPause keep GCMIntentService.other_activity pointing to this activity only while it is in
 * the foreground.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.FlagManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Edicion del perfil (nombre, apellidos, pais, comunidad, ciudad, pueblo, cp). Se rellena con
 * GlobalBean.getUsuario() y se envia con ACTION=UPDATE al servlet de usuarios.
 */
public class UpdateUserActivity extends Activity implements View.OnClickListener {

	/**
	 * Action code given to HiloHtml and matched again in handleMessage to recognise the reply to
	 * this request.
	 */
	private static final int ACCION_UPDATE = 41;

	EditText editNombre, editAp1, editAp2, editCodPais, editComAut, editCiudad, editPueblo, editCp;
	ImageView imgBandera;

	/** datos enviados, se pasan al bean solo con OK */
	String[] enviado;

	/**
	 * Receives the result of the HiloHtml thread; men.obj must be a MensajeHilo. Replies with any
	 * other action code are ignored.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			MensajesManager msg = new MensajesManager(UpdateUserActivity.this);
			String res = mh.getHtml();
			GlobalBean.d("UPDATE: " + res);

			switch (mh.getAccion()) {
				case ACCION_UPDATE:
					// A null reply or any text not starting with "OK" counts as failure. In that
					// case the bean and stored login are left untouched and the activity stays
					// open so the user can retry.
					if (res != null && res.startsWith("OK")) {
						UsuarioBean usu = GlobalBean.getUsuario();
						// The values come from enviado, as validated at send time, not from the
						// fields. Edits made while the request was in flight are not saved.
						usu.setNombre(enviado[0]);
						usu.setApellido1(enviado[1]);
						usu.setApellido2(enviado[2]);
						usu.setPais(enviado[3]);
						usu.setCodPais(enviado[3]);
						usu.setComAut(enviado[4]);
						usu.setCiudad(enviado[5]);
						usu.setPueblo(enviado[6]);
						usu.setCp(enviado[7]);

						ConfiguracionManager conf = new ConfiguracionManager(UpdateUserActivity.this);
						// Writes the rebuilt login record so the stored login matches the new
						// profile.
						conf.setDatosLogin(usu.getDatosLogin());
						GlobalBean.setVistoModificarUsuario(true);

						msg.showText(getString(R.string.upd_ok), 1);
						finish();
					} else {
						msg.showText(getString(R.string.upd_ko) + " INFO: " + res, 2);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateuser);

		Typeface font = GlobalBean.getFont();

		TextView txtCabecera = (TextView) findViewById(R.id.cabeceraupdateuser);
		TextView letraGuardar = (TextView) findViewById(R.id.upd_letra_guardar);
		TextView txtGuardar = (TextView) findViewById(R.id.upd_guardar);

		editNombre = (EditText) findViewById(R.id.upd_nombre_edit);
		editAp1 = (EditText) findViewById(R.id.upd_ap1_edit);
		editAp2 = (EditText) findViewById(R.id.upd_ap2_edit);
		editCodPais = (EditText) findViewById(R.id.upd_codpais_edit);
		editComAut = (EditText) findViewById(R.id.upd_comaut_edit);
		editCiudad = (EditText) findViewById(R.id.upd_ciudad_edit);
		editPueblo = (EditText) findViewById(R.id.upd_pueblo_edit);
		editCp = (EditText) findViewById(R.id.upd_cp_edit);
		imgBandera = (ImageView) findViewById(R.id.upd_bandera);

		txtCabecera.setTypeface(font);
		letraGuardar.setTypeface(font);
		txtGuardar.setTypeface(font);
		letraGuardar.setOnClickListener(this);
		txtGuardar.setOnClickListener(this);

		UsuarioBean usu = GlobalBean.getUsuario();
		if (usu != null) {
			editNombre.setText(limpia(usu.getNombre()));
			editAp1.setText(limpia(usu.getApellido1()));
			editAp2.setText(limpia(usu.getApellido2()));
			editCodPais.setText(limpia(usu.getCodPais()));
			editComAut.setText(limpia(usu.getComAut()));
			editCiudad.setText(limpia(usu.getCiudad()));
			editPueblo.setText(limpia(usu.getPueblo()));
			editCp.setText(limpia(usu.getCp()));
		}
		// The TextWatcher is attached only after the fields are filled, so setText above does not
		// fire it. The first flag has to be set here.
		imgBandera.setImageResource(FlagManager.getFlag(editCodPais.getText().toString().trim()));

		// la bandera sigue al codigo de pais
		editCodPais.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				imgBandera.setImageResource(FlagManager.getFlag(s.toString().trim()));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private String limpia(String s) {
		// Both null and the literal text "null" show as an empty field.
		if (s == null || "null".equals(s))
			return "";
		return s;
	}

	/**
	 * "" si es valido, o el texto del primer campo que falla. Nombre y apellidos como
	 * CreateUserActivity.validaUsuario; ningun campo puede llevar '|' (rompe el registro de login).
	 */
	private String validaPerfil(String[] d) {
		String ret = "";
		// Checks for the separator, newline and tab characters in all eight values come first.
		// Only then are lengths checked.
		for (int i = 0; i < d.length; i++) {
			if (d[i].contains("|") || d[i].contains("\n") || d[i].contains("\t"))
				return getString(R.string.upd_val_caracter);
		}
		// Returns the message for the first failing rule only. For example, an empty name gives
		// val_nombre even if the postal code is also too long. The second surname is not
		// length-checked.
		if ("".equals(d[0]) || d[0].length() > 15) {
			ret = getString(R.string.val_nombre);
		} else if ("".equals(d[1]) || d[1].length() > 15) {
			ret = getString(R.string.val_ap1);
		} else if (!"".equals(d[3]) && !d[3].matches("[a-zA-Z]{2}")) {
			ret = getString(R.string.upd_val_pais);
		} else if (d[4].length() > 50 || d[5].length() > 50 || d[6].length() > 50) {
			ret = getString(R.string.upd_val_lugar);
		} else if (d[7].length() > 10) {
			ret = getString(R.string.upd_val_cp);
		}
		return ret;
	}

	private void guardar() {
		// The array order (name, ap1, ap2, country, region, city, town, postal code) is the index
		// order that validaPerfil and handleMessage rely on.
		String[] d = new String[] {
				editNombre.getText().toString().trim(),
				editAp1.getText().toString().trim(),
				editAp2.getText().toString().trim(),
				editCodPais.getText().toString().trim().toLowerCase(Locale.ROOT),
				editComAut.getText().toString().trim(),
				editCiudad.getText().toString().trim(),
				editPueblo.getText().toString().trim(),
				editCp.getText().toString().trim() };

		String res = validaPerfil(d);
		if (!"".equals(res)) {
			MensajesManager msg = new MensajesManager(this);
			msg.showText(getString(R.string.text_user_val) + " INFO: " + res, 2);
			return;
		}
		// Set only after validation passes, so enviado always holds data that was actually sent.
		enviado = d;

		UsuarioBean usu = GlobalBean.getUsuario();
		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.upd_guardando));

		List<BasicNameValuePair> params = ConnectionManager.paramsUsuario("UPDATE", "id");
		params.add(new BasicNameValuePair("nombre", d[0]));
		params.add(new BasicNameValuePair("apellido1", d[1]));
		params.add(new BasicNameValuePair("apellido2", d[2]));
		// pais y codpais llevan el mismo codigo: los demas ven la bandera por "pais"
		params.add(new BasicNameValuePair("pais", d[3]));
		params.add(new BasicNameValuePair("codpais", d[3]));
		params.add(new BasicNameValuePair("comaut", d[4]));
		params.add(new BasicNameValuePair("ciudad", d[5]));
		params.add(new BasicNameValuePair("pueblo", d[6]));
		params.add(new BasicNameValuePair("cp", d[7]));
		// partauto is not editable here; it is re-sent from the bean, with "null" turned into an
		// empty string.
		params.add(new BasicNameValuePair("partauto", limpia(usu.getPartAuto())));

		// The progress dialog and handler go to HiloHtml, whose reply arrives through
		// handleMessage.
		HiloHtml hh = new HiloHtml(pg, this, handler, GlobalBean.getUriCreateUser(), params, ACCION_UPDATE, true);
		hh.start();
	}

	@Override
	public void onClick(View v) {
		// pulsaBoton runs for every click, before the view id is checked.
		GlobalBean.pulsaBoton();

		switch (v.getId()) {
			case R.id.upd_letra_guardar:
			case R.id.upd_guardar:
				guardar();
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the reference while in the background, so other_activity only points here while
		// this screen is visible.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
