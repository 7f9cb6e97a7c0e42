/*
 * Mutable holder for a message screen: an optional bitmap, the text and button labels, two click
 * listeners and four display flags. The constructor calls limpia, so a new instance and a cleared
 * one start from the same defaults. One instance can be reused by calling limpia between uses. The
 * class has no synchronization.
 */
package org.drademex.briscados2.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Parametros que el tablero deja para TransparentActivity (texto, botones, imagen).
 * Un listener null oculta su boton.
 */
public class ParametrosActivityBean {

	private Bitmap bitmap;
	private String texto;
	private String textoAceptar;
	private String textoCancelar;
	private String textoCompartir;
	private View.OnClickListener onAceptar;
	private View.OnClickListener onCancel;
	private boolean muestraGana;
	private boolean muestraPierde;
	private boolean muestraReloj;
	private boolean muestraChat;

	public ParametrosActivityBean() {
		// The defaults are set in one place, shared with later clears.
		limpia();
	}

	/**
	 * Deja todo vacio; solo el boton de chat queda visible.
	 */
	public void limpia() {
		bitmap = null;
		// The strings start as "" rather than null, but the setters accept null without checking.
		texto = "";
		textoAceptar = "";
		textoCancelar = "";
		textoCompartir = "";
		onAceptar = null;
		onCancel = null;
		muestraGana = false;
		muestraPierde = false;
		muestraReloj = false;
		// Chat is the only flag that defaults to true.
		muestraChat = true;
	}

	/**
	 * Drops only the image reference and leaves every other field as it is.
	 */
	public void unsetBitmap() {
		bitmap = null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		// Keeps the caller's reference, so later changes to that bitmap show through here.
		this.bitmap = bitmap;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getTextoAceptar() {
		return textoAceptar;
	}

	public void setTextoAceptar(String textoAceptar) {
		this.textoAceptar = textoAceptar;
	}

	public String getTextoCancelar() {
		return textoCancelar;
	}

	public void setTextoCancelar(String textoCancelar) {
		this.textoCancelar = textoCancelar;
	}

	public String getTextoCompartir() {
		return textoCompartir;
	}

	public void setTextoCompartir(String textoCompartir) {
		this.textoCompartir = textoCompartir;
	}

	public View.OnClickListener getOnAceptar() {
		return onAceptar;
	}

	public void setOnAceptar(View.OnClickListener onAceptar) {
		this.onAceptar = onAceptar;
	}

	public View.OnClickListener getOnCancel() {
		return onCancel;
	}

	public void setOnCancel(View.OnClickListener onCancel) {
		this.onCancel = onCancel;
	}

	public boolean isMuestraGana() {
		return muestraGana;
	}

	public void setMuestraGana(boolean muestraGana) {
		this.muestraGana = muestraGana;
	}

	public boolean isMuestraPierde() {
		return muestraPierde;
	}

	public void setMuestraPierde(boolean muestraPierde) {
		this.muestraPierde = muestraPierde;
	}

	public boolean isMuestraReloj() {
		return muestraReloj;
	}

	public void setMuestraReloj(boolean muestraReloj) {
		this.muestraReloj = muestraReloj;
	}

	public boolean isMuestraChat() {
		return muestraChat;
	}

	public void setMuestraChat(boolean muestraChat) {
		this.muestraChat = muestraChat;
	}
}
