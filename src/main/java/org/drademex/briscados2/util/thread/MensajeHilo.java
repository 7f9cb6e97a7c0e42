package org.drademex.briscados2.util.thread;

import java.util.ArrayList;
import java.util.HashMap;

import android.graphics.Bitmap;

/**
 * Mensaje de un hilo a su Handler (Message.obj): codigo de accion y el dato.
 */
public class MensajeHilo {

	private int accion;
	/**
	 * Starts as "", so a MensajeHilo built with a bitmap returns "" from getHtml(), not null.
	 */
	private String html = "";
	private Bitmap bitmap;
	private ArrayList<HashMap<String, String>> lista;

	public MensajeHilo(int accion, String html) {
		this.accion = accion;
		this.html = html;
	}

	/**
	 * Only the bitmap is set. html stays "" and lista stays null.
	 */
	public MensajeHilo(int accion, Bitmap bitmap) {
		this.accion = accion;
		this.bitmap = bitmap;
	}

	public int getAccion() {
		return accion;
	}

	public String getHtml() {
		return html;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** La lee BuscarAmigosFacebookActivity (accion 21); ningun hilo manda lista: null */
	public ArrayList<HashMap<String, String>> getLista() {
		return lista;
	}
}
