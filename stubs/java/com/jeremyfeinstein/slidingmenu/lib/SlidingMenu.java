package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): the
 * activity's content with a menu on each side. Here the two menus are real views laid over the
 * content, the behind view (menu) on the left and the secondary menu on the right, each with its
 * shadow, hidden until toggle() or a sideways swipe (as the touch mode allows) opens the side the
 * mode allows: LEFT (0) the left one, RIGHT (1) the right one, LEFT_RIGHT (2) both, toggle()
 * opening the left one. An open menu leaves a strip of content (the behind offset) in sight, dimmed
 * by the fade degree; a tap on it, showContent() or Back closes the menu. Menus do not slide: they
 * appear.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout contenido;
	private final View cubierta;
	private final LinearLayout panelIzquierdo;
	private final FrameLayout menuIzquierdo;
	private final View sombraIzquierda;
	private final LinearLayout panelDerecho;
	private final FrameLayout menuDerecho;
	private final View sombraDerecha;

	private int modo = LEFT;
	private int modoTactil = TOUCHMODE_MARGIN;
	private final int desplazamiento;
	private final int anchoSombra;
	private float fundido = 0.33f;
	private final int margenTactil;
	private final int umbral;

	// swipe being followed
	private float xInicial;
	private float yInicial;
	private boolean abreIzquierda;
	private boolean abreDerecha;

	public SlidingMenu(Context context) {
		super(context);
		float d = context.getResources().getDisplayMetrics().density;
		// Offset and shadow width are fixed here; the real library lets callers set them with
		// setBehindOffset and setShadowWidth.
		desplazamiento = (int) (60 * d);
		anchoSombra = (int) (15 * d);
		margenTactil = (int) (48 * d);
		umbral = ViewConfiguration.get(context).getScaledTouchSlop();

		contenido = new FrameLayout(context);
		addView(contenido, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		cubierta = new View(context);
		cubierta.setVisibility(GONE);
		cubierta.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showContent();
			}
		});
		addView(cubierta, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		menuIzquierdo = new FrameLayout(context);
		menuIzquierdo.setBackground(fondo());
		sombraIzquierda = new View(context);
		panelIzquierdo = new LinearLayout(context);
		panelIzquierdo.setOrientation(LinearLayout.HORIZONTAL);
		panelIzquierdo.addView(menuIzquierdo, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		panelIzquierdo.addView(sombraIzquierda, new LinearLayout.LayoutParams(anchoSombra, LayoutParams.MATCH_PARENT));
		addView(panelIzquierdo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));

		menuDerecho = new FrameLayout(context);
		menuDerecho.setBackground(fondo());
		sombraDerecha = new View(context);
		panelDerecho = new LinearLayout(context);
		panelDerecho.setOrientation(LinearLayout.HORIZONTAL);
		panelDerecho.addView(sombraDerecha, new LinearLayout.LayoutParams(anchoSombra, LayoutParams.MATCH_PARENT));
		panelDerecho.addView(menuDerecho, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		addView(panelDerecho, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));

		for (LinearLayout panel : new LinearLayout[] { panelIzquierdo, panelDerecho }) {
			panel.setVisibility(GONE);
			// touches on an open menu stay in it
			panel.setClickable(true);
		}
		colocaPaneles();
	}

	/** The activity's content (SlidingFragmentActivity.setContentView). */
	public void setContent(int res) {
		contenido.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, contenido, true);
	}

	/** The behind view: the left menu (SlidingFragmentActivity.setBehindContentView). */
	public void setMenu(int res) {
		menuIzquierdo.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, menuIzquierdo, true);
	}

	/** The right menu, inflated with the activity's inflater (so its fragments are the activity's). */
	public void setSecondaryMenu(int res) {
		menuDerecho.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, menuDerecho, true);
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		}
		modo = mode;
	}

	public void setTouchModeAbove(int i) {
		if (i != TOUCHMODE_FULLSCREEN && i != TOUCHMODE_MARGIN && i != TOUCHMODE_NONE) {
			throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
		}
		modoTactil = i;
	}

	/** Shadow beside the right menu. */
	public void setSecondaryShadowDrawable(int resId) {
		sombraDerecha.setBackgroundResource(resId);
	}

	/** How much the content strip beside an open menu is dimmed, 0 to 1. */
	public void setFadeDegree(float f) {
		if (f > 1.0f || f < 0.0f) {
			throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
		}
		fundido = f;
		cubierta.setBackgroundColor(Color.argb((int) (fundido * 255), 0, 0, 0));
	}

	public boolean isMenuShowing() {
		return panelIzquierdo.getVisibility() == VISIBLE || panelDerecho.getVisibility() == VISIBLE;
	}

	/** Closes an open menu, else opens the one showMenu() opens. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** The left menu; the right one in mode RIGHT. */
	private void showMenu() {
		muestra(modo == RIGHT ? panelDerecho : panelIzquierdo);
	}

	public void showContent() {
		panelIzquierdo.setVisibility(GONE);
		panelDerecho.setVisibility(GONE);
		cubierta.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return sigueDeslizamiento(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean abierto = sigueDeslizamiento(ev);
		return abierto || abreIzquierda || abreDerecha || isMenuShowing();
	}

	/** Follows a sideways swipe over the content; true once it has opened a menu. */
	private boolean sigueDeslizamiento(MotionEvent ev) {
		if (isMenuShowing() || modoTactil == TOUCHMODE_NONE) {
			abreIzquierda = abreDerecha = false;
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				xInicial = ev.getX();
				yInicial = ev.getY();
				boolean todo = modoTactil == TOUCHMODE_FULLSCREEN;
				abreIzquierda = modo != RIGHT && (todo || xInicial <= margenTactil);
				abreDerecha = modo != LEFT && (todo || xInicial >= getWidth() - margenTactil);
				return false;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - xInicial;
				float dy = ev.getY() - yInicial;
				if (Math.abs(dx) > umbral && Math.abs(dx) > 2 * Math.abs(dy)) {
					LinearLayout panel = null;
					if (dx > 0 && abreIzquierda) {
						panel = panelIzquierdo;
					} else if (dx < 0 && abreDerecha) {
						panel = panelDerecho;
					}
					abreIzquierda = abreDerecha = false;
					if (panel != null) {
						muestra(panel);
						return true;
					}
				} else if (Math.abs(dy) > umbral) {
					// an up or down move belongs to the content
					abreIzquierda = abreDerecha = false;
				}
				return false;
			default:
				abreIzquierda = abreDerecha = false;
				return false;
		}
	}

	private void muestra(LinearLayout panel) {
		(panel == panelIzquierdo ? panelDerecho : panelIzquierdo).setVisibility(GONE);
		panel.setVisibility(VISIBLE);
		cubierta.setBackgroundColor(Color.argb((int) (fundido * 255), 0, 0, 0));
		cubierta.setVisibility(VISIBLE);
	}

	/** Each menu takes the width less the offset; its shadow lies over the strip of content. */
	private void colocaPaneles() {
		int margen = Math.max(0, desplazamiento - anchoSombra);
		((FrameLayout.LayoutParams) panelIzquierdo.getLayoutParams()).rightMargin = margen;
		((FrameLayout.LayoutParams) panelDerecho.getLayoutParams()).leftMargin = margen;
		panelIzquierdo.requestLayout();
		panelDerecho.requestLayout();
	}

	/** The theme's window background, which the real library shows behind its menus. */
	private Drawable fondo() {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable d = a.getDrawable(0);
		a.recycle();
		return d != null ? d : new android.graphics.drawable.ColorDrawable(Color.BLACK);
	}
}
