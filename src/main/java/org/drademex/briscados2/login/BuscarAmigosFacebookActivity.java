/*
 * Shows a list of friends that arrives as ready-made maps in a MensajeHilo tagged with action 21.
 * onCreate only sets the layout and the header font, then shows a progress bar. When the action-21
 * message reaches the Handler, its list is sorted and wrapped in a BuscarAmigosAdapter that also
 * takes row clicks, and the bar is hidden. buscar posts a name search tagged 18 through HiloHtml,
 * and the lifecycle callbacks keep GCMIntentService.other_activity pointing here only while the
 * activity is resumed.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.UsuariosComparator;
import org.drademex.briscados2.util.listview.BuscarAmigosAdapter;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class BuscarAmigosFacebookActivity extends Activity implements View.OnClickListener {
    ListView lista_buscaramigos;
    ProgressBar progressbar;
    MensajesManager msg = new MensajesManager(this);

    /**
     * Runs on the thread that created the activity, so updating views here is allowed. Unlike the
     * other search screens, it reads the parsed list straight from mh.getLista() instead of
     * splitting an HTML body.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message men) {
            super.handleMessage(men);

            MensajeHilo mh = (MensajeHilo) men.obj;

            new MensajesManager(BuscarAmigosFacebookActivity.this);
            switch (mh.getAccion()) {

                case 21:

                    ArrayList<HashMap<String, String>> usuarios = mh.getLista();

                    Dimension dim = new Dimension(0, 0, getResources());

                    // Uses the no-argument comparator, unlike the keyed one in the name searches;
                    // Collections.sort reorders the message's own list in place before the adapter
                    // receives it.
                    Collections.sort(usuarios, new UsuariosComparator());
                    BuscarAmigosAdapter adapterT = new BuscarAmigosAdapter(BuscarAmigosFacebookActivity.this, usuarios, dim);

                    lista_buscaramigos.setAdapter(adapterT);
                    lista_buscaramigos.setOnItemClickListener(adapterT);
                    // INVISIBLE hides the bar but keeps its space in the layout; the bar stays
                    // visible from onCreate until this message arrives.
                    progressbar.setVisibility(View.INVISIBLE);
                    lista_buscaramigos.setDivider(null);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buscarusuariosporfacebook);

        Typeface font = GlobalBean.getFont();
        TextView txtCabBuscarAmigos = (TextView) findViewById(R.id.cabeceraamigosfacebook);
        lista_buscaramigos = (ListView) findViewById(R.id.lista_buscaramigos);
        txtCabBuscarAmigos.setTypeface(font);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.VISIBLE);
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
     * Sends the typed text and the current user's id as form pairs to the nick-or-email search URL
     * on a HiloHtml thread, tagging the request with action 18.
     */
    private void buscar() {
        new MensajesManager(this);
        EditText user = (EditText) findViewById(R.id.buscar_nameonick_edit);
        String nombre = user.getText().toString();
        ProgressDialog pg = ProgressDialog.show(BuscarAmigosFacebookActivity.this, "", getString(R.string.buscando_usuarios));
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("nombre", nombre));
        params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
        String url = GlobalBean.getUriBuscarUsuByNickOrEmail();
        GlobalBean.d("Buscar en " + url);
        HiloHtml hh = new HiloHtml(pg, BuscarAmigosFacebookActivity.this, handler, url, params, 18);
        hh.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set to null on pause, so the static field does not keep pointing at a paused activity.
        GCMIntentService.other_activity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        GCMIntentService.other_activity = this;
    }

}
