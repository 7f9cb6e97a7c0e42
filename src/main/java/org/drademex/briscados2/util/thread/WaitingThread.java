package org.drademex.briscados2.util.thread;

import org.drademex.briscados2.tablero.TableroView;

/**
 * Mensaje de espera mientras el rival roba: lo muestra y anima los puntos de
 * tv.waitingText. Acaba con setRunning(false) o al cerrarse la actividad, y lo oculta.
 */
public class WaitingThread extends Thread {

	private static final long ESPERA = 500;
	private static final String[] PUNTOS = {"", ".", "..", "..."};

	private TableroView tv;
	private volatile boolean running = false;

	public WaitingThread(TableroView tv) {
		this.tv = tv;
		setDaemon(true);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		tv.setWaitingVisible(true);
		int i = 0;
		while (ParpadeaThread.sigue(running, tv)) {
			// Cycles every half second: no dot, one, two, three, then back to none.
			tv.waitingText = tv.initWaitingText + PUNTOS[i % PUNTOS.length];
			tv.postInvalidate();
			i++;
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Runs on a stop and on an interrupt alike, leaving the initial text hidden.
		running = false;
		tv.waitingText = tv.initWaitingText;
		tv.setWaitingVisible(false);
		tv.postInvalidate();
	}
}
