/*
 * Checks, under Robolectric with Spanish resources, that CategoriaManager turns a point total into
 * a category name resource and an icon drawable, with each band's edges tested from both sides.
 */
package org.drademex.briscados2.util.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.drademex.briscados2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The category the main screen shows for a player's points: each band starts at its lower bound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class CategoriaManagerTest {

	@Test
	public void cadaBandaEmpiezaEnSuLimiteInferior() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Parallel arrays: nombres[i] is the band that starts at limites[i], so the limits must
		// stay ascending and both arrays the same length.
		int[] limites = {1400, 1600, 1800, 2000, 2300, 2700, 3200, 4000, 4700, 5300, 6000};
		String[] nombres = {"Principiante", "Amateur", "Avanzado", "Experto", "Maestro", "Gran Maestro",
				"GM Bronce", "GM Platino", "GM Plata", "GM Diamante", "GM Oro"};
		assertEquals("Novato", ctx.getString(CategoriaManager.getNombreCategoria(1399)));
		assertEquals(R.drawable.icono_categoria_novato, CategoriaManager.getCodigoCategoria(0));
		for (int i = 0; i < limites.length; i++) {
			assertEquals(nombres[i], ctx.getString(CategoriaManager.getNombreCategoria(limites[i])));
			// One point below a limit falls in the previous band, e.g. 1599 gives Principiante and
			// 1399 gives Novato for i = 0.
			String anterior = i == 0 ? "Novato" : nombres[i - 1];
			assertEquals(anterior, ctx.getString(CategoriaManager.getNombreCategoria(limites[i] - 1)));
		}
		assertEquals(R.drawable.icono_categoria_gm_oro, CategoriaManager.getCodigoCategoria(99999));
		// 4000 is exactly GM Platino's lower bound.
		assertEquals(R.drawable.icono_categoria_gm_platino, CategoriaManager.getCodigoCategoria(4000));
	}
}
