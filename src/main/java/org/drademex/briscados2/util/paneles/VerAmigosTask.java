/*
 * Fetches the player's friends in the background by posting GETAMIGOS with the id given as the
 * first argument to execute. On the UI thread, any response that is not null and does not start
 * with "KO" goes to AmigosAdapter.setListAmigos, which stores and persists it and returns the
 * friends in server order. The list is then shown on the provided activity if it is the main
 * screen, otherwise on GlobalBean.activity. The refresh is ended whenever such a screen exists and
 * is not finishing.
 */
package org.drademex.briscados2.util.paneles;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Carga los amigos del jugador (AmigosServlet ACTION=GETAMIGOS, id) y los deja en AmigosAdapter.
 * Si hay pantalla principal (la actividad dada o GlobalBean.activity), rellena la lista del menú
 * derecho (pulsar: chat; mantener: retarle) y termina su pull-to-refresh. execute(idUsuario).
 */
public class VerAmigosTask extends AsyncTask<String, Void, String> {

	/**
	 * This activity builds the connection and stores the preferences; it may be a different screen
	 * from the one whose list gets filled.
	 */
	private Activity activity;

	public VerAmigosTask(Activity a) {
		activity = a;
	}

	@Override
	protected String doInBackground(String... param) {
		ConnectionManager cm = new ConnectionManager(activity);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "GETAMIGOS"));
		// execute must receive the user id as its first argument, or reading param[0] throws.
		params.add(new BasicNameValuePair("id", param[0]));
		// null si falla la conexión: se conserva la lista que hubiera
		String ret = null;
		try {
			ret = cm.postData(GlobalBean.getUriAmigosServlet(), params);
		} catch (ConnectionException e) {
			GlobalBean.d("VerAmigosTask: " + e.getMessage());
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String ret) {
		List<AmigoItem> amigos = null;
		// A null response or one starting with "KO" leaves the stored friends and the current
		// adapter untouched.
		if (ret != null && !ret.startsWith("KO")) {
			amigos = AmigosAdapter.setListAmigos(activity, ret);
		} else {
			GlobalBean.d("VerAmigosTask RETORNO: " + ret);
		}

		Activity destino = activity;
		if (!(destino instanceof BriscadosActivity)) {
			destino = GlobalBean.activity;
		}
		// The friends were already saved above, so even if this returns, isAmigo can still answer.
		if (!(destino instanceof BriscadosActivity) || destino.isFinishing()) {
			return;
		}
		PullToRefreshListView lista = ((BriscadosActivity) destino).mPullRefreshListView;
		if (lista == null) {
			return;
		}
		// After a failure amigos is null, so the previous adapter stays and only the refresh
		// spinner is stopped.
		if (amigos != null) {
			AmigosAdapter adapter = new AmigosAdapter(destino, amigos);
			lista.setAdapter(adapter);
			lista.setOnItemClickListener(adapter);
			// Item clicks are set on the pull-to-refresh wrapper, but long clicks must be set on
			// the inner ListView.
			lista.getRefreshableView().setOnItemLongClickListener(adapter);
			if (amigos.isEmpty()) {
				TextView vacio = new TextView(destino);
				vacio.setText(destino.getString(R.string.pan_amigos_ninguno));
				vacio.setTextColor(0xFFFFFFFF);
				vacio.setPadding(20, 20, 20, 20);
				lista.setEmptyView(vacio);
			} else {
				lista.setEmptyView(null);
			}
		}
		// Reached on both success and failure, so the pull-to-refresh spinner never stays running.
		lista.onRefreshComplete();
	}
}
