/*
 * Maps a country code to a flag drawable after trimming and lowercasing it. Null, or any code
 * other than the nine listed, gets the unknown-flag drawable.
 */
package org.drademex.briscados2.util.manager;

import java.util.Locale;

import org.drademex.briscados2.R;

/**
 * Bandera del pais (codigo ISO de dos letras). Siempre devuelve un drawable valido.
 */
public class FlagManager {

	public static int getFlag(String codPais) {
		if (codPais == null)
			return R.drawable.flag_desconocido;
		// Locale.ROOT makes the lowercasing ignore the device locale, so " ES " becomes "es" and
		// "IT" still matches "it" under a Turkish locale.
		String cod = codPais.trim().toLowerCase(Locale.ROOT);
		if ("es".equals(cod)) return R.drawable.flag_es;
		if ("it".equals(cod)) return R.drawable.flag_it;
		if ("gb".equals(cod)) return R.drawable.flag_gb;
		if ("us".equals(cod)) return R.drawable.flag_us;
		if ("fr".equals(cod)) return R.drawable.flag_fr;
		if ("pt".equals(cod)) return R.drawable.flag_pt;
		if ("de".equals(cod)) return R.drawable.flag_de;
		if ("ar".equals(cod)) return R.drawable.flag_ar;
		if ("mx".equals(cod)) return R.drawable.flag_mx;
		return R.drawable.flag_desconocido;
	}
}
