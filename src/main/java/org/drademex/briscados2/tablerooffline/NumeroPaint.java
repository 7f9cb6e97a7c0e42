package org.drademex.briscados2.tablerooffline;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;

/**
 * Numero flotante ("+N") del tablero offline.
 * La y la pone la vista (Dimension.numeroY_0/1); aqui van el numero, la x y el cante.
 * Cante 0..3: palo cantado (oros, copas, espadas, bastos); 5: mano negra; -1: ninguno.
 */
public class NumeroPaint {

	private static final String[] PALOS = {" oros", " copas", " espadas", " bastos"};

	private int numero;
	private int x;
	private int cante = -1;
	private boolean visible = false;
	private Resources res;

	/** y no se guarda: la altura la da la vista */
	public NumeroPaint(int numero, int x, int y, Resources res) {
		this.numero = numero;
		this.x = x;
		this.res = res;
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
		if (cante >= 0 && cante < PALOS.length)
			return PALOS[cante];
		return "";
	}

	/** Pintura del texto segun el palo cantado */
	public Paint getColor() {
		Dimension dim = GlobalBean.getDim();
		if (dim != null) {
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
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(res.getDimension(R.dimen.texto25));
		return p;
	}
}
