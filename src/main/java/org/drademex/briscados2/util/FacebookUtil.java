package org.drademex.briscados2.util;

/**
 * Utilidades de Facebook.
 */
public class FacebookUtil {

	private FacebookUtil() {
	}

	/**
	 * URL de la foto de un id de Facebook; tipo "square", "large"...
	 */
	public static String getUrlById(String id, String tipo) {
		String url = GlobalBean.getUriFacebookImage();
		// A null id becomes "0" and a null tipo becomes "square". Both are inserted into the
		// template as they are.
		url = url.replace("XXXXXX", id == null ? "0" : id);
		url = url.replace("TTTTTT", tipo == null ? "square" : tipo);
		return url;
	}
}
