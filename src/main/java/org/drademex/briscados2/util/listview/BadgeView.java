/*
 * A small bold label with a rounded red background laid over another view. If given a target, the
 * constructor swaps the target in its parent for a FrameLayout at the same index, holding the
 * target and then the badge, so the badge draws on top. Position and margins turn into FrameLayout
 * gravity and margins on each show, setBadgePosition or setBadgeMargin call. mostrado remembers
 * the last show or hide for toggle.
 */
package org.drademex.briscados2.util.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Globo rojo con un numero sobre otra vista (estilo android-viewbadger).
 * Envuelve la vista destino en un FrameLayout dentro de su padre; nace oculto.
 */
public class BadgeView extends TextView {

	// posiciones de setBadgePosition
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	/**
	 * ARGB colour with alpha 0xCC (about 80% opaque) red.
	 */
	private static final int COLOR_FONDO = Color.parseColor("#CCFF0000");

	/**
	 * Until setBadgePosition is called, the top-right case is used.
	 */
	private int posicion = POSITION_TOP_RIGHT;
	private int margenH;
	private int margenV;
	/**
	 * Only show and hide update this, so a direct setVisibility call leaves toggle out of step.
	 */
	private boolean mostrado = false;

	public BadgeView(Context context, View destino) {
		super(context);
		// Both margins default to 5 dp, converted with the current density.
		margenH = dp(5);
		margenV = dp(5);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(dp(5), 0, dp(5), 0);
		// The badge stays hidden until show is called.
		setVisibility(View.GONE);
		if (destino != null)
			aplica(destino);
	}

	private void aplica(View destino) {
		ViewParent padre = destino.getParent();
		if (padre instanceof ViewGroup) {
			ViewGroup grupo = (ViewGroup) padre;
			ViewGroup.LayoutParams lp = destino.getLayoutParams();
			// The index is read before removal so the container takes the target's slot and
			// sibling order is kept.
			int indice = grupo.indexOfChild(destino);
			FrameLayout contenedor = new FrameLayout(getContext());
			// A view can have only one parent, so the target must leave the group before being
			// added to the container.
			grupo.removeView(destino);
			// The container takes over the target's layout params, including any weight.
			grupo.addView(contenedor, indice, lp);
			// con peso (0 px) el destino llena el contenedor
			int ancho = ViewGroup.LayoutParams.WRAP_CONTENT;
			int alto = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (lp != null) {
				// A size of 0 (a weighted LinearLayout child) would collapse inside a FrameLayout,
				// so it becomes MATCH_PARENT and fills the container the weight sizes.
				ancho = lp.width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width;
				alto = lp.height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : lp.height;
			}
			contenedor.addView(destino, new FrameLayout.LayoutParams(ancho, alto));
			// Added after the target so it is drawn above it.
			contenedor.addView(this);
			grupo.invalidate();
		} else if (destino instanceof FrameLayout) {
			// destino sin padre: el globo va dentro
			((FrameLayout) destino).addView(this);
		}
	}

	public void setBadgePosition(int posicion) {
		this.posicion = posicion;
		// This does nothing until the badge sits in a FrameLayout.
		aplicaPosicion();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		margenH = horizontal;
		margenV = vertical;
		aplicaPosicion();
	}

	public void show() {
		show(null);
	}

	@SuppressWarnings("deprecation")
	public void show(Animation anim) {
		// A background the caller already set is kept; the red default is built only when none
		// exists.
		if (getBackground() == null)
			setBackgroundDrawable(getFondo());
		aplicaPosicion();
		setVisibility(View.VISIBLE);
		if (anim != null)
			startAnimation(anim);
		mostrado = true;
	}

	public void hide() {
		hide(null);
	}

	private void hide(Animation anim) {
		setVisibility(View.GONE);
		if (anim != null)
			startAnimation(anim);
		mostrado = false;
	}

	/**
	 * Muestra u oculta segun el estado actual
	 */
	public void toggle(Animation animEntra, Animation animSale) {
		if (mostrado)
			hide(animSale);
		else
			show(animEntra);
	}

	private void aplicaPosicion() {
		// Without FrameLayout params (no target, or not yet attached) the position is not applied.
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams))
			return;
		// New params are made on every call, so earlier gravity and margins never carry over.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		switch (posicion) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(margenH, margenV, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.setMargins(margenH, 0, 0, margenV);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.setMargins(0, 0, margenH, margenV);
			break;
		case POSITION_CENTER:
			// Centre ignores both margins.
			lp.gravity = Gravity.CENTER;
			break;
		case POSITION_TOP_RIGHT:
		// Any unknown position value falls back to top right.
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.setMargins(0, margenV, margenH, 0);
			break;
		}
		setLayoutParams(lp);
	}

	private ShapeDrawable getFondo() {
		int r = dp(8);
		// Eight values, an x and y radius for each corner, all 8 dp.
		float[] radios = new float[] { r, r, r, r, r, r, r, r };
		ShapeDrawable fondo = new ShapeDrawable(new RoundRectShape(radios, null, null));
		fondo.getPaint().setColor(COLOR_FONDO);
		return fondo;
	}

	private int dp(int valor) {
		// The cast truncates; at density 1.5, dp(5) = 7.5, which becomes 7.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor, getResources().getDisplayMetrics());
	}
}
