package org.drademex.briscados2.tablerooffline;

import android.app.Activity;

/**
 * Muestra un rato el numero flotante partida.numero[indice] del tablero offline
 * (0/1 puntos de la baza, 2/3 cante) y lo oculta. Acaba solo o con setRunning(false).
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

	private boolean sigue() {
		if (!running)
			return false;
		if (v.getContext() instanceof Activity) {
			Activity a = (Activity) v.getContext();
			if (a.isFinishing() || a.isDestroyed())
				return false;
		}
		return true;
	}

	@Override
	public void run() {
		NumeroPaint numero = v.partida.numero[indice];
		numero.setVisible(true);
		v.postInvalidate();
		for (int i = 0; i < PASOS && sigue(); i++) {
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
		}
		numero.setVisible(false);
		running = false;
		v.postInvalidate();
	}
}
