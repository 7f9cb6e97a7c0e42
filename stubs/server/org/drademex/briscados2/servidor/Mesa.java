package org.drademex.briscados2.servidor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Una partida online con las reglas de la brisca del cliente (Partida.calculaGanador): reparto,
 * turnos, asistir, bazas, robos, cambio de la vida, mano negra y final.
 * Las cartas son palo*10+numero (palo 0-3, numero 0-9); baraja[39] es la vida.
 * Lado 0 es el creador. El que sale en una baza recoge su carta con ACTION 16 (pendiente); el
 * otro la recibe al echar la suya.
 */
class Mesa {

	static final int JUGADAS = 20;
	// As, 2, 3, 4, 5, 6, 7, Sota, Caballo, Rey
	static final int[] PUNTOS = {11, 0, 10, 0, 0, 0, 0, 2, 3, 4};

	final int id;
	final Usuario[] jug = new Usuario[2];
	// 1 invitacion, 2 en juego, 7 mesa abierta, 0 acabada, 5 rendida
	int estado;
	int tiempo = 30;
	boolean puntua, complementos;
	String asistir = "AV", min = "0", max = "0";
	final int[] cobrado = new int[2];

	final int[] baraja = new int[40];
	int cont = 6;
	final int[][] mano = new int[2][3];
	final int[] centro = {-1, -1};
	final int[] hueco = {-1, -1};
	final int[] pendiente = {-1, -1};
	boolean bazaCerrada;
	int salida, turno, ganadorBaza;
	int jugada = 1;
	final int[] puntos = new int[2];
	final boolean[] ganaBaza = new boolean[2];
	final int[] obtenidos = new int[2];
	int culpable = -1, ganador = -1;
	long ultimo = System.currentTimeMillis();
	boolean borrada;
	final boolean[] oculta = new boolean[2];

	Mesa(int id, Usuario creador, Random azar) {
		this.id = id;
		jug[0] = creador;
		List<Integer> l = new ArrayList<Integer>();
		for (int palo = 0; palo < 4; palo++)
			for (int num = 0; num < 10; num++)
				l.add(palo * 10 + num);
		Collections.shuffle(l, azar);
		for (int i = 0; i < 40; i++)
			baraja[i] = l.get(i);
		for (int i = 0; i < 3; i++) {
			mano[0][i] = baraja[i];
			mano[1][i] = baraja[3 + i];
		}
	}

	int lado(Usuario u) {
		return jug[0] == u ? 0 : (jug[1] == u && u != null ? 1 : -1);
	}

	Usuario rival(int v) {
		return jug[1 - v] != null ? jug[1 - v] : Usuario.NADIE;
	}

	int triunfo() {
		return baraja[39] / 10;
	}

	/** le toca echar carta (nadie tiene un robo pendiente) */
	boolean enJuego(int p) {
		return estado == 2 && turno == p && pendiente[0] < 0 && pendiente[1] < 0;
	}

	boolean esTurno(int v) {
		switch (estado) {
			case 2: return turno == v;
			case 1: return v == 0;
			case 7: return true;
			case 0: return false;
			default: return v == culpable;
		}
	}

	int segundos(long ahora) {
		return estado == 2 ? (int) Math.max(0, tiempo - (ahora - ultimo) / 1000) : 0;
	}

	int busca(int p, int carta) {
		for (int i = 0; i < 3; i++)
			if (carta >= 0 && mano[p][i] == carta)
				return i;
		return -1;
	}

	private boolean tiene(int p, int palo) {
		for (int c : mano[p])
			if (c >= 0 && c / 10 == palo)
				return true;
		return false;
	}

	/** a gana a b (mismo palo): mas puntos, luego numero mas alto */
	private static boolean mayor(int a, int b) {
		if (PUNTOS[a % 10] != PUNTOS[b % 10])
			return PUNTOS[a % 10] > PUNTOS[b % 10];
		return a % 10 > b % 10;
	}

	private boolean tieneMayor(int p, int carta) {
		for (int c : mano[p])
			if (c >= 0 && c / 10 == carta / 10 && mayor(c, carta))
				return true;
		return false;
	}

	/**
	 * Asistir: AS siempre; NA solo sin monton; AV mientras hay monton obliga a triunfo si salen
	 * con triunfo, y sin monton como AS. Con la regla completa hay que asistir y montar si se
	 * puede, y fallar con triunfo si no se tiene del palo.
	 */
	boolean movible(int p, int carta) {
		int sale = !bazaCerrada && centro[1 - p] >= 0 ? centro[1 - p] : -1;
		if (sale < 0)
			return true;
		boolean completa = "AS".equals(asistir) || cont >= 40;
		if (!completa) {
			if ("NA".equals(asistir))
				return true;
			return !(sale / 10 == triunfo() && tiene(p, triunfo())) || carta / 10 == triunfo();
		}
		if (carta / 10 == sale / 10)
			return mayor(carta, sale) || !tieneMayor(p, sale);
		if (carta / 10 == triunfo())
			return !tiene(p, sale / 10);
		return !tiene(p, sale / 10) && !tiene(p, triunfo());
	}

	/** echa una carta; null si vale, si no el motivo */
	String juega(int p, int carta) {
		if (estado != 2)
			return "ESTADO";
		if (!enJuego(p))
			return "NO_TURNO";
		int i = busca(p, carta);
		if (i < 0)
			return "NO_CARTA";
		if (!movible(p, carta))
			return "NO_MOVIBLE";
		if (bazaCerrada) {
			centro[0] = centro[1] = -1;
			bazaCerrada = false;
		}
		centro[p] = carta;
		hueco[p] = i;
		mano[p][i] = -1;
		ultimo = System.currentTimeMillis();
		if (centro[1 - p] >= 0) {
			cierraBaza();
		} else {
			turno = 1 - p;
			// ultima baza: al otro le queda una carta y se echa sola
			if (jugada == JUGADAS) {
				for (int j = 0; j < 3; j++)
					if (mano[1 - p][j] >= 0) {
						centro[1 - p] = mano[1 - p][j];
						hueco[1 - p] = j;
						mano[1 - p][j] = -1;
					}
				cierraBaza();
			}
		}
		return null;
	}

	private void cierraBaza() {
		int l = salida, f = 1 - l;
		int a = centro[l], b = centro[f];
		boolean ganaSalida;
		if (a / 10 == b / 10)
			ganaSalida = mayor(a, b);
		else
			ganaSalida = b / 10 != triunfo();
		int w = ganaSalida ? l : f;
		puntos[w] += PUNTOS[a % 10] + PUNTOS[b % 10];
		ganaBaza[w] = true;
		ganadorBaza = w;
		jugada++;
		bazaCerrada = true;
		if (cont < 40) {
			// roba primero el ganador; el que pierde el ultimo robo se lleva la vida
			int primera = baraja[cont], segunda = baraja[cont + 1];
			cont += 2;
			mano[f][hueco[f]] = w == f ? primera : segunda;
			pendiente[l] = w == l ? primera : segunda;
			turno = l;
		} else {
			salida = turno = w;
			if (jugada > JUGADAS)
				acaba(0, puntos[0] > puntos[1] ? 0 : (puntos[1] > puntos[0] ? 1 : -1));
		}
	}

	/** recoge la carta pendiente; sin nada pendiente no hace nada */
	void roba(int p) {
		if (estado != 2 || pendiente[p] < 0)
			return;
		mano[p][hueco[p]] = pendiente[p];
		pendiente[p] = -1;
		salida = turno = ganadorBaza;
		ultimo = System.currentTimeMillis();
	}

	/** cambia el 7 (o el 2 si la vida no vale puntos) del triunfo por la vida */
	String cambia(int p, int carta) {
		int i = busca(p, carta);
		int vida = baraja[39];
		int num = PUNTOS[vida % 10] > 0 ? 6 : 1;
		if (!enJuego(p) || cont >= 40 || i < 0 || carta / 10 != vida / 10 || carta % 10 != num)
			return "NO_INTERCAMBIO";
		mano[p][i] = vida;
		baraja[39] = carta;
		return null;
	}

	/** As, 3 y Rey del triunfo en la mano: gana la partida */
	String manoNegra(int p) {
		int t = triunfo();
		if (!enJuego(p) || busca(p, t * 10) < 0 || busca(p, t * 10 + 2) < 0 || busca(p, t * 10 + 9) < 0)
			return "NO_MANO_NEGRA";
		puntos[p] = 130;
		puntos[1 - p] = 0;
		acaba(0, p);
		return null;
	}

	void rinde(int p) {
		culpable = p;
		acaba(5, 1 - p);
	}

	/** se le acabo el tiempo al que tiene el turno: pierde */
	void caduca(int nuevoEstado) {
		culpable = turno;
		acaba(nuevoEstado, 1 - turno);
	}

	private void acaba(int nuevoEstado, int w) {
		estado = nuevoEstado;
		ganador = w;
		ultimo = System.currentTimeMillis();
		if (w < 0)
			return;
		jug[w].victorias++;
		if (puntua) {
			jug[w].puntos += 10;
			jug[1 - w].puntos -= 10;
			obtenidos[w] = 10;
			obtenidos[1 - w] = -10;
		}
	}

	/** 3 huecos "x palo numero M D L", la carta echada "x palo numero hueco" y "-1 -1" */
	private String cartas(int p, boolean propias) {
		StringBuilder sb = new StringBuilder();
		boolean puede = propias && enJuego(p);
		for (int i = 0; i < 3; i++) {
			int c = mano[p][i];
			if (c < 0)
				sb.append(i).append(" 4 9 - - L#");
			else
				sb.append(i).append(' ').append(c / 10).append(' ').append(c % 10)
						.append(puede && movible(p, c) ? " M" : " -").append(" D -#");
		}
		if (centro[p] >= 0 && mano[p][hueco[p]] < 0)
			sb.append("3 ").append(centro[p] / 10).append(' ').append(centro[p] % 10).append(' ').append(hueco[p]);
		else
			sb.append("3 -1 -1 -1");
		return sb.append("#-1 -1").toString();
	}

	/** vida, tres del monton, una mas y la siguiente que se roba */
	private String monton() {
		int[] c = {baraja[39], baraja[Math.min(cont, 39)], baraja[Math.min(cont + 1, 39)],
				baraja[Math.min(cont + 2, 39)], baraja[Math.min(cont + 1, 39)], baraja[Math.min(cont, 39)]};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++)
			sb.append(i == 0 ? "" : "#").append(i).append(' ').append(c[i] / 10).append(' ').append(c[i] % 10);
		return sb.toString();
	}

	/** ficha del tablero (ACTION 6, 17; la 16 le anade ID_PERFIL), 31 campos */
	String registro(int v, long ahora, int noLeidos) {
		int o = 1 - v;
		Usuario r = rival(v);
		return ServidorPruebas.une(id, esTurno(v), Math.min(jugada, JUGADAS), salida == v, hms(ahora - ultimo),
				r.email, estado, cartas(v, true), cartas(o, false), monton(), pendiente[v] >= 0, pendiente[o] >= 0,
				cont, ganaBaza[v], ganaBaza[o], r.nombre, r.apellido1, r.apellido2, r.pais, r.puntos, r.id,
				hms(restante(ahora) * 1000L), puntos[v], puntos[o], r.idFacebook, noLeidos, JUGADAS, tiempo,
				segundos(ahora), obtenidos[v], asistir);
	}

	/** fila de la lista (ACTION 2), 23 campos */
	String fila(int v, long ahora, int noLeidos) {
		Usuario r = rival(v);
		int pts = jug[1 - v] != null ? r.puntos : jug[v].puntos;
		return ServidorPruebas.une(id, esTurno(v), Math.min(jugada, JUGADAS), hms(ahora - ultimo), estado,
				r.nombre, r.apellido1, r.apellido2, r.pais, pts, hms(restante(ahora) * 1000L), puntos[v], puntos[1 - v],
				r.idFacebook, noLeidos, hms(tiempo * 1000L), puntua, min, max, obtenidos[v], asistir, complementos,
				r.idPerfil);
	}

	/** mesa abierta (ACTION 36), 15 campos */
	String abierta() {
		Usuario c = jug[0];
		return ServidorPruebas.une(id, c.id, c.nombre, c.apellido1, c.apellido2, c.pais, c.puntos, c.idFacebook,
				c.idPerfil, hms(tiempo * 1000L), puntua, asistir, complementos, min, max);
	}

	private int restante(long ahora) {
		return estado == 2 ? segundos(ahora) : (estado == 1 || estado == 7 ? tiempo : 0);
	}

	/** "h:mm:ss" */
	static String hms(long ms) {
		long s = Math.max(0, ms / 1000);
		return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}
}
