/*
 * Builds the list of offline tables against the device, one row map per difficulty, and hands it
 * to PartidasOfflineAdapter, which both draws the rows and handles their clicks. Every row shares
 * the player's country code and the same fixed placeholder fields. onResume and onPause set and
 * clear GCMIntentService.other_activity, so that field points here only while this screen is in
 * the foreground.
 */
package org.drademex.briscados2.tablerooffline;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;

/**
 * Partidas contra el movil: las tres mesas fijas (facil, normal, dificil). PartidasOfflineAdapter
 * las pinta y al pulsar abre TableroOfflineActivity con esa dificultad.
 */
public class PartidasOfflineActivity extends Activity {

	ListView lista_partidas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partidasoffline);

		Typeface font = GlobalBean.getFont();
		TextView txtCabecera = (TextView) findViewById(R.id.cabecerapartidasoffline);
		txtCabecera.setTypeface(font);
		lista_partidas = (ListView) findViewById(R.id.lista_partidasoffline);

		// el movil juega con la bandera del jugador
		String pais = "";
		// Both the user and its country code are checked, so a missing session or country leaves
		// the flag empty instead of throwing.
		if (GlobalBean.getUsuario() != null && GlobalBean.getUsuario().getCodPais() != null)
			pais = GlobalBean.getUsuario().getCodPais();

		String[] niveles = new String[] { getString(R.string.easy_label), getString(R.string.medium_label),
				getString(R.string.hard_label) };

		ArrayList<HashMap<String, String>> partidas = new ArrayList<HashMap<String, String>>();
		// The three passes match the three labels in niveles, and the index doubles as ID_PARTIDA:
		// 0 is easy, 1 normal and 2 hard.
		for (int i = 0; i < 3; i++) {
			HashMap<String, String> partida = new HashMap<String, String>();
			// ID_PARTIDA = dificultad
			partida.put("ID_PARTIDA", "" + i);
			partida.put("PAIS", pais);
			partida.put("IDFACEBOOK", "0");
			partida.put("PUNTUA", "true");
			partida.put("ASISTIR", "AV");
			partida.put("TIME", "0");
			partida.put("NOMBRE", niveles[i]);
			partida.put("APELLIDO1", "");
			partidas.add(partida);
		}

		// The same adapter object is registered as the click listener just below.
		PartidasOfflineAdapter adapter = new PartidasOfflineAdapter(this, partidas, new Dimension(0, 0, getResources()));
		lista_partidas.setAdapter(adapter);
		lista_partidas.setOnItemClickListener(adapter);
		lista_partidas.setDivider(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
