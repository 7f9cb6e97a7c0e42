/*
 * Lists other players' open tables and joins one. onCreate, and every failed join, call
 * cargaLista, which sends action 36 on a HiloHtml thread; the handler routes replies by action
 * code to muestraLista, which picks the adapter, or to resultadoEntrar. A tap stores the table in
 * mesaElegida and sends action 37 with its ID_PARTIDA. On OK the table's creator becomes the
 * opponent, coins are charged locally and the screen finishes with ENTRADA; KO|NOT_SALDO offers
 * the shop and any other reply reloads the list.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.tablerooffline.PartidasOfflineAdapter;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.CategoriaManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.FlagManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Mesas abiertas (estado 7) de otros jugadores en las que entro por puntos. Al pulsar una se
 * entra en ella (ACTION 37): OK deja al creador en GlobalBean.getOponente() y devuelve ENTRADA, con
 * lo que CrearPartidaActivity se cierra tambien y la lista principal muestra la partida.
 * Sin mesas se muestra la fila EMPTY de PartidasOfflineAdapter, que devuelve 1 (crear la tuya).
 */
public class PartidasAbiertasActivity extends Activity {

	/**
	 * Each code is passed as text to ConnectionManager.paramsUsuario and comes back in the
	 * handler's message to route the reply.
	 */
	private static final int ACCION_LISTA = 36;
	private static final int ACCION_ENTRAR = 37;
	/** resultado al entrar en una mesa: ni RESULT_OK (elegir rival) ni 1 (limpiar) */
	private static final int ENTRADA = 2;

	ListView lista_partidas;
	ProgressBar progressbar;
	/** mesa en la que se esta entrando */
	HashMap<String, String> mesaElegida;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			String ver = mh.getHtml();

			switch (mh.getAccion()) {

				case ACCION_LISTA:
					muestraLista(ver);
					break;

				case ACCION_ENTRAR:
					resultadoEntrar(ver);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partidasabiertas);

		Typeface font = GlobalBean.getFont();
		TextView txtCabecera = (TextView) findViewById(R.id.cabecerapartidasabiertas);
		txtCabecera.setTypeface(font);
		lista_partidas = (ListView) findViewById(R.id.lista_partidasabiertas);
		lista_partidas.setDivider(null);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);

		cargaLista();
	}

	private void cargaLista() {
		progressbar.setVisibility(View.VISIBLE);
		// A reload shows the progress bar again; muestraLista hides it once the new adapter is
		// set.
		List<BasicNameValuePair> params = ConnectionManager.paramsUsuario("" + ACCION_LISTA, "ID");
		HiloHtml hh = new HiloHtml(null, this, handler, GlobalBean.getUriGameServlet(), params, ACCION_LISTA);
		hh.start();
	}

	/**
	 * Registros separados por "<br/>":
	 * ID_PARTIDA|ID|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|IDFACEBOOK|ID_PERFIL|TIEMPOMOVIMIENTO|PUNTUA|ASISTIR|BILLING_COMP|MIN|MAX
	 */
	private void muestraLista(String ver) {
		String filtro = "ID_PARTIDA|ID|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|IDFACEBOOK|ID_PERFIL|TIEMPOMOVIMIENTO|PUNTUA|ASISTIR|BILLING_COMP|MIN|MAX";

		ArrayList<HashMap<String, String>> partidas = ParametrosManager.registros(filtro, ver);

		if (partidas.size() == 0) {
			// fila "no hay": la pinta y la gestiona PartidasOfflineAdapter (devuelve 1)
			HashMap<String, String> vacia = new HashMap<String, String>();
			vacia.put("ID_PARTIDA", "EMPTY");
			partidas.add(vacia);
			PartidasOfflineAdapter adapterV = new PartidasOfflineAdapter(this, partidas, new Dimension(0, 0, getResources()));
			lista_partidas.setAdapter(adapterV);
			lista_partidas.setOnItemClickListener(adapterV);
		} else {
			// In both branches one object is adapter and click listener, so taps go to whichever
			// adapter draws the rows; a new adapter is built on every reload.
			MesasAdapter adapterM = new MesasAdapter(this, partidas);
			lista_partidas.setAdapter(adapterM);
			lista_partidas.setOnItemClickListener(adapterM);
		}
		progressbar.setVisibility(View.GONE);
	}

	private void entrar(HashMap<String, String> mesa) {
		mesaElegida = mesa;
		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.text_loading));
		List<BasicNameValuePair> params = ConnectionManager.paramsUsuario("" + ACCION_ENTRAR, "ID");
		// The table is identified only by ID_PARTIDA; the creator's data used after an OK comes
		// from the stored row, not from the reply.
		params.add(new BasicNameValuePair("PARTIDA", mesa.get("ID_PARTIDA")));
		HiloHtml hh = new HiloHtml(pg, this, handler, GlobalBean.getUriGameServlet(), params, ACCION_ENTRAR);
		hh.start();
	}

	private void resultadoEntrar(String ver) {
		String[] ret = ver.split("\\|");
		if (ret[0].trim().equals("OK") && mesaElegida != null) {
			HashMap<String, String> m = mesaElegida;
			int idCreador = 0;
			int puntos = 0;
			// Both numbers share one try: if ID fails, PUNTOS is not parsed and both stay 0; if
			// only PUNTOS fails, the creator id is kept with 0 points.
			try {
				idCreador = Integer.parseInt(m.get("ID").trim());
				puntos = Integer.parseInt(m.get("PUNTOS").trim());
			} catch (Exception e) {
				GlobalBean.d("Mesa con datos no validos: " + m);
			}
			// Fields the table row lacks are filled with empty strings and 0 offline points; PAIS
			// is passed both as country and as country code.
			UsuarioBean oponente = new UsuarioBean(idCreador, m.get("NOMBRE"), m.get("APELLIDO1"),
					m.get("APELLIDO2"), "", "",
					m.get("PAIS"), m.get("PAIS"), "",
					"", "", "", GlobalBean.getAplicacion(), "",
					puntos, 0, m.get("IDFACEBOOK"),
					"", m.get("ID_PERFIL"));
			GlobalBean.setOponente(oponente);

			// como al aceptar un reto: el coste se descuenta aqui tras el OK
			if (GlobalBean.getUsuario().getBilling().isBilling()) {
				if ("true".equals(m.get("BILLING_COMP")))
					GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidacon());
				else
					GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidasin());
			}

			MensajesManager msg = new MensajesManager(this);
			msg.showText(getString(R.string.pab_entrada_ok), 1);

			setResult(ENTRADA, new Intent());
			finish();
		} else if (ret[0].trim().equals("KO") && ret.length > 1 && ret[1].trim().equals("NOT_SALDO")) {
			// Sin saldo: ofrecemos ir a la tienda
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.app_name));
			alertDialog.setMessage(getString(R.string.bil_not_coin));
			alertDialog.setButton2(getString(R.string.tienda), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(PartidasAbiertasActivity.this, TiendaActivity.class);
					startActivity(intent);
				}
			});
			alertDialog.setIcon(R.drawable.shop);
			alertDialog.show();
		} else {
			// la mesa ya no esta: se recarga
			MensajesManager msg = new MensajesManager(this);
			msg.showText(getString(R.string.pab_entrada_ko), 1);
			cargaLista();
		}
	}

	/**
	 * Tiempo por movimiento en segundos; vale "60" o "h:m:s".
	 */
	private int segundos(String tiempo) {
		// Each part multiplies the running total by 60. Example: "0:1:30" gives 0, then 1, then
		// 1*60+30 = 90; "60" gives 60; "1:00:00" gives 3600. Null or any non-numeric part gives 0.
		int total = 0;
		if (tiempo == null)
			return 0;
		try {
			String[] partes = tiempo.trim().split("\\:");
			for (int i = 0; i < partes.length; i++)
				total = total * 60 + Integer.parseInt(partes[i].trim());
		} catch (NumberFormatException e) {
			total = 0;
		}
		return total;
	}

	/**
	 * Filas de mesas abiertas: creador, bandera, categoria, puntos, rango y reglas.
	 */
	private class MesasAdapter extends ArrayAdapter<HashMap<String, String>> implements AdapterView.OnItemClickListener {

		MesasAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
			super(a, R.layout.row_partidaabierta, d);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null)
				vi = LayoutInflater.from(getContext()).inflate(R.layout.row_partidaabierta, null);

			TextView nombre = (TextView) vi.findViewById(R.id.pab_nombre);
			TextView info = (TextView) vi.findViewById(R.id.pab_info);
			TextView detalle = (TextView) vi.findViewById(R.id.pab_detalle);
			ImageView bandera = (ImageView) vi.findViewById(R.id.pab_bandera);
			ImageView categoria = (ImageView) vi.findViewById(R.id.pab_categoria);

			HashMap<String, String> mesa = getItem(position);

			// An absent or non-numeric PUNTOS shows as 0, and the category icon is chosen from
			// that 0.
			int puntos = 0;
			try {
				puntos = Integer.parseInt(mesa.get("PUNTOS").trim());
			} catch (Exception e) {
				puntos = 0;
			}

			nombre.setText(mesa.get("NOMBRE") + " " + mesa.get("APELLIDO1"));
			info.setText(getString(R.string.text_points) + " " + puntos + "  ("
					+ mesa.get("MIN") + " - " + mesa.get("MAX") + ")");

			int segundos = segundos(mesa.get("TIEMPOMOVIMIENTO"));
			// An hour or more is shown in whole hours, truncated: 5400 seconds shows "1 h", while
			// 90 seconds shows "90 s".
			String tiempo = segundos >= 3600 ? (segundos / 3600) + " h" : segundos + " s";
			// PUNTUA "true" prints (P); any other value, null included, prints (NP).
			String puntua = "true".equals(mesa.get("PUNTUA")) ? " (P)" : " (NP)";
			String complementos = "true".equals(mesa.get("BILLING_COMP")) ? " " + getString(R.string.pab_con_complementos) : "";
			detalle.setText("TM: " + tiempo + puntua + " (" + mesa.get("ASISTIR") + ")" + complementos);

			bandera.setImageResource(FlagManager.getFlag(mesa.get("PAIS") == null ? "" : mesa.get("PAIS")));
			categoria.setImageResource(CategoriaManager.getCodigoCategoria(puntos));

			return vi;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GlobalBean.pulsaBoton();
			entrar(getItem(position));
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
		// Registered with the GCM service only while in the foreground; onPause clears it.
		GCMIntentService.other_activity = this;
	}
}
