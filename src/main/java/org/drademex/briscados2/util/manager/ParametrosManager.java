package org.drademex.briscados2.util.manager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Empareja por posicion una lista de nombres "A|B|C" con una de valores "1|2|3".
 * Un nombre sin valor no entra en el mapa (get devuelve null); los valores de mas se ignoran.
 */
public class ParametrosManager {

	private HashMap<String, String> dato = new HashMap<String, String>();
	private boolean diferentesParametros = false;

	public ParametrosManager(String nombres, String valores) {
		// valores en blanco: mapa vacio
		if (nombres == null || valores == null || valores.trim().length() == 0) {
			// Blank values, or null names or values, also mark the counts as differing.
			diferentesParametros = true;
			return;
		}
		// -1: un ultimo campo vacio tambien cuenta
		String[] arrNombres = nombres.split("\\|", -1);
		String[] arrValores = valores.split("\\|", -1);
		// For example, "A|B|C" with "1|2" gives A=1 and B=2, leaves C absent, and sets the flag to
		// true.
		diferentesParametros = arrNombres.length != arrValores.length;
		for (int i = 0; i < arrNombres.length && i < arrValores.length; i++) {
			// A repeated name keeps its last value.
			dato.put(arrNombres[i], arrValores[i]);
		}
	}

	public String get(String nombre) {
		return dato.get(nombre);
	}

	public HashMap<String, String> getDato() {
		return dato;
	}

	public boolean isDiferentesParametros() {
		return diferentesParametros;
	}

	/**
	 * Registros separados por "<br/>", cada uno con los campos de nombres; los vacios no entran.
	 */
	public static ArrayList<HashMap<String, String>> registros(String nombres, String respuesta) {
		ArrayList<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();
		if (respuesta == null)
			return lista;
		// Each record is trimmed and parsed on its own. For example, names "ID|N" with
		// "1|x<br/>2|y<br/>" give two maps, and the trailing empty piece is skipped.
		String[] arrRes = respuesta.split("<br/>");
		for (int i = 0; i < arrRes.length; i++) {
			if ("".equals(arrRes[i].trim()))
				continue;
			HashMap<String, String> dato = new ParametrosManager(nombres, arrRes[i].trim()).getDato();
			if (!dato.isEmpty())
				lista.add(dato);
		}
		return lista;
	}
}
