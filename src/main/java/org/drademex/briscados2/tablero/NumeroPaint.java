package org.drademex.briscados2.tablero;

import android.graphics.Color;
import android.graphics.Paint;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.util.GlobalBean;

/**
 * Numero flotante ("+N") que sale al ganar una baza o al cantar.
 * La y la pone la vista (Dimension.numeroY_0/1); aqui van el numero, la x y el cante.
 * Cante 0..3: palo cantado (oros, copas, espadas, bastos); 5: mano negra; -1: ninguno.
 */
public class NumeroPaint {

	private static final String[] PALOS = {" oros", " copas", " espadas", " bastos"};

	private int numero;
	private int x;
	private int cante = -1;
	private boolean visible = false;

	/** y no se guarda: la altura la da la vista */
	public NumeroPaint(int numero, int x, int y) {
		this.numero = numero;
		this.x = x;
	}

	public int getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getX() {
		return x;
	}

	public void setCante(int cante) {
		this.cante = cante;
	}

	/** Nombre del palo cantado, con espacio delante; vacio si no es un palo */
	public String getNombrePalo() {
		// Only 0..3 have a name, so -1 and 5 give "".
		if (cante >= 0 && cante < PALOS.length)
			return PALOS[cante];
		return "";
	}

	/** Pintura del texto segun el palo cantado */
	public Paint getColor() {
		Dimension dim = GlobalBean.getDim();
		if (dim != null) {
			// Cases 0..3 give the colour of their suit. Everything else, including -1 and mano
			// negra (5), is black.
			switch (cante) {
			case 0:
				return dim.p_puntos_amarillo_c;
			case 1:
				return dim.p_puntos_rojo_c;
			case 2:
				return dim.p_puntos_azul_c;
			case 3:
				return dim.p_puntos_verde_c;
			default:
				return dim.p_puntos_negro_c;
			}
		}
		// Without a Dimension, a new black, centred, 30 px Paint is built on each call.
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(30);
		return p;
	}
}
