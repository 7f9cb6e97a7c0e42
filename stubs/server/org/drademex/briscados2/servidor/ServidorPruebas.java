/*
 * Stand-in for the game's server (the Briscados 2 servlets), for tests and the start: plain HTTP
 * on this machine with the JDK HttpServer, all state in memory, no push channel. It answers under
 * /briscados/ every request the app makes (GameServlet, GameOfflineServlet, AmigosServlet,
 * MensajesServlet, TiendaServlet, ParamServlet, CreateUserServlet, BuscarUsuarioServlet,
 * BuscarRecientesServlet) in the reply shapes the app parses, computed from the requests, and
 * the help pages the app opens in the browser (instrucciones, terminos, privacidad_<idioma>.html).
 * Form POST bodies and GET query strings; anything unknown gets "KO". The pushes it would send to
 * a player registered in GCM (chats, and the game's AS notices GCMIntentService reads: invitations,
 * answers, joins, moves, ends, expiries, reminders, coins) wait in avisos(regId) for the tests to deliver.
 * Use: ServidorPruebas s = ServidorPruebas.arranca(8765); ... s.para();  or  main [puerto].
 */
package org.drademex.briscados2.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServidorPruebas {

	public static final int PUERTO = 8765;
	private static final String BASE = "/briscados/";
	private static final long ONLINE_MS = 15 * 60 * 1000L;
	private static final int COINS_INICIALES = 100;
	private static final int COINS_REGALO = 10;
	private static final int COINS_INVITADO = 2;
	private static final int LIMITE_GANA_OFFLINE = 200;
	// id$tag$img$tipo$precio$minVer$activo; tipo c complemento, f caracteristica
	private static final String[] CATALOGO = {
		"1$SIN_PUBLI$sin_publi$c$100$1$true",
		"2$ROBOT$robot$c$50$1$true",
		"3$VER_OPONENTE$ver_oponente$f$2$1$true",
		"4$VOLVER_CARTA$volver_carta$f$3$1$true",
		"5$VOLVER_CARTA_CENTRO$volver_carta_centro$f$5$1$true"};

	private static class Chat {
		int partida, de, para;
		String texto;
		boolean leido;
	}

	private static class Mensaje {
		int id, para, coins, origen;
		String tag, texto, nombre;
		boolean leido;
	}

	private HttpServer http;
	private final ExecutorService hilos = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "servidor-pruebas");
		t.setDaemon(true);
		return t;
	});

	// ajustes
	private final LinkedHashMap<String, String> parametros = new LinkedHashMap<String, String>();
	private final Map<String, String> dispositivos = new HashMap<String, String>();
	private int maxPartidas = 20;
	private int maxRendidas = Integer.MAX_VALUE;
	private int recargaPeriodo = 3600, recargaLimite = 50, recargaCoins = 5;
	private Random azar = new Random();

	// estado
	private final Map<Integer, Usuario> usuarios = new LinkedHashMap<Integer, Usuario>();
	private final Map<Integer, Mesa> mesas = new LinkedHashMap<Integer, Mesa>();
	private final List<Chat> chats = new ArrayList<Chat>();
	// avisos push por id de registro GCM, hasta que el test los entrega
	private final Map<String, List<String>> avisos = new HashMap<String, List<String>>();
	private final List<Mensaje> buzon = new ArrayList<Mensaje>();
	private final Set<String> offlinePuntuadas = new HashSet<String>();
	private int sigUsuario, sigMesa, sigMensaje;

	public ServidorPruebas() {
		parametros.put("MAINTENANCE", "NO");
		parametros.put("MIN_VER", "1");
		parametros.put("BILLING", "SI");
		parametros.put("APP_VER", "1.0");
		parametros.put("EVALUA", "50");
		parametros.put("MARKET_URL_INTERNA", "market://details?id=org.drademex.briscados2");
		parametros.put("MARKET_URL_NO_ADS", "market://details?id=org.drademex.briscados2.pago");
		parametros.put("MSG_SERVIDOR", "");
		parametros.put("COINS_X_PARTIDAS_CS", "5x2");
		for (String p : new String[] {"PROB_FACE_NOJUEGA", "PROB_PEDIR_COINS", "PROB_PUBLI_CHAT", "PROB_FACE_BUZON",
				"PROB_FACE_INVITADOS", "PROB_PUBLI_PPAL", "PROB_PUBLI_TABLERO", "PROB_PUBLI_MOV", "PROB_PUBLI_TRANS"})
			parametros.put(p, "0");
		parametros.put("TIPO_PUBLI", "ADMOB");
	}

	public static ServidorPruebas arranca(int puerto) throws IOException {
		ServidorPruebas s = new ServidorPruebas();
		// sin esto cada respuesta espera el ACK retrasado (unos 40 ms)
		if (System.getProperty("sun.net.httpserver.nodelay") == null)
			System.setProperty("sun.net.httpserver.nodelay", "true");
		s.http = HttpServer.create(new InetSocketAddress(puerto), 0);
		s.http.createContext("/", s::atiende);
		s.http.setExecutor(s.hilos);
		s.http.start();
		return s;
	}

	public void para() {
		http.stop(0);
		hilos.shutdownNow();
	}

	public int getPuerto() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : PUERTO;
		arranca(puerto);
		System.out.println("Servidor de pruebas en http://localhost:" + puerto + BASE);
		Thread.currentThread().join();
	}

	// ---- ajustes para los tests

	/** cualquier parametro de ParamServlet ACTION=GET (MAINTENANCE, MIN_VER, BILLING...); null lo quita */
	public synchronized void setParametro(String nombre, String valor) {
		if (valor == null)
			parametros.remove(nombre);
		else
			parametros.put(nombre, valor);
	}

	public void setMantenimiento(boolean si) {
		setParametro("MAINTENANCE", si ? "YES" : "NO");
	}

	public void setMinVer(int version) {
		setParametro("MIN_VER", Integer.toString(version));
	}

	/** respuesta de ParamServlet GET para ese androidid: "KO1" (usuario duplicado), "KO2" (prohibido) o null */
	public synchronized void setDispositivo(String androidId, String respuesta) {
		if (respuesta == null)
			dispositivos.remove(androidId);
		else
			dispositivos.put(androidId, respuesta);
	}

	public synchronized void setMaxPartidas(int max) {
		maxPartidas = max;
	}

	/** partidas rendidas por un jugador a partir de las que no puede crear otra (MAX_PAR_RENDIDAS) */
	public synchronized void setMaxRendidas(int max) {
		maxRendidas = max;
	}

	/** RECARGA_HSLC: cada periodo segundos da coins, mientras el saldo este por debajo del limite */
	public synchronized void setRecarga(int periodo, int limite, int coins) {
		recargaPeriodo = Math.max(1, periodo);
		recargaLimite = limite;
		recargaCoins = coins;
	}

	/** barajas repetibles */
	public synchronized void setSemilla(long semilla) {
		azar = new Random(semilla);
	}

	public synchronized void setCoins(String email, int coins) {
		Usuario u = porEmail(email);
		if (u != null)
			u.coins = coins;
	}

	public synchronized void setPuntos(String email, int puntos) {
		Usuario u = porEmail(email);
		if (u != null)
			u.puntos = puntos;
	}

	/** la cuenta de Facebook vinculada a ese usuario */
	public synchronized void setIdFacebook(String email, String idFacebook) {
		Usuario u = porEmail(email);
		if (u != null)
			u.idFacebook = idFacebook;
	}

	/** el id de registro GCM que mando ese jugador (ParamServlet ACTION=GCM), o null */
	public synchronized String getRegId(String email) {
		Usuario u = porEmail(email);
		return u == null ? null : u.regId;
	}

	/** los avisos push que GCM entregaria al dispositivo con ese id de registro; los quita */
	public synchronized List<String> avisos(String regId) {
		List<String> l = avisos.remove(regId);
		return l == null ? new ArrayList<String>() : l;
	}

	/** foto de perfil subida (ID_PERFIL, el nombre del fichero) */
	public synchronized void setIdPerfil(String email, String idPerfil) {
		Usuario u = porEmail(email);
		if (u != null)
			u.idPerfil = idPerfil;
	}

	/**
	 * como el reloj del servidor real: la partida en juego caduca (3) o se suspende (8), avisado a
	 * los dos (AS|2 o AS|8, true al que no movio); una invitacion sin aceptar caduca y se borra (AS|5)
	 */
	public synchronized void caduca(int partida, int estado) {
		Mesa m = mesas.get(partida);
		if (m != null && m.estado == 1 && !m.borrada) {
			m.borrada = true;
			aviso(m.jug[0], "AS", 5, true, m.jug[1].nombre);
			aviso(m.jug[1], "AS", 5, false, m.jug[0].nombre);
			devuelve(m, "tu invitacion a " + m.jug[1].nombre + " ha caducado");
		} else if (m != null && m.estado == 2) {
			m.caduca(estado);
			int c = m.culpable, tipo = estado == 8 ? 8 : 2;
			aviso(m.jug[c], "AS", tipo, m.id, true, m.jug[1 - c].nombre);
			aviso(m.jug[1 - c], "AS", tipo, m.id, false, m.jug[c].nombre);
		}
	}

	/** como el reloj del servidor real: recuerda al que tiene el turno lo que le queda (AS|9|rival|segundos) */
	public synchronized void recuerda(int partida) {
		Mesa m = mesas.get(partida);
		if (m != null && m.estado == 2)
			aviso(m.jug[m.turno], "AS", 9, m.rival(m.turno).nombre, m.segundos(System.currentTimeMillis()));
	}

	// ---- HTTP

	private void atiende(HttpExchange ex) throws IOException {
		String respuesta;
		try {
			Map<String, String> p = new HashMap<String, String>();
			lee(ex.getRequestURI().getRawQuery(), p);
			lee(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String ruta = ex.getRequestURI().getPath();
			String servlet = ruta.startsWith(BASE) ? ruta.substring(BASE.length()) : "";
			synchronized (this) {
				respuesta = responde(servlet, p);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			respuesta = "KO|ERROR";
		}
		byte[] b = respuesta.getBytes(StandardCharsets.UTF_8);
		String tipo = ex.getRequestURI().getPath().endsWith(".html") ? "text/html" : "text/plain";
		ex.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static void lee(String datos, Map<String, String> p) {
		if (datos == null || datos.isEmpty())
			return;
		for (String par : datos.split("&")) {
			int i = par.indexOf('=');
			String k = i < 0 ? par : par.substring(0, i);
			String v = i < 0 ? "" : par.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private String responde(String servlet, Map<String, String> p) {
		Usuario u = usuario(p);
		// sesion caducada: el token no es el de la ultima entrada de la cuenta
		if (u != null && !vacio(p.get("token")) && !p.get("token").trim().equals(u.token))
			return "KO|TOKEN";
		String a = p.containsKey("ACTION") ? p.get("ACTION").trim() : "";
		switch (servlet) {
			case "GameServlet": return juego(a, u, p);
			case "GameOfflineServlet": return offline(a, u, p);
			case "AmigosServlet": return amigos(a, u, p);
			case "MensajesServlet": return mensajes(a, u, p);
			case "TiendaServlet": return tienda(a, u, p);
			case "ParamServlet": return param(a, u, p);
			case "CreateUserServlet": return cuenta(a, u, p);
			case "BuscarUsuarioServlet": return busca(u, p.get("nombre"));
			case "BuscarRecientesServlet": return recientes(u);
			default: return pagina(servlet);
		}
	}

	/** paginas de ayuda de la app: instrucciones, terminos y privacidad de cada idioma */
	private static String pagina(String ruta) {
		if (!ruta.matches("(instrucciones|terminos|privacidad)_[a-z]{2}\\.html"))
			return "KO";
		String nombre = ruta.substring(0, ruta.indexOf('_')), idioma = ruta.substring(ruta.indexOf('_') + 1, ruta.indexOf('.'));
		return "<html lang=\"" + idioma + "\"><body><h1>Briscados 2: " + nombre + "</h1></body></html>";
	}

	// ---- utilidades

	/** campos separados por "|"; ningun valor lleva "|", saltos ni "<br/>" */
	static String une(Object... campos) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < campos.length; i++) {
			String s = campos[i] == null ? "" : String.valueOf(campos[i]);
			sb.append(i == 0 ? "" : "|").append(s.replace("<br/>", " ").replace('|', ' ').replace('\n', ' ').replace('\r', ' '));
		}
		return sb.toString();
	}

	private static int entero(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static boolean vacio(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s.trim());
	}

	private static String texto(String s, String def) {
		return vacio(s) ? def : s.trim();
	}

	/** segundos locales, alineados con la hora del servidor que lee el reloj de recarga */
	private static long ahoraLocal() {
		return LocalDateTime.now().toEpochSecond(ZoneOffset.UTC);
	}

	private Usuario porEmail(String email) {
		for (Usuario u : usuarios.values())
			if (email != null && email.trim().equalsIgnoreCase(u.email))
				return u;
		return null;
	}

	/** el usuario de la peticion (ID, id, FROM o email); lo marca conectado y le aplica la recarga */
	private Usuario usuario(Map<String, String> p) {
		Usuario u = null;
		for (String k : new String[] {"ID", "id", "FROM"})
			if (u == null && p.containsKey(k))
				u = usuarios.get(entero(p.get(k), -1));
		if (u == null)
			u = porEmail(p.get("email"));
		if (u != null) {
			u.visto = System.currentTimeMillis();
			long t = ahoraLocal();
			long n = t / recargaPeriodo - u.recarga / recargaPeriodo;
			u.recarga = t;
			if (n > 0 && u.coins < recargaLimite)
				u.coins = (int) Math.min(recargaLimite, u.coins + n * recargaCoins);
		}
		return u;
	}

	private int precio(boolean conComplementos) {
		if (!"SI".equals(parametros.get("BILLING")))
			return 0;
		String[] cs = texto(parametros.get("COINS_X_PARTIDAS_CS"), "0x0").split("x");
		return cs.length == 2 ? entero(cs[conComplementos ? 0 : 1], 0) : 0;
	}

	private static String lineas(List<String> registros) {
		return String.join("<br/>", registros);
	}

	private static boolean dentro(Mesa m, int puntos) {
		return entero(m.min, Integer.MIN_VALUE) <= puntos && puntos <= entero(m.max, Integer.MAX_VALUE);
	}

	private int chatsNoLeidos(Mesa m, Usuario u) {
		int n = 0;
		for (Chat c : chats)
			if (c.partida == m.id && c.para == u.id && !c.leido)
				n++;
		return n;
	}

	private void mensaje(Usuario para, String tag, String texto, int coins, int origen, String nombre) {
		Mensaje m = new Mensaje();
		m.id = ++sigMensaje;
		m.para = para.id;
		m.tag = tag;
		m.texto = texto;
		m.coins = coins;
		m.origen = origen;
		m.nombre = nombre;
		buzon.add(m);
	}

	/** el aviso push (campos de GCMIntentService.onMessage) al movil de ese jugador, si se registro en GCM */
	private void aviso(Usuario para, Object... campos) {
		if (para != null && para.regId != null)
			avisos.computeIfAbsent(para.regId, k -> new ArrayList<String>()).add(une(campos));
	}

	/** al creador, lo que pago por la invitacion, con su aviso de coins (AS|13|texto|coins) */
	private void devuelve(Mesa m, String porque) {
		m.jug[0].coins += m.cobrado[0];
		if (m.cobrado[0] > 0)
			aviso(m.jug[0], "AS", 13, "Te devolvemos " + m.cobrado[0] + " coins: " + porque, m.cobrado[0]);
	}

	private String[] catalogo(String tag) {
		for (String e : CATALOGO) {
			String[] c = e.split("\\$");
			if (c[1].equals(tag))
				return c;
		}
		return null;
	}

	// ---- CreateUserServlet

	private String cuenta(String a, Usuario u, Map<String, String> p) {
		switch (a) {
			case "": {
				String email = p.get("email"), nombre = p.get("nombre");
				if (vacio(email) || vacio(nombre))
					return "-2|DATOS";
				if (porEmail(email) != null)
					return "-1|EMAIL";
				Usuario n = new Usuario();
				n.id = ++sigUsuario;
				n.nombre = nombre.trim();
				n.apellido1 = texto(p.get("apellido1"), "");
				n.apellido2 = texto(p.get("apellido2"), "");
				n.email = email.trim();
				n.password = texto(p.get("password"), "");
				n.aplicacion = texto(p.get("aplicacion"), "BRISCADOS2");
				n.token = UUID.randomUUID().toString().replace("-", "");
				n.coins = COINS_INICIALES;
				n.visto = System.currentTimeMillis();
				n.recarga = ahoraLocal();
				usuarios.put(n.id, n);
				mensaje(n, "tag_regalo", "Bienvenido a Briscados", COINS_REGALO, 0, "Briscados");
				return "OK|" + n.id;
			}
			case "LOGIN": {
				Usuario x = porEmail(p.get("email"));
				if (x == null)
					return "KO|NO_USER";
				// cada entrada da un token nuevo: el de la anterior caduca
				x.token = UUID.randomUUID().toString().replace("-", "");
				return "OK|" + x.datosLogin();
			}
			case "UPDATE": {
				if (u == null)
					return "KO";
				u.nombre = texto(p.get("nombre"), u.nombre);
				u.apellido1 = texto(p.get("apellido1"), "");
				u.apellido2 = texto(p.get("apellido2"), "");
				u.pais = texto(p.get("pais"), "");
				u.codPais = texto(p.get("codpais"), "");
				u.comAut = texto(p.get("comaut"), "");
				u.ciudad = texto(p.get("ciudad"), "");
				u.pueblo = texto(p.get("pueblo"), "");
				u.cp = texto(p.get("cp"), "");
				u.partAuto = texto(p.get("partauto"), u.partAuto);
				return "OK";
			}
			default:
				return "KO";
		}
	}

	// ---- ParamServlet

	private String param(String a, Usuario u, Map<String, String> p) {
		switch (a) {
			case "GET": {
				String ko = dispositivos.get(p.get("androidid"));
				if (ko != null)
					return ko;
				List<String> nombres = new ArrayList<String>(parametros.keySet());
				List<Object> valores = new ArrayList<Object>(parametros.values());
				nombres.add("RECARGA_HSLC");
				valores.add(LocalTime.now().toSecondOfDay() + "$" + recargaPeriodo + "$" + recargaLimite + "$" + recargaCoins);
				return "OK\n" + String.join("|", nombres) + "\n" + une(valores.toArray());
			}
			case "GCM":
			case "NOGCM":
				if (u != null)
					u.regId = "GCM".equals(a) ? p.get("regid") : null;
				return "OK";
			case "ERROR":
				System.err.println("ERROR cliente: " + p.get("clase") + "." + p.get("metodo") + " " + p.get("mensaje"));
				return "OK";
			default:
				return "KO";
		}
	}

	// ---- busquedas

	private String busca(Usuario u, String nombre) {
		String t = texto(nombre, "").toLowerCase();
		List<String> l = new ArrayList<String>();
		for (Usuario x : usuarios.values())
			if (x != u && (x.nombre.toLowerCase().contains(t) || x.email.toLowerCase().contains(t)))
				l.add(x.registro());
		return lineas(l);
	}

	/** rivales de sus partidas, el mas reciente primero */
	private String recientes(Usuario u) {
		List<Mesa> l = new ArrayList<Mesa>(mesas.values());
		l.sort(Comparator.comparingLong((Mesa m) -> m.ultimo).reversed());
		Set<Usuario> vistos = new HashSet<Usuario>();
		List<String> r = new ArrayList<String>();
		for (Mesa m : l) {
			int v = m.lado(u);
			if (v >= 0 && m.jug[1 - v] != null && vistos.add(m.jug[1 - v]))
				r.add(m.jug[1 - v].registro());
		}
		return lineas(r);
	}

	// ---- AmigosServlet

	private String amigos(String a, Usuario u, Map<String, String> p) {
		if (u == null)
			return "KO|NO_USER";
		switch (a) {
			case "ADDAMIGO": {
				Usuario x = usuarios.get(entero(p.get("idAmigo"), -1));
				if (x == null || x == u)
					return "KO|NO_USER";
				u.amigos.add(x.id);
				return "OK";
			}
			case "ADDAMIGOSFACEBOOK": {
				List<String> ids = Arrays.asList(texto(p.get("idsfacebook"), "").split(","));
				for (Usuario x : usuarios.values())
					if (x != u && !"0".equals(x.idFacebook) && ids.contains(x.idFacebook))
						u.amigos.add(x.id);
				return "OK";
			}
			case "INVITAAMIGOS": {
				int cuanto = Math.max(0, entero(p.get("num"), 0)) * COINS_INVITADO;
				if (u.coins + cuanto < LIMITE_GANA_OFFLINE)
					u.coins += cuanto;
				return "OK|" + cuanto;
			}
			case "GETAMIGOS": {
				List<String> l = new ArrayList<String>();
				for (int id : u.amigos)
					l.add(usuarios.get(id).registro());
				return lineas(l);
			}
			default:
				return "KO";
		}
	}

	// ---- MensajesServlet

	private String mensajes(String a, Usuario u, Map<String, String> p) {
		if (u == null)
			return "KO|NO_USER";
		switch (a) {
			case "ENVIAMENSAJE": {
				List<String> ids = Arrays.asList(texto(p.get("idfacebook"), "").split(","));
				for (Usuario x : usuarios.values())
					if (x != u && !"0".equals(x.idFacebook) && ids.contains(x.idFacebook))
						mensaje(x, texto(p.get("tag"), "tag_pedir_coins"), u.nombre + " te pide coins", 0, u.id, u.nombre);
				return "OK";
			}
			case "GETMENSAJES": {
				// ID_MENSAJE|TAG|TEXTO|COINS|ID_ORIGEN|NOMBRE, los no leidos
				List<String> l = new ArrayList<String>();
				for (Mensaje m : buzon)
					if (m.para == u.id && !m.leido)
						l.add(une(m.id, m.tag, m.texto, m.coins, m.origen, m.nombre));
				return lineas(l);
			}
			case "LEEMENSAJE": {
				int id = entero(p.get("idmensaje"), -1);
				for (Mensaje m : buzon)
					if (m.id == id && m.para == u.id) {
						if (!m.leido)
							u.coins += m.coins;
						m.leido = true;
						return "OK|" + u.coins;
					}
				return "KO";
			}
			default:
				return "KO";
		}
	}

	// ---- TiendaServlet

	private String tienda(String a, Usuario u, Map<String, String> p) {
		if (u == null)
			return "KO|NO_USER";
		String[] c = catalogo(p.get("tagComp"));
		switch (a) {
			case "GETCOMPLEMENTOS": {
				int minVer = entero(p.get("minver"), Integer.MAX_VALUE);
				StringBuilder sb = new StringBuilder("OK|" + u.coins);
				for (String e : CATALOGO)
					if (entero(e.split("\\$")[5], 0) <= minVer)
						sb.append('|').append(e);
				for (String tag : u.complementos)
					sb.append('|').append(tag);
				return sb.toString();
			}
			case "CONSUMECARACTERISTICA": {
				if (c == null || "c".equals(c[3]))
					return "KO|NO_EXISTE";
				int precio = entero(c[4], 0);
				if (u.coins < precio)
					return "KO|NOT_SALDO";
				u.coins -= precio;
				return "OK";
			}
			case "COMPRACOMPLEMENTO": {
				if (c == null || !"c".equals(c[3]))
					return "KO|NO_EXISTE";
				if (!u.complementos.contains(c[1])) {
					int precio = entero(c[4], 0);
					if (u.coins < precio)
						return "KO|NOT_SALDO";
					u.coins -= precio;
					u.complementos.add(c[1]);
				}
				return "OK|" + u.coins;
			}
			default:
				return "KO";
		}
	}

	// ---- GameOfflineServlet

	private String offline(String a, Usuario u, Map<String, String> p) {
		if (u == null)
			return "KO|NO_USER";
		switch (a) {
			case "3":
				return "OK|" + UUID.randomUUID();
			case "4": {
				// +-10*DIFF al ganador, 0 en empate; una vez por partida
				String uuid = vacio(p.get("PARTIDA")) ? UUID.randomUUID().toString() : p.get("PARTIDA").trim();
				if (offlinePuntuadas.add(uuid)) {
					int dif = Integer.signum(entero(p.get("PUNTOS0"), 0) - entero(p.get("PUNTOS1"), 0));
					u.puntosOffline += dif * 10 * Math.max(1, entero(p.get("DIFF"), 1));
					// ganar en dificil da una partida con complementos mientras no se llegue al limite (TableroOfflineView)
					if (dif > 0 && entero(p.get("DIFF"), 1) == 3 && u.coins < LIMITE_GANA_OFFLINE)
						u.coins += precio(true);
				}
				return "OK|" + uuid;
			}
			default:
				return "KO";
		}
	}

	// ---- GameServlet

	private String juego(String a, Usuario u, Map<String, String> p) {
		if (u == null)
			return "KO|NO_USER";
		long ahora = System.currentTimeMillis();
		Mesa m = mesas.get(entero(p.get("PARTIDA"), -1));
		switch (a) {
			case "2": return lista(u, ahora);
			case "4": return crea(u, p, true);
			case "9": return crea(u, p, false);
			case "10":
				for (Mesa x : mesas.values()) {
					int v = x.lado(u);
					if (v >= 0 && (x.estado == 0 || x.estado == 3 || x.estado == 5 || x.estado == 8))
						x.oculta[v] = true;
				}
				return "OK";
			case "20": {
				Chat c = new Chat();
				c.partida = entero(p.get("PARTIDA"), 0);
				c.de = u.id;
				c.para = entero(p.get("TO"), 0);
				c.texto = texto(p.get("MSJ"), "");
				chats.add(c);
				// CHAT|de|texto|partida|no leidos del destinatario
				int n = 0;
				for (Chat x : chats)
					n += x.para == c.para && !x.leido ? 1 : 0;
				aviso(usuarios.get(c.para), "CHAT", c.de, c.texto, c.partida, n);
				return "OK";
			}
			case "21":
				if (m != null)
					break;
				// chat fuera de partida: los de amigos
				for (Chat c : chats)
					if (c.partida == 0 && c.para == u.id)
						c.leido = true;
				return "OK";
			case "34": {
				List<String> l = new ArrayList<String>();
				for (Usuario x : usuarios.values())
					if (x != u && ahora - x.visto < ONLINE_MS)
						l.add(x.registroOnline(ahora));
				return lineas(l);
			}
			case "35": {
				List<Usuario> l = new ArrayList<Usuario>(usuarios.values());
				l.sort(Comparator.comparingInt((Usuario x) -> x.puntos).reversed());
				List<String> r = new ArrayList<String>();
				for (int i = 0; i < l.size() && i < 50; i++)
					r.add(l.get(i).registro());
				return lineas(r);
			}
			case "36": {
				List<String> l = new ArrayList<String>();
				for (Mesa x : mesas.values())
					if (x.estado == 7 && !x.borrada && x.jug[0] != u && dentro(x, u.puntos))
						l.add(x.abierta());
				return lineas(l);
			}
			case "37": {
				if (m == null || m.estado != 7 || m.borrada || m.jug[0] == u)
					return "KO|NO_PARTIDA";
				if (!dentro(m, u.puntos))
					return "KO|PUNTOS";
				int precio = precio(m.complementos);
				if (u.coins < precio)
					return "KO|NOT_SALDO";
				u.coins -= precio;
				m.cobrado[1] = precio;
				m.jug[1] = u;
				m.estado = 2;
				m.ultimo = ahora;
				aviso(m.jug[0], "AS", 6, u.nombre);
				return "OK";
			}
		}
		if (!Arrays.asList("3", "5", "6", "12", "13", "14", "15", "16", "17", "21").contains(a))
			return "KO";
		int v = m == null ? -1 : m.lado(u);
		if (v < 0)
			return "KO|NO_PARTIDA";
		switch (a) {
			case "3":
				if (m.estado != 2)
					return "KO|ESTADO";
				m.rinde(v);
				aviso(m.rival(v), "AS", 4, m.id, u.nombre);
				return "OK";
			case "5": {
				if (v != 1 || m.estado != 1 || m.borrada)
					return "KO|ESTADO";
				if ("true".equals(p.get("ACEPTA"))) {
					int precio = precio(m.complementos);
					if (u.coins < precio)
						return "KO|NOT_SALDO";
					u.coins -= precio;
					m.cobrado[1] = precio;
					m.estado = 2;
					m.ultimo = ahora;
					aviso(m.jug[0], "AS", 1, true, u.nombre);
				} else {
					m.borrada = true;
					aviso(m.jug[0], "AS", 1, false, u.nombre);
					devuelve(m, u.nombre + " no acepta tu partida");
				}
				return "OK";
			}
			case "6":
				return m.registro(v, ahora, chatsNoLeidos(m, u));
			case "12": {
				int hueco = m.busca(v, carta(p));
				String e = m.cambia(v, carta(p));
				if (e == null)
					aviso(m.rival(v), "AS", 12, m.id, u.nombre, hueco);
				return e == null ? "OK" : "KO|" + e;
			}
			case "13": {
				String e = "20".equals(p.get("TIPO")) ? m.manoNegra(v) : "TIPO";
				if (e == null) {
					// acaba la partida: al rival la mano negra (AS|11) y a los dos el final (AS|7)
					aviso(m.rival(v), "AS", 11, m.id, u.nombre);
					aviso(m.rival(v), "AS", 7, m.id, u.nombre);
					aviso(u, "AS", 7, m.id, m.rival(v).nombre);
				}
				return e == null ? "OK" : "KO|" + e;
			}
			case "14":
				return "OK|" + m.segundos(ahora);
			case "15":
				if (v != 0 || m.borrada || (m.estado != 1 && m.estado != 7))
					return "KO|NO_BORRABLE";
				m.borrada = true;
				u.coins += m.cobrado[0];
				return "OK";
			case "16":
				// robo de verdad: el rival recarga el tablero (AS|10)
				if (m.estado == 2 && m.pendiente[v] >= 0)
					aviso(m.rival(v), "AS", 10, m.id, u.nombre);
				m.roba(v);
				return m.registro(v, ahora, chatsNoLeidos(m, u)) + "|" + m.rival(v).idPerfil;
			case "17": {
				String e = m.juega(v, carta(p));
				if (e != null && m.estado == 2)
					return "KO|" + e;
				// al rival: la ultima baza acaba la partida (AS|7); si respondo, la mueve el en su
				// tablero (AS|3|...|hueco); si salgo, lo recarga con lo que puede echar (AS|10)
				if (e == null && m.estado == 0)
					aviso(m.rival(v), "AS", 7, m.id, u.nombre);
				else if (e == null && m.bazaCerrada)
					aviso(m.rival(v), "AS", 3, m.id, u.nombre, m.hueco[v]);
				else if (e == null)
					aviso(m.rival(v), "AS", 10, m.id, u.nombre);
				return m.registro(v, ahora, chatsNoLeidos(m, u));
			}
			case "21":
				for (Chat c : chats)
					if (c.partida == m.id && c.para == u.id)
						c.leido = true;
				return "OK";
			default:
				return "KO";
		}
	}

	private static int carta(Map<String, String> p) {
		int palo = entero(p.get("PALO"), -1), num = entero(p.get("NUM"), -1);
		return palo >= 0 && palo < 4 && num >= 0 && num < 10 ? palo * 10 + num : -1;
	}

	private String crea(Usuario u, Map<String, String> p, boolean contra) {
		Usuario r = null;
		if (contra) {
			String opo = texto(p.get("OPO"), "");
			if ("ALEATORIO".equals(opo)) {
				List<Usuario> otros = new ArrayList<Usuario>(usuarios.values());
				otros.remove(u);
				r = otros.isEmpty() ? null : otros.get(azar.nextInt(otros.size()));
			} else {
				r = usuarios.get(entero(opo, -1));
			}
			if (r == null || r == u)
				return "KO|NO_OPONENTE";
		}
		int abiertas = 0, rendidas = 0;
		for (Mesa x : mesas.values()) {
			if (x.lado(u) >= 0 && !x.borrada && (x.estado == 1 || x.estado == 2 || x.estado == 7))
				abiertas++;
			if (x.estado == 5 && x.culpable >= 0 && x.culpable == x.lado(u))
				rendidas++;
		}
		if (rendidas >= maxRendidas)
			return "MAX_PAR_RENDIDAS";
		if (abiertas >= maxPartidas)
			return "MAX_PAR_X_USU";
		boolean comp = "true".equals(p.get("BILLING_COMP"));
		int precio = precio(comp);
		if (u.coins < precio)
			return "KO|NOT_SALDO";
		Mesa m = new Mesa(++sigMesa, u, azar);
		m.jug[1] = r;
		m.estado = contra ? 1 : 7;
		m.tiempo = Math.max(1, entero(p.get("TIMEMOVE"), 30));
		m.puntua = "true".equals(p.get("PUNTUA"));
		m.asistir = texto(p.get("ASISTIR"), "AV");
		m.complementos = comp;
		m.min = texto(p.get("MIN"), "0");
		m.max = texto(p.get("MAX"), "0");
		u.coins -= precio;
		m.cobrado[0] = precio;
		mesas.put(m.id, m);
		aviso(r, "AS", 0, u.nombre);
		return "OK|" + m.id;
	}

	/** OK|puntos|offline|segundos, LOGRO, MSGS|n y las filas de sus partidas (la ultima primero) */
	private String lista(Usuario u, long ahora) {
		StringBuilder sb = new StringBuilder(une("OK", u.puntos, u.puntosOffline, LocalTime.now().toSecondOfDay()));
		logros(sb);
		int msgs = 0;
		for (Mensaje m : buzon)
			if (m.para == u.id && !m.leido)
				msgs++;
		sb.append("\nMSGS|").append(msgs);
		List<Mesa> l = new ArrayList<Mesa>(mesas.values());
		l.sort(Comparator.comparingLong((Mesa m) -> m.ultimo).reversed());
		for (Mesa m : l) {
			int v = m.lado(u);
			if (v >= 0 && !m.borrada && !m.oculta[v])
				sb.append('\n').append(m.fila(v, ahora, chatsNoLeidos(m, u)));
		}
		return sb.toString();
	}

	/**
	 * LOGRO|ID|LOGRO|PERFIL|NOMBRE|PUNTOS, en el orden de los textos logro1-4 del cliente: ultima
	 * partida ganada (sus puntos), mejor puntuacion, mas victorias, mejores puntos offline.
	 * Solo cuando ya hay alguna partida ganada.
	 */
	private void logros(StringBuilder sb) {
		Mesa ultima = null;
		for (Mesa m : mesas.values())
			if (m.ganador >= 0 && (ultima == null || m.ultimo >= ultima.ultimo))
				ultima = m;
		if (ultima == null)
			return;
		Usuario g = ultima.jug[ultima.ganador];
		Usuario mejor = g, veterano = g, offline = g;
		for (Usuario x : usuarios.values()) {
			mejor = x.puntos > mejor.puntos ? x : mejor;
			veterano = x.victorias > veterano.victorias ? x : veterano;
			offline = x.puntosOffline > offline.puntosOffline ? x : offline;
		}
		sb.append("\n").append(une("LOGRO", g.id, 1, g.idPerfil, g.nombre, ultima.puntos[ultima.ganador]));
		sb.append("\n").append(une("LOGRO", mejor.id, 2, mejor.idPerfil, mejor.nombre, mejor.puntos));
		sb.append("\n").append(une("LOGRO", veterano.id, 3, veterano.idPerfil, veterano.nombre, veterano.victorias));
		sb.append("\n").append(une("LOGRO", offline.id, 4, offline.idPerfil, offline.nombre, offline.puntosOffline));
	}
}
