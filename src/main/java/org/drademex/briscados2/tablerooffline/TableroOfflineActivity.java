/*
 * Runs an offline board game screen. onCreate reads the mode from the launching intent, resets
 * both scores and the round count, and adds a new TableroOfflineView to the gamePanel layout. A
 * chance taken from server parameters decides whether banner ads appear at start and whether an
 * interstitial is requested each time a result comes back here. onActivityResult then acts on the
 * result code: 0 resets and starts a new board, 2 continues (moving to the next round in modes
 * above 2), 3 changes nothing and 1 finishes. The view reads and writes scores and rounds through
 * the public getters and setters, and the Back key makes the player surrender.
 */
package org.drademex.briscados2.tablerooffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Random;

import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.AdManager;

/**
 * Muestra el tablero
 * 
 * */
public class TableroOfflineActivity extends Activity {

    // ******************************************************************************
    // CONSTANTES
    // ******************************************************************************

    public static final int DIFFICULTY_EASY = 0;
    /**
     * These numbers match the ID_PARTIDA values 0 to 2 that the offline list passes as
     * KEY_DIFFICULTY.
     */
    public static final int DIFFICULTY_MEDIUM = 1;
    public static final int DIFFICULTY_HARD = 2;

    /**
     * Intent extra keys; KEY_MODE is read in onCreate, while KEY_DIFFICULTY, KEY_MODE and
     * KEY_ASISTIR are filled by PartidasOfflineAdapter.
     */
    public static final String KEY_DIFFICULTY = "org.drademex.briscados2.difficulty";
    public static final String KEY_MODE = "org.drademex.briscados2.mode";
    public static final String KEY_ASISTIR = "oorg.drademex.briscados2.asistir";    
    public static final String KEY_PUNTUA = "org.drademex.briscados2.puntua";    
    
    public static final String PUNTOS_TOT_0 = "org.drademex.briscados2.puntos_tot_0";
    public static final String PUNTOS_TOT_1 = "org.drademex.briscados2.puntos_tot_1";

    public static final String RONDA = "org.drademex.briscados2.ronda";
    public static final String RONDAS = "org.drademex.briscados2.rondas";
    
    public static final String GANADOR_PARTIDA = "org.drademex.briscados2.ganador_partida";
    public static final String PUNTOS_GANADOR  = "org.drademex.briscados2.puntos_ganador";    
    public static final String PUNTOS_PERDEDOR = "org.drademex.briscados2.puntos_perdedor";   
    
    public static final String DIEZ_ULTIMAS    = "org.drademex.briscados2.diez_ultimas";    

    // Modo de resultado para la vuelta a esta actividad    
    protected static final int EXIT = 1;
    /**
     * Result codes checked in onActivityResult: EXIT finishes this screen and NOEXIT leaves the
     * game as it is; codes 0 and 2 are checked as literals.
     */
    public static final int NOEXIT = 3;
    protected static final int DIFFICULTY_CONTINUE = -1;

    // ******************************************************************************
    // ATRIBUTOS
    // ******************************************************************************
	
    private int ronda; 
    /**
     * Total rounds for this match, set from mode in inicializaPartida; ronda is the current round
     * and starts at 1.
     */
    private int rondas; 
    /**
     * One score per player, index 0 and 1, created again by every call to inicializaPartida.
     */
    private int[] puntos;

    // Vista donde pinto el tablero   
	private TableroOfflineView tableroview;

	/**
	 * From the launching intent, 0 when absent; it decides the round count and whether a continue
	 * result advances the round.
	 */
	private int mode;
    private Button boton_cantar;

	
	// ******************************************************************************
	// SOBREESCRITOS
	// ******************************************************************************
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    // Window features must be requested before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.tablero);
    
	    // Read before inicializaPartida, because the round count depends on it.
	    mode = getIntent().getIntExtra(KEY_MODE, 0);
	    
	    inicializaPartida();

	    LinearLayout gamePanel = (LinearLayout) findViewById(R.id.gamePanel);	            
    
        // Preparo la vista del tablero
        Random r = new Random();
        // The second argument is a random 0 or 1 on the first board; boards rebuilt in
        // onActivityResult always get 0.
        tableroview = new TableroOfflineView(this, r.nextInt(2));
        
                
		// Preparamos el banner y el interstitial
		int aleaPubliTablero = 1;
		// With no parameter map, h.get throws a NullPointerException, which is caught below and
		// leaves the value at 1; only that exception type is caught here.
		HashMap<String, String> h = GlobalBean.getParamServer();
		try {
			aleaPubliTablero = StringUtil.parseInt(h.get("PROB_PUBLI_TABLERO"));	
		} catch (NullPointerException ne) {
			aleaPubliTablero = 1;  
		}
		
        // Banner ads are set up only when StringUtil.getAlea returns 1 for the PROB_PUBLI_TABLERO
        // value.
        if (StringUtil.getAlea(aleaPubliTablero) == 1) {	            
        	// Mostramos los anuncios, si es posible
			AdManager manager = new AdManager(TableroOfflineActivity.this, "ADMOB");
			manager.showAdsIfPossible();
		}
		
        // Cargamos la vista del tablero
        gamePanel.addView(tableroview);

        GlobalBean.d("View added");
    }
  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalBean.d("onActivityResult and resultCode = " + resultCode);

		// The interstitial check below runs for every result code, EXIT included, before the code
		// is handled.
		super.onActivityResult(requestCode, resultCode, data);

		// Mostramos el interstitial, si procede
		int aleaPubliMov = 1;
		HashMap<String, String> h = GlobalBean.getParamServer();
		try {
			// Any exception here, such as a missing parameter map, falls back to 1.
			aleaPubliMov = StringUtil.parseInt(h.get("PROB_PUBLI_MOV"));	
		} catch (Exception e) {
			aleaPubliMov = 1;  
		}	
	    // Interstitials are only requested for users whose billing still shows ads (none when no
	    // user is set, as in onResume). The ad is shown as soon as it loads.
	    if (StringUtil.getAlea(aleaPubliMov) == 1 && GlobalBean.getUsuario() != null && GlobalBean.getUsuario().getBilling().isPubli()) {
			// Create the interstitial.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(GlobalBean.getAdMobIDInter());
			
			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			
		    // The ad is shown as soon as it loads; a failure is only logged.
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
	    
		// New game: scores and round are reset and a fresh board replaces the old one;
		// removeAllViews keeps the old board from staying in the panel.
		if (resultCode == 0) {
			GlobalBean.d("RESULT_NEW_GAME");
			inicializaPartida();
			
	        tableroview = new TableroOfflineView(this, 0);

		    LinearLayout gamePanel = (LinearLayout) findViewById(R.id.gamePanel);
			
	        gamePanel.removeAllViews();
			gamePanel.addView(tableroview);
		} else if (resultCode == 2) {
			GlobalBean.d("RESULT_CONTINUE");
			// Scores are kept because inicializaPartida is not called; e.g. mode 5 has 5 rounds,
			// and each continue moves ronda from 1 to 2 and so on.
			if (mode > 2) {
				// si el mode es multiresult, incrementamos la ronda
				plusRonda();
			} 
			tableroview = new TableroOfflineView(this, 0);

		    LinearLayout gamePanel = (LinearLayout) findViewById(R.id.gamePanel);

	        gamePanel.removeAllViews();
			gamePanel.addView(tableroview);
		} else if (resultCode == NOEXIT) {	
		} else if (resultCode == EXIT) {
			GlobalBean.d("FINISH");
			finish();
		} 
	} 


    /** Called when the activity is closed. */
    @Override
    protected void onDestroy() {
    	GlobalBean.d("Game Destroying...");
    	// Tells the board's blink thread to stop running, if the game started one, before the
    	// activity goes away.
    	if (tableroview.partida.parpadeaThread != null ) tableroview.partida.parpadeaThread.setRunning(false);
    	
        super.onDestroy();
    }
    
    @Override
    protected void onStop() {
        GlobalBean.d("Game Stopping...");
        super.onStop();
    }

    @Override
    protected void onPause() {
        GlobalBean.d("Game Pausing...");
        super.onPause();
    }

    @Override
    protected void onResume() {
        GlobalBean.d("Game Resuming...");
        super.onResume();
        // Runs on every resume and hides the ad container for a logged-in user whose billing shows
        // no ads.
        if (GlobalBean.getUsuario() != null && !GlobalBean.getUsuario().getBilling().isPubli()) ((LinearLayout) findViewById(R.id.internLayout2)).setVisibility(View.GONE);	        	        
    }

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res; // result to return

		switch (keyCode) { 
			// Back makes the player surrender, and returning true consumes the key, so the default
			// Back handling does not run.
			case KeyEvent.KEYCODE_BACK: {
								
				// Nos rendimos
			    tableroview.rendirse();

			    res = true;
			    break;
			}
			default:
			        res = super.onKeyDown(keyCode, event);
		} 

		return res;
	}       
	   
    // ******************************************************************************
    // MÉTODOS 
    // ******************************************************************************
    
    /**
     * Número de la ronda que se está jugando
     */
    public int getRonda() {
		return ronda;
	}

    public void plusRonda() {
		ronda++;
	}

	/**
     * Puntos del jugador indicado (0 o 1)
     */
    public int getPuntos(int jugador) {
		// jugador must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
		return puntos[jugador];
	}

    public void setPuntos(int jugador, int puntos) {
		this.puntos[jugador] = puntos;
	}

    /**
     * Número de rondas que se juegan 
     */
    public int getRondas() {
		return rondas;
	}

	

    // ******************************************************************************
    // PRIVADOS
    // ******************************************************************************
    
	/**
	 * Inicializa los puntos de los 2 jugadores, las rondas según el modo y la ronda actual
	 */
	private void inicializaPartida() {
		puntos = new int[2];
        puntos[0] = 0;
		puntos[1] = 0;

		// Mode below 5 gives 1 round, 5 or 6 gives 5, 7 or 8 gives 10; a mode above 8 keeps the
		// previous rondas value, which is 0 on the first call.
		if (mode < 5) {
			rondas = 1;
		} else if (mode == 5 || mode == 6) {
			rondas = 5;
		} else if (mode == 7 || mode == 8) {
			rondas = 10;
		}

        // Always restart from round 1, also when a new game is chosen in onActivityResult.
        ronda = 1;
	}           	

	// ******************************************************************************
	// VARIABLES ADMOB
	// ******************************************************************************
	
	// Interstitial ad that may be shown when returning to this activity
	protected InterstitialAd interstitial;	
	
	// Advertisement banner view
	private AdView adView;
}
