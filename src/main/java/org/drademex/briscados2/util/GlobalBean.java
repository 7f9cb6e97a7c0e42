/*
 * Holds process-wide state in static fields: session users, screen dimensions, font, sounds,
 * server parameters, prices, probabilities and coin recharge settings, mostly behind plain getters
 * and setters. It also builds every server address from one base that is read lazily from a string
 * resource. It formats durations for display, plays the tap sound, shakes and vibrates views, and
 * opens the maintenance screen at most once until the flag is reset. None of the methods is
 * synchronized; only servidor is volatile.
 */
package org.drademex.briscados2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.HashMap;
import java.util.Locale;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.MaintenanceActivity;
import org.drademex.briscados2.R;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.SoundManager;

/**
 * Datos globales de la aplicacion (solo estaticos).
 */
public class GlobalBean {

	/**
	 * Log tag for every message written through d.
	 */
	private static final String TAG = "Briscados";

	// La pone BriscadosActivity nada mas crearse
	public static Activity activity;
	// Partidas abiertas (estado 7) de 120 s o menos por movimiento
	public static int numPartidasRapidas = 0;

	private static boolean debug = false;
	private static String version = "";
	private static int versionCode = 0;

	private static UsuarioBean usuario;
	private static UsuarioBean oponente;

	private static final String APLICACION = "BRISCADOS2";

	private static Dimension dim;
	private static Typeface font;
	private static SoundManager soundManager;

	// Idioma del dispositivo en mayusculas hasta que se elija otro
	private static String locale = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);

	// Parametros del servidor; null hasta que se cargan
	private static HashMap<String, String> paramServer;

	/**
	 * Final, so every caller shares one ParametrosActivityBean for the life of the process.
	 */
	private static final ParametrosActivityBean parametrosActivity = new ParametrosActivityBean();

	private static boolean vistoModificarUsuario = false;
	/**
	 * Set when the maintenance screen is launched and cleared only by
	 * setOpenMaintenanceActivity(false); until then every later openMaintenanceActivity call is
	 * ignored.
	 */
	private static boolean openMaintenance = false;

	// Precios de partida con y sin complementos
	private static int preciopartidacon = 0;
	private static int preciopartidasin = 0;

	// Probabilidades 1 entre p (0 = nunca)
	private static int probPedir = 0;
	private static int probNoJuega = 0;
	private static int probPubliChat = 0;
	private static int probBuzon = 0;
	private static int probInvitados = 0;

	// Recarga de monedas
	private static final int SEGUNDOS_RECARGA_DEF = 3600;
	private static int segundosDeHoraServidor = 0;
	/**
	 * Starts at the one-hour default so it holds a positive value before the server sends one.
	 */
	private static int segundosEnRecarga = SEGUNDOS_RECARGA_DEF;
	private static int limiteRecarga = 0;
	private static int coinsRecarga = 0;

	private static int mensajes = 0;
	private static int carruselLogros = 0;

	// Constantes
	private static final int LIMITE_GANA_OFFLINE = 200;
	private static final int COINS_MENSAJE = 10;
	private static final String ADMOB_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final String ADMOB_ID_INTER = "ca-app-pub-0000000000000000/0000000001";
	private static final String DENOUNCE_EMAIL = "denuncias@briscados.example";
	private static final int SEGUNDOS_ESPERA_GCM = 30;

	// Servidor: se lee una vez del recurso "servidor"
	private static volatile String servidor;

	private GlobalBean() {
	}

	/*
	 * Depuracion
	 */
	public static void d(String msg) {
		// String.valueOf makes a null message print as "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		GlobalBean.debug = debug;
	}

	public static String getVersion() {
		return version;
	}

	public static void setVersion(String version) {
		GlobalBean.version = version;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static void setVersionCode(int versionCode) {
		GlobalBean.versionCode = versionCode;
	}

	/*
	 * Sesion
	 */
	public static UsuarioBean getUsuario() {
		return usuario;
	}

	public static void setUsuario(UsuarioBean usuario) {
		GlobalBean.usuario = usuario;
	}

	public static UsuarioBean getOponente() {
		return oponente;
	}

	public static void setOponente(UsuarioBean oponente) {
		GlobalBean.oponente = oponente;
	}

	public static String getAplicacion() {
		return APLICACION;
	}

	public static Dimension getDim() {
		return dim;
	}

	public static void setDim(Dimension dim) {
		GlobalBean.dim = dim;
	}

	public static Typeface getFont() {
		return font;
	}

	public static void setFont(Typeface font) {
		GlobalBean.font = font;
	}

	public static SoundManager getSoundManager() {
		return soundManager;
	}

	public static void setSoundManager(SoundManager soundManager) {
		GlobalBean.soundManager = soundManager;
	}

	/** Sonido de pulsar; sin SoundManager (aun no creado) no suena */
	public static void pulsaBoton() {
		if (soundManager != null)
			soundManager.playSound(SoundManager.PULSABOTON);
	}

	public static String getLocale() {
		return locale;
	}

	public static void setLocale(String locale) {
		GlobalBean.locale = locale;
	}

	public static HashMap<String, String> getParamServer() {
		return paramServer;
	}

	public static void setParamServer(HashMap<String, String> paramServer) {
		GlobalBean.paramServer = paramServer;
	}

	public static ParametrosActivityBean getParametrosActivity() {
		return parametrosActivity;
	}

	public static boolean isVistoModificarUsuario() {
		return vistoModificarUsuario;
	}

	public static void setVistoModificarUsuario(boolean visto) {
		vistoModificarUsuario = visto;
	}

	/**
	 * Abre la pantalla de mantenimiento si no hay ya una abierta.
	 */
	public static void openMaintenanceActivity(Activity act, int requestCode, int modo, int returnCode) {
		// The flag is set before startActivityForResult, so any call made while the screen is open
		// returns at once.
		if (openMaintenance || act == null) return;
		openMaintenance = true;
		Intent intent = new Intent(act, MaintenanceActivity.class);
		intent.putExtra(MaintenanceActivity.MODO, modo);
		intent.putExtra(MaintenanceActivity.RETURNCODE, returnCode);
		act.startActivityForResult(intent, requestCode);
	}

	public static void setOpenMaintenanceActivity(boolean open) {
		openMaintenance = open;
	}

	/**
	 * Tiembla la vista y vibra si el sonido esta activado.
	 */
	public static void vibra(View v) {
		if (v == null) return;
		Context ctx = v.getContext();
		// la ventana entera (decor view) tiembla por su contenido: su padre no es una vista
		if (!(v.getParent() instanceof View) && v.findViewById(android.R.id.content) != null)
			v = v.findViewById(android.R.id.content);
		v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.shake));
		// Vibration follows the music setting from ConfiguracionManager, and getSystemService may
		// give no vibrator, hence the null check.
		if (ConfiguracionManager.getMusic(ctx)) {
			Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			if (vib != null) vib.vibrate(100);
		}
	}

	/*
	 * Formato de tiempos
	 */

	/**
	 * "d:h:m:s", "h:m:s" o "m:s" (se lee desde la derecha) a texto corto.
	 */
	public static String formateaHora(String[] partes) {
		// The parts become a count of seconds first, then go through formateaHoras, so the output
		// keeps only the two largest units.
		return formateaHoras(segundos(partes));
	}

	/**
	 * "h:m:s" a segundos.
	 */
	public static int formateaHoraSegundos(String hora) {
		if (hora == null) return 0;
		// Splits on colons and reads the parts from the right, so "5:10" is 5 minutes and 10
		// seconds; null gives 0.
		return segundos(hora.split("\\:"));
	}

	/**
	 * Segundos a texto corto: "1d 02h", "2h 05m", "5m 10s", "30s".
	 */
	public static String formateaHoras(int seg) {
		// Negative input is clamped to 0 and prints "0s".
		if (seg < 0) seg = 0;
		int d = seg / 86400;
		int h = (seg % 86400) / 3600;
		int m = (seg % 3600) / 60;
		int s = seg % 60;
		// Only the two largest units are shown and the rest is dropped: 90061 gives "1d 01h" and
		// 3723 gives "1h 02m".
		if (d > 0) return d + "d " + dos(h) + "h";
		if (h > 0) return h + "h " + dos(m) + "m";
		if (m > 0) return m + "m " + dos(s) + "s";
		return s + "s";
	}

	/**
	 * Segundos a "mm:ss" (reloj del tablero).
	 */
	public static String formateaHorasCortas(int seg) {
		if (seg < 0) seg = 0;
		// Minutes are not capped at 59: 3725 seconds prints "62:05".
		return dos(seg / 60) + ":" + dos(seg % 60);
	}

	// Partes s, m, h, d desde la derecha; las que no son numero cuentan 0
	private static int segundos(String[] partes) {
		if (partes == null) return 0;
		// Multipliers for seconds, minutes, hours and days, matched to the parts counted from the
		// right.
		int[] mult = {1, 60, 3600, 86400};
		int total = 0;
		// At most four parts are read; with five, the leftmost one is ignored.
		for (int i = 0; i < partes.length && i < mult.length; i++) {
			int v = StringUtil.parseInt(partes[partes.length - 1 - i]);
			// Only positive values add, so a zero, negative or non-numeric part contributes
			// nothing.
			if (v > 0) total += v * mult[i];
		}
		return total;
	}

	private static String dos(int n) {
		// Pads to two digits only for values below 10.
		return (n < 10 ? "0" : "") + n;
	}

	/*
	 * Precios
	 */
	public static int getPreciopartidacon() {
		return preciopartidacon;
	}

	public static void setPrecioPartidaCon(int precio) {
		preciopartidacon = precio;
	}

	public static int getPreciopartidasin() {
		return preciopartidasin;
	}

	public static void setPrecioPartidaSin(int precio) {
		preciopartidasin = precio;
	}

	/*
	 * Probabilidades
	 */
	public static int getProbPedir() {
		return probPedir;
	}

	public static void setProbPedir(int prob) {
		probPedir = prob;
	}

	public static int getProbNoJuega() {
		return probNoJuega;
	}

	public static void setProbNoJuega(int prob) {
		probNoJuega = prob;
	}

	public static int getProbPubliChat() {
		return probPubliChat;
	}

	public static void setProbPubliChat(int prob) {
		probPubliChat = prob;
	}

	public static int getProbBuzon() {
		return probBuzon;
	}

	public static void setProbBuzon(int prob) {
		probBuzon = prob;
	}

	public static int getProbInvitados() {
		return probInvitados;
	}

	public static void setProbInvitados(int prob) {
		probInvitados = prob;
	}

	/*
	 * Recarga
	 */
	public static int getSegundosDeHoraServidor() {
		return segundosDeHoraServidor;
	}

	public static void setSegundosDeHoraServidor(int seg) {
		segundosDeHoraServidor = seg;
	}

	public static int getSegundosEnRecarga() {
		return segundosEnRecarga;
	}

	// Es divisor de un modulo: nunca 0 ni negativo
	public static void setSegundosEnRecarga(int seg) {
		if (seg > 0) segundosEnRecarga = seg;
	}

	public static int getLimiteRecarga() {
		return limiteRecarga;
	}

	public static void setLimiteRecarga(int limite) {
		limiteRecarga = limite;
	}

	public static int getCoinsRecarga() {
		return coinsRecarga;
	}

	public static void setCoinsRecarga(int coins) {
		coinsRecarga = coins;
	}

	/*
	 * Buzon y logros
	 */
	public static int getMensajes() {
		return mensajes;
	}

	public static void setMensajes(int mensajes) {
		GlobalBean.mensajes = mensajes;
	}

	public static int getCarruselLogros() {
		return carruselLogros;
	}

	public static void setCarruselLogros(int carrusel) {
		carruselLogros = carrusel;
	}

	public static void incrementaLogros() {
		carruselLogros++;
	}

	/*
	 * Constantes
	 */
	public static int getLimiteganaoffline() {
		return LIMITE_GANA_OFFLINE;
	}

	public static int getCoinsMensaje() {
		return COINS_MENSAJE;
	}

	public static String getAdMobID() {
		return ADMOB_ID;
	}

	public static String getAdMobIDInter() {
		return ADMOB_ID_INTER;
	}

	public static String getDenounceEmail() {
		return DENOUNCE_EMAIL;
	}

	public static int getSegundosEsperaGCM() {
		return SEGUNDOS_ESPERA_GCM;
	}

	/*
	 * Direcciones del servidor
	 */

	/**
	 * Base del servidor (recurso "servidor"), leida una vez a traves de activity.
	 * Sin activity (servicio GCM) se prueba con los recursos de dim; sin nada, "" sin guardar.
	 */
	public static String getServidor() {
		// Reads the volatile field once into a local so the null check and the return use the same
		// value.
		String s = servidor;
		if (s == null) {
			if (activity != null) {
				s = activity.getString(R.string.servidor);
			} else if (dim != null && dim.getRes() != null) {
				s = dim.getRes().getString(R.string.servidor);
			} else {
				// Until an activity or dim is available, the URLs built from this base are just
				// the relative servlet names, such as "TiendaServlet", and later calls try to load
				// the base again.
				return "";
			}
			servidor = s;
		}
		return s;
	}

	public static String getUriGameServlet() {
		// Servlet names are appended with no separator, so the base resource has to supply the
		// trailing one.
		return getServidor() + "GameServlet";
	}

	public static String getUriGameOfflineServlet() {
		return getServidor() + "GameOfflineServlet";
	}

	public static String getUriAmigosServlet() {
		return getServidor() + "AmigosServlet";
	}

	public static String getUriMensajesServlet() {
		return getServidor() + "MensajesServlet";
	}

	public static String getUriTiendaServlet() {
		return getServidor() + "TiendaServlet";
	}

	public static String getUriParamServlet() {
		return getServidor() + "ParamServlet";
	}

	public static String getUriCreateUser() {
		return getServidor() + "CreateUserServlet";
	}

	public static String getUriBuscarUsuByNickOrEmail() {
		return getServidor() + "BuscarUsuarioServlet";
	}

	public static String getUriBuscarUsuReciente() {
		return getServidor() + "BuscarRecientesServlet";
	}

	// Se le anade "/p/" o "/m/" + fichero
	public static String getUrlImagenesPerfil() {
		return getServidor() + "imagenes";
	}

	// Plantilla: XXXXXX = id, TTTTTT = tipo
	public static String getUriFacebookImage() {
		return getServidor() + "facebook/XXXXXX/picture?type=TTTTTT";
	}

	// Relativas: se anaden a getServidor()
	public static String getUriInstrucciones(String locale) {
		return "instrucciones_" + idioma(locale) + ".html";
	}

	public static String getUriTerminosdeuso(String locale) {
		return "terminos_" + idioma(locale) + ".html";
	}

	public static String getUriPoliticaprivacidad(String locale) {
		return "privacidad_" + idioma(locale) + ".html";
	}

	private static String idioma(String locale) {
		// Lowercased with the English locale so the result does not depend on the device language:
		// " EN " gives "en", and null or blank gives "es".
		if (locale == null || "".equals(locale.trim())) return "es";
		return locale.trim().toLowerCase(Locale.ENGLISH);
	}
}
