package org.drademex.briscados2.tablero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.drademex.briscados2.Pruebas.evento;
import static org.drademex.briscados2.Pruebas.toca;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gcm.GCMRegistrar;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.Pruebas;
import org.drademex.briscados2.R;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** El tablero online: una partida entre dos cuentas, el otro lado jugado por HTTP y sus avisos por GCM. */
@RunWith(RobolectricTestRunner.class)
public class TableroTest {

	private static final String DOCE_HORAS = "43200";

	private String[] yo, rival;
	private String regId;
	private ActivityController<BriscadosActivity> main;
	private ActivityController<TableroActivity> tablero;
	private ServiceController<GCMIntentService> gcm;
	private int avisos;
	private final List<ActivityController<?>> encima = new ArrayList<ActivityController<?>>();

	@Test
	public void partidaEnteraHastaElFinalYOtraVez() {
		String id = partida(0, DOCE_HORAS, false);
		TableroView tv = abre(id);
		Partida p = tv.getPartida();
		// The loop runs while the board state is 2 and leaves as soon as it changes.
		while (tv.getEstado() == 2) {
			int jugada = p.getJugada();
			if (p.getTurno() == 0) {
				arrastra(tv, movible(p), tv.dim.rect_0_contiene);
				assertTrue(Pruebas.espera(() -> p.getTurno() == 1 || tv.getEstado() != 2));
				if (tv.getEstado() != 2)
					break;
				rivalJuega(id);
				assertTrue(Pruebas.espera(() -> p.isNecesitaRobar(0) && p.botones[4].isEnable()));
				// The draw button, botones[4], sits at 18% of the width on the lower button row.
				toca(tv, tv.dim.percentWidth(18), tv.dim.botones2Height);
				assertTrue(Pruebas.espera(() -> p.getJugada() == jugada + 1));
			} else if (jugada == 20) {
				rivalJuega(id);
				assertTrue(Pruebas.espera(() -> tv.getEstado() != 2));
			} else {
				// si sale ella, el aviso es de jugada nueva y el tablero se recarga con lo que puedo echar
				rivalJuega(id);
				assertTrue(Pruebas.espera(() -> p.getTurno() == 0));
				arrastra(tv, movible(p), tv.dim.rect_0_contiene);
				assertTrue(p.isNecesitaRobar(0));
				toca(tv, tv.dim.percentWidth(18), tv.dim.botones2Height);
				assertTrue(Pruebas.espera(() -> p.getJugada() == jugada + 1));
				// los puntos de la baza contados en local son los del servidor
				String[] r = registro(yo, id);
				assertEquals(r[22] + "-" + r[23], p.getPuntos(0) + "-" + p.getPuntos(1));
				// While Bea still has to draw, the waiting thread must be alive. She draws over
				// HTTP and the notice clears it.
				if (p.isNecesitaRobar(1)) {
					assertTrue(tv.waitingthread.isAlive());
					juego(rival, "ACTION", "16", "PARTIDA", id);
					avisos();
					assertTrue(Pruebas.espera(() -> !p.isNecesitaRobar(1)));
				}
			}
		}
		// With seed 0 the game ends in state 0 at 39-81, Bea ahead; the two scores add up to 120.
		assertEquals("0 39-81", tv.getEstado() + " " + p.getPuntos(0) + "-" + p.getPuntos(1));
		TransparentActivity fin = superpuesta();
		assertTrue(texto(fin).startsWith(fin.getString(R.string.ta_losiento) + " -10 "));
		int coins = GlobalBean.getUsuario().getBilling().getCoins(), enServidor = coinsServidor();
		fin.findViewById(R.id.chat_send_button).performClick();
		// The rematch costs getPreciopartidasin both locally and on the server.
		assertTrue(Pruebas.espera(() -> GlobalBean.getUsuario().getBilling().getCoins() == coins - GlobalBean.getPreciopartidasin()));
		// la revancha es una invitacion nueva a Bea, cobrada en el servidor
		assertEquals(enServidor - GlobalBean.getPreciopartidasin(), coinsServidor());
		// Bea's game list must hold the new invitation row matching this pattern.
		assertTrue(Arrays.stream(juego(rival, "ACTION", "2").split("\n")).anyMatch(f -> f.matches("\\d+\\|false\\|1\\|[^|]*\\|1\\|.*")));
		vuelve(fin);
		assertTrue(tablero.get().isFinishing());
	}

	@Test
	public void elTableroCargaElEstadoCuentaElTiempoYRobaSolo() {
		String id = partida(0, "60", false);
		TableroView tv = abre(id);
		Partida p = tv.getPartida();
		String[] r = registro(yo, id);
		// Fields 7, 8 and 9 of the record are my hand, Bea's hand and the pile; each entry starts
		// with slot, palo and numero.
		String[] mias = r[7].split("#"), suyas = r[8].split("#"), pila = r[9].split("#");
		for (int i = 0; i < 3; i++) {
			Carta c = p.cartas_mesa[0][i], o = p.cartas_mesa[1][i];
			assertEquals(mias[i], i + " " + c.getPalo() + " " + c.getNumero() + (c.isMovible() ? " M" : " -") + " D -");
			assertEquals(suyas[i].substring(0, 5), i + " " + o.getPalo() + " " + o.getNumero());
			// On my board her cards are face down and mine face up.
			assertTrue(o.isDorso() && !c.isDorso());
		}
		assertEquals(pila[0], "0 " + p.vida.getPalo() + " " + p.vida.getNumero());
		assertEquals("0 0 1 6 20 60 AV", p.getTurno() + " " + p.getMano() + " " + p.getJugada() + " " + p.getCont() + " "
				+ p.getNumJugadas() + " " + p.getTiempoMovimiento() + " " + p.getAsistir());
		assertEquals("Bea " + rival[1] + " 1500", GlobalBean.getOponente().getNombre() + " " + GlobalBean.getOponente().getId()
				+ " " + GlobalBean.getOponente().getPuntos());
		// el reloj baja solo y, al mover ella, se pone con el del servidor (ACTION 14)
		int antes = p.getSegundos();
		// The local clock starts within 5 s of the server's remaining time, field 28.
		assertTrue(antes > 0 && Math.abs(antes - Integer.parseInt(r[28])) <= 5);
		assertTrue(Pruebas.espera(() -> p.getSegundos() <= antes - 2));
		arrastra(tv, movible(p), tv.dim.rect_0_contiene);
		assertTrue(Pruebas.espera(() -> p.getTurno() == 1));
		assertTrue(Pruebas.espera(() -> p.getSegundos() <= 57));
		rivalJuega(id);
		// After Bea moves, the clock is set again from the server, close to the full 60.
		assertTrue(Pruebas.espera(() -> p.getSegundos() >= 59));
		// con movimientos de menos de 300 s roba solo, sin boton
		assertTrue(Pruebas.espera(() -> p.getJugada() == 2 && !p.isNecesitaRobar(0)));
		// With time per move under 300 s the draw is automatic, so the button ignores a tap.
		assertFalse(p.botones[4].handleActionDown(tv.dim.percentWidth(18), tv.dim.botones2Height));
		String[] r2 = registro(yo, id);
		// Field 2 is the move and field 10 is false on the server.
		assertEquals("2 false", r2[2] + " " + r2[10]);
	}

	@Test
	public void ganaLaBazaElPaloQueSaleSalvoTriunfo() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Partida p = sinTablero(res);
		// mi carta (palo, numero), la suya, quien sale, quien gana y cuantos puntos
		int[][] casos = {
			{1, 2, 1, 0, 0, 1, 21}, // mismo palo: mas puntos (el As al 3)
			{1, 6, 1, 1, 1, 0, 0}, // mismo palo sin puntos: numero mas alto (el 7 al 2)
			{2, 0, 0, 1, 0, 1, 11}, // el 2 de triunfo al As de otro palo
			{3, 1, 2, 0, 1, 1, 11}, // palos distintos sin triunfo: el que sale
			{3, 1, 2, 0, 0, 0, 11}};
		for (int[] c : casos) {
			Carta[] centro = {new Carta(res, c[0], c[1], 0, 0), new Carta(res, c[2], c[3], 0, 0)};
			p.setMano(c[4]);
			// Points and baza flags are cleared so each row is checked on its own.
			p.setPuntos(0, 0);
			p.setPuntos(1, 0);
			p.ganaBaza[0] = p.ganaBaza[1] = false;
			p.calculaGanador(centro);
			p.sumaPuntos(centro);
			String caso = Arrays.toString(c);
			assertEquals(caso, c[6], p.getPuntos(c[5]));
			assertTrue(caso, p.ganaBaza[c[5]] && !p.ganaBaza[1 - c[5]]);
		}
	}

	@Test
	public void moviblesAsistiendoYSiSaleTriunfo() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Partida p = sinTablero(res);
		// tengo el As de copas, el 6 de triunfo y el 6 de espadas
		int[][] mano = {{1, 0}, {0, 5}, {2, 5}};
		for (int i = 0; i < 3; i++)
			p.cartas_mesa[0][i] = new Carta(res, mano[i][0], mano[i][1], 0, 0);
		// ella echa el 5 de copas: hay que asistir y montar
		p.carta_centro[1] = new Carta(res, 1, 4, 0, 0);
		p.calculaMoviblesFase2(0);
		assertEquals("true false false", movibles(p));
		// ella echa triunfo: solo triunfo
		p.carta_centro[1] = new Carta(res, 0, 6, 0, 0);
		p.calculaMoviblesFase1(0);
		assertEquals("false true false", movibles(p));
	}

	/** una partida sin tablero, con triunfo de oros */
	private static Partida sinTablero(Resources res) {
		// The Dimension is only set when no earlier test has set it.
		if (GlobalBean.getDim() == null)
			GlobalBean.setDim(new Dimension(320, 470, res));
		Partida p = new Partida(res, null);
		// Palo 0 is trump in these hand-built games.
		p.vida = new Carta(res, 0, 4, 0, 0);
		return p;
	}

	private static String movibles(Partida p) {
		return p.cartas_mesa[0][0].isMovible() + " " + p.cartas_mesa[0][1].isMovible() + " " + p.cartas_mesa[0][2].isMovible();
	}

	@Test
	public void cambioDeLaVidaPropioYDelRival() {
		// vida el 3 de espadas; tengo 5 de espadas, 7 de copas y 7 de espadas; Bea el 2 de espadas en el hueco 1
		String id = partida(289, DOCE_HORAS, false);
		TableroView tv = abre(id);
		Partida p = tv.getPartida();
		assertTrue(p.parpadeaThread.isAlive());
		// The swap is only allowed with the slot 2 card and depends on cont: 39 refuses and 6
		// allows.
		assertFalse(p.compruebaIntercambio(0, 0) || p.compruebaIntercambio(0, 1));
		p.setCont(39);
		assertFalse(p.compruebaIntercambio(0, 2));
		p.setCont(6);
		assertTrue(p.compruebaIntercambio(0, 2));
		arrastra(tv, 2, tv.dim.rect_vida);
		// After the swap the vida is the 7 of espadas (2, 6) and my slot 2 holds the 3 (2, 2).
		assertEquals("2 6 2 2", p.vida.getPalo() + " " + p.vida.getNumero() + " " + p.cartas_mesa[0][2].getPalo() + " "
				+ p.cartas_mesa[0][2].getNumero());
		assertTrue(Pruebas.espera(() -> registro(yo, id)[9].startsWith("0 2 6#")));
		assertTrue(Pruebas.espera(() -> !p.parpadeaThread.isAlive()));
		// la vida ya no vale puntos: Bea cambia su 2 por mi 7
		arrastra(tv, movible(p), tv.dim.rect_0_contiene);
		assertTrue(Pruebas.espera(() -> p.getTurno() == 1));
		// Bea swaps her 2 of espadas (2, 1) for the 7 now in the vida. On my board the 7 lands
		// face down in her slot 1.
		assertEquals("OK", juego(rival, "ACTION", "12", "PARTIDA", id, "PALO", "2", "NUM", "1"));
		avisos();
		assertTrue(Pruebas.espera(() -> p.vida.getNumero() == 1));
		assertEquals("2 6 true", p.cartas_mesa[1][1].getPalo() + " " + p.cartas_mesa[1][1].getNumero() + " "
				+ p.cartas_mesa[1][1].isDorso());
	}

	@Test
	public void manoNegraPropiaYDelRival() {
		// en la jugada 2 tengo As, 3 y Rey de triunfo
		String id = partida(4946, DOCE_HORAS, false);
		// One baza in each game brings both to move 2.
		bazasPorHttp(id, 1);
		String otra = partida(23480, DOCE_HORAS, false);
		bazasPorHttp(otra, 1);
		TableroView tv = abre(id);
		Partida p = tv.getPartida();
		assertTrue(p.botones[0].isEnable());
		Carta una = p.cartas_mesa[0][2];
		int numero = una.getNumero();
		// A 6 in place of that card turns the button off. Restoring the number turns it back on.
		una.setNumero(5);
		p.compruebaManoNegra(0);
		assertFalse(p.botones[0].isEnable());
		una.setNumero(numero);
		p.compruebaManoNegra(0);
		// That button sits at 38% of the width and scores 130.
		toca(tv, tv.dim.percentWidth(38), tv.dim.botones2Height);
		assertEquals(130, p.numero[2].getNumero());
		// Field 6 is "2" while the game is played; "0" and "5" are asserted once it ends.
		assertTrue(Pruebas.espera(() -> registro(yo, id)[6].equals("0")));
		avisos();
		assertTrue(Pruebas.espera(() -> tv.getEstado() == 0));
		TransparentActivity fin = superpuesta();
		assertEquals(fin.getString(R.string.ta_enhorabuena) + " 10 " + fin.getString(R.string.ta_puntos), texto(fin));
		assertEquals("130-0", p.getPuntos(0) + "-" + p.getPuntos(1));
		// la de Bea llega por aviso y se pinta en su lado
		TableroView tv2 = abre(otra);
		assertEquals("OK", juego(rival, "ACTION", "13", "PARTIDA", otra, "TIPO", "20"));
		avisos();
		assertTrue(Pruebas.espera(() -> tv2.getPartida().numero[3].getNumero() == 130));
		// un cante suyo se pinta con su numero y su palo, no con los mios
		Partida p2 = tv2.getPartida();
		// The drawing thread must have stopped, so it cannot overwrite the values set below.
		assertTrue(Pruebas.espera(() -> !p2.thread.isAlive()));
		p2.numero[2].setNumero(40);
		p2.numero[3].setNumero(20);
		p2.numero[3].setCante(1);
		p2.numero[2].setVisible(true);
		p2.numero[3].setVisible(true);
		Canvas c = new Canvas(Bitmap.createBitmap(tv2.getWidth(), tv2.getHeight(), Bitmap.Config.ARGB_8888));
		tv2.draw(c);
		List<String> textos = new ArrayList<String>();
		for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++)
			textos.add(shadowOf(c).getDrawnTextEvent(i).text);
		// Her cante of 20 with cante 1 must be drawn as "+20 copas", taken from her numbers and
		// not mine.
		assertTrue(textos.toString(), textos.contains("+20 copas"));
	}

	/** con la sesion caducada (entro en otro movil) el tablero pide su ficha una vez, no sin parar */
	@Test
	public void sesionCaducadaNoRecargaSinFin() {
		TableroView tv = abre(partida(0, DOCE_HORAS, false));
		AtomicInteger tareas = new AtomicInteger();
		// From here on every AsyncTask is counted and then run on the real pool.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			tareas.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		});
		GlobalBean.getUsuario().setToken("caducado");
		tv.refrescaPartida();
		Pruebas.deja(1000);
		// Cleared so the flag does not carry into later tests.
		GlobalBean.setOpenMaintenanceActivity(false);
		assertEquals(1, tareas.get());
	}

	/** La palabra de un boton va en el idioma de la pantalla, tambien tras cambiarlo en el mismo proceso. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "es")
	public void losBotonesSiguenElIdioma() {
		int[] es = pixeles();
		RuntimeEnvironment.setQualifiers("en");
		assertFalse(Arrays.equals(es, pixeles()));
	}

	private static int[] pixeles() {
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		new Boton(RuntimeEnvironment.getApplication().getResources(), 20, 20, 0).draw(new Canvas(b));
		int[] p = new int[40 * 40];
		b.getPixels(p, 0, 40, 0, 0, 40, 40);
		return p;
	}

	@Test
	public void rendirseConElBotonYAtrasSoloRecarga() {
		String id = partida(0, "60", false);
		TableroView tv = abre(id);
		tablero.get().onBackPressed();
		// The back button only reloads: vez becomes 1 and the board stays open.
		assertEquals(1, tv.vez);
		assertFalse(tablero.get().isFinishing());
		// The surrender button sits at 73.56% of the width.
		toca(tv, tv.dim.percentWidth(73.56f), tv.dim.botones2Height);
		TransparentActivity a = superpuesta();
		assertEquals(a.getString(R.string.ta_rendirte), texto(a));
		a.findViewById(R.id.chat_cancel_button).performClick();
		vuelve(a);
		assertFalse(tablero.get().isFinishing());
		toca(tv, tv.dim.percentWidth(73.56f), tv.dim.botones2Height);
		a = superpuesta();
		a.findViewById(R.id.chat_send_button).performClick();
		vuelve(a);
		assertTrue(tablero.get().isFinishing());
		assertTrue(Pruebas.espera(() -> registro(yo, id)[6].equals("5")));
	}

	@Test
	public void avisoDelFinalSegunElEstado() {
		// Seed 11 played out over 20 bazas ends in a tie at 0.
		String empate = partida(11, DOCE_HORAS, false);
		bazasPorHttp(empate, 20);
		String rinde = partida(0, DOCE_HORAS, false), caduca = partida(0, DOCE_HORAS, false), suspende = partida(0, DOCE_HORAS, false);
		TransparentActivity a = alAbrir(empate, 0);
		assertEquals(a.getString(R.string.ta_empate) + " 0 " + a.getString(R.string.ta_puntos), texto(a));
		assertEquals(View.GONE, a.findViewById(R.id.chat_send_button).getVisibility());
		a.findViewById(R.id.chat_cancel_button).performClick();
		vuelve(a);
		assertTrue(tablero.get().isFinishing());
		// Bea se rinde con el tablero abierto
		abre(rinde);
		juego(rival, "ACTION", "3", "PARTIDA", rinde);
		a = trasAviso(5);
		assertEquals(a.getString(R.string.ta_finalizadaseharendido) + " 10 " + a.getString(R.string.ta_puntos), texto(a));
		// se me acaba el tiempo
		abre(caduca);
		Pruebas.servidor().caduca(Integer.parseInt(caduca), 3);
		a = trasAviso(3);
		assertEquals(a.getString(R.string.ta_tehaexpirado) + " -10 " + a.getString(R.string.ta_puntos), texto(a));
		abre(suspende);
		Pruebas.servidor().caduca(Integer.parseInt(suspende), 8);
		a = trasAviso(8);
		assertEquals(a.getString(R.string.ta_suspendidatu), texto(a));
	}

	@Test
	public void extrasDePagoConCoinsYSinEllosLaTienda() {
		String id = partida(0, DOCE_HORAS, true);
		Pruebas.servidor().setCoins(yo[5], 10);
		Pruebas.servidor().setIdPerfil(rival[5], "bea.jpg");
		TableroView tv = abre(id);
		Partida p = tv.getPartida();
		tv.draw(new Canvas(Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888)));
		Rect monton = tv.dim.rect_aux_2;
		// la carta que se roba despues, boca arriba en el monton
		paga(tv, monton.centerX(), monton.centerY(), 5);
		// Entry 5 of the pile is the card drawn next.
		String[] siguiente = registro(yo, id)[9].split("#")[5].split(" ");
		Carta c = p.cartas_mesa[2][0];
		assertEquals(siguiente[1] + " " + siguiente[2] + " false", c.getPalo() + " " + c.getNumero() + " " + c.isDorso());
		paga(tv, p.cartas_mesa[1][0].getX(), p.cartas_mesa[1][0].getY(), 2);
		assertFalse(p.cartas_mesa[1][0].isDorso());
		int lado = tv.dim.getLadoImagenTablero();
		// The top-right square of the board's side length opens the rival's photo.
		paga(tv, tv.dim.getWidth() - lado / 2, lado / 2, 0);
		ActivityController<TransparentImageActivity> foto = Robolectric.buildActivity(TransparentImageActivity.class,
				abierta(TransparentImageActivity.class)).setup();
		encima.add(foto);
		assertTrue(foto.get().findViewById(R.id.img_grande).isShown());
		// sin coins se ofrece la tienda
		toca(tv, monton.centerX(), monton.centerY());
		// Gives the dialog time to appear before it is read.
		Pruebas.deja(100);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tv.getContext().getString(R.string.bil_not_coin), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Pruebas.deja(100);
		assertTrue(abierta(TiendaActivity.class) != null);
	}

	// ---- ayudas

	@After
	public void cierra() {
		// Everything still open is torn down: the service, the board, main and the screens opened
		// on top.
		if (gcm != null)
			gcm.destroy();
		if (tablero != null)
			tablero.pause().stop().destroy();
		if (main != null)
			main.pause().stop().destroy();
		for (ActivityController<?> a : encima)
			a.pause().stop().destroy();
	}

	/** GameServlet como lo pide la app de esa cuenta */
	private String juego(String[] quien, String... pares) {
		String[] todo = new String[pares.length + 6];
		System.arraycopy(pares, 0, todo, 0, pares.length);
		// Appends the caller's id, token and email, which is why the array is 6 longer.
		System.arraycopy(new String[] {"ID", quien[1], "token", quien[0], "email", quien[5]}, 0, todo, pares.length, 6);
		return Pruebas.post("GameServlet", todo);
	}

	/** la ficha del tablero de esa cuenta (ACTION 6) */
	private String[] registro(String[] quien, String id) {
		return juego(quien, "ACTION", "6", "PARTIDA", id).split("\\|");
	}

	/** yo invito a Bea con esa baraja y ella acepta */
	private String partida(long semilla, String tiempo, boolean complementos) {
		// Both accounts are created once per test instance and reused for every game.
		if (yo == null) {
			yo = Pruebas.creaCuenta("Ana").split("\\|");
			rival = Pruebas.creaCuenta("Bea").split("\\|");
		}
		// The seed must be set before the invitation so it fixes that game's deal.
		Pruebas.servidor().setSemilla(semilla);
		String id = juego(yo, "ACTION", "4", "OPO", rival[1], "TIMEMOVE", tiempo, "PUNTUA", "true", "ASISTIR", "AV",
				"BILLING_COMP", "" + complementos, "showAds", "NO").split("\\|")[1];
		juego(rival, "ACTION", "5", "PARTIDA", id, "ACEPTA", "true");
		return id;
	}

	/** la pantalla principal con mis partidas; pulso la de ese id y se abre el tablero, ya cargado */
	private TableroView abre(String id) {
		if (main == null) {
			Pruebas.guardaLogin(String.join("|", yo));
			main = Robolectric.buildActivity(BriscadosActivity.class).setup();
			// su registro en GCM llega al servidor: los avisos para mi van a este movil
			for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
				entrega(s);
			regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
			assertTrue(Pruebas.espera(() -> regId.equals(Pruebas.servidor().getRegId(yo[5]))));
		}
		int[] listas = {R.id.lista_movimientospendientes, R.id.lista_movimientosrealizados, R.id.lista_partidasterminadas};
		assertTrue(Pruebas.espera(() -> ((ListView) main.get().findViewById(listas[0])).getAdapter() != null));
		for (int l : listas) {
			ListView lista = main.get().findViewById(l);
			// All three lists are searched with no break, so the last match starts the board.
			for (int i = 0; i < lista.getAdapter().getCount(); i++)
				if (id.equals(((Map<?, ?>) lista.getAdapter().getItem(i)).get("ID_PARTIDA")))
					shadowOf(lista).performItemClick(i);
		}
		Intent abierto = abierta(TableroActivity.class);
		// The previous board is destroyed so only one is alive.
		if (tablero != null)
			tablero.pause().stop().destroy();
		tablero = Robolectric.buildActivity(TableroActivity.class, abierto).setup();
		TableroView tv = tablero.get().getTableroview();
		assertTrue(Pruebas.espera(() -> tv.drawTurno));
		return tv;
	}

	/** toca lo que se paga, acepta el dialogo y espera al cobro aqui y en el servidor */
	private void paga(TableroView tv, int x, int y, int quedan) {
		toca(tv, x, y);
		Pruebas.deja(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Pruebas.espera(() -> GlobalBean.getUsuario().getBilling().getCoins() == quedan));
		assertEquals(quedan, coinsServidor());
	}

	/** las dos cuentas juegan por HTTP su primera carta que pueden, y roban, esas bazas o hasta el final */
	private void bazasPorHttp(String id, int bazas) {
		for (int b = 0; b < bazas; b++) {
			for (int k = 0; k < 2; k++) {
				String[] r = registro(yo, id);
				// Stops as soon as the game is no longer in state 2.
				if (!r[6].equals("2"))
					return;
				// Field 1 picks which account plays.
				echa(r[1].equals("true") ? yo : rival, id);
			}
			juego(yo, "ACTION", "16", "PARTIDA", id);
			juego(rival, "ACTION", "16", "PARTIDA", id);
		}
	}

	/** abre una partida ya acabada: el aviso sale al cargar */
	private TransparentActivity alAbrir(String id, int estado) {
		TableroView tv = abre(id);
		assertEquals(estado, tv.getEstado());
		return superpuesta();
	}

	/** llega el aviso del servidor y el tablero recargado abre el de ese estado */
	private TransparentActivity trasAviso(int estado) {
		TableroView tv = tablero.get().getTableroview();
		avisos();
		assertTrue(Pruebas.espera(() -> tv.getEstado() == estado));
		return superpuesta();
	}

	/** el aviso que el tablero abre encima al cambiar de estado */
	private TransparentActivity superpuesta() {
		Intent i = null;
		// The last TransparentActivity started wins. If none was started, i stays null.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(tablero.get()).getNextStartedActivityForResult()) != null;)
			if (TransparentActivity.class.getName().equals(r.intent.getComponent().getClassName()))
				i = r.intent;
		ActivityController<TransparentActivity> a = Robolectric.buildActivity(TransparentActivity.class, i).setup();
		encima.add(a);
		return a.get();
	}

	private static String texto(TransparentActivity a) {
		return ((TextView) a.findViewById(R.id.game_juegas)).getText().toString();
	}

	/** el aviso se cierra y su resultado llega al tablero */
	private void vuelve(TransparentActivity a) {
		assertTrue(a.isFinishing());
		shadowOf(tablero.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private int coinsServidor() {
		return Integer.parseInt(Pruebas.post("TiendaServlet", "ACTION", "GETCOMPLEMENTOS", "id", yo[1], "token", yo[0],
				"email", yo[5], "minver", "1").split("\\|")[1]);
	}

	/** la ultima pantalla de esa clase que se ha abierto */
	private static Intent abierta(Class<?> clase) {
		Intent i = null;
		for (Intent j; (j = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (clase.getName().equals(j.getComponent().getClassName()))
				i = j;
		return i;
	}

	/** los avisos que el servidor tiene para mi movil, entregados al servicio como los entrega GCM */
	private void avisos() {
		for (String msg : Pruebas.servidor().avisos(regId))
			entrega(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg));
	}

	private void entrega(Intent i) {
		if (gcm == null)
			gcm = Robolectric.buildService(GCMIntentService.class, i).create();
		// Each delivery gets a new start id.
		gcm.withIntent(i).startCommand(0, ++avisos);
	}

	/** esa cuenta echa por HTTP su primera carta que puede */
	private void echa(String[] quien, String id) {
		String[] cartas = registro(quien, id)[7].split("#");
		for (int i = 0; i < 3; i++) {
			String[] c = cartas[i].split(" ");
			// "M" in field 3 marks a card that can be played.
			if ("M".equals(c[3])) {
				juego(quien, "ACTION", "17", "PARTIDA", id, "PALO", c[1], "NUM", c[2]);
				return;
			}
		}
	}

	/** Bea echa y llega su aviso (3 con su hueco si responde, 10 si sale, 7 si acaba) */
	private void rivalJuega(String id) {
		echa(rival, id);
		avisos();
	}

	private static int movible(Partida p) {
		for (int i = 0; i < 3; i++)
			if (!p.cartas_mesa[0][i].isLibre() && p.cartas_mesa[0][i].isMovible())
				return i;
		// -1 when no card can be played; arrastra would then fail on the index.
		return -1;
	}

	/** arrastra mi carta i hasta ese rectangulo (el dedo va pluscarta por debajo de la carta) */
	private static void arrastra(TableroView tv, int i, Rect destino) {
		Carta c = tv.getPartida().cartas_mesa[0][i];
		// The finger goes pluscarta below the target, because the dragged card is drawn that far
		// above it.
		int d = Math.round(tv.getResources().getDimension(R.dimen.pluscarta));
		evento(tv, MotionEvent.ACTION_DOWN, c.getX(), c.getY());
		evento(tv, MotionEvent.ACTION_MOVE, destino.centerX(), destino.centerY() + d);
		evento(tv, MotionEvent.ACTION_UP, destino.centerX(), destino.centerY() + d);
	}
}
