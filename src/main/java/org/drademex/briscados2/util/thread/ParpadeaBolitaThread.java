package org.drademex.briscados2.util.thread;

import org.drademex.briscados2.tablero.TableroView;

/**
 * Hace parpadear la bolita del turno mientras dure el tablero. Acaba con setRunning(false)
 * o al cerrarse la actividad; al acabar deja la bolita visible.
 */
public class ParpadeaBolitaThread extends ParpadeaThread {

	public ParpadeaBolitaThread(TableroView tv) {
		super(tv);
	}

	@Override
	protected void parpadea() {
		tv.parpadeaBolita();
	}

	@Override
	protected void muestra() {
		tv.setBolitaVisible(true);
	}
}
