package org.drademex.briscados2.tablerooffline;

/**
 * Hace parpadear la vida del tablero offline mientras se pueda cambiar. Acaba con
 * setRunning(false), al cerrarse la actividad o al quitar la vista (nueva partida); al acabar
 * deja la vida visible.
 */
public class ParpadeaThread extends Thread {

	private static final long ESPERA = 500;

	private TableroOfflineView v;
	private volatile boolean running = false;
	/**
	 * Set once the view has been attached. Only this thread reads or writes it.
	 */
	private boolean puesta = false;

	public ParpadeaThread(TableroOfflineView v) {
		this.v = v;
		setDaemon(true);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * The shared check comes first. Stopping on detach needs puesta, so a thread started before
	 * the view is attached keeps blinking.
	 */
	private boolean sigue() {
		if (!org.drademex.briscados2.util.thread.ParpadeaThread.sigue(running, v))
			return false;
		// la actividad cambia de vista en cada partida: la vieja se quita del panel
		if (v.isAttachedToWindow())
			puesta = true;
		else if (puesta)
			return false;
		return true;
	}

	@Override
	public void run() {
		while (sigue()) {
			v.parpadeaVida();
			v.postInvalidate();
			try {
				Thread.sleep(ESPERA);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Whatever blink phase it stopped in, the life marker ends visible.
		running = false;
		v.setVidaVisible(true);
		v.postInvalidate();
	}
}
