/*
 * Runs the offline card game board: it reads the intent extras and the running totals from the
 * hosting TableroOfflineActivity, builds a PartidaOffline, deals three cards to each side, and
 * starts one task that loads the player's avatar and another that registers the game with the
 * server. onTouchEvent turns touches into game actions on PartidaOffline: the draw and surrender
 * buttons while a draw is pending, and otherwise dragging player 0's cards to the centre or to the
 * exchange zone, plus surrender and conquest. onDraw repaints the whole board and then the header
 * from the partida and dim state after each invalidate. Game end and surrender go through
 * openTransparentActivity, which fills the shared ParametrosActivityBean with text and click
 * listeners before starting TransparentActivity. puntuaTask posts the result to the server and
 * adds the score change to the user's offline points.
 */
package org.drademex.briscados2.tablerooffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.tablero.TransparentActivity;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ImageUtil;
import org.drademex.briscados2.util.ParametrosActivityBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.SoundManager;
import org.apache.http.message.BasicNameValuePair;

public class TableroOfflineView extends View implements SurfaceHolder.Callback {
	
	/**Gestor de mensajes*/
	public MensajesManager mm;
	
	/**DrawTurno*/
	boolean drawTurno;
	
	/**ConfiguracionManager*/
	ConfiguracionManager cm;
	
	/**Código de petición para startActivityForResult*/
	int requestCode;
	
	/**El usuario*/
	UsuarioBean usu;
	
	/**El oponente*/
	UsuarioBean opo;
	
	/**Foto facebook del oponente*/
	Bitmap facebookImage_oponent;
	
	/**Dimensiones de la pantalla*/
	public Dimension dim;
	
	/**Estado de la partida*/
	public PartidaOffline partida;
	
	/**Dificultad escogida*/
	private int difficulty;
    
	/**Modo de juego escogido*/
	private int mode;
	
	/**Si el humano es el que vemos*/
	private boolean humanoVisible;
	
	/**Si el android es el que vemos*/
	private boolean androidVisible;
	
	/**Si vemos la vida*/
	private boolean vidaVisible;
	
	/**Turno para quien es*/
	private int turno;
	
	/**Sonido*/
	private SoundManager soundManager;
	
	/**Contexto*/
	Context cont;
	
	/**Puntuación*/
    String asistir;
    /**
     * Running totals per player, read from the hosting activity. Index 0 is the local player,
     * whose hand row cartas_mesa[0] is the one touches can move. finalPartida re-reads them before
     * adding a finished game's points.
     */
    private int[] puntos;
    /**
     * Current round and round count, both copied from the activity here and again in finalPartida.
     */
    private int ronda;
    private int rondas;
    /**
     * Starts true, but the constructor overwrites it from the intent extra; both server tasks send
     * it as the PUNTUA parameter.
     */
    boolean puntua = true;
    
	/**Constructor: recibe el contexto y el turno inicial*/
	public TableroOfflineView(Context context, int turnoInicial) {
		// The context is cast both to Activity and to TableroOfflineActivity, so this view must be
		// created by a TableroOfflineActivity; any other host throws ClassCastException here.
		super(context);
        setBackgroundColor(getResources().getColor(R.color.background_tablero));		
        setFocusable(true);
        cont = context;
        soundManager = GlobalBean.getSoundManager();
        // Missing extras fall back to difficulty 1 and mode 0. The difficulty later picks the
        // header label (0, 1, 2) and the score change of (difficulty+1)*10.
        difficulty = ((Activity) getContext()).getIntent().getIntExtra("org.drademex.briscados2.difficulty", 1);
        mode = ((Activity) getContext()).getIntent().getIntExtra("org.drademex.briscados2.mode", 0);
        asistir = ((Activity) getContext()).getIntent().getStringExtra("oorg.drademex.briscados2.asistir");
        puntua = ((Activity) getContext()).getIntent().getBooleanExtra("org.drademex.briscados2.puntua", true);
        puntos = new int[2];
        // The running totals are read before the game is built so that the view starts in step
        // with the activity.
        puntos[0] = ((TableroOfflineActivity)getContext()).getPuntos(0);
        puntos[1] = ((TableroOfflineActivity)getContext()).getPuntos(1);
        ronda = ((TableroOfflineActivity)getContext()).getRonda();
        rondas = ((TableroOfflineActivity)getContext()).getRondas();
        humanoVisible = true;
        androidVisible = true;
        vidaVisible = true;
        turno = turnoInicial;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // dim is the shared Dimension from GlobalBean, not a fresh one, so avatar and flag bitmaps
        // set on it here or in cargaImagenTask are visible to other code that reads
        // GlobalBean.getDim().
        dim = GlobalBean.getDim();
        // antes del reparto: el aviso de mano negra lo usa
		mm = new MensajesManager(this.getContext());
        // The game receives this view. The board rectangles must be set on it before dealing, and
        // the deck must be shuffled before either player is dealt three cards.
        partida = new PartidaOffline(getResources(), this, difficulty, asistir);
        partida.setRec(dim.rect_0, dim.rect_1);
        GlobalBean.d("MainGamePanel Barajando..........");
        partida.enbaraja();
        partida.reparte(0 ,3);
        partida.reparte(1 ,3);		
        
        /**Comprobamos la mano negra de ambos jugadores tras el reparto*/
        // el movil antes: la comprobacion del humano, la ultima, deja su boton 0 (el movil mira la suya al mover)
        partida.compruebaManoNegra(1);
        partida.compruebaManoNegra(0);
        
        // The value returned by getTurno is not stored. drawTurno turns on the green turn marker
        // in drawCabecera.
        partida.mueveJugador();
        partida.getTurno();
        drawTurno = true;
        cm = new ConfiguracionManager(context);
        usu = GlobalBean.getUsuario();
        opo = GlobalBean.getOponente();
        // sin partida online antes no hay oponente: el movil va sin bandera
        if (opo == null) GlobalBean.setOponente(opo = new UsuarioBean());
        facebookImage_oponent =  ImageUtil.getRoundedCornerBitmap(dim.getRes().getDrawable(R.drawable.oponente), 8, true);
		// The profile id is used unless it is empty, a single space, or "0"; in those cases the
		// Facebook id is used. Either value becomes param[0] of cargaImagenTask.
		String idF = GlobalBean.getUsuario().getIdPerfil();
		if (!"".equals(idF) && (!" ".equals(idF)) && (!"0".equals(idF))) {
		} else {
			idF = GlobalBean.getUsuario().getIdFacebook();
		}
        cargaImagenTask task = new cargaImagenTask();
        // The third argument "me" makes cargaImagenTask store the result in dim.facebookImage_me
        // rather than in this view's opponent bitmap.
        task.execute(new String[] { idF , dim.getImageSize() , "me" });
		// Button 3 starts disabled and button 2, the surrender button handled in onTouchEvent,
		// starts enabled.
		partida.botones[3].setEnable(false);
		partida.botones[2].setEnable(true);
        setFocusable(true); // necesario para que obtenga los eventos
        GlobalBean.d("MainGamePanel create: turno=" + Integer.toString(turno) + " Difucltad="+Integer.toString(difficulty)+" Modo: "+Integer.toString(mode));
        
        // The flags are computed before the first onDraw, because drawCabecera paints dim.flag_me
        // and dim.flag_oponent on every frame.
        dim.calculaBanderas();
        // The array passed holds one null element, which doInBackground ignores. The server's
        // reply supplies the game uuid that puntuaTask later sends as PARTIDA.
        CreaPuntuaTask ptask = new CreaPuntuaTask();
		ptask.execute(new Integer[1]);
		
	}
	
	    /**
	     * Only passes the event to the superclass; the method adds no behaviour of its own.
	     */
	    public void onWindowFocusChanged(boolean hasFocus) {
	        super.onWindowFocusChanged(hasFocus);
	    }

		/**
		 * These SurfaceHolder callbacks do nothing beyond logging; the board is drawn through
		 * View.onDraw, not through a surface.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			GlobalBean.d("Surface is being created");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			GlobalBean.d("Surface is being destroyed");
		}		
	
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Handles touches in three modes. While a draw is pending, only the draw and surrender
			// buttons react. Otherwise, when it is player 0's turn or the machine is not moving,
			// cards and buttons react. In any other state the event is swallowed.
			boolean touched = false;
			if (partida.isNecesitaRobar()) {
				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& (partida.botones[4].handleActionDown(
								(int) event.getX(), (int) event.getY()))) {						
					// These steps match robaAutoTask.onPostExecute, so a manual and an automatic
					// draw leave the game in the same state: clear the pending flag, draw, advance
					// the turn, check mano negra when player 0 is mano, then disable the draw
					// button.
					partida.setNecesitaRobar(false);
					partida.roba();			
					partida.siguienteTurno();
					if (partida.getMano()==0) {
						partida.compruebaManoNegra(0);
					}
					partida.botones[4].setEnable(false);
				} else if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& (partida.botones[2].handleActionDown(
								(int) event.getX(), (int) event.getY())) ) {				
					soundManager.playSound(SoundManager.PULSABOTONERA);
					rendirse();
				}
			
			} else if ((partida.getTurno() == 0) || (!partida.isMueveAndroid())) {
				int i = 0;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// Only the local player's three cards are tested, and only while it is their
					// turn. The first card whose handleActionDown returns true stops the loop and
					// keeps i as its index.
					for (i = 0; i < 3 && (partida.getTurno() == 0); i++) {
						touched = partida.cartas_mesa[0][i]
								.handleActionDown((int) event.getX(),
										(int) event.getY());
						if (touched) {
							GlobalBean
									.d("onTouchEvent: tocada la carta: " + Integer.toString(i));
							break;
						}
					}
				
					// If no card was hit, buttons 0 to 3 are tested, and the first hit stops the
					// loop. Only button 2 (surrender) and button 0 (conquista, only if enabled)
					// act. Button 4 is reached only through the pending-draw branch above.
					if (touched)
						;
					else {
						for (i = 0; i < 4; i++) {
							if (partida.botones[i].handleActionDown(
									(int) event.getX(), (int) event.getY())) {
								switch (i) {
								case 2:
									soundManager.playSound(SoundManager.PULSABOTONERA);
									rendirse();
									break;
				
								case 0:
									if (partida.botones[0].isEnable()) {
										soundManager.playSound(SoundManager.PULSABOTONERA);
										partida.conquista(0);
									}
									break;
								}
								GlobalBean
										.d("onTouchEvent: tocada el boton: " + Integer.toString(i));
								break;
							}
						}
					}
				}
					
				// While the finger moves, every card of player 0 that is touched and not free
				// follows it. The card is raised by the pluscarta dimension so it shows above the
				// finger: with a touch at y=800 and pluscarta=40px, the card sits at y=760.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					for (i = 0; i < 3; i++) {
						if (partida.cartas_mesa[0][i].isTouched()
								&& (!partida.cartas_mesa[0][i].isLibre())) {
		
							partida.cartas_mesa[0][i].setX((int) event
									.getX());
							// Para subirlo un poquito la carta
							partida.cartas_mesa[0][i].setY((int) event
									.getY()
									- Math.round(getResources().getDimension(
											R.dimen.pluscarta)));
							GlobalBean.d("onTouchEvent: muevo la carta: " + Integer.toString(i)+" X="+Integer.toString((int) event
									.getY())+" X="+Integer.toString((int) event
									.getY()));
							
						}
					}
				}
				// On release, the touched flag of all five buttons is cleared first, so no button
				// stays highlighted whatever the drop outcome.
				if (event.getAction() == MotionEvent.ACTION_UP) {
		
					partida.botones[0].setTouched(false);
					partida.botones[1].setTouched(false);
					partida.botones[2].setTouched(false);
					partida.botones[3].setTouched(false);
					partida.botones[4].setTouched(false);
					for (i = 0; i < 3; i++) {
						if (partida.cartas_mesa[0][i].isTouched()
								&& (!partida.cartas_mesa[0][i].isLibre())) {
		
							// A card dropped inside rect_0_contiene is played with mueveCarta only
							// if the game marks it movable. Otherwise it snaps back to its
							// original position, loses its touched flag, and the device vibrates.
							if (dim.rect_0_contiene.contains(partida.cartas_mesa[0][i].getX(),
									partida.cartas_mesa[0][i].getY())) {
		
								if (partida.cartas_mesa[0][i].isMovible()) {
									GlobalBean
											.d("onTouchEvent: Coloca en el centro=" + Integer.toString(i));
									partida.mueveCarta(i, 0);
								} else { // Devolvemos la carta a su sitio porque no se puede mover al centro
		
									partida.cartas_mesa[0][i].setX(partida.cartas_mesa[0][i]
											.getOrig_x());
									partida.cartas_mesa[0][i].setY(partida.cartas_mesa[0][i]
											.getOrig_y());
									partida.cartas_mesa[0][i].setTouched(false);
									GlobalBean
											.d("onTouchEvent: Devuelve a su sitio no es movible="
													+ Integer.toString(i) + " Orig_x:"
													+ Integer.toString(partida.cartas_mesa[0][i].getOrig_x())
													+ " Orig_y:"
													+ Integer.toString(partida.cartas_mesa[0][i].getOrig_y()));
		
									partida.vibra();
		
								}
							} else if (dim.rect_vida.contains(partida.cartas_mesa[0][i].getX(),
									partida.cartas_mesa[0][i].getY())) {
		
								GlobalBean.d("onTouchEvent: Intercambia="
										+ Integer.toString(partida.cartas_mesa[0][i].getPalo()) + " "
										+ Integer.toString(partida.cartas_mesa[0][i].getNumero()));
		
								if ((partida.compruebaIntercambio(0,i) && (partida.getTurno() == 0))) {
									partida.intercambia(0,i);		
								} else {
			
									partida.cartas_mesa[0][i].setX(partida.cartas_mesa[0][i]
											.getOrig_x());
									partida.cartas_mesa[0][i].setY(partida.cartas_mesa[0][i]
											.getOrig_y());
									partida.cartas_mesa[0][i].setTouched(false);
									GlobalBean.d("onTouchEvent: Devuelve a su sitio="
											+ Integer.toString(i) + " Orig_x:"
											+ Integer.toString(partida.cartas_mesa[0][i].getOrig_x()) + " Orig_y:"
											+ Integer.toString(partida.cartas_mesa[0][i].getOrig_y()));
								}
								
							} else {
								// A drop anywhere else returns the card to its original position.
								partida.cartas_mesa[0][i].setX(partida.cartas_mesa[0][i]
										.getOrig_x());
								partida.cartas_mesa[0][i].setY(partida.cartas_mesa[0][i]
										.getOrig_y());
								partida.cartas_mesa[0][i].setTouched(false);
								GlobalBean.d("onTouchEvent: Devuelve a su sitio="
										+ Integer.toString(i) + " Orig_x:"
										+ Integer.toString(partida.cartas_mesa[0][i].getOrig_x()) + " Orig_y:"
										+ Integer.toString(partida.cartas_mesa[0][i].getOrig_y()));
							}
						}
					}
		
				}
			}
			// Every event triggers a redraw and returns true. Returning true from ACTION_DOWN is
			// what makes Android deliver the following MOVE and UP events of the same gesture to
			// this view.
			invalidate();
			return true;
		}
			
		/**
		 * Pinta el tablero
		 */
	    @Override
	    protected void onDraw(Canvas canvas) {
	        // Paint order sets what overlaps what, since later draws cover earlier ones. The order
	        // is board and zones, the opponent's centre card and hand, the trump card and deck,
	        // the trick piles, the buttons, player 0's hand (so a dragged card stays on top of the
	        // buttons), player 0's centre card, the floating labels, and finally the header.
	        canvas.drawBitmap(dim.tablero, 0, 0, null);	
	        canvas.drawRect(dim.rect_0, dim.p_rect_0);
	        canvas.drawRect(dim.rect_1, dim.p_rect_1);
	        canvas.drawRect(dim.rect_aux_2, dim.p_rect_aux_2);
	        if ((partida.carta_centro[1] != null) && (partida.carta_centro[1].isDrawable())) {
	        	partida.carta_centro[1].draw(canvas);
	        }
        	for (int i = 0; i < 3; i++) {  			        	
        		if (!(partida.cartas_mesa[1][i].isLibre())) {
        			partida.cartas_mesa[1][i].draw(canvas);		        			
        		}	 
        	}
        	
        	// The trump card is shown while getCont() is below 39. From 39 on it moves, unrotated
        	// and drawn with the alpha paint, to the centre of the deck rectangle. In both cases
        	// it shows only while vidaVisible is true, which parpadeaVida flips on each call.
        	if (partida.getCont() < 39 && vidaVisible) {		        		
            	partida.vida.setX(dim.vidaX);
            	partida.vida.setY(dim.vidaY);
            	partida.vida.draw(canvas);
        	} else if (partida.getCont() >= 39 && vidaVisible) {
        		partida.vida.setRotate(false);
        		partida.vida.setX(dim.rect_aux_2.centerX());
            	partida.vida.setY(dim.rect_aux_2.centerY());
            	partida.vida.draw(canvas, dim.p_alpha, false, false);  	        		
        	} 
        	
        	// The deck is drawn as up to four stacked cards, each moved 1px up and left per index.
        	// As getCont() grows, cards disappear from the top of the stack: at 35 or less all
        	// four show, at 36 indices 0 to 2, at 37 indices 0 and 1, at 38 only index 0, and from
        	// 39 none.
        	for (int i = 0; i < 4; i++) {  			        	
        		partida.cartas_mesa[2][i].setX(dim.rect_aux_2.centerX()-i*1);
        		partida.cartas_mesa[2][i].setY(dim.rect_aux_2.centerY()-i*1);
        		if ((partida.getCont() <= 35) && (i==3)) partida.cartas_mesa[2][i].draw(canvas);	    		
        		if ((partida.getCont() <= 36) && (i==2)) partida.cartas_mesa[2][i].draw(canvas);	    		
        		if ((partida.getCont() <= 37) && (i==1)) partida.cartas_mesa[2][i].draw(canvas);	    		
        		if ((partida.getCont() <= 38) && (i==0)) partida.cartas_mesa[2][i].draw(canvas);		        			
        		        		      		
        	}
        	// Cards 4 and 5 of row 2 are rotated markers for each player's won tricks. They are
        	// drawn at cartas_puntosX only once that player has won a trick (getGanaBaza).
        	partida.cartas_mesa[2][4].setRotate(true);
        	partida.cartas_mesa[2][5].setRotate(true);
        	partida.cartas_mesa[2][4].setX(dim.cartas_puntosX);
        	partida.cartas_mesa[2][5].setX(dim.cartas_puntosX);
        	partida.cartas_mesa[2][4].setY(dim.cartas_puntosY_0);
        	partida.cartas_mesa[2][5].setY(dim.cartas_puntosY_1);
        	if (partida.getGanaBaza(0)) partida.cartas_mesa[2][4].draw(canvas);
        	if (partida.getGanaBaza(1)) partida.cartas_mesa[2][5].draw(canvas);
        	// Each score is drawn twice at the same spot, first with the border paint and then
        	// with the fill paint, which gives outlined text.
        	canvas.drawText("+" + Integer.toString(partida.getPuntos(0)), dim.cartas_puntosX + dim.percentWidth(5), dim.puntosY_0, dim.p_puntos_borde);
            canvas.drawText("+" + Integer.toString(partida.getPuntos(0)), dim.cartas_puntosX + dim.percentWidth(5), dim.puntosY_0, dim.p_puntos);	            
            canvas.drawText("+" + Integer.toString(partida.getPuntos(1)), dim.cartas_puntosX + dim.percentWidth(5), dim.puntosY_1, dim.p_puntos_borde);
            canvas.drawText("+" + Integer.toString(partida.getPuntos(1)), dim.cartas_puntosX + dim.percentWidth(5), dim.puntosY_1, dim.p_puntos);	            
	        
	        for (int i=0;i<5;i++) {
	        	// El boton 1 intercambio no se pinta
	        	if (i!=1) partida.botones[i].draw(canvas);	        		
	        }    
	        
        	for (int i = 0; i < 3; i++) {  			        	
        		if (!(partida.cartas_mesa[0][i].isLibre())) {
        			partida.cartas_mesa[0][i].draw(canvas);		        			
        		}	 
        	}
        	
        	if ((partida.carta_centro[0] != null) && (partida.carta_centro[0].isDrawable())) {
	        	partida.carta_centro[0].draw(canvas);
	        }
	        // numero[0] and numero[1] are the floating labels shown on the player 0 and player 1
	        // sides; each is drawn with a border pass and then a coloured pass.
	        if (partida.numero[0].isVisible()) {	        	
	        	canvas.drawText("+" + Integer.toString(partida.numero[0].getNumero()), partida.numero[0].getX(), dim.numeroY_0, dim.p_puntos_azul_borde_c);
	            canvas.drawText("+" + Integer.toString(partida.numero[0].getNumero()), partida.numero[0].getX(), dim.numeroY_0, dim.p_puntos_rojo);
	        }
	        if (partida.numero[1].isVisible()) {	        	
	        	canvas.drawText("+" + Integer.toString(partida.numero[1].getNumero()), partida.numero[1].getX(), dim.numeroY_1, dim.p_puntos_azul_borde_c);
	            canvas.drawText("+" + Integer.toString(partida.numero[1].getNumero()), partida.numero[1].getX(), dim.numeroY_1, dim.p_puntos_azul);
	        }
	        if (partida.numero[2].isVisible()) {	    
	        	if (partida.numero[2].getNumero() == 130) {   // 130 indica mano negra
	        		String txt = cont.getString(R.string.manonegra);
	        		canvas.drawText(txt, partida.numero[2].getX(), dim.numeroY_0, dim.p_puntos_negro_c);
	        	} else {        		
		        	// Other values show as a plus sign, the number and the suit name, in the
		        	// colour the label itself supplies.
		        	String txt = "+" + Integer.toString(partida.numero[2].getNumero()) + partida.numero[2].getNombrePalo();
	        		canvas.drawText(txt, partida.numero[2].getX(), dim.numeroY_0, dim.p_puntos_azul_borde_c);
	        		canvas.drawText(txt, partida.numero[2].getX(), dim.numeroY_0, partida.numero[2].getColor());  
	        	}
	        }
	        if (partida.numero[3].isVisible()) {
	        	if (partida.numero[3].getNumero() == 130) {
	        		String txt = cont.getString(R.string.manonegra);
	        		canvas.drawText(txt, partida.numero[3].getX(), dim.numeroY_1, dim.p_puntos_negro_c);
	        	} else {
			        String txt = "+" + Integer.toString(partida.numero[3].getNumero()) + partida.numero[3].getNombrePalo();
			        canvas.drawText(txt, partida.numero[3].getX(), dim.numeroY_1, dim.p_puntos_azul_borde_c);
			        canvas.drawText(txt, partida.numero[3].getX(), dim.numeroY_1, partida.numero[3].getColor());
	        	}
	        }
	
	        this.drawCabecera(canvas); // Sobreimprime la cabecera
	        
	    }
	    
	   /**
	    * 
	  * Pinta la cabecera del tablero
	  */
	 private void drawCabecera(Canvas canvas) {
		 // Información del tablero
		    
	        canvas.drawBitmap(dim.cabeceratablero, 0, 0, null);	        
	        
	        
	        // On LDPI screens no avatars are drawn. Elsewhere the opponent avatar mirrors the
	        // player's: x = width - facebookImageMeX - side, so width 720, offset 10 and side 100
	        // give x=610.
	        if (dim.getDensidad() != Dimension.LDPI) {
	        	canvas.drawBitmap(dim.facebookImage_me,
	    				dim.facebookImageMeX, dim.facebookImageMeY, null);	  
	        	
	        	if (facebookImage_oponent != null) {
	        		canvas.drawBitmap(facebookImage_oponent, dim.getWidth()-dim.facebookImageMeX-dim.getLadoImagenTablero(),
	        						dim.facebookImageMeY, null);
	        	}
	        	
	        }	      

	        // Marcamos con un punto verde de quién es el turno
	        
	      if (drawTurno) {
	        
			// The green dot marks whose turn it is. Off LDPI it is centred on the bottom-right
			// corner of that player's avatar by subtracting half its size. On LDPI it goes in the
			// top-left screen corner for player 0 and the top-right corner otherwise.
			if (partida.getTurno() == 0) {
				if (dim.getDensidad() == Dimension.LDPI) {
					canvas.drawBitmap(dim.bolitaverde, 0, 0, null);
				} else {
					canvas.drawBitmap(dim.bolitaverde, dim.facebookImageMeX + dim.getLadoImagenTablero() - dim.bolitaverde.getWidth()/2, dim.facebookImageMeY + dim.getLadoImagenTablero() - dim.bolitaverde.getHeight()/2 , null);
				}
			} else {
				if (dim.getDensidad() == Dimension.LDPI) {
					canvas.drawBitmap(dim.bolitaverde, dim.getWidth() - dim.bolitaverde.getWidth(), 0, null);
				} else {
					canvas.drawBitmap(dim.bolitaverde, dim.getWidth()-dim.facebookImageMeX-dim.getLadoImagenTablero() - dim.bolitaverde.getWidth()/2, dim.facebookImageMeY + dim.getLadoImagenTablero() - dim.bolitaverde.getHeight()/2, null);
				}
			}
	      }
	        // Builds the right-hand label from the game title and the difficulty name. A
	        // difficulty outside 0 to 2 leaves only the title and the colon.
	        String puntos_oponente = GlobalBean.getDim().getRes().getString(R.string.new_game_title) + ": ";
	    	switch (difficulty) {
		    	case 0:
		    		puntos_oponente += GlobalBean.getDim().getRes().getString(R.string.easy_label);
		    		break;
		    	case 1:
		    		puntos_oponente += GlobalBean.getDim().getRes().getString(R.string.medium_label);
		    		break;	
		    	case 2:
			    	puntos_oponente += GlobalBean.getDim().getRes().getString(R.string.hard_label);
			    	break;
		    }
	        // The full header is used on HDPI and higher densities, on tablets, and on MDPI
	        // screens at least 600 pixels wide. Narrower MDPI screens use the compact layout
	        // below, and LDPI uses a text-only one.
	        if ( (dim.getDensidad() == Dimension.HDPI) || (dim.getDensidad() == Dimension.XHDPI) || (dim.getDensidad() == Dimension.XXHDPI) || (dim.isTablet())
				|| ((dim.getDensidad()==Dimension.MDPI) && (dim.getWidth()>=600))	){
	        	
	        	// "P.E." shows the user's offline points, which puntuaTask changes by the score
	        	// change, so the new total appears on the next redraw after the task runs.
	        	canvas.drawText("P.E.: " + usu.getPuntosOffline(), dim.facebookImage_me.getWidth() + dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_izq);  
	            
	        	canvas.drawText(puntos_oponente,dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_der);    
	            
	            
	            canvas.drawBitmap(dim.flag_me, dim.facebookImage_me.getWidth() + dim.flagImageMeX, dim.flagImageMeY , null);
	            
	            canvas.drawBitmap(dim.flag_oponent , dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX-dim.flag_oponent.getWidth(),  dim.flagImageMeY , null);

	            canvas.drawText(usu.getNombre() + " " + usu.getApellido1() + " " + usu.getApellido2(),dim.facebookImage_me.getWidth()+ dim.flagImageMeX, dim.textNameY , dim.p_cabecera_izq);
	            canvas.drawText("Android CPU",dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX , dim.textNameY , dim.p_cabecera_der);
	            
	            canvas.drawText(dim.getRes().getString(R.string.app_name), dim.getWidth()/2, dim.percentHeight((float)4.166666), dim.p_cabecera_app_name);
	            // The play counter's y value is 77, or 150 on MDPI; dim.escala converts it before
	            // drawing.
	            int y_tiempo = 77;
	            if (dim.getDensidad() == Dimension.MDPI) {
	            	y_tiempo = 150;
	            }
	            canvas.drawText(dim.getRes().getString(R.string.jugada) + ": " + partida.getJugada() + "/20", dim.getWidth() - dim.flag_me.getWidth(), dim.escala(y_tiempo), dim.p_cabecera_partida);
	           
	        } else if (dim.getDensidad() == Dimension.MDPI){
	        	
	        	canvas.drawText("P.E.: " + usu.getPuntosOffline(), dim.facebookImage_me.getWidth()+ dim.flagImageMeX , dim.textPuntosY, dim.p_cabecera_izq);  
	            
	        	canvas.drawText(puntos_oponente,dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_der);    
	            
	            
	            canvas.drawBitmap(dim.flag_me, dim.facebookImage_me.getWidth()  + dim.flagImageMeX, dim.flagImageMeY, null);
	            
	            canvas.drawBitmap(dim.flag_oponent , dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX-dim.flag_oponent.getWidth() ,  dim.flagImageMeY, null);

	            
	            
	            canvas.drawText(usu.getNombre() + " " + usu.getApellido1() + " " + usu.getApellido2(),dim.facebookImage_me.getWidth()+ dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
	            canvas.drawText("Android CPU",dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX , dim.textNameY, dim.p_cabecera_der);
	            
	            canvas.drawText(partida.getJugada() + "/20", dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX - dim.flag_oponent.getWidth() - dim.percentWidth((float)1.5625) , dim.percentHeight((float)4.166666) , dim.p_cabecera_partida);
	           
	        } else if (dim.getDensidad() == Dimension.LDPI) {
	        	
	        	// The LDPI layout shows no avatars or flags, only the names and each player's
	        	// current game points from partida.
	        	dim.p_cabecera_tiempo.setTextAlign(Paint.Align.CENTER);
	        	
	        	canvas.drawText(usu.getNombre() + " "+usu.getApellido1() + " "+usu.getApellido2(), dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
	            
	        	canvas.drawText("Android CPU",dim.getWidth()-dim.flagImageMeX , dim.textNameY , dim.p_cabecera_der);
	            
	        	canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(0), dim.flagImageMeX, dim.textPuntosY , dim.p_cabecera_izq);    
	            canvas.drawText(dim.getRes().getString(R.string.text_points) + " " + partida.getPuntos(1),dim.getWidth()-dim.flagImageMeX , dim.textPuntosY , dim.p_cabecera_der);    
	           
	        }
	       
	}
	            
	
	/**
	  * Método que termina la partida.
	  */    
	public void finalPartida(boolean brisca) {		
		// Acts only while the game reports it has ended. The server task gets +(difficulty+1)*10
		// when player 0 wins and the negative value for any other winner value: difficulty 1 gives
		// +20 or -20.
		if ( partida.esFinal()) {			
			if (partida.getGanadorPartida()== 0) {
				puntuaTask task = new puntuaTask();
				task.execute((difficulty+1)*10);
			} else {
				puntuaTask task = new puntuaTask();
				task.execute((difficulty+1)*-10);
			}
			// The totals are re-read from the activity before the update, so the winner's game
			// points are added to the latest value. With a total of 50 and a winning game of 70
			// for player 0, the activity gets setPuntos(0, 120).
			puntos[0] = ((TableroOfflineActivity)getContext()).getPuntos(0);
	        puntos[1] = ((TableroOfflineActivity)getContext()).getPuntos(1);
	        ronda = ((TableroOfflineActivity)getContext()).getRonda();
	        rondas = ((TableroOfflineActivity)getContext()).getRondas();
			if (partida.getGanadorPartida()== 0) {
				((TableroOfflineActivity)getContext()).setPuntos(0, puntos[0] + partida.getPuntos(partida.getGanadorPartida()));
			} else {
				((TableroOfflineActivity)getContext()).setPuntos(1, puntos[1] + partida.getPuntos(partida.getGanadorPartida()));
			}
			// Clearing esFinal before the result dialog opens keeps a second call from scoring the
			// same game again.
			partida.setEsFinal(false);
			openTransparentActivity(0, turno);									
	
			Thread t = new Thread() {
				public void run() {				
				}
		    };
		    t.start(); 
			GlobalBean.d("finalPartida: Puntos Ganador=" + Integer.toString(partida.getPuntos(partida.getGanadorPartida())));
	
		}
	
	}

	/**
	 * @return the androidVisible
	 */
	public boolean isAndroidVisible() {
		return androidVisible;
	}

	/**
	 * @param androidVisible the androidVisible to set
	 */
	public void setAndroidVisible(boolean androidVisible) {
		this.androidVisible = androidVisible;
	}

	/**
	 * @return the humanoVisible
	 */
	public boolean isHumanoVisible() {
		return humanoVisible;
	}

	/**
	 * @param humanoVisible the humanoVisible to set
	 */
	public void setHumanoVisible(boolean humanoVisible) {
		this.humanoVisible = humanoVisible;
	}
	
	/**
	 * Flips the trump card's visibility on each call; onDraw shows or hides the card based on this
	 * flag.
	 */
	public void parpadeaVida() {		
		if (vidaVisible) vidaVisible = false;
		else vidaVisible = true;			
	}

	/**
	 * @param vidaVisible si se ve la vida
	 */
	public void setVidaVisible(boolean vidaVisible) {
		this.vidaVisible = vidaVisible;
	}

	/**
	 * @return the turno
	 */
	public int getTurno() {
		return turno;
	}

	/**
	 * @param turno the turno to set
	 */
	public void setTurno(int turno) {
		this.turno = turno;
	} 

	/**
	 * Surrender only opens the confirmation dialog (state 10). The score change and the 0/130
	 * brisca points are applied only if the player accepts.
	 */
	public void rendirse() {		
		openTransparentActivity(10, turno);
	}
	
	private void openTransparentActivity(final int estado, final int turno) {
		// Rebuilds the drawing cache so the snapshot matches the current frame. The top 90% of the
		// view is scaled by 0.4: a 720x1280 view gives about 288x461. Only states 11 and 12 attach
		// this snapshot.
		destroyDrawingCache();	
		buildDrawingCache();	
		Bitmap bmp = getDrawingCache();	
		Matrix matrix = new Matrix();
		matrix.setScale(0.4f, 0.4f);
		Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0,
				dim.getWidth(), (int)(dim.getHeight()*0.9), matrix, true);  
		
		// Both listeners pass this same intent to setResult on the activity that owns the clicked
		// view, so the result code chosen per state is what that activity returns to its caller.
		final Intent intent = new Intent(cont, TransparentActivity.class);
		ParametrosActivityBean par = GlobalBean.getParametrosActivity();
		// par is the one shared bean from GlobalBean. It is cleared before it is filled, so fields
		// set for an earlier dialog do not carry over into this one.
		par.limpia();
						
		OnClickListener aceptar = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = (Activity) v.getContext();
							
				soundManager.playSound(SoundManager.PULSABOTONERA);
				
				// Accepting the end-of-game dialog (state 0) returns code 0 with the "play again"
				// text. State 1 exits only when turno is not 1, and state 2 finishes with no
				// result. States 3, 5, 8 and 11 return EXIT, state 12 returns NOEXIT, and any
				// state with no case leaves the dialog open.
				switch (estado) {
				case 0:
					activity.setResult(0, intent);
					activity.finish();
					break;
				case 1:
					if (turno != 1) {
						activity.setResult(TableroOfflineActivity.EXIT, intent);
						activity.finish();
					}
					break;
				case 2:
					activity.finish();
					break;
				case 3:
					activity.setResult(TableroOfflineActivity.EXIT, intent);
					activity.finish();
					break;
				case 5:
					activity.setResult(TableroOfflineActivity.EXIT, intent);
					activity.finish();
					break;
				case 8:
					activity.setResult(TableroOfflineActivity.EXIT, intent);
					activity.finish();
					break;
				case 10:
					// Accepting surrender sets the brisca points to 0 for player 0 and 130 for
					// player 1, posts the loss delta of -(difficulty+1)*10, and exits.
					partida.setPuntosBrisca(0, 0);
					partida.setPuntosBrisca(1, 130);
					puntuaTask task = new puntuaTask();
					task.execute((difficulty+1)*-10);
					activity.setResult(TableroOfflineActivity.EXIT, intent);
					activity.finish();
					break;
				case 11:
					activity.setResult(TableroOfflineActivity.EXIT, intent);				
					activity.finish();
					break;
				case 12:
					activity.setResult(TableroOfflineActivity.NOEXIT, intent);				
					activity.finish();
					break;
				};   
							 
			}	
		};
				
		OnClickListener cancelar = new OnClickListener() {
        
            @Override
            public void onClick(View v) {
            	soundManager.playSound(SoundManager.PULSABOTONERA);
            
				Activity activity = (Activity) v.getContext();
							
				// Cancelling state 0 declines another game and returns EXIT. Cancelling states 2,
				// 10, 11 and 12 returns NOEXIT, meaning the player stays in the game. Other states
				// ignore cancel.
				switch (estado) {
				case 0:
					activity.setResult(TableroOfflineActivity.EXIT, intent);
					activity.finish();
					break;
				case 2:
					activity.setResult(TableroOfflineActivity.NOEXIT, intent);
					activity.finish();
					break;
				case 10:
					activity.setResult(TableroOfflineActivity.NOEXIT, intent);					
					activity.finish();	
					break;
				case 11:				
					activity.setResult(TableroOfflineActivity.NOEXIT, intent);				
					activity.finish();	
					break;
				case 12:
					activity.setResult(TableroOfflineActivity.NOEXIT, intent);					
					activity.finish();		
					break;	
				};							
            
            }
        };   
        
        // Fills the bean for the chosen state. A state with no case here, such as 2, opens the
        // dialog with only the cleared bean.
        switch (estado) {
		case 0:
			par.unsetBitmap();
			par.setMuestraChat(false);
			// The outcome is judged on the game points: more points wins, fewer loses, and a tie
			// shows the tie text with the losing image and sound.
			if (partida.getPuntos(0) > partida.getPuntos(1)) {
				if (partida.getDifficulty()==2) {

                    String strMsg;
                    // On the hardest difficulty only, a win adds coins while the balance is below
                    // the global limit, and the message mentions the coin.
                    if (GlobalBean.getUsuario().getBilling().getCoins() < GlobalBean.getLimiteganaoffline()) {
                        GlobalBean.getUsuario().getBilling().incrementaCoins(GlobalBean.getPreciopartidacon());
                        strMsg = dim.getRes().getString(R.string.ta_enhorabuena) + " " + ((difficulty+1)*10) + " " + dim.getRes().getString(R.string.ta_puntos)   + "\n\n" + dim.getRes().getString(R.string.ta_ganado1coin) + "\n\n" + dim.getRes().getString(R.string.ta_otravez);
                    } else {
                        strMsg = dim.getRes().getString(R.string.ta_enhorabuena) + " " + ((difficulty+1)*10)    + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n" + dim.getRes().getString(R.string.ta_otravez);
                    }
                    par.setTexto(strMsg);

				} else {
					par.setTexto(dim.getRes().getString(R.string.ta_enhorabuena) + " " + ((difficulty+1)*10) + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n" + dim.getRes().getString(R.string.ta_otravez));
				}
				par.setMuestraGana(true);
				soundManager.playSound(SoundManager.GANAR);
			} else if (partida.getPuntos(1) > partida.getPuntos(0)){
				
				par.setTexto(dim.getRes().getString(R.string.ta_losiento) + " " + ((difficulty+1)*-10) + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n" + dim.getRes().getString(R.string.ta_otravez));				
				par.setMuestraPierde(true);
				soundManager.playSound(SoundManager.PERDER);
			} else {
				
				par.setTexto(dim.getRes().getString(R.string.ta_empate) + " " + (0) + " " + dim.getRes().getString(R.string.ta_puntos) + "\n\n" + dim.getRes().getString(R.string.ta_otravez));				
				par.setMuestraPierde(true);
				soundManager.playSound(SoundManager.PERDER);
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.yes));
			par.setOnAceptar(aceptar);
			par.setTextoCancelar(dim.getRes().getString(R.string.No));
			par.setOnCancel(cancelar);
			break;
		case 1:
			par.unsetBitmap();
			par.setMuestraReloj(true);
			// State 1 shows the clock, and shows text and an exit button only when turno is 0.
			if (turno == 0) {
				par.setTexto(dim.getRes().getString(R.string.ta_esperando));
				par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
				par.setOnAceptar(aceptar);
			}
			break;		
		case 3:
			par.unsetBitmap();
			par.setMuestraReloj(true);
			if (turno == 0) {				
				// The point figure in these texts is a fixed 3, not the difficulty-based amount.
				par.setTexto(dim.getRes().getString(R.string.ta_tehaexpirado) 
						 + " " + 3 + " " + dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraPierde(true);
				soundManager.playSound(SoundManager.PERDER);
			} else {
				par.setTexto(dim.getRes().getString(R.string.ta_lehaexpirado) 
						  + " " + 3 + " " + dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraGana(true);
				soundManager.playSound(SoundManager.GANAR);
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
			par.setOnAceptar(aceptar);
			break;
		case 5:
			par.unsetBitmap();
			if (turno == 0) {
				par.setTexto(dim.getRes().getString(R.string.ta_finalizadatehasrendido)
						 + " " + 3 + " " + dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraPierde(true);
				soundManager.playSound(SoundManager.PERDER);
			} else {
				par.setTexto(dim.getRes().getString(R.string.ta_finalizadaseharendido) 
						  + " " + 3 + " " + dim.getRes().getString(R.string.ta_puntos));
				par.setMuestraGana(true);
				soundManager.playSound(SoundManager.GANAR);
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
			par.setOnAceptar(aceptar);
			break;
		case 8:
			par.unsetBitmap();
			par.setMuestraReloj(true);
			if (turno == 0) {
				par.setTexto(dim.getRes().getString(R.string.ta_suspendidatu));
			} else {
				par.setTexto(dim.getRes().getString(R.string.ta_suspendidael));
			}
			par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
			par.setOnAceptar(aceptar);
			break;
		case 10:
			par.setMuestraChat(false);
			par.unsetBitmap();
			par.setMuestraPierde(true);
			par.setTexto(dim.getRes().getString(R.string.ta_rendirte));
			par.setTextoAceptar(dim.getRes().getString(R.string.yes));
			par.setOnAceptar(aceptar);
			par.setTextoCancelar(dim.getRes().getString(R.string.No));
			par.setOnCancel(cancelar);
			break;	
			
		case 11:
			par.setMuestraChat(false);
			par.setBitmap(resizedBitmap);
			par.setTexto(dim.getRes().getString(R.string.ta_pierdecambios));
			par.setTextoAceptar(dim.getRes().getString(R.string.yes));
			par.setOnAceptar(aceptar);
			par.setTextoCancelar(dim.getRes().getString(R.string.No));
			par.setOnCancel(cancelar);
			break;	
		case 12:
			par.setMuestraChat(false);
			par.setBitmap(resizedBitmap);
			par.setTexto(dim.getRes().getString(R.string.ta_desearobar));
			par.setTextoAceptar(dim.getRes().getString(R.string.yes));
			par.setOnAceptar(aceptar);
			par.setTextoCancelar(dim.getRes().getString(R.string.No));
			par.setOnCancel(cancelar);
			break;	
		};		
		((Activity)this.getContext()).startActivityForResult(intent, requestCode);					
	}
	
	/**Si está configurado se roba automáticamente*/
	public void robaAutomaticamente() {
		
		// With auto-draw configured, the draw happens after robaAutoTask's delay. Otherwise button
		// 4 is enabled and the player must tap it through the pending-draw branch of onTouchEvent.
		if (ConfiguracionManager.getRobar(this.getContext())) {
			robaAutoTask task = new robaAutoTask();
			task.execute("");
		} else {
			partida.botones[4].setEnable(true);
		}
		
	}
	
	
	/**
	 * AsyncTask encargado de hacer automáticamente el robo.
	 */
	private class robaAutoTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Waits one second off the UI thread so the last trick stays visible. It then performs
		 * the same steps as a manual draw, on the UI thread, where onDraw and onTouchEvent read
		 * the game.
		 */
		protected void onPreExecute() {
			
		}

		/**
		 * The sleep runs on a worker thread so the UI stays responsive. If interrupted, the
		 * exception is logged and the draw still follows in onPostExecute.
		 */
		@Override
		protected String doInBackground(String... response) {

			try {  
				Thread.sleep(1000);  
			} catch (Exception e) {  			  
				GlobalBean.d(e.toString());
			}
			return " ";
		}

		/**
		 * Runs on the UI thread, the same one onTouchEvent and onDraw use, so the game is changed
		 * where they read it. The final invalidate shows the drawn card.
		 */
		protected void onPostExecute(String response) {
			partida.setNecesitaRobar(false);
			partida.roba();			
			partida.siguienteTurno();
			if (partida.getMano()==0) {
				partida.compruebaManoNegra(0);
			}
			partida.botones[4].setEnable(false);
			invalidate();
		}
	}
	
	
	/**Task que pide una nueva partida al servidor*/
	private class CreaPuntuaTask extends AsyncTask<Integer, Integer, String> {	
		protected void onPreExecute() {
		}
	
			
		/**
		 * Posts action 3 to the offline game servlet with the user's token, email, assist setting,
		 * difficulty+1, PUNTUA and ESTADO -1. A ConnectionException is swallowed, so a failed post
		 * returns null.
		 */
		@Override
		protected String doInBackground(Integer... move) {				
			ConnectionManager cm = new ConnectionManager((Activity)getContext());
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "3"));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			params.add(new BasicNameValuePair("ASISTIR", asistir));
			params.add(new BasicNameValuePair("DIFF", "" + (difficulty+1)));
			params.add(new BasicNameValuePair("PUNTUA", "" + puntua));	
			params.add(new BasicNameValuePair("ESTADO", "-1"));
			params.add(new BasicNameValuePair("ID", "" + GlobalBean.getUsuario().getId()));
			String strMove = new String();
			String ret = null;
			try {
				ret = cm.postData(GlobalBean.getUriGameOfflineServlet() , params);
			} catch (ConnectionException ce) {							
				
			}
			return ret;
		}
	
		/**
		 * A reply starting with "OK" is split on the pipe character and its second field becomes
		 * the game uuid. Any other reply is shown raw in a toast, and a null reply shows the
		 * maintenance message.
		 */
		@Override
		protected void onPostExecute(String ret) {						
			
			if (ret != null) {				
				if (!ret.trim().startsWith("OK")){					
					Toast.makeText(getContext(), "ERROR: " + ret, Toast.LENGTH_LONG).show();
				} else {
					String[] arrRes = ret.split("\\|");
					partida.setUuid(arrRes[1]);
				}
			} else {
				Toast.makeText(getContext(), R.string.maintenance_intenet, Toast.LENGTH_LONG).show();
			}
			
			
		}
	}
	
	
	/**Task que puntua*/
	private class puntuaTask extends AsyncTask<Integer, Integer, String> {	
		protected void onPreExecute() {	
			
		}
	
			
		/**
		 * Posts action 4 with both players' game points and the game uuid from CreaPuntuaTask,
		 * plus the same user and game parameters as the registration.
		 */
		@Override
		protected String doInBackground(Integer... move) {	
			ConnectionManager cm = new ConnectionManager((Activity)getContext());
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "4"));
			params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		    params.add(new BasicNameValuePair("PUNTOS0", Integer.toString(partida.getPuntos(0))));
		    params.add(new BasicNameValuePair("PUNTOS1", Integer.toString(partida.getPuntos(1))));
		    params.add(new BasicNameValuePair("PARTIDA", partida.getUuid()));
		    params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			params.add(new BasicNameValuePair("ASISTIR", asistir));
			params.add(new BasicNameValuePair("DIFF", "" + (difficulty+1)));
			params.add(new BasicNameValuePair("PUNTUA", "" + puntua));		
			params.add(new BasicNameValuePair("ESTADO", "-1"));         
			
			GlobalBean.d("Suma Puntos: " + Integer.toString(GlobalBean.getUsuario().getId()) + " "+Integer.toString(move[0]) + " Diff:"+difficulty);
			
		    String strMove = new String();
	
		    // The score change move[0] is added to the local offline points before the post,
		    // whether or not the post succeeds.
		    usu.setPuntosOffline(usu.getPuntosOffline() + Integer.valueOf(move[0]));
		    
			String ret = null;
			try {
				ret = cm.postData(GlobalBean.getUriGameOfflineServlet() , params);
			} catch (ConnectionException ce) {							
				
			}
			return ret;
		}
	
		/**
		 * On an "OK" reply the second pipe-separated field replaces the stored game uuid; other
		 * non-null replies are shown in a toast.
		 */
		@Override
		protected void onPostExecute(String ret) {						
			
			if (ret != null) {				
				if (!ret.trim().startsWith("OK")){					
					Toast.makeText(getContext(), "ERROR: " + ret, Toast.LENGTH_LONG).show();
				} else {
					String[] arrRes = ret.split("\\|");
					partida.setUuid(arrRes[1]);
					
				}
			}else{
				// A null reply means the post failed. It goes again 5 s later with no delta: the
				// local points were added once, and the server reads the game's points.
				postDelayed(new Runnable(){public void run(){new puntuaTask().execute(0);}}, 5000);
				
			}
			
			
		}
	}
	
	private class cargaImagenTask extends AsyncTask<String, String, Bitmap> {


		protected void onPreExecute() {
		}
		@Override
		protected Bitmap doInBackground(String... param) {
			// Builds the avatar URL from the global template, with the id replacing XXXXXX and the
			// size replacing TTTTTT. An id containing a dot is treated as a profile image file
			// name and is fetched from the profile-image base under "/m/" instead.
			String urlBase = GlobalBean.getUriFacebookImage();
			String url = urlBase.replaceAll("XXXXXX", param[0]);
			url = url.replaceAll("TTTTTT", param[1]);
			if (param[0] != null && param[0].contains(".")) {
				url = GlobalBean.getUrlImagenesPerfil()+"/m/"+param[0];
			}
			Bitmap ret = ImageUtil.getImageBitmapFromFacebook(url);
			// "me" sends the image to the shared dim.facebookImage_me, and any other tag sends it
			// to this view's opponent bitmap. If the download returns null, the old bitmap stays.
			if (param[2].equals("me")) {		
				
				
				if ( (dim.facebookImage_me != null) && (dim.facebookImage_me.isRecycled())) dim.facebookImage_me.recycle();
				
				// On HDPI the image is cropped to the square board side and then rounded. On other
				// densities it is rounded and then scaled to side x side without filtering.
				if (dim.getDensidad()==Dimension.HDPI) {
					if (ret != null) dim.facebookImage_me = ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret,dim.getLadoImagenTablero(),dim.getLadoImagenTablero()), 8, true);
				} else {
					if (ret != null) dim.facebookImage_me = Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret, 8, true), dim.getLadoImagenTablero(), dim.getLadoImagenTablero(), false);				
				}
			} else {
				if ( (facebookImage_oponent != null) && (facebookImage_oponent.isRecycled())) facebookImage_oponent.recycle();
				
				if (dim.getDensidad()==Dimension.HDPI) {
					if (ret != null) facebookImage_oponent = ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret,dim.getLadoImagenTablero(),dim.getLadoImagenTablero()), 8, true);
				} else {
					if (ret != null) facebookImage_oponent = Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret, 8, true), dim.getLadoImagenTablero(), dim.getLadoImagenTablero(), false);				
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Bitmap values) {
            if (values!=null) {
            	GlobalBean.d("IS NOT NULL: ");
            }
            // postInvalidate is used because it is safe to call from any thread. It asks for a
            // redraw so a newly loaded avatar appears, and runs even when the download failed.
            postInvalidate();
		}
	}

		    
}
