/*
 * Orders user maps by one key using a Spanish collator at primary strength, so case and accents do
 * not change the order. Values are trimmed, and a missing map, key or value counts as "".
 */
package org.drademex.briscados2.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Ordena los registros de usuario (HashMap) por una clave, sin mayusculas ni acentos.
 */
public class UsuariosComparator implements Comparator<HashMap<String, String>> {

	private static final String CLAVE_DEF = "nombre";

	private final String clave;
	private final Collator collator;

	public UsuariosComparator() {
		this(CLAVE_DEF);
	}

	public UsuariosComparator(String clave) {
		this.clave = clave == null ? CLAVE_DEF : clave;
		collator = Collator.getInstance(new Locale("es", "ES"));
		collator.setStrength(Collator.PRIMARY);
	}

	@Override
	public int compare(HashMap<String, String> u1, HashMap<String, String> u2) {
		String v1 = valor(u1);
		String v2 = valor(u2);
		// When the collator says equal, for example "Ávila" vs "avila", exact String order
		// decides.
		int ret = collator.compare(v1, v2);
		// Desempate estable
		return ret != 0 ? ret : v1.compareTo(v2);
	}

	private String valor(HashMap<String, String> u) {
		if (u == null) return "";
		String v = u.get(clave);
		return v == null ? "" : v.trim();
	}
}
