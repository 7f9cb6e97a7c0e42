package org.drademex.briscados2.util.thread;

/**
 * Datos de un error para enviar al servidor con ErrorHilo. idPartida "0" o "GENERICO" sin partida.
 */
public class ErrorBean {

	private String idPartida;
	private String clase;
	private String metodo;
	private String mensaje;
	private String traza;

	/**
	 * ErrorHilo sends each value unchanged. Nothing here checks for null.
	 */
	public ErrorBean(String idPartida, String clase, String metodo, String mensaje, String traza) {
		this.idPartida = idPartida;
		this.clase = clase;
		this.metodo = metodo;
		this.mensaje = mensaje;
		this.traza = traza;
	}

	public String getIdPartida() {
		return idPartida;
	}

	public String getClase() {
		return clase;
	}

	public String getMetodo() {
		return metodo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public String getTraza() {
		return traza;
	}
}
