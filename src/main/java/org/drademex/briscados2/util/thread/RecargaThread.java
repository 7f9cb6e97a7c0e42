package org.drademex.briscados2.util.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.util.GlobalBean;

/**
 * Reloj de recarga de coins de la pantalla principal. Cada segundo manda al handler la cuenta
 * atras (accion 33, "mm:ss"); al llegar a 0 suma los coins de la recarga (sin pasar del
 * limite) y vuelve a contar GlobalBean.getSegundosEnRecarga(). Con los coins en el limite oculta
 * el reloj (31) y espera; si bajan, lo vuelve a mostrar (32).
 * Acaba al cerrarse la actividad que lo creo (GlobalBean.activity) o sin usuario.
 */
public class RecargaThread extends Thread {

	public static final int OCULTAR = 31;
	public static final int MOSTRAR = 32;
	public static final int TEXTO = 33;

	private static final long ESPERA = 1000;

	private Handler handler;
	private Activity activity;
	private int segundos;
	private int coinsRecarga;
	private volatile boolean running = false;
	private volatile String texto = "";

	/**
	 * @param h handler de la pantalla principal
	 * @param segundosPrimera segundos hasta la primera recarga
	 * @param coinsRecarga coins que da cada recarga
	 */
	public RecargaThread(Handler h, int segundosPrimera, int coinsRecarga) {
		this.handler = h;
		// A non-positive first delay starts a full period instead.
		this.segundos = segundosPrimera > 0 ? segundosPrimera : periodo();
		this.coinsRecarga = coinsRecarga;
		this.activity = GlobalBean.activity;
		setDaemon(true);
	}

	private static int periodo() {
		int p = GlobalBean.getSegundosEnRecarga();
		// At least 1, so the countdown never starts at zero or below.
		return p > 0 ? p : 1;
	}

	@Override
	public synchronized void start() {
		// Set before the thread starts, so isRunning() is true as soon as start() returns.
		running = true;
		super.start();
	}

	public boolean isRunning() {
		return running;
	}

	/** Vuelve a mostrar el reloj con el ultimo texto */
	public void muestraReloj() {
		// texto is the last countdown sent, or "" before the first one.
		envia(MOSTRAR, "");
		envia(TEXTO, texto);
	}

	private void envia(int accion, String html) {
		Message msg = new Message();
		msg.obj = new MensajeHilo(accion, html);
		handler.sendMessage(msg);
	}

	private static String formatea(int seg) {
		// Example: 3725 s -> "1:02:05"; 125 s -> "02:05".
		int h = seg / 3600;
		int m = (seg % 3600) / 60;
		int s = seg % 60;
		if (h > 0)
			return String.format("%d:%02d:%02d", h, m, s);
		return String.format("%02d:%02d", m, s);
	}

	private boolean sigue() {
		if (GlobalBean.getUsuario() == null)
			return false;
		// With no activity registered at creation, the thread stops only when the user is gone.
		return activity == null || !(activity.isFinishing() || activity.isDestroyed());
	}

	private boolean enLimite() {
		UsuarioBean usu = GlobalBean.getUsuario();
		// No user counts as being at the limit.
		return usu == null || usu.getBilling().getCoins() >= GlobalBean.getLimiteRecarga();
	}

	@Override
	public void run() {
		// -1 sin decidir, 0 oculto, 1 visible
		int visible = -1;
		try {
			while (sigue()) {
				if (enLimite()) {
					if (visible != 0) {
						envia(OCULTAR, "");
						visible = 0;
					}
				} else {
					if (visible != 1) {
						envia(MOSTRAR, "");
						visible = 1;
					}
					texto = formatea(segundos);
					envia(TEXTO, texto);
				}
				try {
					Thread.sleep(ESPERA);
				} catch (InterruptedException e) {
					break;
				}
				// The countdown runs on while at the limit. Only the clock is hidden.
				segundos--;
				if (segundos <= 0) {
					// recarga, alineada con el periodo del servidor
					UsuarioBean usu = GlobalBean.getUsuario();
					if (usu != null) {
						int falta = GlobalBean.getLimiteRecarga() - usu.getBilling().getCoins();
						// Example: limit 10, coins 8, recarga 5 -> adds 2. At or over the limit,
						// falta <= 0 and nothing is added.
						int suma = Math.min(coinsRecarga, falta);
						if (suma > 0)
							usu.getBilling().incrementaCoins(suma);
					}
					segundos = periodo();
				}
			}
		} finally {
			// In finally, so isRunning() turns false on any exit, exceptions included.
			running = false;
		}
	}
}
