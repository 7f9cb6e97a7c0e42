package org.drademex.briscados2.util.thread;

import android.app.Activity;

import org.drademex.briscados2.tablero.TableroView;

/**
 * Hace parpadear la bolita del turno mientras dure el tablero. Acaba con setRunning(false)
 * o al cerrarse la actividad; al acabar deja la bolita visible.
 */
public class ParpadeaBolitaThread extends Thread {

	private static final long ESPERA = 500;

	private TableroView tv;
	private volatile boolean running = false;

	public ParpadeaBolitaThread(TableroView tv) {
		this.tv = tv;
		setDaemon(true);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	private boolean sigue() {
		if (!running)
			return false;
		if (tv.getContext() instanceof Activity) {
			Activity a = (Activity) tv.getContext();
			if (a.isFinishing() || a.isDestroyed())
				return false;
		}
		return true;
	}

	@Override
	public void run() {
		while (sigue()) {
			tv.parpadeaBolita();
			tv.postInvalidate();
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
		}
		running = false;
		tv.setBolitaVisible(true);
		tv.postInvalidate();
	}
}
