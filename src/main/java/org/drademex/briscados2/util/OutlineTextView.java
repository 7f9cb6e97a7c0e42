package org.drademex.briscados2.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView con el texto perfilado: primero el trazo del contorno y encima el relleno.
 */
public class OutlineTextView extends TextView {

	private static final int COLOR_CONTORNO = Color.BLACK;
	// Grosor del contorno en dp
	private static final float GROSOR_DP = 2f;

	// Mientras se pinta, los cambios de color no repintan
	private boolean pintando = false;

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ColorStateList colores = getTextColors();
		Paint paint = getPaint();
		// dp to px: 2 dp at density 3 gives a 6 px stroke.
		float grosor = GROSOR_DP * getResources().getDisplayMetrics().density;

		// setTextColor calls invalidate; while the flag is set invalidate is swallowed, so the two
		// colour changes do not schedule another onDraw in a loop.
		pintando = true;
		// Contorno
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(grosor);
		setTextColor(COLOR_CONTORNO);
		super.onDraw(canvas);

		// Relleno
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		// Restores the original ColorStateList so state colours still work and the next draw
		// starts from it.
		setTextColor(colores);
		super.onDraw(canvas);
		pintando = false;
	}

	@Override
	public void invalidate() {
		if (!pintando) super.invalidate();
	}
}
