/*
 * Runs the game board. onCreate builds a full-screen window, puts a TableroView into the gamePanel
 * layout, may request a banner ad, and binds the message badge to the board. onActivityResult uses
 * the result of each child activity to either reload the board through recibeJugada or stop the
 * board's threads and close. While resumed, the instance is stored in
 * GCMIntentService.tablero_activity, and onDestroy clears that field before stopping the threads.
 * onBackPressed uses the game state held by TableroView to choose between refreshing,
 * pierdeCambios, deseaRobar and leaving.
 */
package org.drademex.briscados2.tablero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.listview.BadgeView;
import org.drademex.briscados2.util.manager.AdManager;

public class TableroActivity extends Activity {

    public static final String VERTICAL = "org.drademex.briscados.tablero.vertical";
    public static final String HORIZONTAL = "org.drademex.briscados.tablero.horizontal";
    public static final String TURNO = "org.drademex.briscados.tablero.turno";
    public static final String JUGADA = "org.drademex.briscados.tablero.jugada";
    public static final String PUNTOS_USU = "org.drademex.briscados.tablero.puntos_usu";
    public static final String PUNTOS_OPO = "org.drademex.briscados.tablero.puntos_opo";
    public static final String ID_PARTIDA = "org.drademex.briscados.tablero.id_partida";
    public static final String BILLING_COMP = "org.drademex.briscados.tablero.billing_comp";
    public static final String NOREADMSJ = "org.drademex.briscados.tablero.noreadmsj";

    /**
     * These are result codes for onActivityResult, but NOEXIT and REFRESCAPARTIDA have no branch
     * there, so a result with either one leaves the board as it is.
     */
    public static final int REFRESCAEXIT = 3;
    public static final int NOEXIT = 2;
    public static final int EXIT = 1;
    public static final int SENDEXIT = 4;
    public static final int REFRESCAPARTIDA = 5;

    protected InterstitialAd interstitial;

    private TableroView tableroview;
    public BadgeView badge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView, because Android rejects feature
        // requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.tablero);
        LinearLayout gameLayout = (LinearLayout) findViewById(R.id.gamePanel);
        tableroview = new TableroView(this);

        // The NullPointerException catch covers a null parameter map, so probPubli keeps its
        // default of 1 instead of onCreate crashing.
        int probPubli = 1;
        HashMap<String, String> paramServer = GlobalBean.getParamServer();
        try {
            probPubli = StringUtil.parseInt(paramServer.get("PROB_PUBLI_TABLERO"));
        } catch (NullPointerException ne) {
        }

        // A banner is requested only when StringUtil.getAlea returns 1 for the PROB_PUBLI_TABLERO
        // value.
        if (StringUtil.getAlea(probPubli) == 1) {
            AdManager ad = new AdManager(this, "ADMOB");
            ad.showAdsIfPossible();
        }

        gameLayout.addView(tableroview);
        badge = new BadgeView(this, tableroview);
    }

    @Override
    //es llamada cuando se recibe un resultado de otra actividad
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GlobalBean.d("onActivityResult and resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Branch order: SENDEXIT has no effect. EXIT may show an interstitial and then closes.
        // REFRESCAEXIT and RESULT_OK both reload through recibeJugada. Code 10 closes without an
        // ad. Any other code has no effect.
        if (resultCode == SENDEXIT) {
            //no hago nada
        } else if (resultCode == EXIT) {
            // Mostramos el Interstitial de movimiento

            int probPubli = 1;
            HashMap<String, String> paramServer = GlobalBean.getParamServer();
            try {
                probPubli = StringUtil.parseInt(paramServer.get("PROB_PUBLI_MOV"));
            } catch (Exception ne) {

            }

            if (StringUtil.getAlea(probPubli) == 1){

                // Interstitials are built only when the user's billing isPubli is true. A user
                // with the flag false never gets one, even when the draw returns 1.
                if (GlobalBean.getUsuario().getBilling().isPubli()) {

                    interstitial = new InterstitialAd(this);
                    interstitial.setAdUnitId(GlobalBean.getAdMobIDInter());

                    // Create ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // loadAd works asynchronously, so the ad is shown from onAdLoaded once it
                    // arrives. A load failure is only logged.
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.d("MY_TEST_LOG", "Did Receive Ad");
                            interstitial.show();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorcode) {
                            Log.d("MY_TEST_LOG", "failed to receive ad (" + errorcode + ")");
                        }
                    });

                    interstitial.loadAd(adRequest);
                }
            }

            // Each of the three threads may be null, so each is checked before setRunning(false)
            // is called.
            if (tableroview.timethread != null) {
                tableroview.timethread.setRunning(false);
            }
            if (tableroview.waitingthread != null) {
                tableroview.waitingthread.setRunning(false);
            }
            if (tableroview.getPartida().thread != null) {
                tableroview.getPartida().thread.setRunning(false);
            }
            this.finish();
        } else if (resultCode == REFRESCAEXIT) {
            tableroview.recibeJugada();
        } else if (resultCode == RESULT_OK) {
            tableroview.recibeJugada();
        } else if (resultCode == 10){
            if (tableroview.timethread != null) {
                tableroview.timethread.setRunning(false);
            }
            if (tableroview.waitingthread != null) {
                tableroview.waitingthread.setRunning(false);
            }
            if (tableroview.getPartida().thread != null) {
                tableroview.getPartida().thread.setRunning(false);
            }
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        GlobalBean.d("Tablero Destroying...");
        // The static reference is cleared here. onResume sets it again for whichever board
        // instance is resumed next.
        GCMIntentService.tablero_activity = null;
        // Five threads are stopped here, including the blinking threads of the game and the board,
        // which the exit branches don't touch.
        if (tableroview.timethread != null) {
            tableroview.timethread.setRunning(false);
        }
        if (tableroview.getPartida().thread != null) {
            tableroview.getPartida().thread.setRunning(false);
        }
        if (tableroview.getPartida().parpadeaThread != null) {
            tableroview.getPartida().parpadeaThread.setRunning(false);
        }
        if (tableroview.parpadeaBolitaThread != null) {
            tableroview.parpadeaBolitaThread.setRunning(false);
        }
        if (tableroview.waitingthread != null) {
            tableroview.waitingthread.setRunning(false);
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        GlobalBean.d("Tablero Stopping...");
        super.onStop();
    }

    @Override
    protected void onPause() {
        GlobalBean.d("Tablero Pausing...");
        super.onPause();
    }

    @Override
    protected void onResume() {
        GlobalBean.d("Tablero Resuming...");
        super.onResume();
        GCMIntentService.tablero_activity = TableroActivity.this;

        // A null user leaves internLayout2 visible. Only a loaded user whose billing reports
        // isPubli false gets it hidden.
        if (GlobalBean.getUsuario() != null && !GlobalBean.getUsuario().getBilling().isPubli()) {
            LinearLayout layone = (LinearLayout) findViewById(R.id.internLayout2);
            layone.setVisibility(View.GONE);

        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    public TableroView getTableroview() {
        return tableroview;
    }

    //para sacar un circulo rojo con el numero de mensajes
    public void setBadgeText(int num) {
        // The "+n" text is set even when n is 0 or less. For example, num 3 shows "+3" with the
        // slide-in, while num 0 sets "+0" and hides the badge.
        badge.setText("+" + Integer.toString(num));
        badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
        badge.setBadgeMargin(tableroview.dim.escala(5), tableroview.dim.escala(164));
        // The badge slides horizontally from 70 pixels left of its place to its final position
        // over 1000 ms, with a bounce at the end.
        TranslateAnimation anim = new TranslateAnimation(-70, 0, 0, 0);
        anim.setInterpolator(new BounceInterpolator());
        anim.setDuration(1000);
        if (num <= 0) {
            badge.hide();
        } else {
            badge.show(anim);
        }
    }

    @Override
    public void onBackPressed() {
        // First case: the move time is under 300 and vez differs from the game's jugada. Back then
        // only refreshes, copies jugada into vez and stops the timers, so the board stays open.
        if (tableroview.getPartida().getTiempoMovimiento() < 300 && tableroview.vez != tableroview.getPartida().getJugada()) {
            tableroview.refrescaPartida();
            tableroview.vez = tableroview.getPartida().getJugada();
            if (tableroview.timethread != null) {
                tableroview.timethread.setRunning(false);
            }
            if (tableroview.waitingthread != null) {
                tableroview.waitingthread.setRunning(false);
            }
        } else if (tableroview.getPartida().isNecesitaRobar(0) && tableroview.getPartida().getTurno() == 0 && tableroview.getPartida().getMano() == 1) {
            // This needs player 0 to draw, turn 0 and mano 1. It is checked before the deseaRobar
            // case, so with mano 1, turn 0 and jugada equal to numjugadas, this case wins.
            tableroview.pierdeCambios();
        } else if (tableroview.getPartida().isNecesitaRobar(0) && (tableroview.getPartida().getMano() == 0 || tableroview.getPartida().getJugada() == tableroview.numjugadas)) {
            // This needs player 0 to draw and either mano 0 or jugada equal to numjugadas. The
            // player is asked through deseaRobar instead of leaving.
            tableroview.deseaRobar();
        } else {
            // No refresh or draw is pending, so the timer and waiting threads are stopped and the
            // board closes.
            if (tableroview.timethread != null) {
                tableroview.timethread.setRunning(false);
            }
            if (tableroview.waitingthread != null) {
                tableroview.waitingthread.setRunning(false);
            }
            this.finish();
        }
    }
}
