/*
 * Runs one server request on its own thread and hands the result to a Handler as
 * MensajeHilo(accion, html). The post flag chooses postDataPost or postData. The message is sent
 * first, and only then is the optional progress dialog dismissed. When an activity is available,
 * the dismissal runs on its UI thread.
 */
package org.drademex.briscados2.util.thread;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConnectionManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/**
 * Peticion al servidor en un hilo: manda al handler un MensajeHilo(accion, respuesta)
 * y cierra el dialogo de progreso. Sin conexion la respuesta es "" (nunca null).
 */
public class HiloHtml extends Thread {

	private ProgressDialog pg;
	private Activity act;
	private Handler handler;
	private String url;
	private List<BasicNameValuePair> params;
	private int accion;
	private boolean post;

	public HiloHtml(ProgressDialog pg, Activity act, Handler handler, String url, List<BasicNameValuePair> params, int accion) {
		// Without the flag the request goes through postData.
		this(pg, act, handler, url, params, accion, false);
	}

	/**
	 * post: usa postDataPost (envios largos, alta de usuario)
	 */
	public HiloHtml(ProgressDialog pg, Activity act, Handler handler, String url, List<BasicNameValuePair> params, int accion,
			boolean post) {
		this.pg = pg;
		this.act = act;
		this.handler = handler;
		this.url = url;
		this.params = params;
		this.accion = accion;
		this.post = post;
	}

	@Override
	public void run() {
		String html = "";
		try {
			ConnectionManager cm = new ConnectionManager(act);
			String ret = post ? cm.postDataPost(url, params) : cm.postData(url, params);
			// A null reply, like a ConnectionException, leaves html as "", so the handler must
			// treat "" as "no answer".
			if (ret != null)
				html = ret;
		} catch (ConnectionException e) {
			GlobalBean.d("HiloHtml " + accion + ": " + e.getMessage());
		}

		// Sent in every case, including failure; the receiver tells requests apart by accion.
		Message m = new Message();
		m.obj = new MensajeHilo(accion, html);
		handler.sendMessage(m);

		// pg may be null, in which case there is no dialog to close.
		if (pg != null) {
			if (act != null) {
				// The dialog is dismissed on the activity's UI thread. Without an activity, it is
				// dismissed directly from this worker thread.
				act.runOnUiThread(new Runnable() {
					public void run() {
						cierraDialogo();
					}
				});
			} else {
				cierraDialogo();
			}
		}
	}

	private void cierraDialogo() {
		// The message has already gone out, so an error while closing is swallowed and does not
		// end the thread with an exception.
		try {
			if (pg.isShowing())
				pg.dismiss();
		} catch (RuntimeException e) {
			// la ventana ya no existe
		}
	}
}
