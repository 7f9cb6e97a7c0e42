/*
 * Searches other users by the text typed in a name field and lists the matches. A button tap or a
 * pull on the refreshable scroll view calls buscar, which shows a progress dialog and starts a
 * HiloHtml request tagged with action 18. That request carries the typed text and the current
 * user's id. The Handler field turns the reply body into one map per user, sorts them and installs
 * a BuscarAmigosAdapter2 that also handles row clicks. onResume and onPause publish this activity
 * in GCMIntentService.other_activity only while it is in the foreground.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.UsuariosComparator;
import org.drademex.briscados2.util.listview.BuscarAmigosAdapter2;
import org.drademex.briscados2.util.listview.Utility;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class BuscarAmigosActivity extends Activity implements View.OnClickListener {
	ListView lista_buscaroponentes;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;

	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity and
	 * every message runs there, where touching the views is allowed; only action 18 does anything,
	 * and other codes fall to default.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			new ConfiguracionManager(BuscarAmigosActivity.this);
			new MensajesManager(BuscarAmigosActivity.this);
			String ver = mh.getHtml();
			switch (mh.getAccion()) {

			case 18:

				String id = "id";
				String nombre = "nombre";
				String apellido1 = "apellido1";
				String apellido2 = "apellido2";
				String email = "email";
				String pais = "pais";
				String comautonomia = "com_aut";
				String ciudad = "ciudad";
				String pueblo = "pueblo";
				String aplicacion = "aplicacion";
				String puntos = "puntos";
				String id_facebook = "id_facebook";
				String perfil = "ID_PERFIL";
				// Pipe-joined list of the 13 field keys handed to ParametrosManager with every
				// record, i.e. "id|nombre|apellido1|...|id_facebook|ID_PERFIL".
				String filtroAplicado = id + "|" + nombre + "|" + apellido1
						+ "|" + apellido2 + "|" + email + "|" + pais + "|"
						+ comautonomia + "|" + ciudad + "|" + pueblo + "|"
						+ aplicacion + "|" + puntos + "|" + id_facebook + "|"
						+ perfil;

				Dimension dim = new Dimension(0, 0, getResources());

				ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();
				// One record per "<br/>"-separated fragment; String.split drops trailing empty
				// pieces, so "a<br/>b<br/>" yields ["a","b"], while an empty body yields one empty
				// fragment.
				final String[] arrRes = ver.split("<br/>");
				for (int i = 0; i < arrRes.length; i++) {
					GlobalBean.d(arrRes[i]);
					ParametrosManager par = new ParametrosManager(
							filtroAplicado, arrRes[i]);
					// Fragments for which the parser returns an empty map are dropped, so the list
					// only holds rows that produced at least one entry.
					if (!par.getDato().isEmpty()) {
						usuarios.add(par.getDato());
					}
				}

				// Sorted with the comparator built from the key "nombre" before the adapter is
				// created, so the adapter sees the final order.
				Collections.sort(usuarios, new UsuariosComparator(nombre));

				BuscarAmigosAdapter2 adapterT = new BuscarAmigosAdapter2(
						BuscarAmigosActivity.this, usuarios, dim);

				lista_buscaroponentes.setAdapter(adapterT);
				lista_buscaroponentes.setOnItemClickListener(adapterT);
				// Called after setAdapter so it works on the new adapter's rows; onRefreshComplete
				// then ends the pull-to-refresh indicator started by a pull gesture.
				Utility.setListViewHeightBasedOnChildren(lista_buscaroponentes);
				mPullRefreshScrollView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buscarusuariospornick);

		Typeface font = GlobalBean.getFont();
		TextView txtCabBuscarOponente = (TextView) findViewById(R.id.cabecerabuscarusuario);
		TextView txtIntro = (TextView) findViewById(R.id.buscar_nombre_label);
		txtCabBuscarOponente.setText(getString(R.string.buscar_amigos));
		Button btBuscar = (Button) findViewById(R.id.buscar_buscar);
		lista_buscaroponentes = (ListView) findViewById(R.id.lista_buscaroponentes);
		lista_buscaroponentes.setDivider(null);
		btBuscar.setOnClickListener(this);
		txtCabBuscarOponente.setTypeface(font);
		txtIntro.setTypeface(font);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

						buscar();
					}
				});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
	}

	@Override
	public void onClick(View v) {
		int idview = v.getId();
		switch (idview) {
		case R.id.buscar_buscar:
			buscar();

			break;
		default:
			break;

		}
	}

	/**
	 * Reads the field at call time, so each refresh searches the current text, and an empty field
	 * is still sent as nombre="". The dialog is handed to HiloHtml, and nothing else here
	 * dismisses it.
	 */
	private void buscar() {
		new MensajesManager(this);
		EditText user = (EditText) findViewById(R.id.buscar_nameonick_edit);
		String nombre = user.getText().toString();
		ProgressDialog pg = ProgressDialog.show(BuscarAmigosActivity.this, "",
				getString(R.string.buscando_usuarios));
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("nombre", nombre));
		params.add(new BasicNameValuePair("id", Integer
				.toString(GlobalBean.getUsuario().getId())));
		String url = GlobalBean.getUriBuscarUsuByNickOrEmail();
		GlobalBean.d("Buscar en " + url);
		HiloHtml hh = new HiloHtml(pg, BuscarAmigosActivity.this, handler, url,
				params, 18);
		hh.start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cleared on pause and set again in onResume, so GCMIntentService.other_activity refers to
		// this activity only between those two callbacks.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		GCMIntentService.other_activity = this;
	}

}
