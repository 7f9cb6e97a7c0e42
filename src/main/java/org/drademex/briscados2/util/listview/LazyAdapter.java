package org.drademex.briscados2.util.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listas de partidas esperando al rival y terminadas de la pantalla principal. Las filas son las
 * de MovimientosPendientesAdapter (mismo layout y claves). Al pulsar, una propuesta propia (estado
 * 7, o estado 1 en el que esperamos respuesta) ofrece eliminarla; si el servidor la elimina se
 * devuelven los coins que costó. Lo demás abre el tablero como en las partidas pendientes.
 */
public class LazyAdapter extends MovimientosPendientesAdapter {

	private Activity activity;
	private Resources res;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension idim) {
		super(a, d, idim);
		activity = a;
		res = a.getResources();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Each row map uses the same keys as MovimientosPendientesAdapter.
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		int estado = StringUtil.parseInt(item.get("ESTADO"));
		// Only state 7, or state 1 with IS_TURNO exactly "true", gets the delete menu. Any other
		// state, or a missing IS_TURNO, opens the board through the parent class.
		if (estado == 7 || (estado == 1 && "true".equals(item.get("IS_TURNO")))) {
			// A missing BILLING_COMP counts as false. The flag is carried through to the refund
			// once the server deletes the game.
			menuEliminar(v, item.get("ID_PARTIDA"), "true".equals(item.get("BILLING_COMP")));
		} else {
			super.onItemClick(a, v, position, id);
		}
	}

	/**
	 * MENU EMERGENTE ELIMINAR PARTIDA
	 */
	private void menuEliminar(View v, final String id_partida, final boolean conComplementos) {
		ActionItem eliminar = new ActionItem(1, res.getString(R.string.la_eliminar), res.getDrawable(R.drawable.menu_cancel));
		QuickAction qa = new QuickAction(activity);
		qa.addActionItem(eliminar);
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 1) {
					// A new task is built on every click, because an AsyncTask instance can be
					// executed only once.
					EliminarPartidaTask task = new EliminarPartidaTask(conComplementos);
					task.execute(id_partida);
				}
			}
		});
		qa.show(v);
	}

	/**
	 * ACTION 15 borra la partida. Con "OK" se devuelven los coins, si no se avisa del error; la lista se refresca siempre.
	 */
	private class EliminarPartidaTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pg = null;
		boolean conComplementos;

		EliminarPartidaTask(boolean conComplementos) {
			this.conComplementos = conComplementos;
		}

		@Override
		protected void onPreExecute() {
			pg = new ProgressDialog(activity);
			pg.setMessage(res.getString(R.string.text_loading));
			pg.show();
		}

		@Override
		protected String doInBackground(String... param) {
			ConnectionManager cm = new ConnectionManager(activity);
			List<BasicNameValuePair> params = ConnectionManager.paramsUsuario("15", "ID");
			params.add(new BasicNameValuePair("PARTIDA", param[0]));
			// A connection failure returns "". onPostExecute treats that as a non-OK reply and
			// shows the server error toast.
			String ret = "";
			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
				GlobalBean.d("LazyAdapter eliminar: " + e.getMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			if (pg != null && pg.isShowing()) {
				pg.dismiss();
			}
			GlobalBean.d("LazyAdapter eliminar RETORNO: " + ret);
			// Outside BriscadosActivity the task stops here, after closing the dialog, with no
			// toast or refresh.
			if (!(activity instanceof BriscadosActivity)) {
				return;
			}
			BriscadosActivity ba = (BriscadosActivity) activity;
			// Only the field before the first "|" is checked, so "OK|..." succeeds and "KO|TOKEN"
			// does not.
			if (ret != null && ret.split("\\|")[0].trim().equals("OK")) {
				ba.partidaEliminadaExito(conComplementos);
			} else {
				Toast.makeText(activity, res.getString(R.string.text_server_ko), Toast.LENGTH_SHORT).show();
			}
			// The list is refreshed after both success and failure.
			ba.refrescaLista(false);
		}
	}
}
