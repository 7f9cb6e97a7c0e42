/*
 * Sends one game-servlet request on a background thread to open a table, then, back on the UI
 * thread, asks the BriscadosActivity that launched it to refresh its list if the reply begins with
 * OK. doInBackground builds the form from the signed-in user's parameters plus datos[1] to
 * datos[5] and returns the raw reply or null. onPostExecute reads only that string and the
 * activity given to the constructor.
 */
package org.drademex.briscados2.util.thread;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.AdManager;
import org.drademex.briscados2.util.manager.ConnectionManager;

/**
 * Abre una mesa sin avisar (ACTION 9), p.ej. la primera vez que se entra.
 * Argumentos: [0] sin uso, [1] TIMEMOVE, [2] PUNTUA, [3] MIN, [4] MAX, [5] ASISTIR.
 * Sin complementos. Si el servidor responde OK se refresca la lista.
 */
public class crearPartidaTask extends AsyncTask<String, Integer, String> {

	private Activity activity;

	public crearPartidaTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... datos) {
		String ret = null;
		// Without a signed-in user, or with fewer than six arguments, nothing is sent and
		// onPostExecute receives null, so no refresh happens.
		if (GlobalBean.getUsuario() == null || datos.length < 6)
			return null;

		List<BasicNameValuePair> params = ConnectionManager.paramsUsuario("9", "ID");
		params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
		params.add(new BasicNameValuePair("PUNTUA", datos[2]));
		params.add(new BasicNameValuePair("MIN", datos[3]));
		params.add(new BasicNameValuePair("MAX", datos[4]));
		params.add(new BasicNameValuePair("ASISTIR", datos[5]));
		params.add(new BasicNameValuePair("BILLING_COMP", "false"));
		params.add(new BasicNameValuePair("showAds", AdManager.isShowingAds() ? "YES" : "NO"));

		try {
			ConnectionManager cm = new ConnectionManager(activity);
			ret = cm.postData(GlobalBean.getUriGameServlet(), params);
		} catch (Exception e) {
			GlobalBean.d("crearPartidaTask: " + e.getMessage());
			ret = null;
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String ret) {
		GlobalBean.d("crearPartidaTask: " + ret);
		// trim() lets a reply with leading whitespace still count as OK. The instanceof and
		// isFinishing checks keep the refresh from running on another kind of activity or on one
		// that is already closing.
		if (ret != null && ret.trim().startsWith("OK")
				&& activity instanceof BriscadosActivity && !activity.isFinishing()) {
			((BriscadosActivity) activity).refrescaLista(false);
		}
	}
}
