/*
 * Covers the main screen's game lists and the flows that create, accept, reject or delete online
 * games, with fresh accounts from Pruebas and Activities built with Robolectric. Each test first
 * sets server state by posting straight to the servlets through juego, invita and rendida. It then
 * opens the screen with principal, which stores the login and waits for lists and complements.
 * Results are checked on screen and again on the server through coins and GameServlet ACTION 2.
 * Tests that change server limits through Pruebas.servidor() set them back in finally blocks.
 */
package org.drademex.briscados2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import org.drademex.briscados2.login.BuscarAmigosActivity;
import org.drademex.briscados2.login.BuscarOponenteActivity;
import org.drademex.briscados2.login.BuscarOponenteRecientesActivity;
import org.drademex.briscados2.login.BuscarUsuariosOnlineActivity;
import org.drademex.briscados2.login.CrearPartidaActivity;
import org.drademex.briscados2.login.PartidasAbiertasActivity;
import org.drademex.briscados2.servidor.ServidorPruebas;
import org.drademex.briscados2.tablero.TableroActivity;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.CategoriaManager;
import org.drademex.briscados2.util.listview.BadgeView;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.paneles.AmigoItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The games lists of the main screen and starting online games, two players being two accounts on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class PartidasOnlineTest {

	@Test
	public void listasCabeceraYRefresco() {
		// Accounts are split records: 0 token, 1 id, 2 name, 5 email.
		String[] ana = cuenta("Ana"), bea = cuenta("Bea"), carla = cuenta("Carla");
		Pruebas.post("CreateUserServlet", "ACTION", "UPDATE", "id", ana[1], "token", ana[0], "nombre", "Ana", "codpais", "es");
		// The name and country are set first, then a new LOGIN reply, minus its first three
		// characters, replaces Ana's record so it carries them.
		ana = Pruebas.post("CreateUserServlet", "ACTION", "LOGIN", "email", ana[5]).substring(3).split("\\|");
		// This gives one received invitation, one sent invitation, and one finished game that
		// Carla surrendered.
		invita(bea, ana);
		invita(ana, carla);
		rendida(carla, ana, carla);

		BriscadosActivity main = principal(ana);
		assertEquals(1, lista(main, R.id.lista_movimientospendientes).getCount());
		assertEquals(1, lista(main, R.id.lista_movimientosrealizados).getCount());
		assertEquals(1, lista(main, R.id.lista_partidasterminadas).getCount());
		// An optional space after the colon is accepted; 1510 points and 0 offline are expected.
		assertTrue(texto(main, R.id.punusuario).matches("Puntos: ?1510 \\(Off:0\\)"));
		assertEquals("Coins: " + coins(ana), texto(main, R.id.coinusuario));
		assertEquals(R.drawable.flag_es, shadowOf(((android.widget.ImageView) main.findViewById(R.id.imagenflag)).getDrawable()).getCreatedFromResId());
		// The category label must be the string CategoriaManager maps 1510 points to.
		assertEquals(main.getString(CategoriaManager.getNombreCategoria(1510)), texto(main, R.id.buscar_categoria));

		// Each new invitation appears only after a refresh: first by the button, then by a pull on
		// the scroll view, so the pending rows go 1, 2, 3.
		invita(carla, ana);
		main.findViewById(R.id.btnrefrescar).performClick();
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientospendientes).getCount() == 2));
		invita(bea, ana);
		tira(main.findViewById(R.id.pull_refresh_scrollview));
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientospendientes).getCount() == 3));

		// with no connection the refresh ends too: the button comes back, the spinner goes
		Pruebas.sinConexion(() -> {
			main.findViewById(R.id.btnrefrescar).performClick();
			assertTrue(Pruebas.espera(() -> main.findViewById(R.id.btnrefrescar).getVisibility() == View.VISIBLE));
		});
		// The spinner is checked after sinConexion has returned.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressbar).getVisibility());
	}

	@Test
	public void filaReusadaConMensajesSinLeer() {
		String[] ana = cuenta("Ana"), bea = cuenta("Bea"), carla = cuenta("Carla");
		// Only Bea's game gets a message for Ana (ACTION 20); Carla's has none.
		String id = invita(bea, ana);
		invita(carla, ana);
		juego(bea, "ACTION", "20", "PARTIDA", id, "TO", ana[1], "MSJ", "Hola");
		BriscadosActivity main = principal(ana);
		ListView l = main.findViewById(R.id.lista_movimientospendientes);
		// The server's row order is not relied on, so the row holding Bea's game is looked up by
		// ID_PARTIDA.
		int conMensaje = id.equals(fila(main, R.id.lista_movimientospendientes, 0).get("ID_PARTIDA")) ? 0 : 1;
		// the list hands a row's view back to the adapter, for the same row or for another
		View v = l.getAdapter().getView(conMensaje, null, l);
		// The first view is rebound to its own row, which must show one badge. Bound then to the
		// other row, it must show none, so a reused view never keeps the previous row's badge.
		l.getAdapter().getView(conMensaje, v, l);
		assertEquals(1, globos(v));
		l.getAdapter().getView(1 - conMensaje, v, l);
		assertEquals(0, globos(v));
		// The points view stays visible after rebinding to the row without messages.
		assertEquals(View.VISIBLE, v.findViewById(R.id.puntos).getVisibility());
	}

	@Test
	public void filaVaciaJuegaContraUnRivalAleatorio() {
		String[] eva = cuenta("Eva");
		BriscadosActivity main = principal(eva);
		ListView pend = main.findViewById(R.id.lista_movimientospendientes);
		// A new account with no games still has two rows in pending; the first starts a game
		// against a random rival.
		assertEquals(2, pend.getAdapter().getCount());
		shadowOf(pend).performItemClick(0);
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientosrealizados).getCount() == 1));
		assertEquals("Partida creada con éxito\n\nCoste: 5 coins", mensaje());
		// 95 both on the server and in GlobalBean, after the 5-coin cost shown in the dialog.
		assertEquals(95, coins(eva));
		assertEquals(95, GlobalBean.getUsuario().getBilling().getCoins());
	}

	@Test
	public void entrarEnUnaMesaAbiertaDesdeLaLista() {
		String[] fede = cuenta("Fede"), gema = cuenta("Gema");
		// ACTION 9 opens a table for ratings 1000–2000; field 1 of the reply is its id.
		String mesa = juego(fede, "ACTION", "9", "TIMEMOVE", "60", "PUNTUA", "true", "MIN", "1000", "MAX", "2000",
				"ASISTIR", "AV", "BILLING_COMP", "false").split("\\|")[1];
		BriscadosActivity main = principal(gema);
		// The second pending row opens the list of open tables.
		shadowOf((ListView) main.findViewById(R.id.lista_movimientospendientes)).performItemClick(1);
		PartidasAbiertasActivity abiertas = siguiente(main, PartidasAbiertasActivity.class);
		ListView mesas = abiertas.findViewById(R.id.lista_partidasabiertas);
		assertTrue(Pruebas.espera(() -> mesas.getAdapter() != null));
		int i = 0;
		// The scan runs until the row with Fede's table id is found.
		while (!mesa.equals(((HashMap<?, ?>) mesas.getAdapter().getItem(i)).get("ID_PARTIDA")))
			i++;
		shadowOf(mesas).performItemClick(i);
		assertTrue(Pruebas.espera(abiertas::isFinishing));
		// After joining, the opponent is Fede and the open-tables screen finishes itself.
		assertEquals(fede[2], GlobalBean.getOponente().getNombre());
		main.findViewById(R.id.btnrefrescar).performClick();
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientosrealizados).getCount() == 1));
		// The joined game is in the waiting list with ESTADO 2, and joining cost 2 coins.
		assertEquals("2", fila(main, R.id.lista_movimientosrealizados, 0).get("ESTADO"));
		assertEquals(98, coins(gema));
	}

	@Test
	public void borrarLasPartidasTerminadas() {
		String[] ines = cuenta("Ines"), juan = cuenta("Juan");
		// Juan invites Ines, Ines accepts and surrenders, so she has one finished game.
		rendida(juan, ines, ines);
		BriscadosActivity main = principal(ines);
		assertEquals(1, lista(main, R.id.lista_partidasterminadas).getCount());
		main.findViewById(R.id.btnborrar).performClick();
		assertTrue(Pruebas.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// Deleting asks for confirmation; the positive button empties the list and hides the
		// delete button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_partidasterminadas).getCount() == 0));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnborrar).getVisibility());
	}

	@Test
	public void retarAUnRivalBuscadoPorCorreo() {
		String[] kike = cuenta("Kike"), lola = cuenta("Lola");
		BriscadosActivity main = principal(kike);
		main.findViewById(R.id.letracrearpartida).performClick();
		CrearPartidaActivity crear = siguiente(main, CrearPartidaActivity.class);
		// The opponent is searched by Lola's email, and the chosen row's result is passed back to
		// the create screen.
		BuscarOponenteActivity busca = busca(crear, R.id.letrabuscarusuarios, BuscarOponenteActivity.class, lola[5]);
		eligeUsuario(busca, R.id.lista_buscaroponentes, crear, lola[1]);
		assertEquals("Lola Prueba", texto(crear, R.id.buscar_name_edit));

		((Spinner) crear.findViewById(R.id.game_time_per_move_spinner)).setSelection(3);
		((Spinner) crear.findViewById(R.id.game_regla_spinner)).setSelection(2);
		((CheckBox) crear.findViewById(R.id.game_rated_check)).setChecked(true);
		((CheckBox) crear.findViewById(R.id.game_billing_compl)).setChecked(true);
		// Waits briefly after setting the form and before sending it.
		Pruebas.deja(100);
		crear.findViewById(R.id.game_letra_crearpartida).performClick();
		assertTrue(Pruebas.espera(() -> mensaje().startsWith("Partida creada")));
		// (?s) lets .* cross the reply's newlines. Lola's games must end with a row having state
		// 1, from Kike, 12:00:00 per move (spinner index 3), rated, AS and complements true.
		assertTrue(juego(lola, "ACTION", "2").matches("(?s).*\\|1\\|Kike\\|[^\n]*\\|12:00:00\\|true\\|0\\|0\\|0\\|AS\\|true\\|0"));
		assertEquals(95, coins(kike));
		assertEquals(95, GlobalBean.getUsuario().getBilling().getCoins());
		// Closing the success dialog finishes the create screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Pruebas.espera(crear::isFinishing));
	}

	@Test
	public void retarAUnRivalRecienteEnLineaOAmigo() {
		String[] mar = cuenta("Mar"), nora = cuenta("Nora"), olga = cuenta("Olga"), pepe = cuenta("Pepe");
		// The earlier invitation makes Nora a recent opponent, and Pepe is added as Mar's friend
		// on the server.
		invita(mar, nora);
		Pruebas.post("AmigosServlet", "ACTION", "ADDAMIGO", "id", mar[1], "idAmigo", pepe[1]);
		BriscadosActivity main = principal(mar);
		main.findViewById(R.id.letracrearpartida).performClick();
		CrearPartidaActivity crear = siguiente(main, CrearPartidaActivity.class);
		crear.findViewById(R.id.letraoponentesrecientes).performClick();
		// Each pick from a search screen replaces the name in the same form: first recent, then
		// online.
		eligeUsuario(siguiente(crear, BuscarOponenteRecientesActivity.class), R.id.lista_usuariosrecientes, crear, nora[1]);
		assertEquals("Nora Prueba", texto(crear, R.id.buscar_name_edit));
		crear.findViewById(R.id.usuariosonline).performClick();
		eligeUsuario(siguiente(crear, BuscarUsuariosOnlineActivity.class), R.id.lista_usuariosonline, crear, olga[1]);
		assertEquals("Olga Prueba", texto(crear, R.id.buscar_name_edit));

		// a friend, held down in the right menu
		ListView amigos = main.mPullRefreshListView.getRefreshableView();
		// The friend row is searched for because the right menu's list can hold other rows before
		// it.
		int i = amigo(amigos);
		assertEquals(Integer.parseInt(pepe[1]), ((AmigoItem) amigos.getItemAtPosition(i)).getId());
		// The long-click listener is called directly with a null view; it opens a new create
		// screen preset with that friend.
		amigos.getOnItemLongClickListener().onItemLongClick(amigos, null, i, i);
		CrearPartidaActivity reto = siguiente(main, CrearPartidaActivity.class);
		assertEquals("Pepe Prueba", texto(reto, R.id.buscar_name_edit));
		reto.findViewById(R.id.game_resto_crearpartida).performClick();
		assertTrue(Pruebas.espera(() -> mensaje().startsWith("Partida creada")));
		// Pepe's games then list one from Mar with state 1.
		assertTrue(juego(pepe, "ACTION", "2").contains("|1|Mar|"));
	}

	@Test
	public void mesaAbiertaPorPuntos() {
		String[] quim = cuenta("Quim");
		BriscadosActivity main = principal(quim);
		CrearPartidaActivity crear = mesa(main, 3);
		assertTrue(Pruebas.espera(() -> mensaje().startsWith("Mesa creada")));
		// With time index 3 the table is state 7, 12:00:00, rated, 1000–2000, NA, no complements;
		// it costs 2 coins.
		assertTrue(juego(quim, "ACTION", "2").matches("(?s).*\\|7\\|.*\\|12:00:00\\|true\\|1000\\|2000\\|0\\|NA\\|false\\|0"));
		assertEquals(98, coins(quim));
	}

	@Test
	public void partidaRapidaConComplementos() {
		String[] rosa = cuenta("Rosa");
		BriscadosActivity main = principal(rosa);
		main.findViewById(R.id.btnrapidacoin).performClick();
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientosrealizados).getCount() == 1));
		assertEquals("Partida creada con éxito\n\nCoste: 5 coins", mensaje());
		HashMap<String, String> f = fila(main, R.id.lista_movimientosrealizados, 0);
		// The quick game with coins is an open table: state 7, 1000–2500, with complements.
		assertEquals(Arrays.asList("7", "1000", "2500", "true"), Arrays.asList(f.get("ESTADO"), f.get("MIN"), f.get("MAX"), f.get("BILLING_COMP")));
		assertEquals(95, coins(rosa));
	}

	@Test
	public void invitacionAceptadaORechazadaDesdeElMenu() {
		String[] sara = cuenta("Sara"), tito = cuenta("Tito");
		String rechazada = invita(tito, sara);
		String aceptada = invita(tito, sara);
		BriscadosActivity main = principal(sara);
		ListView pend = main.findViewById(R.id.lista_movimientospendientes);
		// Both invitations are from Tito, so the one to reject is picked by its id.
		shadowOf(pend).performItemClick(rechazada.equals(fila(main, R.id.lista_movimientospendientes, 0).get("ID_PARTIDA")) ? 0 : 1);
		// Option 1 of the menu rejects; the game then disappears from Tito's list too.
		opcion(1);
		assertTrue(Pruebas.espera(() -> pend.getAdapter().getCount() == 1));
		assertTrue(juego(tito, "ACTION", "2").indexOf("\n" + rechazada + "|") < 0);

		// without coins the server refuses: the shop is offered
		ServidorPruebas srv = Pruebas.servidor();
		srv.setCoins(sara[5], 0);
		// Option 0 accepts. At 0 coins the server refuses; at 10 the board opens and 8 remain, so
		// accepting cost 2.
		shadowOf(pend).performItemClick(0);
		opcion(0);
		assertTrue(Pruebas.espera(() -> "No tienes suficientes coins".equals(mensaje())));
		srv.setCoins(sara[5], 10);
		shadowOf(pend).performItemClick(0);
		opcion(0);
		assertTrue(Pruebas.espera(() -> TableroActivity.class.getName().equals(siguienteClase(main))));
		assertTrue(juego(tito, "ACTION", "2").contains("\n" + aceptada + "|true|1|"));
		assertEquals(8, coins(sara));
	}

	@Test
	public void eliminarPropuestaEInvitacionPropia() {
		String[] ugo = cuenta("Ugo"), vera = cuenta("Vera");
		invita(ugo, vera);
		// A 12-hour table with complements, on top of the invitation, leaves Ugo at 93.
		juego(ugo, "ACTION", "9", "TIMEMOVE", "43200", "PUNTUA", "true", "MIN", "500", "MAX", "3000", "ASISTIR", "AV",
				"BILLING_COMP", "true");
		BriscadosActivity main = principal(ugo);
		assertEquals(93, GlobalBean.getUsuario().getBilling().getCoins());
		ListView esp = main.findViewById(R.id.lista_movimientosrealizados);
		// Option 0 on a waiting row deletes it. Done for both rows, this returns the coins to 100
		// on the server and in GlobalBean.
		shadowOf(esp).performItemClick(0);
		opcion(0);
		assertTrue(Pruebas.espera(() -> esp.getAdapter().getCount() == 1));
		assertTrue(mensaje().startsWith("Partida eliminada\n\n"));
		shadowOf(esp).performItemClick(0);
		opcion(0);
		assertTrue(Pruebas.espera(() -> esp.getAdapter().getCount() == 0));
		assertEquals(100, coins(ugo));
		assertEquals(100, GlobalBean.getUsuario().getBilling().getCoins());
	}

	@Test
	public void buscarYAnadirUnAmigo() {
		String[] walo = cuenta("Walo"), xena = cuenta("Xena");
		BriscadosActivity main = principal(walo);
		BuscarAmigosActivity busca = busca(main, R.id.letraamigos, BuscarAmigosActivity.class, xena[5]);
		ListView l = busca.findViewById(R.id.lista_buscaroponentes);
		// The email search must return exactly Xena.
		assertTrue(Pruebas.espera(() -> l.getAdapter() != null && l.getAdapter().getCount() == 1));
		shadowOf(l).performItemClick(0);
		// The positive button confirms adding the friend.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView amigos = main.mPullRefreshListView.getRefreshableView();
		assertEquals("Xena", ((AmigoItem) amigos.getItemAtPosition(amigo(amigos))).getNombre());
		// The server's friend list starts with Xena's id and name.
		assertTrue(Pruebas.post("AmigosServlet", "ACTION", "GETAMIGOS", "id", walo[1]).startsWith(xena[1] + "|Xena|"));
	}

	@Test
	public void primerArranqueCreaSuMesa() {
		// The login is stored directly and the first-run flag is set, so arranca runs the
		// first-start path.
		Pruebas.guardaLogin(Pruebas.creaCuenta("Yago"));
		new ConfiguracionManager(RuntimeEnvironment.getApplication()).setFirst(true);
		BriscadosActivity main = arranca();
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientosrealizados).getCount() == 1));
		HashMap<String, String> f = fila(main, R.id.lista_movimientosrealizados, 0);
		// The first start opens a table (state 7, 500–20000, 1 minute per move) and clears the
		// flag.
		assertEquals(Arrays.asList("7", "500", "20000", "0:01:00"), Arrays.asList(f.get("ESTADO"), f.get("MIN"), f.get("MAX"), f.get("TIEMPOMOVIMIENTO")));
		assertFalse(new ConfiguracionManager(main).getFirst());
	}

	// ---- branches

	@Test
	public void respuestasAlCrearPartidaEnLaPantallaPrincipal() {
		String[] zoe = cuenta("Zoe");
		ServidorPruebas srv = Pruebas.servidor();
		BriscadosActivity main = principal(zoe);
		try {
			// Allowing 0 games makes the quick game refused with the limit message; the finally
			// block puts 20 back.
			srv.setMaxPartidas(0);
			main.findViewById(R.id.btnrapida).performClick();
			assertTrue(Pruebas.espera(() -> mensaje().startsWith("Has llegado al límite")));
		} finally {
			srv.setMaxPartidas(20);
		}
		srv.setCoins(zoe[5], 1);
		main.findViewById(R.id.btnrapida).performClick();
		assertTrue(Pruebas.espera(() -> "No tienes suficientes coins".equals(mensaje())));
		// The negative button of the no-coins dialog opens the shop.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Pruebas.espera(() -> TiendaActivity.class.getName().equals(siguienteClase(main))));

		// an expired session gets no dialog here: the session-expired screen opens over it, the list still refreshes
		GlobalBean.getUsuario().setToken("caducado");
		main.findViewById(R.id.btnrapida).performClick();
		assertTrue(Pruebas.espera(() -> MaintenanceActivity.class.getName().equals(siguienteClase(main))));
		// The maintenance screen is never built; only the GlobalBean flag is reset.
		GlobalBean.setOpenMaintenanceActivity(false);
		assertTrue(Pruebas.espera(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		// The pause lets the refresh finish. The last dialog is still the progress one and no game
		// was created.
		Pruebas.deja(500);
		assertEquals("Creando partida…", mensaje());
		assertEquals(0, lista(main, R.id.lista_movimientosrealizados).getCount());
	}

	@Test
	public void respuestasAlCrearPartidaEnCrearPartida() {
		String[] abel = cuenta("Abel"), bruno = cuenta("Bruno");
		// One surrendered game, so a limit of 1 surrender refuses the table.
		rendida(bruno, abel, abel);
		ServidorPruebas srv = Pruebas.servidor();
		BriscadosActivity main = principal(abel);
		CrearPartidaActivity crear;
		try {
			// Both limits are set back in finally even if an assertion fails mid-way; crear is
			// assigned here and used after.
			srv.setMaxRendidas(1);
			crear = mesa(main, 3);
			assertTrue(Pruebas.espera(() -> mensaje().startsWith("Has abandonado demasiadas")));
			srv.setMaxRendidas(Integer.MAX_VALUE);
			srv.setMaxPartidas(0);
			crear.findViewById(R.id.game_letra_crearpartida).performClick();
			assertTrue(Pruebas.espera(() -> mensaje().startsWith("Has llegado al límite")));
		} finally {
			srv.setMaxRendidas(Integer.MAX_VALUE);
			srv.setMaxPartidas(20);
		}
		String token = GlobalBean.getUsuario().getToken();
		GlobalBean.getUsuario().setToken("caducado");
		crear.findViewById(R.id.game_letra_crearpartida).performClick();
		assertTrue(Pruebas.espera(() -> MaintenanceActivity.class.getName().equals(siguienteClase(crear))));
		GlobalBean.setOpenMaintenanceActivity(false);
		assertTrue(Pruebas.espera(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		Pruebas.deja(500);
		assertEquals("Creando partida…", mensaje());
		// The expired token leaves the create screen open.
		assertFalse(crear.isFinishing());

		// With the real token back and 0 coins, the shop is offered; opening it finishes the
		// create screen.
		GlobalBean.getUsuario().setToken(token);
		srv.setCoins(abel[5], 0);
		crear.findViewById(R.id.game_letra_crearpartida).performClick();
		assertTrue(Pruebas.espera(() -> "No tienes suficientes coins".equals(mensaje())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Pruebas.espera(() -> TiendaActivity.class.getName().equals(siguienteClase(crear))));
		assertTrue(crear.isFinishing());
	}

	@Test
	public void limiteDePartidasRapidas() {
		String[] ciro = cuenta("Ciro");
		BriscadosActivity main = principal(ciro);
		main.findViewById(R.id.btnrapida).performClick();
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientosrealizados).getCount() == 1));
		// One quick game in progress is counted in GlobalBean.
		assertEquals(1, GlobalBean.numPartidasRapidas);
		main.findViewById(R.id.btnrapidacoin).performClick();
		// The second quick game is refused at once, with no wait, so the check does not depend on
		// a server reply.
		assertEquals("Ya tienes una partida rápida en curso", mensaje());
		// an open table: refused at 30 s a move, let at 12 h
		CrearPartidaActivity crear = mesa(main, 0);
		assertEquals("Ya tienes una partida rápida en curso", mensaje());
		((Spinner) crear.findViewById(R.id.game_time_per_move_spinner)).setSelection(3);
		Pruebas.deja(100);
		crear.findViewById(R.id.game_letra_crearpartida).performClick();
		assertTrue(Pruebas.espera(() -> mensaje().startsWith("Mesa creada")));
		// Splitting on "|7|" gives one more part than matches, so 2 state-7 games: the quick game
		// and the table.
		assertEquals(2, juego(ciro, "ACTION", "2").split("\\|7\\|").length - 1);
	}

	// ---- helpers

	private static String[] cuenta(String nombre) {
		return Pruebas.creaCuenta(nombre).split("\\|");
	}

	/** a GameServlet request of that player */
	private static String juego(String[] u, String... pares) {
		// The copy is padded with eight nulls, which the player's ID, token, email and showAds
		// pairs then fill after the caller's pairs.
		String[] p = Arrays.copyOf(pares, pares.length + 8);
		System.arraycopy(new String[] {"ID", u[1], "token", u[0], "email", u[5], "showAds", "NO"}, 0, p, pares.length, 8);
		return Pruebas.post("GameServlet", p);
	}

	/** de invites para to a 60 s game; the game's id */
	private static String invita(String[] de, String[] para) {
		// Field 1 of the invitation reply is taken as the game id.
		return juego(de, "ACTION", "4", "OPO", para[1], "TIMEMOVE", "60", "PUNTUA", "true", "ASISTIR", "AV",
				"BILLING_COMP", "false").split("\\|")[1];
	}

	/** de invites para, para accepts, then quien surrenders */
	private static void rendida(String[] de, String[] para, String[] quien) {
		String id = invita(de, para);
		// ACTION 5 with ACEPTA true accepts, then ACTION 3 is sent by quien.
		juego(para, "ACTION", "5", "PARTIDA", id, "ACEPTA", "true");
		juego(quien, "ACTION", "3", "PARTIDA", id);
	}

	private static int coins(String[] u) {
		// Coins are field 1 of the GETCOMPLEMENTOS reply.
		return Integer.parseInt(Pruebas.post("TiendaServlet", "ACTION", "GETCOMPLEMENTOS", "id", u[1], "minver", "1").split("\\|")[1]);
	}

	/** that player's main screen, its lists and coins loaded */
	private static BriscadosActivity principal(String[] u) {
		Pruebas.guardaLogin(String.join("|", u));
		return arranca();
	}

	private static BriscadosActivity arranca() {
		// Waits until the pending list has an adapter and the user's complements are loaded.
		BriscadosActivity main = Robolectric.buildActivity(BriscadosActivity.class).setup().get();
		assertTrue(Pruebas.espera(() -> lista(main, R.id.lista_movimientospendientes) != null
				&& !GlobalBean.getUsuario().getBilling().getComplementos().isEmpty()));
		// the splash it starts is not followed
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		// Every intent started during launch has been popped, so siguiente and siguienteClase only
		// see later ones.
		return main;
	}

	/** position of the first friend in the right menu's list, once loaded */
	private static int amigo(ListView amigos) {
		// A one-element array lets the lambda leave the found index behind. If no friend row ever
		// appears, espera returns false and the assertion fails.
		int[] i = {0};
		assertTrue(Pruebas.espera(() -> {
			for (i[0] = 0; i[0] < amigos.getCount(); i[0]++)
				if (amigos.getItemAtPosition(i[0]) instanceof AmigoItem)
					return true;
			return false;
		}));
		return i[0];
	}

	/** CrearPartidaActivity opened from the main screen, set for an open table 1000-2000 with that time, and sent */
	private static CrearPartidaActivity mesa(BriscadosActivity main, int tiempo) {
		main.findViewById(R.id.letracrearpartida).performClick();
		CrearPartidaActivity crear = siguiente(main, CrearPartidaActivity.class);
		((Spinner) crear.findViewById(R.id.game_min_rating_spinner)).setSelection(2);
		((Spinner) crear.findViewById(R.id.game_max_rating_spinner)).setSelection(7);
		((Spinner) crear.findViewById(R.id.game_time_per_move_spinner)).setSelection(tiempo);
		Pruebas.deja(100);
		crear.findViewById(R.id.game_letra_crearpartida).performClick();
		return crear;
	}

	/** the activity that a started, built as the system would */
	private static <T extends Activity> T siguiente(Activity a, Class<T> clase) {
		// If nothing was started the intent is null, and getComponent throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(clase.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(clase, i).setup().get();
	}

	/** clicks boton in a, then types texto in the search screen it opens and searches */
	private static <T extends Activity> T busca(Activity a, int boton, Class<T> clase, String texto) {
		a.findViewById(boton).performClick();
		T b = siguiente(a, clase);
		((EditText) b.findViewById(R.id.buscar_nameonick_edit)).setText(texto);
		b.findViewById(R.id.buscar_buscar).performClick();
		return b;
	}

	private static String siguienteClase(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns null when no activity was started.
		return i == null ? null : i.getComponent().getClassName();
	}

	/** picks the user with that id in a search screen's list and hands its result to crear */
	private static void eligeUsuario(Activity busca, int idLista, CrearPartidaActivity crear, String id) {
		ListView l = busca.findViewById(idLista);
		// Waits for a non-empty result list, then scans rows by their "id" key.
		assertTrue(Pruebas.espera(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0));
		int i = 0;
		while (!id.equals(((HashMap<?, ?>) l.getAdapter().getItem(i)).get("id")))
			i++;
		shadowOf(l).performItemClick(i);
		// Picking a user must finish the search screen; its result code is then delivered to crear
		// with the search intent and no data.
		assertTrue(busca.isFinishing());
		shadowOf(crear).receiveResult(busca.getIntent(), shadowOf(busca).getResultCode(), null);
	}

	/** the unread-message badges shown in a row */
	private static int globos(View v) {
		// Counts visible BadgeViews recursively; a visible badge inside a hidden parent still
		// counts.
		int n = v instanceof BadgeView && v.getVisibility() == View.VISIBLE ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			n += globos(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/** a finger pulling the view down */
	private static void tira(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// Five events 50 ms apart at x 50: down at y 10, moves to 40, 60 and 1200, then up at
		// 1200.
		int[] ys = {10, 40, 60, 1200, 1200};
		for (int i = 0; i < ys.length; i++) {
			int accion = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, accion, 50, ys[i], 0));
		}
	}

	/** clicks an option of the open QuickAction menu */
	private static void opcion(int pos) {
		// The latest popup must be showing; the option is the pos-th child of its qa_lista.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		((android.view.ViewGroup) p.getContentView().findViewById(R.id.qa_lista)).getChildAt(pos).performClick();
	}

	private static android.widget.Adapter lista(Activity a, int id) {
		// Null while the list has no adapter yet, which arranca's wait relies on.
		return ((ListView) a.findViewById(id)).getAdapter();
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> fila(Activity a, int id, int pos) {
		// List rows are HashMaps with String keys and values.
		return (HashMap<String, String>) lista(a, id).getItem(pos);
	}

	private static String mensaje() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog's message, even if dismissed; an empty string when no dialog has been
		// shown.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
