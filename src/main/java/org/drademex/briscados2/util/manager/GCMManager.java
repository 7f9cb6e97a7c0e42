/*
 * Gets a GCM registration id and tells the param servlet to add or remove it for a user.
 * setActivity must run before registrarGCM. With an id already stored, registrarGCM posts it
 * straight to the server through envia. envia builds the form from the logged-in user's data on a
 * background daemon thread and only logs the reply.
 */
package org.drademex.briscados2.util.manager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.drademex.briscados2.util.GlobalBean;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;

/**
 * Registro en GCM y alta/baja del id de registro en el servidor (ParamServlet, ACTION GCM/NOGCM).
 */
public class GCMManager {

	// el mismo que GCMIntentService
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private Activity act;

	public GCMManager() {
	}

	public void setActivity(Activity act) {
		this.act = act;
	}

	/**
	 * Sin id se pide a GCM (llega a GCMIntentService.onRegistered); con id se envia al servidor
	 */
	public void registrarGCM() {
		String regId = GCMRegistrar.getRegistrationId(act);
		// Null and empty both count as not registered yet.
		if (regId == null || "".equals(regId)) {
			GCMRegistrar.register(act, SENDER_ID);
		} else {
			registraServer(regId);
		}
	}

	public static void registraServer(String regId) {
		envia("GCM", regId, null);
	}

	/**
	 * An id passed in here wins; envia falls back to the logged-in user's id only when it is null.
	 */
	public static void desregistraServer(String regId, String idUsuario) {
		envia("NOGCM", regId, idUsuario);
	}

	/**
	 * En un hilo aparte; los fallos se ignoran
	 */
	private static void envia(final String accion, final String regId, final String idUsuario) {
		Thread hilo = new Thread() {
			@Override
			public void run() {
				try {
					String id = idUsuario;
					String token = "";
					String email = "";
					if (GlobalBean.getUsuario() != null) {
						// With no logged-in user, token and email stay empty and id ends up as "0"
						// unless one was passed in.
						if (id == null)
							id = Integer.toString(GlobalBean.getUsuario().getId());
						token = GlobalBean.getUsuario().getToken();
						email = GlobalBean.getUsuario().getEmail();
					}
					if (id == null)
						id = "0";
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("ACTION", accion));
					params.add(new BasicNameValuePair("id", id));
					params.add(new BasicNameValuePair("regid", regId));
					params.add(new BasicNameValuePair("token", token));
					params.add(new BasicNameValuePair("email", email));
					String ret = new ConnectionManager(null).postData(GlobalBean.getUriParamServlet(), params);
					GlobalBean.d("GCMManager " + accion + ": " + ret);
				} catch (Throwable e) {
					GlobalBean.d("GCMManager " + accion + " KO: " + e);
				}
			}
		};
		// As a daemon, the thread never holds up process shutdown, so a pending request may be
		// dropped.
		hilo.setDaemon(true);
		hilo.start();
	}
}
