/*
 * Shows the users currently online in a pull-to-refresh list. refrescaLista posts the logged-in
 * user's id, token and email with ACTION 34 to the game servlet on a HiloHtml thread tagged 30.
 * The handler's case 30 splits the reply into one row per user, binds the rows to the list and
 * restores the progress bar, refresh image and pull-to-refresh state. A refresh starts on create,
 * on a pull gesture and on a tap of the header.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.listview.BuscarUsuariosOnlineAdapter;
import org.drademex.briscados2.util.listview.Utility;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class BuscarUsuariosOnlineActivity extends Activity implements
		View.OnClickListener {

	ProgressBar progressbar;

	ListView lista_buscaroponentes;

	ScrollView mScrollView;

	PullToRefreshScrollView mPullRefreshScrollView;

	/**
	 * Created on the main thread, so handleMessage runs there too. It can therefore touch views
	 * directly, and the first reply cannot be handled before onCreate returns and
	 * mPullRefreshScrollView is assigned.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;

			// Recuperamos mensajes
			new ConfiguracionManager(
					BuscarUsuariosOnlineActivity.this);
			new MensajesManager(
					BuscarUsuariosOnlineActivity.this);

			String ver = mh.getHtml();

			switch (mh.getAccion()) {

			case 30:
				String resusuariosonline = ver;

				// Tamaño dinámico
				Dimension dim = new Dimension(0, 0, getResources());

				// Montamos lista
				ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();

				// An empty reply means nobody is online. Otherwise each segment between <br/> tags
				// is one user, e.g. "a|b<br/>c|d" gives two segments, and Java's split drops a
				// trailing empty segment.
				if (!"".equals(resusuariosonline)) {
					// Una línea por usuario conectado
					String[] arrRes = resusuariosonline.split("<br/>");
					for (int i = 0; i < arrRes.length; i++) {
						GlobalBean.d(arrRes[i]);
						// Parses the segment against the pipe-separated field names into a map;
						// segments that yield an empty map are skipped rather than added as blank
						// rows.
						ParametrosManager par = new ParametrosManager(
								"id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|puntos|id_facebook|hace|ID_PERFIL",
								arrRes[i]);
						if (!par.getDato().isEmpty())
							usuarios.add(par.getDato());

					}
				} else {
					// Placeholder row with id EMPTY and the no-users text as its name, so the list
					// is not left with zero rows.
					HashMap<String, String> usu = new HashMap<String, String>();
					usu.put("id","EMPTY");
					usu.put("nombre",getString(R.string.buscando_nohay2));
					usuarios.add(usu);
				}

				// A new adapter is built on every reply, replacing the previous contents, and the
				// same object also serves as the item click listener.
				BuscarUsuariosOnlineAdapter adapterT = new BuscarUsuariosOnlineAdapter(
						BuscarUsuariosOnlineActivity.this, usuarios, dim);

				lista_buscaroponentes.setAdapter(adapterT);

				lista_buscaroponentes.setOnItemClickListener(adapterT);

				lista_buscaroponentes.setDivider(null);

				
				Utility.setListViewHeightBasedOnChildren(lista_buscaroponentes);
				
				// Undoes what refrescaLista set up: hides the progress bar, shows the refresh
				// image again and ends the pull-to-refresh animation.
				progressbar.setVisibility(View.GONE);

				ImageView ib = (ImageView) findViewById(R.id.btnrefrescar);
				ib.setVisibility(View.VISIBLE);
				

				mPullRefreshScrollView.onRefreshComplete();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usuariosonline);

		// Cargamos GlobalBean
		Typeface font = GlobalBean.getFont();

		// ************************************* //
		// Recuperamos todos los objetos visuales //
		// ************************************* //

		TextView txtCabBuscarOponente = (TextView) findViewById(R.id.cabecerausuariosonline);

		lista_buscaroponentes = (ListView) findViewById(R.id.lista_usuariosonline);

		// Asignamos Listeners

		txtCabBuscarOponente.setOnClickListener(this);

		// Asignamos Fonts

		txtCabBuscarOponente.setTypeface(font);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);

		refrescaLista();

		// ****************************************************************************** //
		// Añadido para pull to refresh

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						refrescaLista();

					}
				});

		mScrollView = mPullRefreshScrollView.getRefreshableView();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.cabecerausuariosonline:
			refrescaLista();
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registers this screen in a static field of GCMIntentService only while it is in the
		// foreground; clearing it on pause keeps a paused screen from being referenced there.
		GCMIntentService.other_activity = null;

	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}

	/**
	 * Does not block. It turns the progress bar on and makes the refresh image INVISIBLE, which
	 * keeps its space, then starts the request; the handler's case 30 reverses both when the reply
	 * arrives.
	 */
	public void refrescaLista(){

		progressbar.setVisibility(View.VISIBLE);
		
		//Ocultamos boton
		ImageView ib = (ImageView) findViewById(R.id.btnrefrescar);
		ib.setVisibility(View.INVISIBLE);
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// ACTION is sent as 34 while the reply is tagged 30 locally, and the handler switches on
		// the local tag, not on the action.
		params.add(new BasicNameValuePair("ACTION", "34"));
		
		params.add(new BasicNameValuePair("ID", Integer
				.toString(GlobalBean.getUsuario().getId())));
		
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario()
				.getToken()));

		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario()
				.getEmail()));
		
		String url = GlobalBean.getUriGameServlet();

		GlobalBean.d("Buscar en " + url);

		// No progress dialog is passed; the progress bar shown above is the wait indicator.
		HiloHtml hh = new HiloHtml(null,this,handler, url, params,
				30);

		hh.start();


	}
}
