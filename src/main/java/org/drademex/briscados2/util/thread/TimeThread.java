package org.drademex.briscados2.util.thread;

import android.app.Activity;
import android.graphics.Color;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.tablero.Partida;
import org.drademex.briscados2.tablero.TableroView;

/**
 * Reloj del movimiento: resta un segundo cada segundo (sin bajar de 0) y repinta.
 * Con 15 segundos o menos pinta el reloj en rojo. Al llegar a 0 pregunta al servidor
 * (refrescaTiempo, en el hilo de la interfaz), y vuelve a preguntar cada pocos segundos
 * mientras siga a 0; la respuesta 0 lo para. Acaba con setRunning(false) o al cerrarse la
 * actividad.
 */
public class TimeThread extends Thread {

	private static final long ESPERA = 1000;
	private static final int LIMITE_ROJO = 15;
	private static final int REPITE_CONSULTA = 5;

	private TableroView tv;
	/**
	 * Written by setRunning from another thread and read here and on the UI thread, hence
	 * volatile.
	 */
	private volatile boolean running = false;

	public TimeThread(TableroView tv) {
		this.tv = tv;
		setDaemon(true);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	private Activity getActivity() {
		if (tv.getContext() instanceof Activity)
			return (Activity) tv.getContext();
		return null;
	}

	private boolean sigue() {
		if (!running)
			return false;
		Activity a = getActivity();
		// Without an Activity as context, only running decides.
		return a == null || !(a.isFinishing() || a.isDestroyed());
	}

	@Override
	public void run() {
		int enCero = 0;
		while (sigue()) {
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
			// Checked again after the sleep so a stop during that second costs no extra tick.
			if (!sigue())
				break;
			Partida partida = tv.getPartida();
			if (partida.getSegundos() > 0) {
				partida.minusSegundos();
				if (partida.getSegundos() <= LIMITE_ROJO) {
					Dimension dim = tv.dim;
					if (dim != null) {
						dim.p_cabecera_tiempo.setColor(Color.RED);
						dim.p_cabecera_cent.setColor(Color.RED);
					}
				}
				tv.postInvalidate();
				if (partida.getSegundos() > 0)
					continue;
				// The count has just reached 0, so the counter restarts and the server is asked at
				// once.
				enCero = 0;
			}
			// a 0: se confirma con el servidor
			if (enCero % REPITE_CONSULTA == 0) {
				Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The post can run after a stop, so running is checked again on the UI
							// thread.
							if (running)
								tv.refrescaTiempo();
						}
					});
				}
			}
			enCero++;
		}
		running = false;
	}
}
