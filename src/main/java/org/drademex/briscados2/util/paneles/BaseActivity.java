package org.drademex.briscados2.util.paneles;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base de las pantallas con menús laterales (SlidingMenu). La subclase pone el contenido, el
 * menú de detrás (setBehindContentView) y el modo; aquí sólo el título y el oscurecido del
 * contenido con un menú abierto. Con el tema sin ActionBar no se toca getSupportActionBar().
 */
public class BaseActivity extends SlidingFragmentActivity {

	private int mTitleRes;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);

		// Must come after super.onCreate, which sets up the sliding menu this call uses.
		getSlidingMenu().setFadeDegree(0.35f);
	}
}
