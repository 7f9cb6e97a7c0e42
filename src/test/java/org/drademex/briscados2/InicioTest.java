/*
 * Drives BriscadosActivity under Robolectric in three situations. With no stored login it starts
 * MenuLoginActivity and finishes itself. A 420dpi screen gets the XXHDPI density in GlobalBean.
 * With the stored login of an account that has one invitation received and one sent, its pending
 * and waiting lists each show one row, and a refresh keeps their measured heights.
 */
package org.drademex.briscados2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.drademex.briscados2.login.MenuLoginActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher sends a new player to the login screen, a logged-in one to the games lists. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	@Test
	public void primerArranqueAbreElLogin() {
		BriscadosActivity main = Robolectric.buildActivity(BriscadosActivity.class).setup().get();
		// getNextStartedActivity pops the intent the launcher started, and the login screen is
		// then built from that same intent.
		Intent siguiente = shadowOf(main).getNextStartedActivity();
		assertEquals(MenuLoginActivity.class.getName(), siguiente.getComponent().getClassName());
		assertTrue(main.isFinishing());
		MenuLoginActivity login = Robolectric.buildActivity(MenuLoginActivity.class, siguiente).setup().get();
		// Finding the mail field shows that the login layout was inflated.
		assertNotNull(login.findViewById(R.id.ml_mail_edit));
	}

	@Test
	@Config(qualifiers = "420dpi")
	public void densidadIntermediaTomaLaCubetaDeArriba() {
		Robolectric.buildActivity(BriscadosActivity.class).setup();
		// 420dpi lies between xhdpi (320) and xxhdpi (480), and the higher bucket is expected.
		assertEquals(Dimension.XXHDPI, GlobalBean.getDim().getDensidad());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void arranqueConLoginMuestraLasListasDelServidor() {
		// The account record is split on "|": field 0 is the token, 1 the id and 5 the email.
		String[] yo = Pruebas.creaCuenta("Ana").split("\\|");
		String[] rival = Pruebas.creaCuenta("Bea").split("\\|");
		String[] otro = Pruebas.creaCuenta("Carla").split("\\|");
		// Bea invites me; I invite Carla
		Pruebas.post("GameServlet", "ACTION", "4", "ID", rival[1], "OPO", yo[1], "TIMEMOVE", "60", "PUNTUA", "true",
				"ASISTIR", "AV", "BILLING_COMP", "false", "token", rival[0], "email", rival[5], "showAds", "NO");
		Pruebas.post("GameServlet", "ACTION", "4", "ID", yo[1], "OPO", otro[1], "TIMEMOVE", "60", "PUNTUA", "true",
				"ASISTIR", "AV", "BILLING_COMP", "false", "token", yo[0], "email", yo[5], "showAds", "NO");
		Pruebas.guardaLogin(String.join("|", yo));

		BriscadosActivity main = Robolectric.buildActivity(BriscadosActivity.class).setup().get();
		ListView pendientes = main.findViewById(R.id.lista_movimientospendientes);
		ListView realizados = main.findViewById(R.id.lista_movimientosrealizados);
		// The lists fill asynchronously, so espera polls until the adapter is set and must return
		// true.
		assertTrue(Pruebas.espera(() -> pendientes.getAdapter() != null));
		// One row each: the invitation received from Bea is pending, and the one sent to Carla is
		// waiting.
		assertEquals(1, pendientes.getAdapter().getCount());
		assertEquals(1, realizados.getAdapter().getCount());
		assertNotNull(main.getSlidingMenu());
		// the lists sit in a scroll view at their rows' height: the first load, before any layout,
		// measures them as a refresh does
		int[] altos = {pendientes.getLayoutParams().height, realizados.getLayoutParams().height};
		// A refresh installs a new adapter, so the wait below compares against this one to know
		// the reload ended.
		Object primero = pendientes.getAdapter();
		main.findViewById(R.id.btnrefrescar).performClick();
		assertTrue(Pruebas.espera(() -> pendientes.getAdapter() != primero));
		// The heights after the refresh must equal those from the first load.
		assertArrayEquals(altos, new int[] {pendientes.getLayoutParams().height, realizados.getLayoutParams().height});
	}
}
