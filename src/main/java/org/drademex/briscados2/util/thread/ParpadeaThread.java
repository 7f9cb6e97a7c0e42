package org.drademex.briscados2.util.thread;

import android.app.Activity;
import android.view.View;

import org.drademex.briscados2.tablero.TableroView;

/**
 * Hace parpadear la vida mientras se pueda cambiar. Acaba con setRunning(false) o al cerrarse
 * la actividad; al acabar deja la vida visible.
 */
public class ParpadeaThread extends Thread {

	private static final long ESPERA = 500;

	protected TableroView tv;
	/**
	 * Starts false. Call setRunning(true) before start(), or run() just shows the life and ends.
	 */
	private volatile boolean running = false;

	public ParpadeaThread(TableroView tv) {
		this.tv = tv;
		setDaemon(true);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/** Sigue mientras no se pare y la actividad del tablero no se cierre (lo usan todos los hilos de los dos tableros). */
	public static boolean sigue(boolean running, View tv) {
		if (!running)
			return false;
		if (tv.getContext() instanceof Activity) {
			Activity a = (Activity) tv.getContext();
			// isDestroyed() exists only from API level 17.
			if (a.isFinishing() || a.isDestroyed())
				return false;
		}
		return true;
	}

	@Override
	public void run() {
		// Toggles every ESPERA = 500 ms, so a full on-off cycle takes 1 s.
		while (sigue(running, tv)) {
			parpadea();
			tv.postInvalidate();
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Always ends visible, so a stopped blink never leaves it hidden.
		running = false;
		muestra();
		tv.postInvalidate();
	}

	protected void parpadea() {
		tv.parpadeaVida();
	}

	protected void muestra() {
		tv.setVidaVisible(true);
	}
}
