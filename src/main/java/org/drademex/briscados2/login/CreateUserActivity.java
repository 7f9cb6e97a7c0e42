/*
 * Collects a new player's name, surnames and email and checks them locally. If they pass, it sends
 * them with the device's Android ID as password to the create-user URL on a HiloHtml thread tagged
 * 5. validaUsuario returns an empty string for valid input or "-2|message" for the first failing
 * field, and onClick shows that message instead of sending. The handler's case 5 reads the reply
 * by its prefix: OK shows success and closes the screen, -1 shows a user error, and anything else
 * a server error, each with the raw reply appended.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.SoundManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

public class CreateUserActivity extends Activity implements View.OnClickListener {

    /**
     * Created on the main thread, so replies are handled there and may show messages and call
     * finish directly.
     */
    Handler handler = new Handler() {


        // Handler para obtener datos del servidor
        @Override
        public void handleMessage(Message men) {
            super.handleMessage(men);

            MensajeHilo mh = (MensajeHilo) men.obj;

            // Recuperamos mensajes
            MensajesManager msg = new MensajesManager(
                    CreateUserActivity.this);

            String res = mh.getHtml();

            // Mostramos en consola el resultado
            GlobalBean.d(res);

            switch (mh.getAccion()) {

                case 5: {

                    // Only the prefix is checked, so any text after OK is ignored; after -1 the
                    // full reply is shown as INFO.
                    if (res.startsWith("OK")) {

                        msg.showText(getString(R.string.text_user_ok),
                                1);

                        // Closing the screen on success returns the user to whatever launched it.
                        finish();

                    } else {

                        if (res.startsWith("-1")) {
                            msg.showText(getString(R.string.text_user_ko) + " INFO: " + res,
                                    1);
                        } else {
                            // Any reply that starts with neither OK nor -1, the empty string
                            // included, is treated as a server failure.
                            msg.showText(getString(R.string.text_server_ko) + " INFO: " + res,
                                    2);
                        }

                    }
                }
                break;
            }

        }

    };
    private SoundManager mSoundManager;
    /**
     * Built from the base context in onCreate and used for validation messages; the handler builds
     * its own from the activity.
     */
    MensajesManager msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createuser);

        // Sonidos
        mSoundManager = new SoundManager();
        mSoundManager.initSounds(getBaseContext());
        mSoundManager.addSound(SoundManager.PULSABOTONERA,
                R.raw.pulsabotonera);
        msg = new MensajesManager(
                getBaseContext());



        // Cargamos GlobalBean
        Typeface font = GlobalBean.getFont();

        // ************************************* //
        // Recuperamos todos los objetos visuales //
        // ************************************* //

        TextView txtNombre = (TextView) findViewById(R.id.user_name_label);
        TextView txtAp1 = (TextView) findViewById(R.id.user_subname1_label);
        TextView txtAp2 = (TextView) findViewById(R.id.user_subname2_label);
        TextView txtCorr = (TextView) findViewById(R.id.user_mail_label);

        TextView txtCabecera = (TextView) findViewById(R.id.cabeceralogin);

        TextView letraCrearUsuario = (TextView) findViewById(R.id.letracrearusuario);
        TextView txtBtCreate = (TextView) findViewById(R.id.txtbtcreate);

        // Asignamos Fonts

        txtNombre.setTypeface(font);
        txtAp1.setTypeface(font);
        txtAp2.setTypeface(font);
        txtCorr.setTypeface(font);

        txtCabecera.setTypeface(font);

        letraCrearUsuario.setTypeface(font);
        txtBtCreate.setTypeface(font);

        //Asignamos listener
        letraCrearUsuario.setOnClickListener(this);
        txtBtCreate.setOnClickListener(this);

    }

    /**
     * Checks fields in order and reports only the first failure. Name and first surname must be
     * non-empty, at most 15 characters and free of newlines and tabs. The second surname may be
     * empty and has no length limit. Email must be non-empty, at most 50 characters, free of
     * spaces, newlines and tabs, and pass StringUtil.validarMail. The application must be
     * non-empty and at most 50 characters. E.g. name "Ana" with an empty first surname returns
     * "-2|" plus the first-surname message.
     */
    private String validaUsuario(UsuarioBean usu) {
        String ret = "";

        if ("".equals(usu.getNombre())
                || usu.getNombre().length() > 15
                || usu.getNombre().contains("\n")
                || usu.getNombre().contains("\t")) {
            ret = "-2|" + getString(R.string.val_nombre);

        } else if ("".equals(usu.getApellido1())
                || usu.getApellido1().length() > 15
                || usu.getApellido1().contains("\n")
                || usu.getApellido1().contains("\t")) {
            ret = "-2|" + getString(R.string.val_ap1);

        } else if (
                usu.getApellido2().contains("\n")
                        || usu.getApellido2().contains("\t")) {
            ret = "-2|" + getString(R.string.val_ap2);

        } else if ("".equals(usu.getEmail())
                || usu.getEmail().length() > 50
                || usu.getEmail().contains(" ")
                || usu.getEmail().contains("\n")
                || usu.getEmail().contains("\t")
                || !StringUtil.validarMail(usu.getEmail())) {
            ret = "-2|" + getString(R.string.val_email);

        } else if ("".equals(usu.getAplicacion()) || usu.getAplicacion().length() > 50) {
            ret = "-2|" + getString(R.string.val_application);

        }

        return ret;
    }

    @Override
    public void onClick(View v) {

        // Hacemos sonar el botón
        GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);

        switch (v.getId()) {

            // Both ids fall through to the same submit path.
            case R.id.letracrearusuario:
            case R.id.txtbtcreate:

                // Montamos caja de objetos
                UsuarioBean usu = new UsuarioBean();

                EditText nombreButton = (EditText) findViewById(R.id.user_name_edit);
                EditText apellido1Button = (EditText) findViewById(R.id.user_subname1_edit);
                EditText apellido2Button = (EditText) findViewById(R.id.user_subname2_edit);
                EditText emailButton = (EditText) findViewById(R.id.user_mail_edit);

                usu.setNombre(nombreButton.getText().toString());
                usu.setApellido1(apellido1Button.getText().toString());
                usu.setApellido2(apellido2Button.getText().toString());
                usu.setEmail(emailButton.getText().toString());

                // The password is taken from the device's Android ID rather than from a form
                // field.
                usu.setPassword(ConfiguracionManager.getAndroidID(getContentResolver()));

                usu.setAplicacion(GlobalBean.getAplicacion());

                String res = validaUsuario(usu);

                // Empty means every check passed; only then is the dialog shown and the request
                // sent.
                if ("".equals(res)) {

                    // Mensaje de espera mientras se crea
                    ProgressDialog pg = ProgressDialog.show(this, "",
                            getString(R.string.text_creating_user));

                    // Si está correcto se sube
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

                    // The same field texts that were validated are read again and sent, together
                    // with the Android ID password and the application name.
                    params.add(new BasicNameValuePair("nombre",
                            nombreButton.getText().toString()));
                    params.add(new BasicNameValuePair("apellido1",
                            apellido1Button.getText().toString()));
                    params.add(new BasicNameValuePair("apellido2",
                            apellido2Button.getText().toString()));
                    params.add(new BasicNameValuePair("email",
                            emailButton.getText().toString()));
                    params.add(new BasicNameValuePair("password", usu.getPassword()));

                    params.add(new BasicNameValuePair("aplicacion", GlobalBean
                            .getAplicacion()));

                    String url = GlobalBean.getUriCreateUser();

                    // The dialog is handed to the thread along with the handler and tag 5, which
                    // must match the handler's case 5 for the reply to be processed.
                    HiloHtml hh = new HiloHtml(pg, this, handler, url, params,
                            5,true);

                    hh.start();

                } else if (res.startsWith("-2")) {
                    // split takes a regex, so the pipe is escaped; "-2|bad email" gives "bad
                    // email" at index 1.
                    String men = res.split("\\|")[1];

                    msg.showText(getString(R.string.text_user_val) + " INFO: "
                            + men, 2);

                } else {
                    // Reached for any non-empty result that does not start with -2.
                    msg.showText(
                            getString(R.string.text_server_ko) + " INFO: "
                                    + res, 2);
                }

                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GCMIntentService.other_activity points at this screen only between onResume and onPause.
        GCMIntentService.other_activity = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        GCMIntentService.other_activity = this;
    }


}
