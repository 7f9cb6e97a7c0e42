/*
 * Replaces the base list's pick action: instead of taking the user as opponent, it adds them as a
 * friend. elegir runs on the main thread and stops early for a bad id or someone who is already a
 * friend. Only the dialog's yes button starts AnadirAmigoTask, which shows a progress dialog and
 * posts in the background. The result is handled back on the main thread.
 */
package org.drademex.briscados2.util.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.paneles.AmigosAdapter;
import org.drademex.briscados2.util.paneles.VerAmigosTask;
import org.apache.http.message.BasicNameValuePair;

/**
 * Usuarios encontrados al buscar amigos (BuscarAmigosActivity). Elegir uno pide confirmación y lo
 * añade como amigo (AmigosServlet ACTION=ADDAMIGO); después se recarga la lista de amigos.
 */
public class BuscarAmigosAdapter2 extends BuscarUsuarioAdapter {

	public BuscarAmigosAdapter2(Activity a, ArrayList<HashMap<String, String>> d, Dimension idim) {
		super(a, d, idim);
	}

	@Override
	protected void elegir(HashMap<String, String> usu) {
		// parseInt gives -1 for a missing or non-numeric id, so any id of 0 or less leaves without
		// a dialog or request.
		final int idAmigo = StringUtil.parseInt(usu.get("id"));
		if (idAmigo <= 0) {
			return;
		}
		// valor drops "null" values and recorta trims, so "Ana" with no apellido1 becomes "Ana".
		String nombre = StringUtil.recorta(valor(usu, "nombre") + " " + valor(usu, "apellido1"));
		// The check happens before any dialog, so no request is sent for someone
		// AmigosAdapter.isAmigo already lists.
		if (AmigosAdapter.isAmigo(activity, idAmigo)) {
			Toast.makeText(activity, nombre + " " + res.getString(R.string.pan_ya_es_amigo), Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(res.getString(R.string.app_name))
				.setMessage(res.getString(R.string.pan_anadir_amigo) + " " + nombre + "?")
				.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AnadirAmigoTask task = new AnadirAmigoTask();
						// The id travels as a String because the task's parameter type is String.
						task.execute(Integer.toString(idAmigo));
					}
				})
				.setNegativeButton(res.getString(R.string.No), null)
				.show();
	}

	private class AnadirAmigoTask extends AsyncTask<String, Void, String> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
		 */
		ProgressDialog pg;

		@Override
		protected void onPreExecute() {
			pg = new ProgressDialog(activity);
			pg.setMessage(res.getString(R.string.text_loading));
			pg.show();
		}

		@Override
		protected String doInBackground(String... param) {
			ConnectionManager cm = new ConnectionManager(activity);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "ADDAMIGO"));
			// The current user's id is read when the request is built.
			params.add(new BasicNameValuePair("id", "" + GlobalBean.getUsuario().getId()));
			params.add(new BasicNameValuePair("idAmigo", param[0]));
			// null si falla la conexión
			String ret = null;
			try {
				ret = cm.postData(GlobalBean.getUriAmigosServlet(), params);
			} catch (ConnectionException e) {
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			// Dismissing only while it is showing avoids closing a dialog that is already gone.
			if (pg != null && pg.isShowing()) {
				pg.dismiss();
			}
			// Any reply starting with "OK" counts as success; null or any other text shows the
			// error toast.
			if (ret != null && ret.startsWith("OK")) {
				Toast.makeText(activity, res.getString(R.string.pan_amigo_anadido), Toast.LENGTH_SHORT).show();
				// The friend list is reloaded only while a current user exists.
				if (GlobalBean.getUsuario() != null) {
					VerAmigosTask va = new VerAmigosTask(activity);
					va.execute(GlobalBean.getUsuario().getId() + "");
				}
			} else {
				GlobalBean.d("ADDAMIGO RETORNO: " + ret);
				Toast.makeText(activity, res.getString(R.string.pan_amigo_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
