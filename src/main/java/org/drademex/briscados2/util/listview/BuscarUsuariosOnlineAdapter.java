package org.drademex.briscados2.util.listview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;

/**
 * Usuarios conectados (BuscarUsuariosOnlineActivity). Las filas no traen "aplicacion" y sí "hace",
 * el tiempo desde que se le vio; se elige igual que en la búsqueda.
 */
public class BuscarUsuariosOnlineAdapter extends BuscarUsuarioAdapter {

	/**
	 * Only the info line differs; row layout and picking are inherited.
	 */
	public BuscarUsuariosOnlineAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension idim) {
		super(a, d, idim);
	}

	@Override
	protected String getInfo(HashMap<String, String> usu) {
		String txt = super.getInfo(usu);
		String hace = valor(usu, "hace");
		if (!"".equals(hace)) {
			// "h:m:s" o segundos; otra cosa se muestra tal cual
			if (hace.indexOf(':') >= 0) {
				// "1:05:30" splits into {"1", "05", "30"}.
				hace = GlobalBean.formateaHora(hace.split("\\:"));
			} else if (StringUtil.parseInt(hace) >= 0) {
				hace = GlobalBean.formateaHoras(StringUtil.parseInt(hace));
			}
			// The newline puts "seen ago" on its own line.
			txt += "\n" + res.getString(R.string.pan_visto_hace) + " " + hace;
		}
		return txt;
	}
}
