/*
 * Loads the current user's recent opponents as soon as the screen is created, and a pull on the
 * scroll view reloads them. Both loads start a HiloHtml request tagged 24 with only the user's id
 * and no progress dialog; an inline progress bar shows instead. The Handler splits the reply into
 * user maps and adds a single placeholder row when none are found. It then shows the rows unsorted
 * through a BuscarUsuariosRecientesAdapter that also takes row clicks. The activity is published
 * in GCMIntentService.other_activity only while resumed.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import org.drademex.briscados2.util.listview.BuscarUsuariosRecientesAdapter;
import org.drademex.briscados2.util.listview.Utility;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class BuscarOponenteRecientesActivity extends Activity implements View.OnClickListener {
    ListView lista_buscaroponentes;
    PullToRefreshScrollView mPullRefreshScrollView;
    ScrollView mScrollView;
    ProgressBar progressbar;

    /**
     * Handles only action 24. It runs on the UI thread after onCreate has returned, which is why
     * it can use mPullRefreshScrollView even though the first request starts before that field is
     * assigned.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message men) {
            super.handleMessage(men);

            MensajeHilo mh = (MensajeHilo) men.obj;
            new ConfiguracionManager(BuscarOponenteRecientesActivity.this);
            new MensajesManager(BuscarOponenteRecientesActivity.this);
            String ver = mh.getHtml();
            switch (mh.getAccion()) {

                case 24:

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
                    // Same 13 pipe-separated keys as the name searches, from "id" to "ID_PERFIL",
                    // handed to ParametrosManager with each record.
                    String filtroAplicado = id + "|" + nombre + "|" + apellido1
                            + "|" + apellido2 + "|" + email + "|" + pais
                            + "|" + comautonomia + "|" + ciudad + "|" + pueblo
                            + "|" + aplicacion + "|" + puntos + "|"
                            + id_facebook + "|" + perfil;

                    Dimension dim = new Dimension(0, 0, getResources());

                    ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();
                    // Records are split on "<br/>"; Java drops trailing empty pieces, so a reply
                    // of "a<br/>" yields the single fragment "a".
                    final String[] arrRes = ver.split("<br/>");
                    for (int i = 0; i < arrRes.length; i++) {
                        GlobalBean.d(arrRes[i]);
                        ParametrosManager par = new ParametrosManager(filtroAplicado,
                                arrRes[i]);
                        if (!par.getDato().isEmpty()) {
                            usuarios.add(par.getDato());
                        }
                    }

                    // Placeholder row shown when there are no recent opponents
                    if (usuarios.size() == 0) {
                        // The placeholder holds just the id and nombre keys, so reading any other
                        // key from it with get returns null. Example: zero parsed users gives a
                        // list of one row named with R.string.buscando_nohay.
                        HashMap<String, String> usu = new HashMap<String, String>();
                        usu.put("id", "EMPTY");
                        usu.put("nombre", getString(R.string.buscando_nohay));
                        usuarios.add(usu);
                    }

                    // There is no sort step here, so rows keep the order they had in the reply.
                    BuscarUsuariosRecientesAdapter adapterT = new BuscarUsuariosRecientesAdapter(
                            BuscarOponenteRecientesActivity.this, usuarios, dim);

                    lista_buscaroponentes.setAdapter(adapterT);
                    lista_buscaroponentes.setOnItemClickListener(adapterT);
                    lista_buscaroponentes.setDivider(null);
                    Utility.setListViewHeightBasedOnChildren(lista_buscaroponentes);
                    // GONE removes the bar from the layout; after a pull refresh it is already
                    // gone, and onRefreshComplete ends the pull indicator.
                    progressbar.setVisibility(View.GONE);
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
        setContentView(R.layout.usuariosrecientes);

        Typeface font = GlobalBean.getFont();
        TextView txtCabBuscarOponente = (TextView) findViewById(R.id.cabecerausuariosrecientes);
        lista_buscaroponentes = (ListView) findViewById(R.id.lista_usuariosrecientes);
        txtCabBuscarOponente.setTypeface(font);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.VISIBLE);

        // The first load starts here, before the refresh view is looked up. Null is passed where
        // the other screens pass a ProgressDialog, and the inline bar shown above marks the wait.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
        String url = GlobalBean.getUriBuscarUsuReciente();
        GlobalBean.d("Buscar en " + url);
        HiloHtml hh = new HiloHtml(null, BuscarOponenteRecientesActivity.this, handler, url, params, 24);
        hh.start();


        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {

                        // Builds fresh params on each pull, re-reading the user id, and sends the
                        // same action-24 request as the initial load.
                        String url = GlobalBean.getUriBuscarUsuReciente();
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
                        HiloHtml hh = new HiloHtml(null, BuscarOponenteRecientesActivity.this, handler, url, params, 24);
                        hh.start();
                    }
                });
        mScrollView = mPullRefreshScrollView.getRefreshableView();
    }

    /**
     * No view ids are handled; every click falls to default and does nothing.
     */
    @Override
    public void onClick(View v) {
        int idview = v.getId();
        switch (idview) {
            default:
                break;

        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Clears the static reference set in onResume, so it only points here while the activity
        // is resumed.
        GCMIntentService.other_activity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        GCMIntentService.other_activity = this;
    }

}
