package org.drademex.briscados2.tablerooffline;

import android.app.Activity;

/**
 * Muestra un rato el numero flotante partida.numero[indice] del tablero offline
 * (0/1 puntos de la baza, 2/3 cante) y lo oculta. Acaba solo o con setRunning(false).
 * Si es la mano negra (130), al ocultarlo acaba la partida.
 */
public class NumThread extends Thread {

	private static final int PASOS = 12;
	private static final long ESPERA = 100;

	private TableroOfflineView v;
	private int indice;
	private volatile boolean running = false;

	public NumThread(TableroOfflineView v, int indice) {
		this.v = v;
		this.indice = indice;
		setDaemon(true);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		NumeroPaint numero = v.partida.numero[indice];
		numero.setVisible(true);
		v.postInvalidate();
		// Up to PASOS x ESPERA = 12 x 100 ms, about 1.2 s. The wait ends early when the shared
		// sigue check fails, for example after setRunning(false), or when the thread is
		// interrupted.
		for (int i = 0; i < PASOS && org.drademex.briscados2.util.thread.ParpadeaThread.sigue(running, v); i++) {
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Every way out of the loop hides the number and repaints, so it never stays on screen
		// after a stop.
		numero.setVisible(false);
		running = false;
		v.postInvalidate();
		// Only the cante slots (2 and 3) can end the game. Slot 2 gives player 0 and slot 3 gives
		// player 1.
		if (indice >= 2 && numero.getNumero() == 130)
			acabaManoNegra(indice - 2);
	}

	/** Mano negra cantada: gana el que la canta, 130 a 0, y sale el final de partida */
	private void acabaManoNegra(final int jugador) {
		// runOnUiThread needs an Activity. With any other context the game is not closed.
		if (!(v.getContext() instanceof Activity))
			return;
		final Activity a = (Activity) v.getContext();
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked when the Runnable runs, because the activity can close or the view can
				// leave its panel after posting.
				if (a.isFinishing() || a.isDestroyed() || v.getParent() == null)
					return;
				v.partida.setPuntosBrisca(jugador, 130);
				v.partida.setPuntosBrisca(1 - jugador, 0);
				v.partida.setEsFinal(true);
				v.finalPartida(false);
			}
		});
	}
}
