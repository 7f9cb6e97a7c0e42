package org.drademex.briscados2.tablerooffline;

import android.app.Activity;

/**
 * Movimiento del ordenador: tras una pausa, partida.mueveAndroid() y repintado, ambos en el
 * hilo de la interfaz (el mismo que mueve las cartas del jugador). No mueve si la actividad se
 * cierra o la vista ya no esta en el panel.
 */
public class PartidaOfflineThread extends Thread {

	private static final long PAUSA = 1000;

	private TableroOfflineView v;

	public PartidaOfflineThread(TableroOfflineView v) {
		this.v = v;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			// An interrupt during the pause cancels the move entirely.
			Thread.sleep(PAUSA);
		} catch (InterruptedException e) {
			return;
		}
		// Without an Activity the move runs on this background thread. It repaints with
		// postInvalidate, because invalidate belongs to the UI thread.
		if (!(v.getContext() instanceof Activity)) {
			v.partida.mueveAndroid();
			v.postInvalidate();
			return;
		}
		final Activity a = (Activity) v.getContext();
		// Early exit before posting. The same test is repeated inside the Runnable, since the
		// activity can close in between.
		if (a.isFinishing() || a.isDestroyed())
			return;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// vista quitada del panel: partida ya cerrada
				if (a.isFinishing() || a.isDestroyed() || v.getParent() == null)
					return;
				v.partida.mueveAndroid();
				v.invalidate();
			}
		});
	}
}
