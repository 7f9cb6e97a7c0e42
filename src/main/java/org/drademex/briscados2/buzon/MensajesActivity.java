/*
 * Shows the player's inbox of server messages and lets them open one, which credits its coins to
 * the local balance. onCreate asks for the list with GETMENSAJES on a HiloHtml thread, and the
 * single handler below receives the reply tagged with its action code, refills the shared mensajes
 * list and refreshes the adapter. Tapping a row calls leer, which sends LEEMENSAJE; resultadoLeer
 * then updates the coins, shows the text, drops the row and keeps the count in GlobalBean equal to
 * the list size. In NOJUEGA mode no request is sent and no adapter is created.
 */
package org.drademex.briscados2.buzon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Buzon: mensajes del servidor (regalos, peticiones de coins de amigos). Al leer uno sus coins
 * pasan al saldo y la pantalla devuelve 100 (BriscadosActivity repinta los coins).
 * Con el extra NOJUEGA=Y solo se muestra el texto de invitar a los amigos de Facebook.
 */
public class MensajesActivity extends Activity {

	/**
	 * Each request carries its action code and gets it back in the handler's message, so one
	 * handler can tell the list reply from the read reply.
	 */
	private static final int ACCION_LISTA = 42;
	private static final int ACCION_LEER = 43;

	ListView lista_mensajes;
	ProgressBar progressbar;
	TextView txtVacio;
	/**
	 * The adapter is built on this same list instance, so it is only cleared and refilled in
	 * place; assigning a new list would leave the adapter showing the old rows.
	 */
	ArrayList<HashMap<String, String>> mensajes = new ArrayList<HashMap<String, String>>();
	MensajesAdapter adapter;
	/** mensaje que se esta leyendo */
	HashMap<String, String> mensajeLeido;
	/**
	 * True while a LEEMENSAJE request is in flight; leer ignores further taps until the handler
	 * clears it, so only one message is read at a time.
	 */
	boolean leyendo = false;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			String ver = mh.getHtml();

			switch (mh.getAccion()) {

				// ID_MENSAJE|TAG|TEXTO|COINS|ID_ORIGEN|NOMBRE separados por <br/>
				case ACCION_LISTA:
					String filtro = "ID_MENSAJE|TAG|TEXTO|COINS|ID_ORIGEN|NOMBRE";
					mensajes.clear();
					// The filter names become the keys later read from each row map, such as
					// ID_MENSAJE in leer and COINS in getView.
					mensajes.addAll(ParametrosManager.registros(filtro, ver));
					GlobalBean.setMensajes(mensajes.size());
					adapter.notifyDataSetChanged();
					txtVacio.setVisibility(mensajes.size() == 0 ? View.VISIBLE : View.GONE);
					progressbar.setVisibility(View.GONE);
					break;

				// OK|saldo ; KO
				case ACCION_LEER:
					// Cleared before the result is handled, whether OK or KO, so a failed read can
					// be retried with another tap.
					leyendo = false;
					resultadoLeer(ver);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mensajes);

		Typeface font = GlobalBean.getFont();
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceramensajes);
		txtCabecera.setTypeface(font);
		lista_mensajes = (ListView) findViewById(R.id.lista_mensajes);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		txtVacio = (TextView) findViewById(R.id.mensajes_vacio);
		TextView txtNoJuega = (TextView) findViewById(R.id.mensajes_nojuega);

		txtVacio.setVisibility(View.GONE);

		if ("Y".equals(getIntent().getStringExtra("NOJUEGA"))) {
			// amigos de Facebook que aun no juegan: solo el aviso, sin buzon
			txtCabecera.setText(getString(R.string.buz_cabecera_nojuega));
			txtNoJuega.setVisibility(View.VISIBLE);
			lista_mensajes.setVisibility(View.GONE);
			progressbar.setVisibility(View.GONE);
			// Returning here skips the adapter and the request, so adapter stays null in this
			// mode; the list is hidden and nothing can be tapped.
			return;
		}
		txtNoJuega.setVisibility(View.GONE);

		adapter = new MensajesAdapter(this);
		lista_mensajes.setAdapter(adapter);
		lista_mensajes.setOnItemClickListener(adapter);

		progressbar.setVisibility(View.VISIBLE);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "GETMENSAJES"));
		params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
		HiloHtml hh = new HiloHtml(null, this, handler, GlobalBean.getUriMensajesServlet(), params, ACCION_LISTA);
		hh.start();
	}

	private void leer(HashMap<String, String> mensaje) {
		if (leyendo)
			return;
		leyendo = true;
		// Kept so resultadoLeer knows which row to remove, since the reply only carries a status
		// and a balance.
		mensajeLeido = mensaje;
		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.text_loading));
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "LEEMENSAJE"));
		params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("idmensaje", mensaje.get("ID_MENSAJE")));
		HiloHtml hh = new HiloHtml(pg, this, handler, GlobalBean.getUriMensajesServlet(), params, ACCION_LEER);
		hh.start();
	}

	private void resultadoLeer(String ver) {
		MensajesManager msg = new MensajesManager(this);
		// Example: coins were 100 and the reply is "OK|150"; saldo becomes 150, result 100 is set
		// and the text gains a line for 50 coins received. If the second field is absent or not a
		// number, the catch keeps the old balance, so no result is set.
		String[] ret = ver.split("\\|");
		if (ret[0].trim().equals("OK") && mensajeLeido != null) {
			int antes = GlobalBean.getUsuario().getBilling().getCoins();
			int saldo = antes;
			try {
				saldo = Integer.parseInt(ret[1].trim());
			} catch (Exception e) {
				saldo = antes;
			}
			GlobalBean.getUsuario().getBilling().setCoins(saldo);

			String texto = textoMensaje(mensajeLeido);
			// Result 100 is set for any change of balance, but the received line is added only
			// when it went up; a difference of exactly 1 drops the plural "s".
			if (saldo != antes) {
				// BriscadosActivity repinta los coins con 100
				setResult(100, new Intent());
				int dif = saldo - antes;
				if (dif > 0)
					texto += "\n" + getString(R.string.buz_recibes) + " " + dif + " " + getString(R.string.bil_coin) + (dif != 1 ? "s" : "");
			}
			msg.showText(texto, 1);

			// Removal uses HashMap equality, so it drops the first row whose fields all match the
			// one that was read.
			mensajes.remove(mensajeLeido);
			mensajeLeido = null;
			GlobalBean.setMensajes(mensajes.size());
			adapter.notifyDataSetChanged();
			txtVacio.setVisibility(mensajes.size() == 0 ? View.VISIBLE : View.GONE);
		} else {
			msg.showText(getString(R.string.buz_leer_ko), 1);
		}
	}

	/**
	 * Falls back in order: the server TEXTO if not blank, then the coin-request text for
	 * tag_pedir_coins, then the gift text for any other tag.
	 */
	private String textoMensaje(HashMap<String, String> m) {
		String texto = m.get("TEXTO");
		if (texto != null && !"".equals(texto.trim()))
			return texto;
		if ("tag_pedir_coins".equals(m.get("TAG")))
			return getString(R.string.buz_pide_coins);
		return getString(R.string.buz_regalo);
	}

	private String tituloMensaje(HashMap<String, String> m) {
		String nombre = m.get("NOMBRE");
		// An ID_ORIGEN of "0" or a blank NOMBRE shows the app name instead of the sender.
		if (nombre != null && !"".equals(nombre.trim()) && !"0".equals(m.get("ID_ORIGEN")))
			return nombre;
		return getString(R.string.app_name);
	}

	private class MensajesAdapter extends ArrayAdapter<HashMap<String, String>> implements AdapterView.OnItemClickListener {

		MensajesAdapter(Activity a) {
			super(a, R.layout.row_mensaje, mensajes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Rows are recycled, so every view below is set on each call, including hiding the
			// coins line, or a reused row would keep another message's values.
			if (convertView == null)
				vi = LayoutInflater.from(getContext()).inflate(R.layout.row_mensaje, null);

			TextView titulo = (TextView) vi.findViewById(R.id.buz_titulo);
			TextView texto = (TextView) vi.findViewById(R.id.buz_texto);
			TextView coins = (TextView) vi.findViewById(R.id.buz_coins);

			HashMap<String, String> m = getItem(position);
			titulo.setText(tituloMensaje(m));
			texto.setText(textoMensaje(m));

			// -1 (no es numero) se oculta como 0
			int num = StringUtil.parseInt(m.get("COINS"));
			if (num > 0) {
				// Example: COINS "1" shows "+1 coin", "5" shows "+5 coins".
				coins.setText("+" + num + " " + getString(R.string.bil_coin) + (num > 1 ? "s" : ""));
				coins.setVisibility(View.VISIBLE);
			} else {
				coins.setText("");
				coins.setVisibility(View.GONE);
			}
			return vi;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GlobalBean.pulsaBoton();
			leer(getItem(position));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GCM service holds this activity only while it is in the foreground; onPause clears
		// the reference.
		GCMIntentService.other_activity = this;
	}
}
