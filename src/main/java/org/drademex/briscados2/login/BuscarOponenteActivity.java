/*
 * Lets the user search for an opponent by the typed text and open a board for a chosen game. The
 * search button and the pull-to-refresh gesture both go through buscar, which starts a HiloHtml
 * request tagged 18 with a progress dialog. The Handler turns the reply body into user maps, sorts
 * them and shows them through a BuscarUsuarioAdapter that also receives row clicks. openTablero is
 * public and starts TableroActivity with the given game id and fixed starting values. The activity
 * sits in GCMIntentService.other_activity between onResume and onPause.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import org.drademex.briscados2.tablero.TableroActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.UsuariosComparator;
import org.drademex.briscados2.util.listview.BuscarUsuarioAdapter;
import org.drademex.briscados2.util.listview.Utility;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class BuscarOponenteActivity extends Activity implements View.OnClickListener {
    ListView lista_buscaroponentes;
    PullToRefreshScrollView mPullRefreshScrollView;
    ScrollView mScrollView;

    /**
     * Bound to the creating thread's Looper, so it runs on the UI thread and may touch the list;
     * messages with any code other than 18 are ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message men) {
            super.handleMessage(men);

            MensajeHilo mh = (MensajeHilo) men.obj;
            new ConfiguracionManager(BuscarOponenteActivity.this);
            new MensajesManager(BuscarOponenteActivity.this);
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
                    // Field keys passed to ParametrosManager for each record, joined with "|" in
                    // this order: id, nombre, apellido1, apellido2, email, pais, com_aut, ciudad,
                    // pueblo, aplicacion, puntos, id_facebook, ID_PERFIL.
                    String filtroAplicado = id + "|" + nombre + "|" + apellido1
                            + "|" + apellido2 + "|" + email + "|" + pais
                            + "|" + comautonomia + "|" + ciudad + "|" + pueblo
                            + "|" + aplicacion + "|" + puntos + "|"
                            + id_facebook + "|" + perfil;

                    Dimension dim = new Dimension(0, 0, getResources());

                    ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();
                    // Each "<br/>" separates one user record; String.split discards trailing empty
                    // pieces, so "x<br/>y<br/>" gives two fragments.
                    final String[] arrRes = ver.split("<br/>");
                    for (int i = 0; i < arrRes.length; i++) {
                        GlobalBean.d(arrRes[i]);
                        ParametrosManager par = new ParametrosManager(filtroAplicado,
                                arrRes[i]);
                        // Only non-empty parser results become rows; no placeholder is added when
                        // none remain, so the list is simply left empty.
                        if (!par.getDato().isEmpty()) {
                            usuarios.add(par.getDato());
                        }
                    }

                    Collections.sort(usuarios, new UsuariosComparator(nombre));

                    BuscarUsuarioAdapter adapterT = new BuscarUsuarioAdapter(
                            BuscarOponenteActivity.this, usuarios, dim);

                    lista_buscaroponentes.setAdapter(adapterT);
                    lista_buscaroponentes.setOnItemClickListener(adapterT);
                    // Runs once the new adapter is set; onRefreshComplete then closes the pull
                    // indicator whether the search came from a pull or from the button.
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
     * Each call reads the edit field anew and starts a separate thread; nothing checks for a
     * running search, so a pull during one starts a second request with its own dialog.
     */
    private void buscar() {
        new MensajesManager(this);
        EditText user = (EditText) findViewById(R.id.buscar_nameonick_edit);
        String nombre = user.getText().toString();
        ProgressDialog pg = ProgressDialog.show(BuscarOponenteActivity.this, "", getString(R.string.buscando_usuarios));
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("nombre", nombre));
        params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
        String url = GlobalBean.getUriBuscarUsuByNickOrEmail();
        GlobalBean.d("Buscar en " + url);
        HiloHtml hh = new HiloHtml(pg, BuscarOponenteActivity.this, handler, url, params, 18);
        hh.start();
    }

    /**
     * Launches TableroActivity for id_partida. The extras use keys prefixed
     * "org.drademex.briscados.tablero.", and the receiver must read them under those exact keys
     * and types.
     */
    public void openTablero(String id_partida) {
        Intent intent = new Intent(this, TableroActivity.class);
        intent.putExtra("org.drademex.briscados.tablero.id_partida", id_partida);
        // turno, jugada and both puntos values are int literals, so they travel as int extras
        // (turno 0, jugada 1, scores 0 and 0) and must be read back as ints.
        intent.putExtra("org.drademex.briscados.tablero.turno", 0);
        intent.putExtra("org.drademex.briscados.tablero.jugada", 1);
        // Two fixed strings are passed unchanged as the vertical and horizontal extras.
        intent.putExtra("org.drademex.briscados.tablero.vertical", "LLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLL");
        intent.putExtra("org.drademex.briscados.tablero.horizontal", "LLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLL");
        intent.putExtra("org.drademex.briscados.tablero.puntos_usu", 0);
        intent.putExtra("org.drademex.briscados.tablero.puntos_opo", 0);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume: the shared static field holds this activity while it is resumed
        // and is cleared here.
        GCMIntentService.other_activity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        GCMIntentService.other_activity = this;
    }

}
