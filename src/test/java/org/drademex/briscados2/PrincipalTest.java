/*
 * Robolectric tests that drive the main screen against the local test server from Pruebas. Before
 * each test, entra creates a fresh account and stores it as logged in. principal then opens the
 * main screen and waits until the server's answers have loaded. Each test follows the intents the
 * screen starts, using the CuentaTest helpers, into settings, help, suggestion, shop, ranking and
 * mailbox. It checks the results both on screen and on the server, through Pruebas.post and
 * ServidorPruebas setters. The server object and GlobalBean are static and shared across tests, so
 * tests that change parameters, locale or recharge put them back in finally blocks.
 */
package org.drademex.briscados2;

import static org.drademex.briscados2.CuentaTest.abre;
import static org.drademex.briscados2.CuentaTest.arranca;
import static org.drademex.briscados2.CuentaTest.confirma;
import static org.drademex.briscados2.CuentaTest.pulsa;
import static org.drademex.briscados2.CuentaTest.siguiente;
import static org.drademex.briscados2.CuentaTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import org.drademex.briscados2.ayuda.AyudaActivity;
import org.drademex.briscados2.ayuda.ConfiguracionActivity;
import org.drademex.briscados2.ayuda.SugessActivity;
import org.drademex.briscados2.buzon.MensajesActivity;
import org.drademex.briscados2.login.RankingActivity;
import org.drademex.briscados2.servidor.ServidorPruebas;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.paneles.EligeFacebookActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Lo que se abre desde la pantalla principal: ajustes, ayuda, tienda, ranking, buzon, recarga, anuncios y avisos. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

	/**
	 * Server parameter names for the chances of each warning on the main screen. avisa sets
	 * exactly one of them to "1" and the rest to "0", and avisosAlVolverALaPrincipal resets all of
	 * them to "0".
	 */
	private static final String[] PROBS = {"PROB_FACE_NOJUEGA", "PROB_PEDIR_COINS", "PROB_FACE_BUZON", "PROB_FACE_INVITADOS", "PROB_PUBLI_PPAL"};
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The same server instance is returned on every call within this sandbox, so a setting changed
	 * here persists into later tests unless it is reset.
	 */
	private final ServidorPruebas s = Pruebas.servidor();
	/**
	 * Login record split on '|'. Index 0 is sent as the token, 1 as the id and 5 as the email, as
	 * in the TiendaServlet purchase below.
	 */
	private String[] yo;

	@Before
	public void entra() {
		// GlobalBean fields are static and outlive each test, so these flags are cleared before
		// every test.
		GlobalBean.setOpenMaintenanceActivity(false);
		BriscadosActivity.fromMenuLogin = false;
		// creaCuenta appends a running counter to the email, so every test gets a distinct new
		// account even though the name is always "Zoe".
		yo = Pruebas.creaCuenta("Zoe").split("\\|");
		// With the login record stored and marked as logged in, the next start of
		// BriscadosActivity goes straight to the main screen.
		Pruebas.guardaLogin(String.join("|", yo));
	}

	@Test
	@Config(qualifiers = "es")
	public void ajustesCambianElIdiomaYLasPreferencias() {
		// Both the JVM default locale and GlobalBean's locale are changed by this test, so they
		// are saved here and restored in finally.
		Locale antes = Locale.getDefault();
		String local = GlobalBean.getLocale();
		try {
			PreferenceActivity ajustes = ajustes(principal());
			// Each key is a CheckBoxPreference; unchecking it must write false, which the
			// ConfiguracionManager getters below then read.
			for (String clave : new String[] {"music", "notif_sound", "notif_vibrator", "notif_lights", "ordenar", "robar", "ayuda"})
				((CheckBoxPreference) ajustes.findPreference(clave)).setChecked(false);
			ConfiguracionManager conf = new ConfiguracionManager(ctx);
			// A single assertFalse over an OR, so it fails if any one of the seven preferences is
			// still true.
			assertFalse(ConfiguracionManager.getMusic(ctx) || ConfiguracionManager.getNotifSound(ctx) || ConfiguracionManager.getNotifVibra(ctx)
					|| ConfiguracionManager.getNotifLights(ctx) || ConfiguracionManager.getOrdenar(ctx) || ConfiguracionManager.getRobar(ctx) || conf.getAyuda());

			// en un telefono en espanol, ingles y luego italiano: la principal y su menu vuelven en ese idioma
			ListPreference idioma = (ListPreference) ajustes.findPreference("idiomaPref");
			// Calls the listener as the ListPreference would when English is picked; it must
			// return true for the value to be accepted.
			assertTrue(idioma.getOnPreferenceChangeListener().onPreferenceChange(idioma, texto(R.string.ingles)));
			// The listener starts BriscadosActivity again; siguiente takes that intent and abre
			// builds it, so the reloaded screen shows the new language.
			BriscadosActivity nueva = abre(siguiente(ajustes, BriscadosActivity.class));
			assertEquals("reate game|Help and settings", textos(nueva));
			ajustes = ajustes(nueva);
			idioma = (ListPreference) ajustes.findPreference("idiomaPref");
			assertTrue(idioma.getOnPreferenceChangeListener().onPreferenceChange(idioma, texto(R.string.italiano)));
			assertEquals("it", Locale.getDefault().getLanguage());
			assertEquals("it", ajustes.getResources().getConfiguration().locale.getLanguage());
			assertEquals("it", conf.getIdioma());
			Intent reinicio = siguiente(ajustes, BriscadosActivity.class);
			// A bitmask test, so it passes whenever FLAG_ACTIVITY_CLEAR_TOP is set, whatever other
			// flags the intent carries.
			assertTrue((reinicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			// la ayuda ya abre las paginas en italiano
			nueva = abre(reinicio);
			assertEquals("rea partita|Aiuto e impostazioni", textos(nueva));
			Activity ayuda = abre(siguiente(menu(nueva, R.string.pan_menu_ayuda), AyudaActivity.class));
			pulsa(ayuda, R.id.txtinstrucciones);
			// The help link is the server base plus the page name and the language code, here
			// "it".
			assertEquals(GlobalBean.getServidor() + "instrucciones_it.html", shadowOf(ayuda).getNextStartedActivity().getDataString());

			// otro proceso (el telefono sigue en espanol) arranca en italiano; sin idioma guardado, en espanol
			RuntimeEnvironment.setQualifiers("es");
			GlobalBean.setLocale("ES");
			assertEquals("rea partita|Aiuto e impostazioni", textos(principal()));
			// Opening the main screen replaced the "ES" set just before with "IT", read from the
			// saved language.
			assertEquals("IT", GlobalBean.getLocale());
			// With no saved language, the next start follows the phone's language, Spanish.
			conf.setIdioma(null);
			RuntimeEnvironment.setQualifiers("es");
			assertEquals("rear partida|Ayuda y configuración", textos(principal()));
		} finally {
			// Restored in finally because the default locale is JVM-wide and would otherwise leak
			// into later tests.
			Locale.setDefault(antes);
			GlobalBean.setLocale(local);
		}
	}

	@Test
	public void ayudaAbreLasPaginasDelServidorEnSuIdioma() {
		Activity ayuda = abre(siguiente(menu(principal(), R.string.pan_menu_ayuda), AyudaActivity.class));
		// Lowercased with Locale.ROOT so the page suffix does not depend on whatever default
		// locale another test left behind.
		String idioma = GlobalBean.getLocale().toLowerCase(Locale.ROOT);
		int[] botones = {R.id.letrainstrucciones, R.id.txtterminos, R.id.letrapoliticas};
		String[] paginas = {"instrucciones_", "terminos_", "privacidad_"};
		// botones and paginas are parallel arrays: button i must open page i. The server is also
		// asked for that page, to check it serves HTML.
		for (int i = 0; i < botones.length; i++) {
			pulsa(ayuda, botones[i]);
			Intent web = shadowOf(ayuda).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals(GlobalBean.getServidor() + paginas[i] + idioma + ".html", web.getDataString());
			assertTrue(Pruebas.post(paginas[i] + idioma + ".html").startsWith("<html"));
		}
	}

	@Test
	public void sugerenciaSaleEnUnCorreo() {
		Activity ayuda = abre(siguiente(menu(principal(), R.string.pan_menu_ayuda), AyudaActivity.class));
		pulsa(ayuda, R.id.letrasugerencias);
		Activity sugerencia = abre(siguiente(ayuda, SugessActivity.class));
		Spinner asunto = sugerencia.findViewById(R.id.sugess_subject_spinner);
		// The expected subject is the item at position 1 followed by a space and the app version.
		asunto.setSelection(1);
		((EditText) sugerencia.findViewById(R.id.sugess_content_text)).setText("Mas barajas");
		pulsa(sugerencia, R.id.sugess_send_button);
		Intent correo = shadowOf(sugerencia).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertEquals(texto(R.string.sugess_mail), correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(asunto.getItemAtPosition(1) + " " + GlobalBean.getVersion(), correo.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Mas barajas", correo.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Even a cancelled result from the mail app leads to the text_message_ok toast; idling the
		// main looper runs the posted toast.
		shadowOf(sugerencia).receiveResult(correo, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(texto(R.string.text_message_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tiendaMuestraSaldoYCatalogoYCompraConCoins() {
		BriscadosActivity main = principal();
		pulsa(main, R.id.btnshop);
		Activity tienda = abre(siguiente(main, TiendaActivity.class));
		ListView lista = tienda.findViewById(R.id.lista_tienda);
		// A new account starts with 100 coins, and the catalogue has five items.
		assertEquals(texto(R.string.text_coins) + " 100", CuentaTest.texto(tienda, R.id.tienda_coins));
		assertEquals(5, lista.getAdapter().getCount());
		// el robot (50) se compra; sin publicidad (100) ya no llega
		shadowOf(lista).performItemClick(1);
		confirma(R.string.tie_confirma_titulo);
		assertTrue(Pruebas.espera(() -> CuentaTest.texto(tienda, R.id.tienda_coins).endsWith(" 50")));
		assertEquals(texto(R.string.tie_comprado), ShadowToast.getTextOfLatestToast());
		assertTrue(GlobalBean.getUsuario().getBilling().isRobot());
		shadowOf(lista).performItemClick(0);
		confirma(R.string.tie_confirma_titulo);
		assertTrue(Pruebas.espera(() -> texto(R.string.bil_not_coin).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		// The server's own balance, the field after "OK|", must also be 50.
		assertTrue(Pruebas.post("TiendaServlet", "ACTION", "GETCOMPLEMENTOS", "id", yo[1], "minver", "1").startsWith("OK|50|"));
		// sin coins para una partida rapida, el aviso lleva a la tienda
		s.setCoins(yo[5], 0);
		// The shop already left a bil_not_coin dialog open, so the wait below needs a dialog
		// different from this one to be sure a new one appeared.
		AlertDialog previo = ShadowAlertDialog.getLatestAlertDialog();
		pulsa(main, R.id.btnrapida);
		assertTrue(Pruebas.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != previo && texto(R.string.bil_not_coin).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		// The negative button leads to the shop; siguiente checks that the next started activity
		// is TiendaActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		siguiente(main, TiendaActivity.class);
	}

	@Test
	public void rankingOrdenaPorPuntos() {
		String[] otro = Pruebas.creaCuenta("Yago").split("\\|");
		// Yago gets more points than this account, so he ranks first and this account second.
		s.setPuntos(otro[5], 99000);
		s.setPuntos(yo[5], 98000);
		BriscadosActivity main = principal();
		pulsa(main, R.id.letraranking);
		Activity ranking = abre(siguiente(main, RankingActivity.class));
		ListView lista = ranking.findViewById(R.id.lista_ranking);
		// The adapter is set only after the server answers, on another thread.
		assertTrue(Pruebas.espera(() -> lista.getAdapter() != null));
		View primero = lista.getAdapter().getView(0, null, lista), segundo = lista.getAdapter().getView(1, null, lista);
		// The name reads "Yago Prueba" because creaCuenta sends "Prueba" as the first surname.
		assertEquals("Yago Prueba 99000", de(primero, R.id.rk_nombre) + " " + de(primero, R.id.rk_puntos));
		assertEquals("2.", de(segundo, R.id.rk_posicion));
		// mi fila, resaltada
		assertEquals(0xFF2E7D32, ((ColorDrawable) segundo.getBackground()).getColor());
	}

	@Test
	public void buzonConMarcaYUnRegaloQueSumaCoins() {
		BriscadosActivity main = principal();
		// A new account has one message waiting, so the badge shows "1" once the server replies.
		assertTrue(Pruebas.espera(() -> main.badge.getVisibility() == View.VISIBLE));
		assertEquals("1", main.badge.getText().toString());
		pulsa(main, R.id.btnbuzon);
		Intent i = siguiente(main, MensajesActivity.class);
		Activity buzon = abre(i);
		ListView lista = buzon.findViewById(R.id.lista_mensajes);
		assertTrue(Pruebas.espera(() -> lista.getAdapter().getCount() == 1));
		shadowOf(lista).performItemClick(0);
		assertTrue(Pruebas.espera(() -> lista.getAdapter().getCount() == 0));
		// Collecting the gift sets result code 100, and the balance goes from 100 to 110.
		assertEquals(100, shadowOf(buzon).getResultCode());
		assertEquals(110, GlobalBean.getUsuario().getBilling().getCoins());
		// The main screen updates its coin label only when this result is delivered to it.
		shadowOf(main).receiveResult(i, 100, null);
		assertEquals(texto(R.string.text_coins) + " 110", CuentaTest.texto(main, R.id.coinusuario));
	}

	@Test
	public void relojDeRecargaMientrasFaltanCoins() {
		try {
			// en el limite no hay reloj
			s.setRecarga(3, 100, 5);
			BriscadosActivity main = principal();
			Pruebas.deja(1500);
			assertEquals(View.GONE, main.findViewById(R.id.imgclock).getVisibility());
			main.finish();
			// por debajo cuenta y suma
			s.setRecarga(3, 200, 5);
			BriscadosActivity otra = principal();
			assertTrue(Pruebas.espera(() -> CuentaTest.texto(otra, R.id.tiemposumacoins).matches("00:0[0-3]")));
			assertEquals(View.VISIBLE, otra.findViewById(R.id.imgclock).getVisibility());
			// The balance is read after the clock is shown, so the wait checks for a single
			// recharge on top of it.
			int coins = GlobalBean.getUsuario().getBilling().getCoins();
			assertTrue(Pruebas.espera(() -> GlobalBean.getUsuario().getBilling().getCoins() == coins + 5));
			otra.finish();
		} finally {
			// The recharge setting lives on the shared server, so it is restored for later tests.
			s.setRecarga(3600, 50, 5);
		}
	}

	@Test
	public void anunciosSinAnuncioServidoYOcultosSinPublicidad() {
		try {
			s.setParametro("PROB_PUBLI_PPAL", "1");
			LinearLayout anuncios = principal().findViewById(R.id.internLayout2);
			assertEquals(View.VISIBLE, anuncios.getVisibility());
			// The AdView is the last child of the ad zone; with no ad served it has no children.
			assertEquals(0, ((AdView) anuncios.getChildAt(anuncios.getChildCount() - 1)).getChildCount());
			assertEquals(View.GONE, anuncios.findViewById(R.id.publipago).getVisibility());
			// quien compro SIN_PUBLI no ve la zona de anuncios
			Pruebas.post("TiendaServlet", "ACTION", "COMPRACOMPLEMENTO", "tagComp", "SIN_PUBLI", "id", yo[1], "token", yo[0], "email", yo[5]);
			assertEquals(View.GONE, principal().findViewById(R.id.internLayout2).getVisibility());
		} finally {
			s.setParametro("PROB_PUBLI_PPAL", "0");
		}
	}

	@Test
	public void avisosAlVolverALaPrincipal() {
		String[] amigo = Pruebas.creaCuenta("Vero").split("\\|");
		// Vero's Facebook id "555" matches the friend added to the Facebook session below.
		s.setIdFacebook(amigo[5], "555");
		// Starts at 40 coins so the invite reward is visible: 40 + 2 for one friend = 42.
		s.setCoins(yo[5], 40);
		try {
			// sin Facebook solo se ofrece conectarse
			BriscadosActivity main = avisa("PROB_FACE_INVITADOS");
			confirma(R.string.amigos_conectate_a_facebook);
			Activity fb = abre(siguiente(main, EligeFacebookActivity.class));
			pulsa(fb, R.id.efb_conectar);
			assertTrue(fb.isFinishing());
			SimpleFacebook face = SimpleFacebook.getInstance(main);
			assertTrue(face.isLogin());
			face.anadeAmigo(new Profile("555", "Vero"));
			// invitar: el servidor da 2 coins por amigo
			main.onWindowFocusChanged(true);
			confirma(R.string.invita_a_tus_amigos);
			assertTrue(Pruebas.espera(() -> GlobalBean.getUsuario().getBilling().getCoins() == 42));
			// pedir coins: llega al buzon del amigo
			avisa("PROB_PEDIR_COINS");
			confirma(R.string.amigos_pidele_10_coins);
			assertTrue(Pruebas.espera(() -> Pruebas.post("MensajesServlet", "ACTION", "GETMENSAJES", "id", amigo[1]).contains("tag_pedir_coins")));
			siguiente(avisa("PROB_FACE_BUZON"), MensajesActivity.class);
			// The no-play warning opens the mailbox with the extra NOJUEGA set to "Y".
			assertEquals("Y", siguiente(avisa("PROB_FACE_NOJUEGA"), MensajesActivity.class).getStringExtra("NOJUEGA"));
		} finally {
			for (String p : PROBS)
				s.setParametro(p, "0");
			// GlobalBean keeps its own static copies of these chances, so they are cleared as well
			// as the server parameters.
			GlobalBean.setProbInvitados(0);
			GlobalBean.setProbPedir(0);
			GlobalBean.setProbBuzon(0);
			GlobalBean.setProbNoJuega(0);
		}
	}

	@Test
	public void avisoDeNuevaVersionUnaVezPorVersion() {
		// The first start shows the new-version popup; a second start with arranca no longer shows
		// it.
		assertEquals(View.VISIBLE, principal().findViewById(R.id.popup_window).getVisibility());
		assertEquals(View.GONE, arranca().findViewById(R.id.popup_window).getVisibility());
		// Storing a version other than the current one makes the popup show again on the next
		// start.
		new ConfiguracionManager(ctx).setNuevaVersion("0.9");
		BriscadosActivity main = arranca();
		assertEquals(View.VISIBLE, main.findViewById(R.id.popup_window).getVisibility());
		assertEquals("Version: " + GlobalBean.getVersion(), CuentaTest.texto(main, R.id.location_name));
	}

	// ---- ayudas

	/** La principal con los parametros y la tienda ya cargados. */
	private static BriscadosActivity principal() {
		// Waits until the pending-games list has an adapter and the shop items are loaded, so
		// tests begin from a fully loaded screen.
		BriscadosActivity main = arranca();
		ListView pendientes = main.findViewById(R.id.lista_movimientospendientes);
		assertTrue(Pruebas.espera(() -> pendientes.getAdapter() != null && !GlobalBean.getUsuario().getBilling().getComplementos().isEmpty()));
		return main;
	}

	/** Solo ese aviso al volver a la principal (probabilidad 1, los demas 0). */
	private BriscadosActivity avisa(String prob) {
		for (String p : PROBS)
			s.setParametro(p, p.equals(prob) ? "1" : "0");
		BriscadosActivity main = principal();
		// This focus change is what makes the main screen run its warning check.
		main.onWindowFocusChanged(true);
		return main;
	}

	private static String de(View fila, int id) {
		return ((android.widget.TextView) fila.findViewById(id)).getText().toString();
	}

	/** Los ajustes, desde el menu izquierdo y la ayuda. */
	private static PreferenceActivity ajustes(BriscadosActivity main) {
		Activity ayuda = abre(siguiente(menu(main, R.string.pan_menu_ayuda), AyudaActivity.class));
		pulsa(ayuda, R.id.txtconfiguracion);
		return abre(siguiente(ayuda, ConfiguracionActivity.class));
	}

	/** El boton de crear partida de la principal y la ultima opcion de su menu izquierdo. */
	private static String textos(BriscadosActivity main) {
		ListView l = main.menuIzquierda.getListView();
		// The create-game button's text and the last item of the left menu, joined with '|'.
		return CuentaTest.texto(main, R.id.restocrearpartida) + "|" + l.getAdapter().getItem(l.getAdapter().getCount() - 1);
	}

	/** Pulsa la opcion del menu izquierdo con ese texto. */
	private static Activity menu(BriscadosActivity main, int opcion) {
		ListView l = main.menuIzquierda.getListView();
		// Clicks every item whose text matches, then returns main so the caller can pass it to
		// siguiente.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (texto(opcion).equals(l.getAdapter().getItem(i)))
				shadowOf(l).performItemClick(i);
		return main;
	}
}
