package org.drademex.briscados2.util.thread;

import org.drademex.briscados2.tablero.NumeroPaint;
import org.drademex.briscados2.tablero.TableroView;

/**
 * Muestra un rato el numero flotante partida.numero[indice] (0/1 puntos de la baza, 2/3 cante)
 * y lo oculta. Acaba solo o con setRunning(false).
 */
public class NumeroThread extends Thread {

	private static final int PASOS = 12;
	private static final long ESPERA = 100;

	private TableroView tv;
	private int indice;
	private volatile boolean running = false;

	public NumeroThread(TableroView tv, int indice) {
		this.tv = tv;
		this.indice = indice;
		setDaemon(true);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		// Shows the number for at most PASOS * ESPERA = 12 * 100 ms = 1.2 s.
		NumeroPaint numero = tv.getPartida().numero[indice];
		numero.setVisible(true);
		tv.postInvalidate();
		// running starts false. Call setRunning(true) before start(), or the number is hidden
		// again at once.
		for (int i = 0; i < PASOS && ParpadeaThread.sigue(running, tv); i++) {
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Hidden on every exit: timeout, setRunning(false), a closing activity or an interrupt.
		numero.setVisible(false);
		running = false;
		tv.postInvalidate();
	}
}
