package org.drademex.briscados2.util;

/**
 * Fallo al hablar con el servidor (sin red, error de E/S o respuesta no 2xx).
 */
public class ConnectionException extends Exception {

	/**
	 * Fixed value because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public ConnectionException(String mensaje) {
		super(mensaje);
	}
}
