/*
 * Lays a tap-to-close help overlay over the calling screen, with the text chosen by the activity's
 * type. show checks in order that the activity is alive, has a help text, that help is enabled and
 * the stored count is below MAX_AYUDAS, and that this activity class has not shown it yet in this
 * process. Only then does it raise the stored count and add a semi-transparent full-size TextView
 * to the content root on the UI thread.
 */
package org.drademex.briscados2.util.manager;

import java.util.HashSet;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.R;
import org.drademex.briscados2.login.CrearPartidaActivity;
import org.drademex.briscados2.login.CrearPartidaOfflineActivity;
import org.drademex.briscados2.tablero.TableroActivity;
import org.drademex.briscados2.util.GlobalBean;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Capa de ayuda de la pantalla que llama, si la opcion "ayuda" esta activa.
 * Cada pantalla la muestra una vez por proceso y se deja de mostrar tras MAX_AYUDAS.
 */
public class HelpManager {

	/**
	 * Compared with the single stored counter that plusHelp raises, so after 20 overlays in total,
	 * across every screen, none appear again.
	 */
	private static final int MAX_AYUDAS = 20;

	// pantallas que ya la han mostrado (TableroView la pide en cada refresco)
	private static final HashSet<String> mostradas = new HashSet<String>();

	private Activity act;

	public HelpManager(Activity act) {
		this.act = act;
	}

	public void show() {
		if (act == null || act.isFinishing())
			return;
		final int texto = getTexto();
		if (texto == 0)
			return;
		ConfiguracionManager conf = new ConfiguracionManager(act);
		if (!conf.getAyuda() || conf.getHelp() >= MAX_AYUDAS)
			return;
		String pantalla = act.getClass().getName();
		// Checking and adding under one lock stops two concurrent calls for the same screen from
		// both getting through.
		synchronized (mostradas) {
			if (mostradas.contains(pantalla))
				return;
			mostradas.add(pantalla);
		}
		// The count goes up before the overlay is posted, so it counts even if the content root
		// turns out to be null.
		conf.plusHelp();

		act.runOnUiThread(new Runnable() {
			public void run() {
				final ViewGroup raiz = (ViewGroup) act.findViewById(android.R.id.content);
				if (raiz == null)
					return;
				final TextView capa = new TextView(act);
				capa.setText(act.getString(texto) + "\n\n" + act.getString(R.string.help_cerrar));
				capa.setTextColor(Color.WHITE);
				capa.setTextSize(18);
				capa.setGravity(Gravity.CENTER);
				capa.setPadding(40, 40, 40, 40);
				// An alpha of 0xB0 (176 of 255) is about 69% opaque black.
				capa.setBackgroundColor(0xB0000000);
				if (GlobalBean.getFont() != null)
					capa.setTypeface(GlobalBean.getFont());
				capa.setClickable(true);
				capa.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						raiz.removeView(capa);
					}
				});
				raiz.addView(capa, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	/**
	 * Checked by instanceof, so subclasses of these activities get the same text; 0 means no help.
	 */
	private int getTexto() {
		if (act instanceof BriscadosActivity)
			return R.string.help_principal;
		if (act instanceof TableroActivity)
			return R.string.help_tablero;
		if (act instanceof CrearPartidaActivity)
			return R.string.help_crearpartida;
		if (act instanceof CrearPartidaOfflineActivity)
			return R.string.help_crearpartidaoffline;
		return 0;
	}
}
