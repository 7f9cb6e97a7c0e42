package org.drademex.briscados2.tablerooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.drademex.briscados2.Pruebas.evento;
import static org.drademex.briscados2.Pruebas.toca;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.Pruebas;
import org.drademex.briscados2.R;
import org.drademex.briscados2.login.CrearPartidaOfflineActivity;
import org.drademex.briscados2.tablero.Carta;
import org.drademex.briscados2.tablero.TransparentActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Partida contra el movil: una entera desde la pantalla principal, y las reglas en que se apoya. */
@RunWith(RobolectricTestRunner.class)
public class PartidaOfflineTest {

	/**
	 * Account fields from creaCuenta. Indices 0, 1 and 5 are sent as token, ID and email.
	 */
	private String[] yo;
	private TableroOfflineActivity tab;

	@Test
	public void partidaEnteraContraElMovil() {
		BriscadosActivity main = entra();
		main.findViewById(R.id.letraoffline).performClick();
		CrearPartidaOfflineActivity crear = Robolectric.buildActivity(CrearPartidaOfflineActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		crear.findViewById(R.id.game_resto_crearpartida).performClick();
		tab = Robolectric.buildActivity(TableroOfflineActivity.class, shadowOf(crear).getNextStartedActivity()).setup().get();
		limpia();
		TableroOfflineView v = vista();
		PartidaOffline p = v.partida;
		// nivel dificil (el del formulario); la vida es la ultima del mazo; tres cartas cada uno
		assertEquals(TableroOfflineActivity.DIFFICULTY_HARD, p.getDifficulty());
		// Cards compare as palo*10+numero. List index 39 is the last of the 40 dealt.
		assertEquals(p.getPaloLista(39) * 10 + p.getNumeroLista(39), p.vida.getPalo() * 10 + p.vida.getNumero());
		// Three cards each have left the deck: 3 + 3 = 6.
		assertEquals(6, p.getCont());
		int antes = GlobalBean.getUsuario().getPuntosOffline();

		// The loop ends as soon as a dialog opens. The 100-step cap keeps a stuck game from
		// hanging the test.
		for (int pasos = 0; dialogo() == null; pasos++) {
			assertTrue(pasos < 100);
			// Waits until something needs the player: a dialog, a pending draw, or the player's
			// own turn.
			assertTrue(Pruebas.espera(() -> dialogo() != null || p.isNecesitaRobar() || miTurno(p)));
			if (dialogo() == null && p.isNecesitaRobar())
				toca(v, v.dim.percentWidth(18f), v.dim.botones2Height); // robar
			else if (dialogo() == null)
				juega(v);
		}
		assertEquals(20, p.getJugada());
		assertEquals(120, p.getPuntos(0) + p.getPuntos(1));
		int signo = Integer.signum(p.getPuntos(0) - p.getPuntos(1));
		assertTrue(texto().startsWith(v.getResources().getString(signo > 0 ? R.string.ta_enhorabuena
				: signo < 0 ? R.string.ta_losiento : R.string.ta_empate)));
		assertTrue(Pruebas.espera(() -> GlobalBean.getUsuario().getPuntosOffline() != antes));
		assertEquals(antes + (p.getGanadorPartida() == 0 ? 30 : -30), GlobalBean.getUsuario().getPuntosOffline());
		assertTrue(Pruebas.espera(() -> puntosServidor() == signo * 30));

		// si: otra partida, que empieza el jugador
		responde(R.id.chat_send_button);
		// Answering yes replaces the view with a new game that the player starts.
		assertNotSame(v, vista());
		assertEquals(0, vista().partida.getTurno());
		assertEquals(6, vista().partida.getCont());
	}

	@Test
	public void mesaOfflineAbreElTableroASuNivel() {
		entra();
		PartidasOfflineActivity po = Robolectric.buildActivity(PartidasOfflineActivity.class).setup().get();
		ListView lista = po.findViewById(R.id.lista_partidasoffline);
		assertEquals(3, lista.getAdapter().getCount());
		// The second of the three tables opens the medium level.
		lista.performItemClick(null, 1, 1);
		tab = Robolectric.buildActivity(TableroOfflineActivity.class, shadowOf(po).getNextStartedActivity()).setup().get();
		assertEquals(TableroOfflineActivity.DIFFICULTY_MEDIUM, vista().partida.getDifficulty());
	}

	@Test
	public void ganaLaBazaSegunLasReglasYElMovilBuscaGanarla() {
		PartidaOffline p = tablero(TableroOfflineActivity.DIFFICULTY_MEDIUM);
		int t = p.vida.getPalo(), o = (t + 1) % 4, o2 = (t + 2) % 4;
		// mismo palo: mas puntos; a igualdad de puntos, mayor numero
		assertEquals(0, ganador(p, 0, c(o, 2), c(o, 9)));
		assertEquals(1, ganador(p, 0, c(o, 3), c(o, 4)));
		// distinto palo: el triunfo; sin triunfo, el que sale
		assertEquals(1, ganador(p, 0, c(o, 0), c(t, 1)));
		assertEquals(0, ganador(p, 1, c(t, 1), c(o, 0)));
		assertEquals(0, ganador(p, 0, c(o, 3), c(o2, 0)));
		assertEquals(1, ganador(p, 1, c(o, 3), c(o2, 0)));

		// el jugador sale con un 2: el movil (nivel medio) gana con el 3 del palo, no tira un As de otro
		p.carta_centro[0] = p.carta_centro[1] = null;
		p.setMano(0);
		p.setTurno(0);
		mano(p, 0, c(o, 1), c(o2, 4), c(o2, 5));
		mano(p, 1, c(o2, 0), c(o, 2), c(o2, 3));
		juega(vista());
		assertTrue(Pruebas.espera(() -> p.isNecesitaRobar()));
		assertEquals(c(o, 2), c(p.carta_centro[1]));
		assertEquals(1, p.ganador);

		// gana el movil y sale: tira su carta mas baja, aunque quede la carta de la baza anterior
		toca(vista(), vista().dim.percentWidth(18f), vista().dim.botones2Height);
		mano(p, 1, c(o, 0), c(o2, 9), c(o, 3));
		assertTrue(Pruebas.espera(() -> miTurno(p)));
		assertEquals(c(o, 3), c(p.carta_centro[1]));
	}

	@Test
	public void cambioDeLaVidaSoloConEl7OEl2DelTriunfo() {
		PartidaOffline p = tablero(TableroOfflineActivity.DIFFICULTY_EASY);
		TableroOfflineView v = vista();
		int t = p.vida.getPalo(), o = (t + 1) % 4, vida = c(p.vida);
		// con puntos la vida se cambia por el 7; sin puntos, por el 2
		int sirve = c(t, p.vida.getPuntos() > 0 ? 6 : 1), noSirve = c(t, p.vida.getPuntos() > 0 ? 1 : 6);
		mano(p, 0, c(o, 4), c(o, 5), c(o, 6));
		mano(p, 1, c(o, 7), c(o, 8), c(o, 9));
		// Both hands hold three cards, so roba draws nothing, no swap is possible and the blinking
		// stops.
		p.roba(); // manos llenas: no roba; nadie puede cambiar, se apaga el aviso
		mano(p, 0, noSirve, sirve, c(o, 4));
		p.recorreIntercambio(0);
		assertTrue(p.parpadeaThread.isAlive()); // la vida parpadea

		// Card 0 cannot take the vida. The vida is unchanged and the card returns to its original
		// place.
		arrastra(v, 0, v.dim.rect_vida.centerX(), v.dim.rect_vida.centerY());
		assertEquals(vida, c(p.vida));
		assertEquals(p.cartas_mesa[0][0].getOrig_x(), p.cartas_mesa[0][0].getX());
		arrastra(v, 1, v.dim.rect_vida.centerX(), v.dim.rect_vida.centerY());
		assertEquals(sirve, c(p.vida));
		assertEquals(vida, c(p.cartas_mesa[0][1]));
		// parpadea mientras se pueda cambiar (la nueva vida no tiene puntos: el 2 si cambia)
		boolean puede = p.compruebaIntercambio(0, 0) || p.compruebaIntercambio(0, 1) || p.compruebaIntercambio(0, 2);
		assertTrue(Pruebas.espera(() -> p.parpadeaThread.isAlive() == puede));

		// el movil cambia solo cuando puede (la vida ya no tiene puntos: el 2)
		mano(p, 1, c(o, 7), c(t, 1), c(o, 9));
		p.setMano(1);
		p.setTurno(1);
		p.mueveJugador();
		assertTrue(Pruebas.espera(() -> miTurno(p)));
		assertEquals(c(t, 1), c(p.vida));

		// con el mazo acabado ya no se cambia
		while (p.getCont() < 39)
			p.plusCont();
		mano(p, 0, c(t, 1), c(o, 4));
		assertFalse(p.compruebaIntercambio(0, 0));
	}

	@Test
	public void manoNegraSeCantaYAcabaLaPartida() {
		PartidaOffline p = tablero(TableroOfflineActivity.DIFFICULTY_MEDIUM);
		TableroOfflineView v = vista();
		int t = p.vida.getPalo(), o = (t + 1) % 4;
		// el jugador la tiene: boton 0 y aviso; si sale sin cantarla, el movil juega igual
		p.carta_centro[0] = p.carta_centro[1] = null;
		p.setMano(0);
		p.setTurno(0);
		mano(p, 0, c(t, 0), c(t, 2), c(t, 9));
		mano(p, 1, c(o, 4), c(o, 5), c(o, 6));
		int avisos = ShadowToast.shownToastCount();
		p.compruebaManoNegra(0);
		// Gives the main thread time to show the toast and enable the button.
		Pruebas.deja(100);
		assertTrue(p.botones[0].isEnable());
		assertEquals(avisos + 1, ShadowToast.shownToastCount());
		juega(v);
		assertTrue(Pruebas.espera(() -> p.isNecesitaRobar()));

		// en su turno la canta: gana 130 a 0
		toca(v, v.dim.percentWidth(18f), v.dim.botones2Height);
		assertTrue(Pruebas.espera(() -> miTurno(p)));
		mano(p, 0, c(t, 0), c(t, 2), c(t, 9));
		p.compruebaManoNegra(0);
		// The button at 38% of the width sings it. The number shown is 130.
		toca(v, v.dim.percentWidth(38f), v.dim.botones2Height);
		assertEquals(130, p.numero[2].getNumero());
		assertTrue(Pruebas.espera(() -> dialogo() != null));
		assertEquals(130, p.getPuntos(0));
		assertEquals(0, p.getPuntos(1));
		assertTrue(texto().startsWith(v.getResources().getString(R.string.ta_enhorabuena)));
		// A medium-level win counts 20 on the server. The lost game below takes it back: 20 - 20 =
		// 0.
		assertTrue(Pruebas.espera(() -> puntosServidor() == 20));

		// otra partida: la tiene el movil y la canta en vez de echar carta
		responde(R.id.chat_send_button);
		PartidaOffline q = vista().partida;
		int tq = q.vida.getPalo();
		mano(q, 1, c(tq, 9), c(tq, 0), c(tq, 2));
		juega(vista());
		assertTrue(Pruebas.espera(() -> dialogo() != null));
		// The phone sings instead of playing, so no visible card lands in its centre slot.
		assertFalse(q.carta_centro[1] != null && q.carta_centro[1].isDrawable());
		assertEquals(130, q.getPuntos(1));
		assertTrue(texto().startsWith(v.getResources().getString(R.string.ta_losiento)));
		assertTrue(Pruebas.espera(() -> puntosServidor() == 0));
	}

	@Test
	public void finalTrasLaUltimaBazaYEmpateParaQuienLaGana() {
		PartidaOffline p = tablero(TableroOfflineActivity.DIFFICULTY_EASY);
		int o = (p.vida.getPalo() + 1) % 4;
		// The final score stays 60 to 60, so these two cards add nothing. The player takes the
		// last trick and with it the tie.
		ultimaBaza(p, 60, 60, c(o, 4), c(o, 3));
		assertTrue(Pruebas.espera(() -> dialogo() != null));
		assertEquals(60, p.getPuntos(0));
		assertEquals(60, p.getPuntos(1));
		assertEquals(0, p.getGanadorPartida()); // empate: gana quien gana la ultima baza
		assertTrue(texto().startsWith(vista().getResources().getString(R.string.ta_empate)));
		Pruebas.deja(1000);
		// A draw leaves the server at 0. There is no change to poll for, so the test waits a fixed
		// second.
		assertEquals(0, puntosServidor());
		// no: se sale del tablero, tambien sin usuario (sesion caducada) y con anuncio a la vuelta
		HashMap<String, String> h = GlobalBean.getParamServer();
		GlobalBean.setParamServer(null);
		GlobalBean.setUsuario(null);
		responde(R.id.chat_cancel_button);
		GlobalBean.setParamServer(h);
		assertTrue(tab.isFinishing());
	}

	@Test
	public void sinRedLaPuntuacionSeSumaUnaVezYSeReenvia() {
		PartidaOffline p = tablero(TableroOfflineActivity.DIFFICULTY_EASY);
		int o = (p.vida.getPalo() + 1) % 4, antes = GlobalBean.getUsuario().getPuntosOffline();
		Pruebas.sinConexion(() -> {
			// A win at easy level ends 80 to 30 and adds 10 locally.
			ultimaBaza(p, 80, 30, c(o, 4), c(o, 3));
			assertTrue(Pruebas.espera(() -> dialogo() != null));
			Pruebas.deja(1000);
		});
		assertEquals(antes + 10, GlobalBean.getUsuario().getPuntosOffline());
		// con red otra vez, el reenvio (a los 5 s) llega al servidor, y no suma de nuevo
		assertTrue(Pruebas.espera(() -> puntosServidor() == 10));
		// The resend must not add the 10 a second time.
		assertEquals(antes + 10, GlobalBean.getUsuario().getPuntosOffline());
	}

	@Test
	public void dificilSaleConLaQueGanaYRobaSoloEnElHiloDeLaPantalla() throws InterruptedException {
		PartidaOffline p = tablero(TableroOfflineActivity.DIFFICULTY_HARD);
		// Turns on auto-draw for this test only, since entra turned it off.
		PreferenceManager.getDefaultSharedPreferences(tab).edit().putBoolean("robar", true).commit();
		// un triunfo que no traen las dos siguientes del mazo (el dificil mira si vienen su As o su 3)
		int t = 0;
		while (t == p.getPaloLista(p.getCont()) || t == p.getPaloLista(p.getCont() + 1))
			t++;
		p.vida.setPalo(t);
		int o = (t + 1) % 4;
		// sale el movil: con el As de triunfo gana a cualquiera del jugador
		p.carta_centro[0] = p.carta_centro[1] = null;
		mano(p, 0, c(t, 1), c(t, 3), c(t, 4));
		mano(p, 1, c(o, 3), c(t, 0), c(o, 4));
		p.setMano(1);
		p.setTurno(1);
		p.mueveJugador();
		assertTrue(Pruebas.espera(() -> miTurno(p)));
		assertEquals(c(t, 0), c(p.carta_centro[1]));
		// robo automatico: al cabo de un segundo, pero en el hilo de la pantalla, no mientras pinta
		int cont = p.getCont();
		juega(vista());
		// The test sleeps past the one-second auto-draw delay, yet the draw must still be pending:
		// it only runs on the main thread, which espera then lets proceed.
		Thread.sleep(1500);
		assertTrue(p.isNecesitaRobar());
		assertTrue(Pruebas.espera(() -> !p.isNecesitaRobar()));
		// After the trick each player draws one card: cont + 2.
		assertEquals(cont + 2, p.getCont());
	}

	@Test
	public void puntosDeBazaGananciaYRendicion() {
		PartidaOffline p = tablero(TableroOfflineActivity.DIFFICULTY_HARD);
		TableroOfflineView v = vista();
		int t = p.vida.getPalo(), o = (t + 1) % 4;
		// la baza suma los puntos de las dos cartas al que la gana, al robar
		int[] antes = {p.getPuntos(0), p.getPuntos(1)};
		p.carta_centro[0] = p.carta_centro[1] = null;
		p.setMano(0);
		p.setTurno(0);
		mano(p, 0, c(o, 0), c(o, 4), c(o, 5));
		mano(p, 1, c(o, 2), c(o, 6), c(o, 7));
		juega(v);
		assertTrue(Pruebas.espera(() -> p.isNecesitaRobar()));
		assertEquals(0, p.ganador);
		toca(v, v.dim.percentWidth(18f), v.dim.botones2Height);
		// The player's lead card counts 11, and the phone's card adds its own points to the
		// winner.
		assertEquals(antes[0] + 11 + p.carta_centro[1].getPuntos(), p.getPuntos(0));
		assertEquals(antes[1], p.getPuntos(1));

		// ganar en dificil: +30 y una moneda si no se llega al limite
		int monedas = GlobalBean.getUsuario().getBilling().getCoins();
		ultimaBaza(p, 80, 30, c(o, 4), c(o, 3));
		assertTrue(Pruebas.espera(() -> dialogo() != null));
		assertTrue(Pruebas.espera(() -> puntosServidor() == 30));
		// Precondition for the coin: the count is still under the limit, or no coin is given.
		assertTrue(monedas < GlobalBean.getLimiteganaoffline());
		assertEquals(monedas + GlobalBean.getPreciopartidacon(), GlobalBean.getUsuario().getBilling().getCoins());
		// el servidor tambien las abona: un arranque nuevo muestra las mismas
		String ganadas = v.getResources().getString(R.string.text_coins) + " " + GlobalBean.getUsuario().getBilling().getCoins();
		// A fresh main screen loads its coins from the server, so matching text shows the server
		// credited them too.
		TextView coins = Robolectric.buildActivity(BriscadosActivity.class).setup().get().findViewById(R.id.coinusuario);
		assertTrue(Pruebas.espera(() -> ganadas.equals(coins.getText().toString())));

		// rendirse (atras): no sigue jugando; si: 0 a 130 y -30
		responde(R.id.chat_send_button);
		PartidaOffline q = vista().partida;
		// Gives the player 40 points so that the 0 after surrendering shows they were discarded.
		q.setPuntosBrisca(0, 40);
		// Back only asks. Cancel must leave the board running.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(v.getResources().getString(R.string.ta_rendirte), texto());
		responde(R.id.chat_cancel_button);
		assertFalse(tab.isFinishing());
		toca(vista(), vista().dim.percentWidth(73.56f), vista().dim.botones2Height);
		responde(R.id.chat_send_button);
		assertEquals(0, q.getPuntos(0));
		assertEquals(130, q.getPuntos(1));
		assertTrue(tab.isFinishing());
		// The hard win above put 30 on the server. The surrender takes 30 off: 30 - 30 = 0.
		assertTrue(Pruebas.espera(() -> puntosServidor() == 0));
	}

	// ---- ayudas

	/** Cuenta nueva con login guardado, sin robo automatico (se roba con el boton 4); pantalla principal */
	private BriscadosActivity entra() {
		yo = Pruebas.creaCuenta("Ana").split("\\|");
		Pruebas.guardaLogin(String.join("|", yo));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("robar", false).commit();
		return Robolectric.buildActivity(BriscadosActivity.class).setup().get();
	}

	/** Tablero a ese nivel, ya en el turno del jugador */
	private PartidaOffline tablero(int nivel) {
		entra();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TableroOfflineActivity.class);
		i.putExtra(TableroOfflineActivity.KEY_DIFFICULTY, nivel);
		i.putExtra(TableroOfflineActivity.KEY_MODE, 1);
		i.putExtra(TableroOfflineActivity.KEY_ASISTIR, "AV");
		tab = Robolectric.buildActivity(TableroOfflineActivity.class, i).setup().get();
		limpia();
		PartidaOffline p = vista().partida;
		// A non-empty uuid means the game has been set up before the test touches it.
		assertTrue(Pruebas.espera(() -> miTurno(p) && !p.getUuid().isEmpty()));
		return p;
	}

	/** Ultima baza: el jugador sale con una carta, el movil tiene otra */
	private void ultimaBaza(PartidaOffline p, int puntos0, int puntos1, int mia, int suya) {
		// Trick 19 is the last of the 20 played.
		p.setJugada(19);
		p.setPuntosBrisca(0, puntos0);
		p.setPuntosBrisca(1, puntos1);
		// Clears any draw pending from earlier so the player can play at once.
		p.setNecesitaRobar(false);
		p.setMano(0);
		p.setTurno(0);
		mano(p, 0, mia);
		mano(p, 1, suya);
		juega(vista());
	}

	private void limpia() {
		// Drains activities already started so that dialogo() only sees ones the board opens
		// later.
		while (shadowOf(tab).getNextStartedActivity() != null)
			;
		while (shadowOf(tab).getNextStartedActivityForResult() != null)
			;
	}

	private TableroOfflineView vista() {
		return (TableroOfflineView) ((LinearLayout) tab.findViewById(R.id.gamePanel)).getChildAt(0);
	}

	/** El dialogo que ha abierto el tablero, si lo hay */
	private Intent dialogo() {
		// Peeks rather than takes, so the dialog intent stays queued for responde to open.
		Intent i = shadowOf(tab).peekNextStartedActivity();
		return i != null && TransparentActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
	}

	private String texto() {
		return GlobalBean.getParametrosActivity().getTexto();
	}

	/** Abre el dialogo, pulsa el boton y devuelve su resultado al tablero */
	private void responde(int boton) {
		Intent i = shadowOf(tab).getNextStartedActivity();
		Activity d = Robolectric.buildActivity(TransparentActivity.class, i).setup().get();
		assertEquals(texto(), ((TextView) d.findViewById(R.id.game_juegas)).getText().toString());
		d.findViewById(boton).performClick();
		// Hands the dialog's result and intent back to the board, as the system would when the
		// dialog closes.
		shadowOf(tab).receiveResult(i, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		Pruebas.deja(100);
		// Drops anything the board started for a result after the answer, so the next dialogo() is
		// not stale.
		while (shadowOf(tab).getNextStartedActivityForResult() != null)
			;
	}

	private int puntosServidor() {
		String r = Pruebas.post("GameServlet", "ACTION", "2", "ID", yo[1], "token", yo[0], "email", yo[5]);
		// The score is the third '|' field of the response's first line.
		return Integer.parseInt(r.split("\n")[0].split("\\|")[2]);
	}

	private static boolean miTurno(PartidaOffline p) {
		// The player's turn means turno 0, the phone not moving and no draw pending. All three
		// must hold before a card is dragged.
		return p.getTurno() == 0 && !p.isMueveAndroid() && !p.isNecesitaRobar();
	}

	private static int ganador(PartidaOffline p, int mano, int carta0, int carta1) {
		p.setMano(mano);
		p.carta_centro[0] = carta(p, carta0, 0, 0, false);
		p.carta_centro[1] = carta(p, carta1, 0, 0, false);
		p.calculaGanador();
		return p.ganador;
	}

	/** Carta como palo*10+numero */
	private static int c(int palo, int numero) {
		return palo * 10 + numero;
	}

	private static int c(Carta carta) {
		return c(carta.getPalo(), carta.getNumero());
	}

	private static Carta carta(PartidaOffline p, int c, int x, int y, boolean dorso) {
		// c / 10 is the suit and c % 10 the number, so the number must be 0 to 9.
		return new Carta(p.res, c / 10, c % 10, x, y, dorso);
	}

	/** Pone la mano de un jugador donde reparte la deja; los huecos que sobran, libres */
	private static void mano(PartidaOffline p, int jugador, int... cartas) {
		Dimension d = GlobalBean.getDim();
		for (int i = 0; i < 3; i++) {
			// Empty slots get card 0 only as filler and are marked free. The phone's cards are
			// face down.
			Carta k = carta(p, i < cartas.length ? cartas[i] : 0, d.cartas_mesaX + d.cartas_mesaX_Inc * i,
					jugador == 0 ? d.y_0 : d.y_1, jugador == 1);
			k.setLibre(i >= cartas.length);
			p.cartas_mesa[jugador][i] = k;
		}
	}

	/** Arrastra al centro la primera carta que tenga */
	private static void juega(TableroOfflineView v) {
		for (int i = 0; i < 3; i++)
			if (!v.partida.cartas_mesa[0][i].isLibre()) {
				arrastra(v, i, v.dim.rect_0_contiene.centerX(), v.dim.rect_0_contiene.centerY());
				return;
			}
	}

	private static void arrastra(TableroOfflineView v, int i, int x, int y) {
		Carta c = v.partida.cartas_mesa[0][i];
		int sube = Math.round(v.getResources().getDimension(R.dimen.pluscarta));
		evento(v, MotionEvent.ACTION_DOWN, c.getX(), c.getY());
		evento(v, MotionEvent.ACTION_MOVE, x, y + sube);
		evento(v, MotionEvent.ACTION_UP, x, y + sube);
	}
}
