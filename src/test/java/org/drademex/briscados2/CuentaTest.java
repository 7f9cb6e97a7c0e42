/*
 * Robolectric account tests against the test server: creating an account from the login screen
 * with the form's checks, signing in and the stored login record, an expired session, a profile
 * update, and the blocking maintenance screen for maintenance, an old version, no network, a
 * duplicate user or a banned device. Each test starts activities with arranca or abre and follows
 * the ones they launch with siguiente. Clicks go through pulsa, which idles the main looper so a
 * click's UI work is finished before the next assertion.
 */
package org.drademex.briscados2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.drademex.briscados2.login.CreateUserActivity;
import org.drademex.briscados2.login.MenuLoginActivity;
import org.drademex.briscados2.login.UpdateUserActivity;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.servidor.ServidorPruebas;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Cuentas: alta, entrada y salida, perfil y las pantallas que bloquean el juego. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ConfiguracionManager conf = new ConfiguracionManager(ctx);

	@Before
	public void limpia() {
		// Called first, ahead of any account, post or activity in the test.
		Pruebas.servidor();
		// These static flags outlive the activities, so they go back to their starting values
		// before each test.
		GlobalBean.setOpenMaintenanceActivity(false);
		GlobalBean.setVistoModificarUsuario(false);
		MenuLoginActivity.muestraSplash = true;
		BriscadosActivity.fromMenuLogin = false;
	}

	@Test
	public void crearCuentaDesdeElLogin() {
		// With no stored login, the start leads to MenuLoginActivity.
		Activity login = abre(siguiente(arranca(), MenuLoginActivity.class));
		pulsa(login, R.id.ml_crear);
		Activity alta = abre(siguiente(login, CreateUserActivity.class));
		String email = "lola" + System.nanoTime() + "@prueba.es";
		// sin nombre: aviso y no se envia nada
		rellena(alta, "", "Prueba", "", email);
		// The toast joins the general validation text and the failed field's message with " INFO:
		// ".
		assertEquals(texto(R.string.text_user_val) + " INFO: " + texto(R.string.val_nombre), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		rellena(alta, "Lola", "Prueba", "", email);
		assertTrue(Pruebas.espera(alta::isFinishing));
		assertEquals(texto(R.string.text_user_ok), ShadowToast.getTextOfLatestToast());
		// The server now signs in that email, which shows the account exists.
		assertTrue(Pruebas.post("CreateUserServlet", "ACTION", "LOGIN", "email", email).startsWith("OK|"));

		// el correo ya tiene cuenta
		pulsa(login, R.id.ml_letra_crear);
		Activity otra = abre(siguiente(login, CreateUserActivity.class));
		rellena(otra, "Lolo", "Prueba", "", email, R.id.letracrearusuario);
		assertTrue(Pruebas.espera(() -> ShadowToast.getTextOfLatestToast().startsWith(texto(R.string.text_user_ko))));
		// The refused form stays open.
		assertFalse(otra.isFinishing());
	}

	@Test
	public void compruebaElFormularioComoElCodigo() {
		Activity login = abre(siguiente(arranca(), MenuLoginActivity.class));
		pulsa(login, R.id.ml_crear);
		Activity alta = abre(siguiente(login, CreateUserActivity.class));
		String largo = "abcdefghijklmnop"; // 16
		// Each case is name, first surname, second surname, email, and the string-resource name of
		// the expected message. The cases cover: 16 characters for a name or surname, a tab or
		// newline inside a name, an empty first surname or email, and emails with a space, with
		// nothing after '@', or 51 characters long.
		String[][] casos = {
			{largo, "Prueba", "", "a@b.es", "val_nombre"},
			{"Ana\tB", "Prueba", "", "a@b.es", "val_nombre"},
			{"Ana", "", "", "a@b.es", "val_ap1"},
			{"Ana", largo, "", "a@b.es", "val_ap1"},
			{"Ana", "Prueba", "de\nla", "a@b.es", "val_ap2"},
			{"Ana", "Prueba", "", "", "val_email"},
			{"Ana", "Prueba", "", "a b@b.es", "val_email"},
			{"Ana", "Prueba", "", "ana@", "val_email"},
			{"Ana", "Prueba", "", largo + largo + largo + "@b.es", "val_email"}};
		for (String[] c : casos) {
			rellena(alta, c[0], c[1], c[2], c[3]);
			// The resource name is turned into its id at run time; it is also the assertion
			// message, so a failing case names itself.
			int id = ctx.getResources().getIdentifier(c[4], "string", ctx.getPackageName());
			assertEquals(c[4], texto(R.string.text_user_val) + " INFO: " + texto(id), ShadowToast.getTextOfLatestToast());
		}
		// None of the invalid forms opened a dialog.
		assertNull(ShadowDialog.getLatestDialog());
		// 15 letras y sin segundo apellido vale
		rellena(alta, largo.substring(1), largo.substring(1), "", "quince" + System.nanoTime() + "@b.es");
		// A dialog shows once the valid form is sent, and the screen then finishes.
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(Pruebas.espera(alta::isFinishing));
	}

	@Test
	public void entrarGuardaElRegistroYElSiguienteArranqueVaALaPrincipal() {
		// The record is '|'-separated. Field 0 is the token, 1 the id, 2 the name and 5 the email,
		// as this file and the chat tests use them.
		String registro = Pruebas.creaCuenta("Nora");
		String[] campos = registro.split("\\|");
		Activity login = abre(siguiente(arranca(), MenuLoginActivity.class));
		EditText mail = login.findViewById(R.id.ml_mail_edit);
		TextView error = login.findViewById(R.id.ml_error);
		mail.setText("nadie@prueba.es");
		pulsa(login, R.id.ml_entrar);
		// The error text shows only after the server answers, so it is polled.
		assertTrue(Pruebas.espera(() -> error.getVisibility() == View.VISIBLE));
		assertEquals(texto(R.string.ml_no_usuario), error.getText().toString());

		mail.setText(campos[5]);
		pulsa(login, R.id.ml_letra_entrar);
		Intent principal = siguiente(login, BriscadosActivity.class);
		assertTrue(conf.getLogado());
		// el registro de la cuenta, con el token nuevo de esta entrada
		String guardado = conf.getDatosLogin();
		// Everything after the first '|' must match, since only field 0, the token, changes with
		// each entry.
		assertEquals(registro.substring(registro.indexOf('|')), guardado.substring(guardado.indexOf('|')));
		assertFalse(abre(principal).isFinishing());
		assertEquals(guardado, GlobalBean.getUsuario().getDatosLogin());

		BriscadosActivity otra = arranca();
		assertFalse(otra.isFinishing());
		// With a stored login, a new start stays on the main screen and opens SplashActivity.
		assertEquals(SplashActivity.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registroDeLoginDe16y17y18Campos() {
		// una cuenta que el servidor no conoce: nada pisa lo leido
		String base = "tok|900001|Olga|Gil|Paz|olga@nadie.es|pw|es|es|Madrid|Madrid|Getafe|28901|";
		// 18 campos: tal cual (el usuario se vuelve a escribir con los 18 en orden)
		UsuarioBean u = arrancaCon(base + "n|1600|900|123|456");
		assertEquals(900001, u.getId());
		assertEquals(base + "n|1600|900|123|456", u.getDatosLogin());
		assertEquals(base + "n|1600|900|123|456", conf.getDatosLogin());
		// 16 campos (sin partauto ni ID_PERFIL): se guarda con 18
		assertEquals(base + "y|1600|900|123|0", arrancaCon(base + "1600|900|123").getDatosLogin());
		assertEquals(base + "y|1600|900|123|0", conf.getDatosLogin());
		// 17 campos: el ultimo se repite como ID_PERFIL; puntos offline que no son numero: 1000
		assertEquals(base + "n|1600|900|123|123", arrancaCon(base + "n|1600|900|123").getDatosLogin());
		assertEquals(1000, arrancaCon(base + "n|1600|x|123|456").getPuntosOffline());
	}

	@Test
	public void otraEntradaDeLaCuentaCaducaLaSesionYSeVuelveAEntrar() {
		String[] yo = Pruebas.creaCuenta("Pili").split("\\|"), rival = Pruebas.creaCuenta("Rita").split("\\|");
		// Rita invites Pili, so Pili has exactly one pending game; this is checked after she signs
		// back in.
		Pruebas.post("GameServlet", "ACTION", "4", "ID", rival[1], "OPO", yo[1], "TIMEMOVE", "60", "PUNTUA", "true",
				"ASISTIR", "AV", "BILLING_COMP", "false", "token", rival[0], "email", rival[5], "showAds", "NO");
		Pruebas.guardaLogin(String.join("|", yo));
		BriscadosActivity main = arranca();
		ListView pendientes = main.findViewById(R.id.lista_movimientospendientes);
		assertTrue(Pruebas.espera(() -> pendientes.getAdapter() != null));
		// la cuenta entra en otro telefono: el token de este caduca y el siguiente refresco lo dice
		Pruebas.post("CreateUserServlet", "ACTION", "LOGIN", "email", yo[5]);
		// The refresh is the first request to meet the expired token.
		pulsa(main, R.id.btnrefrescar);
		Intent i = siguiente(main, MaintenanceActivity.class);
		// The blocking screen is opened in MODOTOKEN.
		assertEquals(MaintenanceActivity.MODOTOKEN, i.getIntExtra(MaintenanceActivity.MODO, -1));
		Activity bloqueo = abre(i);
		assertEquals(texto(R.string.maintenance_token), texto(bloqueo, R.id.maintenance_txt));
		// Retrying in this mode closes the screen, clears the stored login, logs out and opens the
		// login screen.
		pulsa(bloqueo, R.id.maintenance_reintentar);
		assertTrue(bloqueo.isFinishing());
		assertFalse(conf.getLogado());
		assertEquals("", conf.getDatosLogin());
		Activity login = abre(siguiente(bloqueo, MenuLoginActivity.class));
		// The login screen's splash part stays hidden on this return.
		assertEquals(View.GONE, login.findViewById(R.id.ml_splash).getVisibility());
		// se vuelve a entrar con el correo de la cuenta: sus partidas
		((EditText) login.findViewById(R.id.ml_mail_edit)).setText(yo[5]);
		pulsa(login, R.id.ml_entrar);
		BriscadosActivity otra = abre(siguiente(login, BriscadosActivity.class));
		ListView lista = otra.findViewById(R.id.lista_movimientospendientes);
		// The one game Rita offered is back in the pending list.
		assertTrue(Pruebas.espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1));
	}

	@Test
	public void actualizarElPerfilDesdeElAvisoYDesdeElMenu() {
		String[] yo = Pruebas.creaCuenta("Pepa").split("\\|");
		Pruebas.guardaLogin(String.join("|", yo));
		BriscadosActivity main = arranca();
		cierraSplash(main);
		// After the splash closes, the main screen asks the user to complete the profile, and its
		// negative button opens UpdateUserActivity.
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(texto(R.string.completaPerfil), shadowOf(aviso).getTitle().toString());
		aviso.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Activity perfil = abre(siguiente(main, UpdateUserActivity.class));
		assertEquals("Pepa", texto(perfil, R.id.upd_nombre_edit));
		((EditText) perfil.findViewById(R.id.upd_nombre_edit)).setText("Pepita");
		((EditText) perfil.findViewById(R.id.upd_codpais_edit)).setText("IT");
		((EditText) perfil.findViewById(R.id.upd_ciudad_edit)).setText("Roma");
		pulsa(perfil, R.id.upd_guardar);
		assertTrue(Pruebas.espera(perfil::isFinishing));
		// substring(3) drops the "OK|" prefix so the indexes line up with the stored record.
		// Fields 2, 8 and 10 hold the name, the country code and the city, and the code is kept in
		// lower case, so IT becomes it.
		String[] servidor = Pruebas.post("CreateUserServlet", "ACTION", "LOGIN", "email", yo[5]).substring(3).split("\\|");
		String[] guardado = conf.getDatosLogin().split("\\|");
		for (String[] r : new String[][] {servidor, guardado}) {
			assertEquals("Pepita", r[2]);
			assertEquals("it", r[8]);
			assertEquals("Roma", r[10]);
		}
		// el menu izquierdo tambien lo abre
		ListView menu = main.menuIzquierda.getListView();
		// Item 0 of the left menu opens the profile screen too.
		shadowOf(menu).performItemClick(0);
		siguiente(main, UpdateUserActivity.class);
	}

	@Test
	public void mantenimientoYVersionViejaBloquean() {
		ServidorPruebas s = Pruebas.servidor();
		Pruebas.guardaLogin(Pruebas.creaCuenta("Rita"));
		// The finally block switches maintenance off and sets the minimum version back to 1 even
		// if an assertion fails, so the following tests meet a normal server.
		try {
			s.setMantenimiento(true);
			BriscadosActivity main = arranca();
			Intent i = siguiente(main, MaintenanceActivity.class);
			Activity m = abre(i);
			assertEquals(texto(R.string.lay_maintenance_defecto), texto(m, R.id.maintenance_txt));
			// In plain maintenance there is no retry button.
			assertEquals(View.GONE, m.findViewById(R.id.maintenance_reintentar).getVisibility());
			pulsa(m, R.id.maintenance_salir);
			// Exit sets result code 10, and handing that result to the main screen finishes it.
			assertEquals(10, shadowOf(m).getResultCode());
			shadowOf(main).receiveResult(i, 10, shadowOf(m).getResultIntent());
			assertTrue(main.isFinishing());

			s.setMantenimiento(false);
			// With the minimum version at 2, the start is blocked with the version message.
			s.setMinVer(2);
			m = abre(siguiente(arranca(), MaintenanceActivity.class));
			assertEquals(texto(R.string.maintenance_version), texto(m, R.id.maintenance_txt));
			assertEquals(texto(R.string.resto_actualizar), texto(m, R.id.maintenance_reintentar));
			// The retry button, labelled to update, opens the store page for the package and
			// leaves this screen open.
			pulsa(m, R.id.maintenance_reintentar);
			Intent tienda = shadowOf(m).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, tienda.getAction());
			assertEquals("market://details?id=org.drademex.briscados2", tienda.getDataString());
			assertFalse(m.isFinishing());
		} finally {
			s.setMantenimiento(false);
			s.setMinVer(1);
		}
	}

	@Test
	public void sinConexionReintentaHastaQueVuelve() {
		Pruebas.guardaLogin(Pruebas.creaCuenta("Sara"));
		// un proceso nuevo: nada cargado aun
		SplashActivity.parametros = SplashActivity.refrescado = false;
		ConnectivityManager red = ctx.getSystemService(ConnectivityManager.class);
		NetworkInfo conectada = red.getActiveNetworkInfo();
		// With no active network, the start goes to the maintenance screen showing the no-internet
		// text.
		shadowOf(red).setActiveNetworkInfo(null);
		BriscadosActivity main = arranca();
		Intent i = siguiente(main, MaintenanceActivity.class);
		Activity m = abre(i);
		assertEquals(texto(R.string.maintenance_intenet), texto(m, R.id.maintenance_txt));
		pulsa(m, R.id.maintenance_reintentar);
		assertFalse(m.isFinishing());
		shadowOf(red).setActiveNetworkInfo(conectada);
		// The first retry, while still offline, kept the screen open. With the network back, this
		// retry closes it with result code 1.
		pulsa(m, R.id.maintenance_letra_reintentar);
		assertTrue(m.isFinishing());
		assertEquals(1, shadowOf(m).getResultCode());
		// de vuelta, la principal carga lo que falta: los parametros (coins y tienda) y la lista
		shadowOf(main).receiveResult(i, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		// Once the parameters load, the coins line shows 100.
		assertTrue(Pruebas.espera(() -> (texto(R.string.text_coins) + " 100").equals(texto(main, R.id.coinusuario))));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnshop).getVisibility());
		ListView lista = main.findViewById(R.id.lista_movimientospendientes);
		assertTrue(Pruebas.espera(() -> lista.getAdapter() != null));
		// y el menu izquierdo, la tienda, sin salir y volver
		ListView menu = main.menuIzquierda.getListView();
		// Six entries in the left menu, with the shop third, at index 2.
		assertEquals(6, menu.getAdapter().getCount());
		assertEquals(texto(R.string.pan_menu_tienda), menu.getAdapter().getItem(2));
		shadowOf(menu).performItemClick(2);
		siguiente(main, TiendaActivity.class);
		// cerrada, la pantalla puede volver a abrirse
		GlobalBean.openMaintenanceActivity(main, 1, MaintenanceActivity.MODOPROBLEMAS, MaintenanceActivity.NORETURNCODE);
		// After a close, opening the maintenance screen again must still work.
		assertEquals(MaintenanceActivity.MODOPROBLEMAS, siguiente(main, MaintenanceActivity.class).getIntExtra(MaintenanceActivity.MODO, -1));
	}

	@Test
	public void usuarioDuplicadoYDispositivoProhibidoCierran() {
		ServidorPruebas s = Pruebas.servidor();
		// A null Android id is used as an empty string, so setDispositivo always gets a key.
		String dispositivo = ConfiguracionManager.getAndroidID(ctx.getContentResolver());
		dispositivo = dispositivo == null ? "" : dispositivo;
		Pruebas.guardaLogin(Pruebas.creaCuenta("Tere"));
		try {
			// Each reply set for this device must show its dialog, first the duplicate-user one
			// and then the banned-device one, and accepting the dialog finishes the main screen.
			s.setDispositivo(dispositivo, "KO1");
			BriscadosActivity main = arranca();
			confirma(R.string.usuario_duplicado);
			assertTrue(main.isFinishing());
			s.setDispositivo(dispositivo, "KO2");
			main = arranca();
			confirma(R.string.acceso_prohibido);
			assertTrue(main.isFinishing());
		} finally {
			// null removes the device rule so later tests are not affected.
			s.setDispositivo(dispositivo, null);
		}
	}

	// ---- ayudas

	static BriscadosActivity arranca() {
		// No intent, so this is the plain launch path.
		return Robolectric.buildActivity(BriscadosActivity.class).setup().get();
	}

	private UsuarioBean arrancaCon(String registro) {
		// Stores the record, starts the app once, and returns the user that the start built from
		// that record.
		Pruebas.guardaLogin(registro);
		arranca();
		return GlobalBean.getUsuario();
	}

	/** La actividad que el usuario ve tras este intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T abre(Intent i) {
		try {
			// The activity class comes from the intent's component. A name that is not on the
			// classpath becomes an IllegalStateException.
			return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Espera a que a abra una actividad de la clase c (saltando las otras que abra antes). */
	static Intent siguiente(Activity a, Class<?> c) {
		// A one-slot array, because the lambda cannot assign a local variable.
		Intent[] hallado = new Intent[1];
		assertTrue(c.getSimpleName(), Pruebas.espera(() -> {
			// Each poll drains started intents, skipping those with no component or another class,
			// until one matches.
			for (Intent i; hallado[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()))
					hallado[0] = i;
			return hallado[0] != null;
		}));
		return hallado[0];
	}

	/** El splash acaba solo cuando la principal ha cargado; su resultado vuelve a la principal. */
	private static void cierraSplash(BriscadosActivity main) {
		Intent i = siguiente(main, SplashActivity.class);
		Activity splash = abre(i);
		// The splash finishes by itself once the main screen has loaded. Its result is then passed
		// back, and the looper is idled so the main screen acts on it.
		assertTrue(Pruebas.espera(splash::isFinishing));
		shadowOf(main).receiveResult(i, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Acepta el dialogo con ese titulo. */
	static void confirma(int titulo) {
		// String.valueOf is used because the dialog title may be null.
		assertTrue(Pruebas.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& texto(titulo).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void rellena(Activity a, String nombre, String ap1, String ap2, String email) {
		rellena(a, nombre, ap1, ap2, email, R.id.txtbtcreate);
	}

	private static void rellena(Activity a, String nombre, String ap1, String ap2, String email, int boton) {
		((EditText) a.findViewById(R.id.user_name_edit)).setText(nombre);
		((EditText) a.findViewById(R.id.user_subname1_edit)).setText(ap1);
		((EditText) a.findViewById(R.id.user_subname2_edit)).setText(ap2);
		((EditText) a.findViewById(R.id.user_mail_edit)).setText(email);
		pulsa(a, boton);
	}

	static void pulsa(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs the work the click posted before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texto(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
