package org.drademex.briscados2.tablero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;

import org.drademex.briscados2.util.GlobalBean;

/**
 * Una carta del tablero (online y offline): palo, numero, posicion y estado.
 * La posicion (x, y) es el centro del bitmap; orig_x/orig_y es donde se creo, para devolverla
 * a su sitio. Las imagenes se decodifican una vez y se guardan en un mapa estatico.
 */
public class Carta {

	/** Bitmaps ya decodificados, por id de recurso */
	private static final HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * A single static table shared by every card.
	 */
	private static final ValoresBaraja baraja = new ValoresBaraja();

	private Resources res;
	private int palo;
	private int numero;
	private int x;
	private int y;
	private int orig_x;
	private int orig_y;
	private boolean touched = false;
	private boolean movible = true;
	private boolean libre = false;
	private boolean drawable = true;
	private boolean dorso = false;
	private boolean rotate = false;

	/** Carta boca arriba */
	public Carta(Resources res, int palo, int numero, int x, int y) {
		this(res, palo, numero, x, y, false);
	}

	/** dorso=true: boca abajo (mano del ordenador y mazo) */
	public Carta(Resources res, int palo, int numero, int x, int y, boolean dorso) {
		this.res = res;
		this.palo = palo;
		this.numero = numero;
		this.x = x;
		this.y = y;
		this.orig_x = x;
		this.orig_y = y;
		this.dorso = dorso;
	}

	private static Bitmap decodifica(Resources res, int id) {
		// The cache is shared by every card and thread. A recycled entry is decoded again. A
		// failed decode is not cached, so it is retried on the next call.
		synchronized (bitmaps) {
			Bitmap bmp = bitmaps.get(id);
			if (bmp == null || bmp.isRecycled()) {
				bmp = BitmapFactory.decodeResource(res, id);
				if (bmp != null)
					bitmaps.put(id, bmp);
			}
			return bmp;
		}
	}

	/** El dorso es el de Dimension (el que fija el tamano de los huecos) si existe */
	private Bitmap getDorsoBitmap() {
		// Using Dimension's back image keeps the card the same size as the slots. Without it, (4,
		// 9) gives the back drawable.
		if (GlobalBean.getDim() != null && GlobalBean.getDim().dorso != null && !GlobalBean.getDim().dorso.isRecycled())
			return GlobalBean.getDim().dorso;
		return decodifica(res, baraja.getBitmapCarta(4, 9));
	}

	/** Imagen a pintar ahora: dorso o cara segun el estado */
	private Bitmap getBitmap() {
		if (dorso)
			return getDorsoBitmap();
		Bitmap bmp = decodifica(res, baraja.getBitmapCarta(palo, numero));
		// If the face image cannot be decoded, the back is shown instead.
		if (bmp == null)
			bmp = getDorsoBitmap();
		return bmp;
	}

	public void draw(Canvas canvas) {
		draw(canvas, null, false, false);
	}

	/**
	 * monton: carta del mazo; complementos: partida con complementos. La imagen no cambia
	 * con ellos.
	 */
	public void draw(Canvas canvas, boolean monton, boolean complementos) {
		draw(canvas, null, monton, complementos);
	}

	public void draw(Canvas canvas, Paint paint, boolean monton, boolean complementos) {
		Bitmap bmp = getBitmap();
		if (bmp == null)
			return;
		int left = x - bmp.getWidth() / 2;
		int top = y - bmp.getHeight() / 2;
		// The canvas is turned around the card centre, so the bitmap is drawn at its unturned
		// position. restore() keeps later drawing unturned.
		if (rotate) {
			canvas.save();
			canvas.rotate(90, x, y);
			canvas.drawBitmap(bmp, left, top, paint);
			canvas.restore();
		} else {
			canvas.drawBitmap(bmp, left, top, paint);
		}
	}

	/**
	 * Marca la carta como tocada si (eventX, eventY) cae dentro de lo que se pinta.
	 * No mira libre ni dorso: eso lo hacen los llamantes.
	 */
	public boolean handleActionDown(int eventX, int eventY) {
		Bitmap bmp = getBitmap();
		if (bmp == null) {
			touched = false;
			return false;
		}
		int mitadAncho = bmp.getWidth() / 2;
		int mitadAlto = bmp.getHeight() / 2;
		// After a 90° turn the drawn width and height swap. A 60x90 card answers in a box 90 wide
		// and 60 tall.
		if (rotate) {
			int aux = mitadAncho;
			mitadAncho = mitadAlto;
			mitadAlto = aux;
		}
		touched = eventX >= x - mitadAncho && eventX <= x + mitadAncho
				&& eventY >= y - mitadAlto && eventY <= y + mitadAlto;
		return touched;
	}

	/** Mismo palo que la otra carta (p.ej. la vida) */
	public boolean esPalo(Carta otra) {
		// A null card never matches.
		return otra != null && palo == otra.getPalo();
	}

	/** Gana a la otra del mismo palo: mas puntos y, a igualdad, mayor numero */
	public boolean esMayor(Carta otra) {
		// The suit is not checked here; callers compare only cards of the same suit. Points decide
		// first: the Tres (numero 2, 10 points) beats the Rey (numero 9, 4 points). With equal
		// points the higher numero wins, so numero 4 beats numero 3.
		int mios = getPuntos();
		int suyos = otra.getPuntos();
		if (mios != suyos)
			return mios > suyos;
		return numero > otra.getNumero();
	}

	/** Puntos de brisca de la carta */
	public int getPuntos() {
		return baraja.getPuntos(palo, numero);
	}

	/** Valor de la carta para la maquina: sus puntos */
	public int getValorReal() {
		return getPuntos();
	}

	public int getPalo() {
		return palo;
	}

	public void setPalo(int palo) {
		this.palo = palo;
	}

	public int getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getOrig_x() {
		return orig_x;
	}

	public int getOrig_y() {
		return orig_y;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public boolean isMovible() {
		return movible;
	}

	public void setMovible(boolean movible) {
		this.movible = movible;
	}

	public boolean isLibre() {
		return libre;
	}

	public void setLibre(boolean libre) {
		this.libre = libre;
	}

	public boolean isDrawable() {
		return drawable;
	}

	public void setDrawable(boolean drawable) {
		this.drawable = drawable;
	}

	public boolean isDorso() {
		return dorso;
	}

	public void setDorso(boolean dorso) {
		this.dorso = dorso;
	}

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}
}
