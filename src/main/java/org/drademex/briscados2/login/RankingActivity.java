/*
 * Shows the online points ranking. onCreate shows the progress bar and sends action 35 on a
 * HiloHtml thread; the handler splits the reply into one map per player keyed by the 13 filter
 * names, sets a new RankingAdapter over them and shows the empty text when there are none. Each
 * row takes its position from its index in the list, and the signed-in player's row is
 * highlighted.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.CategoriaManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.FlagManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Clasificacion por puntos online (ACTION 35): posicion, nombre, puntos, categoria y bandera.
 */
public class RankingActivity extends Activity {

	/**
	 * Passed as text to paramsUsuario and checked again in the handler to identify the reply.
	 */
	private static final int ACCION_RANKING = 35;

	ListView lista_ranking;
	ProgressBar progressbar;
	TextView txtVacio;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			String ver = mh.getHtml();

			switch (mh.getAccion()) {

				// mismos 13 campos que BuscarUsuarioServlet, el mejor primero
				case ACCION_RANKING:
					String filtro = "id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL";

					ArrayList<HashMap<String, String>> usuarios = ParametrosManager.registros(filtro, ver);

					lista_ranking.setAdapter(new RankingAdapter(RankingActivity.this, usuarios));
					txtVacio.setVisibility(usuarios.size() == 0 ? View.VISIBLE : View.GONE);
					progressbar.setVisibility(View.GONE);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);

		Typeface font = GlobalBean.getFont();
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceraranking);
		txtCabecera.setTypeface(font);
		lista_ranking = (ListView) findViewById(R.id.lista_ranking);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		txtVacio = (TextView) findViewById(R.id.ranking_vacio);

		progressbar.setVisibility(View.VISIBLE);
		// The empty text stays hidden until a reply arrives, so it never shows while loading.
		txtVacio.setVisibility(View.GONE);

		List<BasicNameValuePair> params = ConnectionManager.paramsUsuario("" + ACCION_RANKING, "ID");
		HiloHtml hh = new HiloHtml(null, this, handler, GlobalBean.getUriGameServlet(), params, ACCION_RANKING);
		hh.start();
	}

	private class RankingAdapter extends ArrayAdapter<HashMap<String, String>> {

		RankingAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
			super(a, R.layout.row_ranking, d);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null)
				vi = LayoutInflater.from(getContext()).inflate(R.layout.row_ranking, null);

			TextView posicion = (TextView) vi.findViewById(R.id.rk_posicion);
			TextView nombre = (TextView) vi.findViewById(R.id.rk_nombre);
			TextView categoria = (TextView) vi.findViewById(R.id.rk_categoria_nombre);
			TextView puntos = (TextView) vi.findViewById(R.id.rk_puntos);
			ImageView imgCategoria = (ImageView) vi.findViewById(R.id.rk_categoria);
			ImageView bandera = (ImageView) vi.findViewById(R.id.rk_bandera);

			HashMap<String, String> usu = getItem(position);

			// Absent or non-numeric puntos becomes 0, and both the category icon and its name are
			// chosen from that value.
			int pun = 0;
			try {
				pun = Integer.parseInt(usu.get("puntos").trim());
			} catch (Exception e) {
				pun = 0;
			}

			// Position comes only from the list index: row 0 shows "1.", row 9 shows "10.".
			posicion.setText((position + 1) + ".");
			// An absent apellido1 is printed as empty rather than as the text null.
			String ap1 = usu.get("apellido1") == null ? "" : usu.get("apellido1");
			nombre.setText(usu.get("nombre") + " " + ap1);
			puntos.setText("" + pun);
			imgCategoria.setImageResource(CategoriaManager.getCodigoCategoria(pun));
			categoria.setText(getString(CategoriaManager.getNombreCategoria(pun)));
			bandera.setImageResource(FlagManager.getFlag(usu.get("pais") == null ? "" : usu.get("pais")));

			// mi fila resaltada
			boolean soyYo = GlobalBean.getUsuario() != null
					&& Integer.toString(GlobalBean.getUsuario().getId()).equals(usu.get("id"));
			// Both colours are set on every call because rows are recycled; without the
			// transparent branch a reused highlighted row would stay highlighted for another
			// player.
			vi.setBackgroundColor(soyYo ? Color.parseColor("#FF2E7D32") : Color.TRANSPARENT);

			return vi;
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
