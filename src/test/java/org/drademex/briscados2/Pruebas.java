package org.drademex.briscados2;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.drademex.briscados2.servidor.ServidorPruebas;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test and start helpers: the game-server stand-in on this machine, accounts on it, waits for the app's background work. */
public final class Pruebas {

	// how to stop the stand-in that holds the port, seen by every Robolectric sandbox of the JVM
	private static final String PARADA = "briscados.servidor.parada";
	private static ServidorPruebas servidor;
	private static Runnable parada;
	private static int cuentas;

	private Pruebas() {
	}

	/**
	 * The stand-in on the port the app's servidor setting names. A test in another sandbox (another
	 * graphics mode) has its own copy of this class: it stops the stand-in the other one started.
	 */
	public static synchronized ServidorPruebas servidor() {
		Object otra = System.getProperties().get(PARADA);
		// The identity check restarts the server when another sandbox started one after this copy
		// did.
		if (servidor == null || otra != parada) {
			// Stops the other sandbox's server so the port is free before binding.
			if (otra instanceof Runnable)
				((Runnable) otra).run();
			try {
				String base = RuntimeEnvironment.getApplication().getString(R.string.servidor);
				// The port comes from the R.string.servidor URL. A URL with no explicit port gives
				// -1.
				servidor = ServidorPruebas.arranca(new URL(base).getPort());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Each sandbox's class copy has its own static parada. Only the System property is
			// shared, so it holds the stopper of whichever server currently owns the port.
			parada = servidor::para;
			System.getProperties().put(PARADA, parada);
		}
		return servidor;
	}

	/** A request to the stand-in as the app makes it: servlet under the base address, then name/value pairs. */
	public static String post(String servlet, String... pares) {
		try {
			StringBuilder cuerpo = new StringBuilder();
			// Arguments are name/value pairs; an odd count throws and is reported as
			// IllegalStateException. Only values are URL-encoded, and null becomes "".
			for (int i = 0; i < pares.length; i += 2) {
				if (cuerpo.length() > 0)
					cuerpo.append('&');
				cuerpo.append(pares[i]).append('=').append(URLEncoder.encode(pares[i + 1] == null ? "" : pares[i + 1], "UTF-8"));
			}
			servidor();
			String base = RuntimeEnvironment.getApplication().getString(R.string.servidor);
			HttpURLConnection c = (HttpURLConnection) new URL(base + servlet).openConnection();
			// Writing a body makes HttpURLConnection send a POST.
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
			}
			// A non-2xx status makes getInputStream throw, which is wrapped in
			// IllegalStateException.
			try (InputStream is = c.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				is.transferTo(b);
				return b.toString("UTF-8");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates an account on the stand-in with this device's id as its password and returns its login record. */
	public static String creaCuenta(String nombre) {
		Context ctx = RuntimeEnvironment.getApplication();
		String email = nombre.toLowerCase() + (++cuentas) + "@prueba.es";
		String pass = ConfiguracionManager.getAndroidID(ctx.getContentResolver());
		post("CreateUserServlet", "nombre", nombre, "apellido1", "Prueba", "apellido2", "", "email", email,
				"password", pass, "aplicacion", "BRISCADOS2");
		String r = post("CreateUserServlet", "ACTION", "LOGIN", "email", email, "password", pass);
		if (!r.startsWith("OK|"))
			throw new IllegalStateException(r);
		// Strips "OK|", so the record starts with the token.
		return r.substring(3);
	}

	/** Stores a login record as the login screen does, so the next start goes to the main screen. */
	public static void guardaLogin(String registro) {
		ConfiguracionManager conf = new ConfiguracionManager(RuntimeEnvironment.getApplication());
		conf.setDatosLogin(registro);
		conf.setLogado(true);
		conf.setFirst(false);
	}

	/** Runs paso with the app's server address on a port where nothing answers, as with no connection. */
	public static void sinConexion(Runnable paso) {
		int libre;
		// Port 0 asks the system for a free port. The socket is closed at once, so nothing listens
		// there afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			libre = s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ReflectionHelpers.setStaticField(GlobalBean.class, "servidor", "http://localhost:" + libre + "/");
		try {
			paso.run();
		} finally {
			// read again from the setting
			ReflectionHelpers.setStaticField(GlobalBean.class, "servidor", null);
		}
	}

	/** A touch event on a board (online or offline) at (x, y). */
	public static void evento(View v, int accion, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, accion, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap: down and up at the same point. */
	public static void toca(View v, int x, int y) {
		evento(v, MotionEvent.ACTION_DOWN, x, y);
		evento(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Runs the main looper for a while, so that the app's background work lands. */
	public static void deja(long ms) {
		// espera gives up after 15 s, so deja never runs longer than that.
		long fin = System.currentTimeMillis() + ms;
		espera(() -> System.currentTimeMillis() >= fin);
	}

	/**
	 * Runs the main looper, its clock going with the real one, until the condition holds (the app's
	 * server work runs on other threads); false after 15 s.
	 */
	public static boolean espera(BooleanSupplier condicion) {
		long fin = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < fin) {
			// Each round moves the looper clock 50 ms and then sleeps 50 ms of real time, keeping
			// the two clocks roughly together. The condition is checked after every idle.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condicion.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return false;
	}
}
