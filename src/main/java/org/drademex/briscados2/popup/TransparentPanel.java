/*
 * Paints a rounded dark-grey fill and a white outline in dispatchDraw before the children, so
 * child views appear on top of it. Both Paints are built once in the attribute-set constructor
 * used by layout inflation, and the RectF is reused on every draw.
 */
package org.drademex.briscados2.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout con fondo redondeado semitransparente y borde, pintado antes de los hijos.
 */
public class TransparentPanel extends LinearLayout {

	private Paint fondo;
	private Paint borde;
	private RectF rect = new RectF();

	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		fondo = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Alpha 225 out of 255 makes the fill about 88% opaque.
		fondo.setARGB(225, 75, 75, 75);
		borde = new Paint(Paint.ANTI_ALIAS_FLAG);
		borde.setARGB(255, 255, 255, 255);
		borde.setStyle(Paint.Style.STROKE);
		borde.setStrokeWidth(2);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Inset by 1 px: the 2 px stroke is centred on this edge, so it spans pixels 0 to 2 and
		// stays inside the view.
		rect.set(1, 1, getMeasuredWidth() - 1, getMeasuredHeight() - 1);
		canvas.drawRoundRect(rect, 8, 8, fondo);
		canvas.drawRoundRect(rect, 8, 8, borde);
		super.dispatchDraw(canvas);
	}
}
