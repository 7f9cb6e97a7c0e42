package org.drademex.briscados2.util.thread;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConnectionManager;

/**
 * Envia un error al servidor (ParamServlet, ACTION=ERROR). Nunca falla: se llama desde catch,
 * desde el servicio GCM y sin usuario.
 */
public class ErrorHilo extends Thread {

	private ErrorBean error;

	public ErrorHilo(ErrorBean error) {
		this.error = error;
		// Daemon, so a pending report never keeps the process alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			// "0" when no user is logged in.
			String id = "0";
			if (GlobalBean.getUsuario() != null)
				id = Integer.toString(GlobalBean.getUsuario().getId());
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "ERROR"));
			params.add(new BasicNameValuePair("id", id));
			params.add(new BasicNameValuePair("partida", error.getIdPartida()));
			params.add(new BasicNameValuePair("clase", error.getClase()));
			params.add(new BasicNameValuePair("metodo", error.getMetodo()));
			params.add(new BasicNameValuePair("mensaje", error.getMensaje()));
			params.add(new BasicNameValuePair("traza", error.getTraza()));
			GlobalBean.d("ErrorHilo: " + error.getClase() + "." + error.getMetodo() + " " + error.getMensaje());
			// No context is passed, because reports are sent even without an activity. The
			// response is ignored.
			new ConnectionManager(null).postData(GlobalBean.getUriParamServlet(), params);
		} catch (Throwable e) {
			// el informe de errores no puede dar errores
		}
	}
}
