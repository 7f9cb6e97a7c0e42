/*
 * Drives a real start of the app under Robolectric, following each activity the launcher opens and
 * saving a PNG of every screen under target/screenshots. arranca fires the launcher intent, then
 * repeatedly waits, captures the screen, and builds whatever activity the current one started
 * next. guarda renders the window's decor view into a bitmap.
 */
package org.drademex.briscados2;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start under Robolectric: the launcher, then each activity it opens, a PNG of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class Arranque {

	@Test
	public void arranca() throws Exception {
		Pruebas.servidor();
		// When the usuario system property is set and not empty, that account is created and its
		// login stored first, so the run starts already signed in as that user.
		String usuario = System.getProperty("usuario");
		if (usuario != null && !usuario.isEmpty())
			Pruebas.guardaLogin(Pruebas.creaCuenta(usuario));
		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), BriscadosActivity.class);
		Activity actual = Robolectric.buildActivity(BriscadosActivity.class, lanzador).setup().get();
		File dir = new File("target/screenshots");
		dir.mkdirs();
		// At most five screens are followed. The loop also stops when an activity starts nothing,
		// or starts an intent with no component.
		for (int n = 1; actual != null && n <= 5; n++) {
			Pruebas.deja(3000);
			// A finishing activity gets no picture but is still followed, because it may already
			// have started the next screen.
			if (!actual.isFinishing())
				guarda(actual, new File(dir, n + "-" + actual.getClass().getSimpleName() + ".png"));
			Intent siguiente = shadowOf(actual).getNextStartedActivity();
			if (siguiente == null || siguiente.getComponent() == null)
				break;
			Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
			actual = Robolectric.buildActivity(clase, siguiente).setup().get();
		}
	}

	private static void guarda(Activity a, File png) throws Exception {
		View v = a.getWindow().getDecorView();
		// Math.max(1, ...) keeps createBitmap, which rejects a zero width or height, from failing
		// when the decor view has not been laid out.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream os = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Pantalla: " + png);
	}
}
