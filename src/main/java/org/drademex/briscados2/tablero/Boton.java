package org.drademex.briscados2.tablero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Locale;

import org.drademex.briscados2.R;

/**
 * Boton pintado en el tablero (online y offline). (x, y) es el centro de la imagen.
 * Tipos: 0 cante (mano negra), 1 cuarenta/acabar, 2 rendirse, 3 chat, 4 robar/siguiente,
 * 5 final (el 4 sin mazo), 6 captura del tablero.
 * Desactivado se pinta semitransparente; oculto no se pinta. Ninguno de los dos responde.
 */
public class Boton {

	private static final int[] IMAGENES = {
		R.drawable.boton_0, R.drawable.boton_1, R.drawable.boton_2, R.drawable.boton_3,
		R.drawable.boton_4, R.drawable.boton_5, R.drawable.boton_6
	};
	private static final Bitmap[] bitmaps = new Bitmap[IMAGENES.length];
	// idioma de las imagenes cargadas: cada uno lleva la palabra en el suyo
	private static Locale idioma;

	private static final Paint p_desactivado = new Paint();
	static {
		// Alpha 110 of 255 is about 43% opaque.
		p_desactivado.setAlpha(110);
	}

	private Resources res;
	private int x;
	private int y;
	private int tipo;
	private boolean enable = true;
	private boolean visible = true;
	private boolean touched = false;

	public Boton(Resources res, int x, int y, int tipo) {
		this.res = res;
		this.x = x;
		this.y = y;
		this.tipo = tipo;
	}

	private Bitmap getBitmap() {
		// A tipo outside the table is drawn with image 0.
		int t = (tipo >= 0 && tipo < IMAGENES.length) ? tipo : 0;
		// The cache is static and shared by every button, so access is synchronized.
		synchronized (bitmaps) {
			// Each image carries a word in the device language, so a change of locale empties the
			// whole cache. On the first call idioma is null, equals returns false, and the cache
			// is filled.
			if (!res.getConfiguration().locale.equals(idioma)) {
				Arrays.fill(bitmaps, null);
				idioma = res.getConfiguration().locale;
			}
			if (bitmaps[t] == null || bitmaps[t].isRecycled())
				bitmaps[t] = BitmapFactory.decodeResource(res, IMAGENES[t]);
			return bitmaps[t];
		}
	}

	public void draw(Canvas canvas) {
		if (!visible)
			return;
		Bitmap bmp = getBitmap();
		if (bmp == null)
			return;
		int left = x - bmp.getWidth() / 2;
		int top = y - bmp.getHeight() / 2;
		if (!enable) {
			canvas.drawBitmap(bmp, left, top, p_desactivado);
		} else if (touched) {
			// pulsado: un poco hundido
			canvas.drawBitmap(bmp, left + 2, top + 2, null);
		} else {
			canvas.drawBitmap(bmp, left, top, null);
		}
	}

	/**
	 * true (y tocado) si (eventX, eventY) cae en el boton; siempre false si esta desactivado
	 * u oculto.
	 */
	public boolean handleActionDown(int eventX, int eventY) {
		// Cleared first, so a disabled or hidden button never stays marked as touched.
		touched = false;
		if (!enable || !visible)
			return false;
		Bitmap bmp = getBitmap();
		if (bmp == null)
			return false;
		int mitadAncho = bmp.getWidth() / 2;
		int mitadAlto = bmp.getHeight() / 2;
		// Edges are inclusive. A 100 px wide image centred at x=200 answers from 150 to 250.
		touched = eventX >= x - mitadAncho && eventX <= x + mitadAncho
				&& eventY >= y - mitadAlto && eventY <= y + mitadAlto;
		return touched;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
}
