package org.drademex.briscados2.util;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * Utilidades de cadenas.
 */
public class StringUtil {

	private static final Random ALEA = new Random();

	// Largo maximo de un nombre en una fila de lista
	private static final int MAX_RECORTA = 22;

	/**
	 * The top-level domain needs at least two letters; no length limits are checked.
	 */
	private static final Pattern MAIL = Pattern.compile(
			"^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	private StringUtil() {
	}

	/**
	 * Entero de la cadena (sin espacios); -1 si es null o no es numero.
	 */
	public static int parseInt(String cadena) {
		if (cadena == null) return -1;
		try {
			// The input "-1" also gives -1, the same as null or invalid text.
			return Integer.parseInt(cadena.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Aleatorio entre 1 y p; con p menor que 1 devuelve 0 (nunca 1).
	 */
	public static int getAlea(int p) {
		if (p < 1) return 0;
		return ALEA.nextInt(p) + 1;
	}

	/**
	 * Quita los "null" y recorta el texto largo con "...".
	 */
	public static String recorta(String cadena) {
		if (cadena == null) return "";
		// Padding with spaces lets " null" match at either end too: "Ana null" becomes "Ana" and
		// "null Ruiz" becomes "Ruiz".
		String ret = (" " + cadena + " ").replaceAll(" null(?= )", "").trim();
		if (ret.length() > MAX_RECORTA) {
			// Keeps 19 characters plus "...", so the result is never longer than 22.
			ret = ret.substring(0, MAX_RECORTA - 3).trim() + "...";
		}
		return ret;
	}

	/**
	 * Comprueba la sintaxis de un e-mail.
	 */
	public static boolean validarMail(String mail) {
		if (mail == null) return false;
		return MAIL.matcher(mail.trim()).matches();
	}
}
