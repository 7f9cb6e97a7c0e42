package org.drademex.briscados2.tablerooffline;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;

/**
 * Numero flotante ("+N") del tablero offline: el del tablero online; sin Dimension global el
 * texto va en negrita y del tamano texto25.
 */
public class NumeroPaint extends org.drademex.briscados2.tablero.NumeroPaint {

	private Resources res;

	/** y no se guarda: la altura la da la vista */
	public NumeroPaint(int numero, int x, int y, Resources res) {
		super(numero, x, y);
		this.res = res;
	}

	/** Pintura del texto segun el palo cantado */
	@Override
	public Paint getColor() {
		// With a global Dimension the online paint is used unchanged. The fallback below applies
		// only while none is set.
		if (GlobalBean.getDim() != null)
			return super.getColor();
		// A new Paint is built on every call.
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(res.getDimension(R.dimen.texto25));
		return p;
	}
}
