/*
 * Draws and drives the board of a two-player card match whose state lives on a game server, and
 * turns touches on the board into requests to that server. The constructor gathers the screen
 * metrics and the Partida model, shows a loading dialog and starts the first refresh and two
 * profile picture downloads. Server replies are pipe-separated fields that refrescaPartidaTask (or
 * the move and draw tasks) parse into a ParametrosManager. refrescaPartida(ParametrosManager)
 * copies those fields into this view and into Partida, and actualizaTablero deals the cards, which
 * onDraw then paints. Index 0 always means the local user and index 1 the opponent, in the turn,
 * hand, points and card rows alike. End-of-match and confirmation dialogs go through
 * openTransparentActivity, which fills a shared parameters bean before starting
 * TransparentActivity.
 */
package org.drademex.briscados2.tablero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.chat.ChatActivity;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.tienda.BillingBean;
import org.drademex.briscados2.tienda.ComplementoBean;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ImageUtil;
import org.drademex.briscados2.util.ParametrosActivityBean;
import org.drademex.briscados2.util.manager.AdManager;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.HelpManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.manager.SoundManager;
import org.drademex.briscados2.util.thread.ErrorBean;
import org.drademex.briscados2.util.thread.ErrorHilo;
import org.drademex.briscados2.util.thread.ParpadeaBolitaThread;
import org.drademex.briscados2.util.thread.ParpadeaThread;
import org.drademex.briscados2.util.thread.TimeThread;
import org.drademex.briscados2.util.thread.WaitingThread;
import org.apache.http.message.BasicNameValuePair;

public class TableroView extends View implements SurfaceHolder.Callback {
	/**
	 * Copy of the server's CONT field, also pushed into partida.setCont; the drawing and sound
	 * code reads the count from partida rather than from here.
	 */
	int contador;
	/**
	 * 0 when the server says it is the user's turn (IS_TURNO is "true"), 1 otherwise.
	 */
	int turno;
	/**
	 * 0 when the user is mano (IS_MANO is "true"), 1 when the opponent is.
	 */
	int mano;
	int jugada;
	/**
	 * Server match state. 2 means the match is being played; any other value makes refrescaPartida
	 * open the dialog for that state.
	 */
	int estado;
	/**
	 * Unread chat messages shown on the activity badge. The refresh sets it from NOREADMSJ,
	 * plusNewChatMsj raises it and opening the chat resets it to 0.
	 */
	int newChatMsj;
	/**
	 * Request code handed to startActivityForResult when TransparentActivity is opened.
	 */
	int requestCode;
	public int vez=-1;
	/**
	 * Raw card lists from CARTAS0, CARTAS1 and CARTAS2: the user's hand, the opponent's hand and
	 * the deck, in the order they are passed to partida.reparte and partida.enbaraja.
	 */
	String cartas0;
	String cartas1;
	String cartas2;
	TimeThread timethread;
	WaitingThread waitingthread;
	ParpadeaThread parpadeathread;
	public ProgressDialog progressDialog;

	/**
	 * When false, the next refresh leaves the local points and won-trick flags alone and sets this
	 * back to true. It is cleared just before a trick is scored locally and the move is sent, so
	 * that reply cannot overwrite the score.
	 */
	boolean refrescaPartidaActualizaPuntos=true;
	/**
	 * True when the intent extra billing_comp is the string "true". It enables the paid card-flip
	 * taps, is passed to every card draw call and is sent as BILLING_COMP when a rematch is
	 * requested.
	 */
	boolean esConComplementos=false;
	
	/**
	 * Third line of the waiting message, drawn under waitingText_sta1 and waitingText_sta2 while
	 * waitingVisible is true.
	 */
	public  String waitingText=" ";
	public  String initWaitingText=" ";
	public  String waitingText_sta1="";
	public  String waitingText_sta2="";
	/**
	 * True only until the first actualizaTablero call, so the pending trick in carta_centro_aux is
	 * scored locally at most once.
	 */
	public  boolean primeraJugada=true;
	/**
	 * Latency labels loaded in the constructor; onDraw picks one of the three from the last
	 * measured request time.
	 */
	public  String latencia_ok="";
	public  String latencia_ko="";
	public  String latencia_m="";
	Context cont;
	MensajesManager msg;
	
	AlertDialog alertDialog;
	String id_partida;	
	/**
	 * Server points: [0] from PUNTOS_USU, [1] from PUNTOS_OPO.
	 */
	int[] puntos;
	/**
	 * Points added to the current player in enviaMovimiento when the move time is below 300, and
	 * shown in the text of the state 2 dialog.
	 */
	int puntos_jugada;
	/**
	 * Total plays of the match from NUMJUGADAS; shown as jugada/numjugadas and compared with the
	 * current play to choose between drawing and sending the move.
	 */
	int numjugadas;
	SoundManager soundManager;
	public Dimension dim;
	/**
	 * Starts as the rounded default picture so the header has something to draw, and is replaced
	 * by cargaImagenTask once the opponent's picture arrives.
	 */
	Bitmap facebookImage_oponent;
	/**
	 * Stays false until the first server refresh, so the user's turn dot is not drawn before the
	 * turn is known.
	 */
	boolean drawTurno;
	private Partida partida;
	ParpadeaBolitaThread parpadeaBolitaThread;
	/**
	 * Loading dialog shown by the constructor and dismissed by the first successful
	 * refrescaPartida(values).
	 */
	ProgressDialog pg;
	UsuarioBean usu;
	UsuarioBean opo;
	/**
	 * Visibility flags flipped by parpadeaVida, parpadeaBolita and the setters below; onDraw and
	 * drawCabecera skip the item while its flag is false.
	 */
	private boolean vidaVisible;
	private boolean bolitaVisible;
	private boolean waitingVisible;
	
	public MensajesManager mm;
	
	/**
	 * Order matters here: dim must exist before partida.inicializa, the loading text and the
	 * waiting strings. The dialog is shown before the first refresh so that refresh can dismiss
	 * it. The two picture downloads run beside the refresh and only repaint when they finish.
	 * GlobalBean must already hold the user and the opponent, because their names and ids are read
	 * here.
	 */
	public TableroView(Context context) { 
	
		super(context); 
		cont=context;
		msg=new MensajesManager(cont);
		setBackgroundColor(Color.BLACK);
		setFocusable(true); 
		System.gc();//Fuerza al recolector
		// Match id sent with every request this view makes and handed to the chat and transparent
		// activities.
		id_partida=((Activity)getContext()).getIntent().getStringExtra("org.drademex.briscados.tablero.id_partida");
		String tmp=((Activity)getContext()).getIntent().getStringExtra("org.drademex.briscados.tablero.billing_comp");
		if("true".equals(tmp)){
			esConComplementos=true;
		}
		puntos = new int[2];
		puntos_jugada=0;
		numjugadas=0;
		soundManager=GlobalBean.getSoundManager();
		
		// Reuses the shared Dimension when GlobalBean has one; otherwise builds one from the
		// default display size.
		dim=GlobalBean.getDim();
		if(dim==null){
			Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
			int width = display.getWidth();  // deprecated
			int height = display.getHeight();  // deprecated

		    dim=new Dimension(width,height, getResources());

		}	
		dim.calculaBanderas();

		facebookImage_oponent=ImageUtil.getRoundedCornerBitmap(dim.getRes().getDrawable(R.drawable.no_user_image), 8, true);
		drawTurno=false;
		partida = new Partida(getResources(),this);
		
		if(dim!=null){
			partida.inicializa(dim);
		}else{
			((Activity)getContext()).finish();
		}
		// The blinking thread starts before any server data arrives; it receives this view so it
		// can reach the blink methods.
		parpadeaBolitaThread = new ParpadeaBolitaThread(this);
		parpadeaBolitaThread.setRunning(true);
		parpadeaBolitaThread.start();
		
		// Button 5 starts disabled: onDraw draws it only while it is enabled, and the normal touch
		// branch ignores it unless enabled.
		partida.botones[5].setEnable(false);
		pg = new ProgressDialog(getContext());
	    pg.setMessage(dim.getRes().getString(R.string.text_loading));
		usu=GlobalBean.getUsuario();
		opo=GlobalBean.getOponente();
		setDrawingCacheEnabled(true);
		vidaVisible=true;
		bolitaVisible=true;
		waitingVisible=false;
		waitingText_sta1=dim.getRes().getString(R.string.ta_esperando_robe1);
		// The second waiting line starts with the opponent's first name, so the opponent bean must
		// be set before construction.
		waitingText_sta2=opo.getNombre()+" "+dim.getRes().getString(R.string.ta_esperando_robe2);
		latencia_ok=dim.getRes().getString(R.string.ta_latencia_ok);
		latencia_m=dim.getRes().getString(R.string.ta_latencia_m);
		latencia_ko=dim.getRes().getString(R.string.ta_latencia_ko);

		initWaitingText=" ";
		mm=new MensajesManager(getContext());
		GlobalBean.d("MainGamePanel create: turno="+Integer.toString(this.turno));
		pg.show();
		refrescaPartida();
		cargaImagenTask he_task=new cargaImagenTask();//he=Hilo de tarea de OPONENTE
		cargaImagenTask me_task=new cargaImagenTask();//me=Hilo de tarea de USUARIO
		
		// Picks the profile id when it is set; a blank, single-space or "0" profile id falls back
		// to getIdFacebook. cargaImagenTask treats an id containing a dot as an image file name.
		String idF_opo=GlobalBean.getOponente().getIdPerfil();
		if(" ".equals(idF_opo) || "".equals(idF_opo) || "0".equals(idF_opo) )
			idF_opo=GlobalBean.getOponente().getIdFacebook();

		String idF_usu=GlobalBean.getUsuario().getIdPerfil();
		if(" ".equals(idF_usu) || "".equals(idF_usu) || "0".equals(idF_usu) )
			idF_usu=GlobalBean.getUsuario().getIdFacebook();
		
		// Each task receives the id, the image size from dim and a tag; "me" makes the task store
		// the user's picture, anything else the opponent's.
		he_task.execute(new String[]{idF_opo, dim.getImageSize(), "he"});//he=hilo de tarea oponente
		me_task.execute(new String[]{idF_usu, dim.getImageSize(), "me"});//me=hilo de tarea usuario
		
	}             

	/**
	 * Works in two modes. While the user must draw, only the draw, surrender, chat and capture
	 * buttons answer a press and the cards do not move. Otherwise a press picks a hand card, a
	 * paid feature or a button, a move drags the picked card and a release drops it. Every event
	 * ends in a repaint and is consumed by returning true.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		//Gestiona el boton de robar para el caso de que sea necesario
		boolean touched=false;
		if(partida.isNecesitaRobar(0)){
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				if(partida.botones[4].handleActionDown((int)event.getX(), (int)event.getY())){
					partida.setNecesitaRobar(false,0);
					// If the user is mano, or this is the last play (for example jugada 20 of
					// numjugadas 20), the drawn card comes from the server through robaTask. If
					// instead it is the user's turn with the opponent as mano, the trick is scored
					// locally and the move sent, with the refresh told to keep that local score.
					if(partida.getMano()==0 || partida.getJugada()==this.numjugadas){
						robaTask task=new robaTask();
						task.execute("");
					}else if(partida.getTurno()==0 && partida.getMano()==1){
						refrescaPartidaActualizaPuntos=false;	
						partida.sumaPuntos(partida.carta_centro);
						enviaMovimiento();										
					}
					// The draw sound plays only while the counter is at most 39.
					if(partida.getCont()<=39){
						soundManager.playSound(SoundManager.ROBAR);						
					}
					// Disabling the draw button keeps a second press from sending another draw.
					partida.botones[4].setEnable(false);;					
				}else if(partida.botones[2].handleActionDown((int)event.getX(), (int)event.getY())){
					soundManager.playSound(SoundManager.PULSABOTONERA);
					rendirse();
				}else if(partida.botones[3].handleActionDown((int)event.getX(), (int)event.getY())){
					// Opening the chat counts every message as read, so the badge goes to zero
					// before the chat activity starts.
					newChatMsj=0;
					soundManager.playSound(SoundManager.PULSABOTONERA);
					((TableroActivity)getContext()).setBadgeText(newChatMsj);
					Intent intent = new Intent(getContext(), ChatActivity.class);
					intent.putExtra("org.drademex.briscados.chat.partida", id_partida);
					getContext().startActivity(intent);
					partida.botones[3].setTouched(false);
				}else if(partida.botones[5].handleActionDown((int)event.getX(), (int)event.getY())){
					openTransparentActivity(13, turno, partida.getJugada());
				}
			}
		}else{
		
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				
				// The loop runs only while it is the user's turn and stops at the first hand card
				// that reports the press. If no card was hit, touched stays false and the buttons
				// are checked further down.
				for(int i=0;i<3 && partida.getTurno()==0;i++){
					touched=partida.cartas_mesa[0][i].handleActionDown((int)event.getX(), (int)event.getY());
					if(touched){
						GlobalBean.d("onTouchEvent: tocada la carta: "+Integer.toString(i));
						break;
					}
				}
				if(esConComplementos){
					//CUANDO VOLVER UNA CARTA DEL CENTRO
					//USUARIO PUEDE GIRAR
					if(GlobalBean.getUsuario().getBilling().isPuedeVolverCartaCentro()){
						
						// cartas_mesa[2][0] is the top layer of the deck stack drawn at the centre
						// of rect_aux_2, so a press there offers to reveal the next card.
						if(partida.cartas_mesa[2][0].handleActionDown((int)event.getX(), (int)event.getY())){
							ComplementoBean comp=GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VolverCartaCentro);
							// The offer needs the feature's price and enough coins; otherwise a
							// no-coins alert offers a button to the store.
							if((comp!=null && usu.getBilling().getCoins()>=comp.getPrecio())){
								DialogInterface.OnClickListener yes=new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,
											int which) {
										ConsumeBillingTask verOpo=new ConsumeBillingTask();
										// The second argument is not used for this feature; it
										// only travels back in the string that ConsumeBillingTask
										// returns.
										verOpo.execute(new String[]{BillingBean.VolverCartaCentro, "0"});
									}
								};
								DialogInterface.OnClickListener no=new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,
											int which) {
									}
								};
								
								// XX in the description string is replaced by the feature's price.
								String strVolverCarta=cont.getString(R.string.bil_msg_volver_carta_centrodes).replaceAll("XX", ""+GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VolverCartaCentro).getPrecio()); 
								msg.showConfirm(cont.getString(R.string.bil_msg_volver_carta_centro), strVolverCarta, yes, no);
							}else{
								AlertDialog alertDialog = new AlertDialog.Builder(cont).create();
								alertDialog.setTitle(cont.getString(R.string.app_name));
								alertDialog.setMessage(cont.getString(R.string.bil_not_coin));
								alertDialog.setButton2(cont.getString(R.string.tienda), new DialogInterface.OnClickListener() {
								      public void onClick(DialogInterface dialog, int which) {
								    	  Intent intent=new Intent(cont,TiendaActivity.class);
								    	  cont.startActivity(intent);
								      }
								   });
								alertDialog.setIcon(R.drawable.shop);
								alertDialog.show();
							}
						}
					}
					
					//COMPRUEBA QUÉ CARTA SE VOLTEA
					//USUARIO PUEDE GIRAR UNA CARTA
					for(int i=0;i<3;i++){
						// Flipping an opponent card needs the user's turn, the complements mode,
						// the feature allowed and a press on an occupied card that still shows its
						// back.
						if(partida.getTurno()==0 && esConComplementos && GlobalBean.getUsuario().getBilling().isPuedeVolverCarta()){
							boolean touched2=partida.cartas_mesa[1][i].handleActionDown((int)event.getX(), (int)event.getY());
							if(touched2 && !partida.cartas_mesa[1][i].isLibre() && partida.cartas_mesa[1][i].isDorso()){
								ComplementoBean comp=GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VolverCarta);
								if(comp!=null && usu.getBilling().getCoins()>=comp.getPrecio()){
									GlobalBean.d("onTouchEvent: tocada la carta: "+Integer.toString(i));
									// The index is copied into a final local so the dialog
									// listener can use it; it is sent as text and parsed back in
									// ConsumeBillingTask.
									final int ca=i;
									DialogInterface.OnClickListener yes=new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog,
												int which) {
											ConsumeBillingTask verOpo=new ConsumeBillingTask();
											verOpo.execute(new String[]{BillingBean.VolverCarta, ""+ca});
										}
									};
									DialogInterface.OnClickListener no=new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog,
												int which) {
										}
									};
									
									// YY becomes the 1-based card position and XX the price; for
									// the third card (i=2) the title ends in " 3".
									String strVolverCarta=cont.getString(R.string.bil_msg_volver_cartades).replaceAll("YY", ""+(i+1)).replaceAll("XX", ""+GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VolverCarta).getPrecio()); 
									msg.showConfirm(cont.getString(R.string.bil_msg_volver_carta)+" "+(i+1), strVolverCarta, yes, no);
								}else{
									AlertDialog alertDialog = new AlertDialog.Builder(cont).create();
									alertDialog.setTitle(cont.getString(R.string.app_name));
									alertDialog.setMessage(cont.getString(R.string.bil_not_coin));
									alertDialog.setButton2(cont.getString(R.string.tienda), new DialogInterface.OnClickListener() {
									      public void onClick(DialogInterface dialog, int which) {
									    	  Intent intent=new Intent(cont,TiendaActivity.class);
									    	  cont.startActivity(intent);
									      }
									   });
									alertDialog.setIcon(R.drawable.shop);
									alertDialog.show();
								}
								// Stops after the first face-down card that was hit, so one press
								// opens at most one dialog.
								break;
							}
						}
					}
				}
				
				//VER FOTO TAMAÑO GRANDE
				if(GlobalBean.getUsuario().getBilling().isPuedeVerOponente() && (int)event.getX() > dim.getWidth()-dim.getLadoImagenTablero() && (int)event.getX() < dim.getWidth() && (int)event.getY() > 0 && (int)event.getY() < dim.getLadoImagenTablero() && !"0".equals(GlobalBean.getOponente().getIdPerfil())){
					
					// Reached when the user may buy the large picture, the opponent has a profile
					// id other than "0" and the press falls inside the top-right square whose side
					// is getLadoImagenTablero, the opponent's picture area.
					ComplementoBean comp=GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VerOponente);
					if(comp!=null && usu.getBilling().getCoins()>=comp.getPrecio()){
						DialogInterface.OnClickListener yes=new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
								ConsumeBillingTask verOpo=new ConsumeBillingTask();
								// Only the tag is passed, so ConsumeBillingTask appends an empty
								// third field to its result.
								verOpo.execute(new String[]{BillingBean.VerOponente});
							}
						};
						DialogInterface.OnClickListener no=new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
							}
						};
						
						String strImagenDes=cont.getString(R.string.bil_msg_imagen_grandedes).replaceAll("XX", ""+GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(BillingBean.VerOponente).getPrecio()); 
						msg.showConfirm(cont.getString(R.string.bil_msg_imagen_grande), strImagenDes, yes, no);
					}else{
						AlertDialog alertDialog = new AlertDialog.Builder(cont).create();
						alertDialog.setTitle(cont.getString(R.string.app_name));
						alertDialog.setMessage(cont.getString(R.string.bil_not_coin));
						alertDialog.setButton2(cont.getString(R.string.tienda), new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int which) {
						    	  Intent intent=new Intent(cont,TiendaActivity.class);
						    	  cont.startActivity(intent);
						      }
						   });
						alertDialog.setIcon(R.drawable.shop);
						alertDialog.show();
					}
				}
				
				
				// Buttons are tried only when no hand card took the press. Buttons 1 and 4 have no
				// case here, but a hit on them still ends the loop.
				if(!touched){
					for(int i=0;i<6;i++){
						if(partida.botones[i].handleActionDown((int)event.getX(), (int)event.getY())){
							switch(i){
								case 0:
									if(partida.botones[0].isEnable()){
										//Manda tipo manoNegra
										soundManager.playSound(SoundManager.PULSABOTONERA);
										// Sends type 20 through cantaTask and then applies
										// partida.conquista(0) locally without waiting for the
										// reply; a rejected or failed call makes cantaTask refresh
										// the board.
										enviaManoNegra(20);
										partida.conquista(0);
									}
							        break;
								case 2:
									soundManager.playSound(SoundManager.PULSABOTONERA);
							        rendirse();
						        	break;
								case 3:
									newChatMsj=0;
									soundManager.playSound(SoundManager.PULSABOTONERA);
									((TableroActivity)getContext()).setBadgeText(newChatMsj);
									Intent intent = new Intent(getContext(), ChatActivity.class);
									intent.putExtra("org.drademex.briscados.chat.partida", id_partida);
									getContext().startActivity(intent);
									partida.botones[3].setTouched(false);
						        	break;
								case 5:
									if(partida.botones[5].isEnable()){
										openTransparentActivity(13, turno, partida.getJugada());
									}
						        	break;
							}
							GlobalBean.d("onTouchEvent: tocada el boton: "+Integer.toString(i));
							break;
						}
					}
				}
			}

			// The dragged card follows the finger, raised by the pluscarta dimension. Only a card
			// picked on the press and still occupied moves.
			if (event.getAction() == MotionEvent.ACTION_MOVE && partida.getTurno()==0){
				for(int i=0;i<3;i++){
					if(partida.cartas_mesa[0][i].isTouched() && !partida.cartas_mesa[0][i].isLibre()){
						partida.cartas_mesa[0][i].setX((int)event.getX());
						partida.cartas_mesa[0][i].setY((int)event.getY()-Math.round(getResources().getDimension(R.dimen.pluscarta)));
						GlobalBean.d("onTouchEvent: muevo la carta: "+Integer.toString(i)+" X="+Integer.toString((int)event.getY())+" X="+Integer.toString((int)event.getY()));
					}
				}
			}
			// Release clears the pressed look of all six buttons, then decides where the dragged
			// card lands. In the centre a movable card is played, on the vida area an exchange is
			// tried, and anywhere else the card returns to its original position.
			if (event.getAction() == MotionEvent.ACTION_UP  && partida.getTurno()==0){
				partida.botones[0].setTouched(false);
				partida.botones[1].setTouched(false);
				partida.botones[2].setTouched(false);
				partida.botones[3].setTouched(false);
				partida.botones[4].setTouched(false);
				partida.botones[5].setTouched(false);
				for(int i=0;i<3;i++){
					if(partida.cartas_mesa[0][i].isTouched() && !partida.cartas_mesa[0][i].isLibre()){
						if(dim.rect_0_contiene.contains(partida.cartas_mesa[0][i].getX(), partida.cartas_mesa[0][i].getY() )){
							if(partida.cartas_mesa[0][i].isMovible()){
								GlobalBean.d("onTouchEvent: Coloca en el centro="+Integer.toString(i));
								// The move is sent here only when the user's turn is also the mano
								// turn; enviaMovimiento is also called from the draw handling when
								// turno is 0 and mano is 1.
								partida.mueveCarta(i, 0);
								if(partida.getTurno()==partida.getMano()){
									enviaMovimiento();
								}
							}else{
								// A card that may not be played goes back to its original position
								// and the device vibrates.
								partida.cartas_mesa[0][i].setX(partida.cartas_mesa[0][i].getOrig_x());	
								partida.cartas_mesa[0][i].setY(partida.cartas_mesa[0][i].getOrig_y());	
								partida.cartas_mesa[0][i].setTouched(false);
								GlobalBean.d("onTouchEvent: Devuelve a su sitio no es movible="+Integer.toString(i)+" Orig_x:"+Integer.toString(partida.cartas_mesa[0][i].getOrig_x())+" Orig_y:"+Integer.toString(partida.cartas_mesa[0][i].getOrig_y()));
								GlobalBean.vibra(TableroView.this);
							}
						}else if(dim.rect_vida.contains(partida.cartas_mesa[0][i].getX(), partida.cartas_mesa[0][i].getY() )){
							GlobalBean.d("onTouchEvent: Intercambia="+Integer.toString(partida.cartas_mesa[0][i].getPalo())+" "+Integer.toString(partida.cartas_mesa[0][i].getNumero()));
							if(partida.compruebaIntercambio(0,i)){
								// The exchange is sent to the server before the local swap. On a
								// non-OK reply, or none, intercambiaTask forces a refresh to undo the
								// local state.
								enviaIntercambio(i);
								partida.intercambia(0,i);
							}else{
								partida.cartas_mesa[0][i].setX(partida.cartas_mesa[0][i].getOrig_x());	
								partida.cartas_mesa[0][i].setY(partida.cartas_mesa[0][i].getOrig_y());	
								partida.cartas_mesa[0][i].setTouched(false);
								GlobalBean.d("onTouchEvent: Devuelve a su sitio="+Integer.toString(i)+" Orig_x:"+Integer.toString(partida.cartas_mesa[0][i].getOrig_x())+" Orig_y:"+Integer.toString(partida.cartas_mesa[0][i].getOrig_y()));
							}
						}else{
							// A card dropped outside both areas goes back to its original position
							// without a request.
							partida.cartas_mesa[0][i].setX(partida.cartas_mesa[0][i].getOrig_x());	
							partida.cartas_mesa[0][i].setY(partida.cartas_mesa[0][i].getOrig_y());	
							partida.cartas_mesa[0][i].setTouched(false);
							GlobalBean.d("onTouchEvent: Devuelve a su sitio="+Integer.toString(i)+" Orig_x:"+Integer.toString(partida.cartas_mesa[0][i].getOrig_x())+" Orig_y:"+Integer.toString(partida.cartas_mesa[0][i].getOrig_y()));
						}
					}
				}
			}
		}
		invalidate();
	    return true;
	}
	
	
	
	/**
	 * Paint order sets what covers what: board, slots, centre cards, opponent hand, vida, deck
	 * stack, won piles, latency, points, buttons, the user's hand, overlays, and the header last.
	 * The user's hand comes after the buttons so a dragged card stays visible above them.
	 */
	@Override
	protected void onDraw(Canvas canvas){

		canvas.drawBitmap(dim.tablero, 0, 0, null);
		//Cuadrados de las cartas
		canvas.drawRect(dim.rect_0, dim.p_rect_0);
		canvas.drawRect(dim.rect_1, dim.p_rect_1);
		canvas.drawRect(dim.rect_aux_2, dim.p_rect_aux_2);
		
		//Carta de la bandera
		if(partida.carta_centro[0]!=null && partida.carta_centro[0].isDrawable())
			partida.carta_centro[0].draw(canvas,false, esConComplementos);	
		
		//Carta "la vuelta"
		if(partida.carta_centro[1]!=null && partida.carta_centro[1].isDrawable())
			partida.carta_centro[1].draw(canvas,false, esConComplementos);
		
		//Cartas del oponente
		for(int i=0;i<3;i++){
			if(!partida.cartas_mesa[1][i].isLibre()){
				partida.cartas_mesa[1][i].draw(canvas,false, esConComplementos);
			}
		}
		
		//Carta de la vida
		if(partida.getCont()<39 && vidaVisible){
			// While the counter is under 39 the vida card sits at its own position; from 39 on it
			// is drawn unrotated, with the alpha paint, in the deck slot.
			partida.vida.setX(dim.vidaX);
			partida.vida.setY(dim.vidaY);
			partida.vida.draw(canvas, false, esConComplementos);
		}else if(partida.getCont()>=39 && vidaVisible){
			partida.vida.setRotate(false);
			partida.vida.setX(dim.rect_aux_2.centerX());
			partida.vida.setY(dim.rect_aux_2.centerY());
			partida.vida.draw(canvas, dim.p_alpha ,true, esConComplementos);
		}
			
		//Cartas del centro
		for(int i=0;i<4;i++){
			// Each stack layer is shifted by its index, one pixel up and left per layer, so the
			// deck looks stacked.
			partida.cartas_mesa[2][i].setX(dim.rect_aux_2.centerX()- (i*1));
			partida.cartas_mesa[2][i].setY(dim.rect_aux_2.centerY()-(i*1));
			if(partida.getCont()<=35 && i==3)
				partida.cartas_mesa[2][i].draw(canvas, true, esConComplementos);
			
			if(partida.getCont()<=36 && i==2)
				partida.cartas_mesa[2][i].draw(canvas, true, esConComplementos);
			
			if(partida.getCont()<=37 && i==1)
				partida.cartas_mesa[2][i].draw(canvas, true, esConComplementos);
			
			// Each stack layer is drawn only while enough cards remain: layer 0 up to count 38,
			// layer 1 up to 37, layer 2 up to 36, layer 3 up to 35.
			if(partida.getCont()<=38 && i==0)
				partida.cartas_mesa[2][i].draw(canvas, true, esConComplementos);
		}
		
		// Rows 2, slots 4 and 5, are the won-trick piles of the user and the opponent, placed
		// again on each frame and drawn only for a player whose ganaBaza flag is set.
		partida.cartas_mesa[2][4].setRotate(true);
		partida.cartas_mesa[2][5].setRotate(true);
		
		partida.cartas_mesa[2][4].setX(dim.cartas_puntosX);
		partida.cartas_mesa[2][5].setX(dim.cartas_puntosX);
		
		partida.cartas_mesa[2][4].setY(dim.cartas_puntosY_0);
		partida.cartas_mesa[2][5].setY(dim.cartas_puntosY_1);


		//Dibuja las cartas que ha ganado
		if(partida.getGanaBaza(0))
			partida.cartas_mesa[2][4].draw(canvas, false, esConComplementos);
		if(partida.getGanaBaza(1))
			partida.cartas_mesa[2][5].draw(canvas, false, esConComplementos);
		
		
		//Latencia y puntos totales
		String ms="";
		// The measured time in ms is appended only in debug builds.
		if(GlobalBean.isDebug())
			ms=" ("+ConnectionManager.getTiempo()+" ms)";
		// Under 2000 ms shows the ok label and icon, under 4000 the medium ones, and anything else
		// the bad ones; for example 2500 gives the medium pair.
		if(ConnectionManager.getTiempo()<2000){
			canvas.drawText(this.latencia_ok+ms, dim.latencia_texto_x, dim.latencia_texto_y, dim.p_cabecera_izq);
			canvas.drawBitmap(dim.status_ok, dim.latencia_icono_x, dim.latencia_icono_y, null);
		}else if(ConnectionManager.getTiempo()<4000){
			canvas.drawText(this.latencia_m+ms, dim.latencia_texto_x, dim.latencia_texto_y, dim.p_cabecera_izq);
			canvas.drawBitmap(dim.status_m, dim.latencia_icono_x, dim.latencia_icono_y, null);
		}else{
			canvas.drawText(this.latencia_ko+ms, dim.latencia_texto_x, dim.latencia_texto_y, dim.p_cabecera_izq);
			canvas.drawBitmap(dim.status_ko, dim.latencia_icono_x, dim.latencia_icono_y, null);
		}
		
		// Each score is drawn twice at the same place, first with the border paint and then with
		// the fill paint, to give it an outline.
		canvas.drawText("+"+Integer.toString(partida.getPuntos(0)), dim.cartas_puntosX+dim.percentWidth(5.0f), dim.puntosY_0, dim.p_puntos_borde);
		canvas.drawText("+"+Integer.toString(partida.getPuntos(0)), dim.cartas_puntosX+dim.percentWidth(5.0f), dim.puntosY_0, dim.p_puntos);
		
		canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), dim.cartas_puntosX+dim.percentWidth(5.0f), dim.puntosY_1, dim.p_puntos_borde);
		canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), dim.cartas_puntosX+dim.percentWidth(5.0f), dim.puntosY_1, dim.p_puntos);
		
		// Buttons 0, 2, 3 and 4 are always drawn, button 1 never, and button 5 only while enabled.
		for(int j=0;j<5;j++){
			if(j!=1)
				partida.botones[j].draw(canvas);
		}
		
		if(partida.botones[5].isEnable())
			partida.botones[5].draw(canvas);
		
		//Cartas de la mano
		for(int i=0;i<3;i++){
			if(!partida.cartas_mesa[0][i].isLibre()){
				partida.cartas_mesa[0][i].draw(canvas,false, esConComplementos);
			}
		}

		if(GlobalBean.getUsuario().getBilling().isRobot()){
			canvas.drawBitmap(dim.robot, dim.percentWidth(13.5f), dim.y_0, null);
		}
		
		// The three waiting lines are centred horizontally at 2% of the height above the middle
		// and at 3% and 8% below it.
		if(waitingVisible){
			canvas.drawText(waitingText_sta1, dim.getWidth()/2, (dim.getHeight()/2)-dim.percentHeight(2.0f), dim.p_puntos_azul_borde_c);
			canvas.drawText(waitingText_sta1, dim.getWidth()/2, (dim.getHeight()/2)-dim.percentHeight(2.0f), dim.p_puntos_azul_c);
			canvas.drawText(waitingText_sta2, dim.getWidth()/2, (dim.getHeight()/2)+dim.percentHeight(3.0f), dim.p_puntos_azul_borde_c);
			canvas.drawText(waitingText_sta2, dim.getWidth()/2, (dim.getHeight()/2)+dim.percentHeight(3.0f), dim.p_puntos_azul_c);
			canvas.drawText(waitingText, dim.getWidth()/2, (dim.getHeight()/2)+dim.percentHeight(8.0f), dim.p_puntos_azul_borde_c);
			canvas.drawText(waitingText, dim.getWidth()/2, (dim.getHeight()/2)+dim.percentHeight(8.0f), dim.p_puntos_azul_c);
		}
		
		// numero[0] and numero[2] float on the user's row (numeroY_0) and numero[1] and numero[3]
		// on the opponent's row (numeroY_1), each only while visible.
		if(partida.numero[0].isVisible()){
			canvas.drawText("+"+Integer.toString(partida.numero[0].getNumero()), partida.numero[0].getX(), dim.numeroY_0, dim.p_puntos_azul_borde_c);
			canvas.drawText("+"+Integer.toString(partida.numero[0].getNumero()), partida.numero[0].getX(), dim.numeroY_0, dim.p_puntos_rojo);
		}
		
		if(partida.numero[1].isVisible()){
			canvas.drawText("+"+Integer.toString(partida.numero[1].getNumero()), partida.numero[1].getX(), dim.numeroY_1, dim.p_puntos_azul_borde_c);
			canvas.drawText("+"+Integer.toString(partida.numero[1].getNumero()), partida.numero[1].getX(), dim.numeroY_1, dim.p_puntos_verde_c);
		}
		
		if(partida.numero[2].isVisible()){
			// The value 130 shows the manonegra text in place of a number.
			if(partida.numero[2].getNumero()==130){
				String txt=cont.getString(R.string.manonegra);
				canvas.drawText(txt, partida.numero[2].getX(), dim.numeroY_0, dim.p_puntos_negro_c);
			}else{
				// Other values show as "+N" followed by the suit name, in the color that numero
				// supplies.
				String txt="+"+Integer.toString(partida.numero[2].getNumero())+partida.numero[2].getNombrePalo();
				canvas.drawText(txt, partida.numero[2].getX(), dim.numeroY_0, dim.p_puntos_azul_borde_c);
				canvas.drawText(txt, partida.numero[2].getX(), dim.numeroY_0, partida.numero[2].getColor());
			}
		}
		if(partida.numero[3].isVisible()){
			if(partida.numero[3].getNumero()==130){
				String txt=cont.getString(R.string.manonegra);
				canvas.drawText(txt, partida.numero[3].getX(), dim.numeroY_1, dim.p_puntos_negro_c);
			}else{
				String txt="+"+Integer.toString(partida.numero[3].getNumero())+partida.numero[3].getNombrePalo();
				canvas.drawText(txt, partida.numero[3].getX(), dim.numeroY_1, dim.p_puntos_azul_borde_c);
				canvas.drawText(txt, partida.numero[3].getX(), dim.numeroY_1, partida.numero[3].getColor());
			}
		}

		//CABECERA 
		drawCabecera(canvas);
 
	}

	/**
	 * Draws the header bitmap, the two pictures (except on LDPI), the buy-picture star and the
	 * turn dot, then the names, points, coins, flags, time and play count in one of four layouts.
	 * The first branch takes XHDPI, XXHDPI, tablets and MDPI screens at least 600 wide, so the
	 * later MDPI branch only handles narrower MDPI screens.
	 */
	private void drawCabecera(Canvas canvas){
	
		canvas.drawBitmap(dim.cabeceratablero, 0, 0, null);

		//DIBUJAR IMAGENES
		if(dim.getDensidad()!=Dimension.LDPI){

			canvas.drawBitmap(dim.facebookImage_me, dim.facebookImageMeX, dim.facebookImageMeY, null);
			// The opponent picture is null-checked here, unlike the user's picture from dim.
			if(facebookImage_oponent!=null)
				canvas.drawBitmap(facebookImage_oponent, dim.getWidth()-dim.facebookImageMeX-dim.getLadoImagenTablero(), dim.facebookImageMeY, null);
		}
		// The star in the top-right corner marks that the opponent's picture can be bought.
		if(GlobalBean.getUsuario().getBilling().isPuedeVerOponente() && !"0".equals(GlobalBean.getOponente().getIdPerfil())){
			canvas.drawBitmap(dim.estrella, dim.getWidth()-dim.estrella.getWidth(), 0, null);
		}
		
		//Bolita del turno
		if((drawTurno && bolitaVisible) || partida.getTurno()!=0){
			if(partida.getTurno()==0){
				// On LDPI the dot goes to a screen corner; elsewhere it is centred on the inner
				// bottom corner of the picture of the player whose turn it is.
				if(dim.getDensidad()==Dimension.LDPI)
					canvas.drawBitmap(dim.bolitaverde, 0, 0, null);
				else
					canvas.drawBitmap(dim.bolitaverde, dim.facebookImageMeX+dim.getLadoImagenTablero()-dim.bolitaverde.getWidth()/2, dim.facebookImageMeY+dim.getLadoImagenTablero()-dim.bolitaverde.getHeight()/2, null);
			}else{
				if(dim.getDensidad()==Dimension.LDPI)
					canvas.drawBitmap(dim.bolitaverde, dim.getWidth()-dim.bolitaverde.getWidth(), 0, null);
				else
					canvas.drawBitmap(dim.bolitaverde, dim.getWidth()-dim.facebookImageMeX-dim.getLadoImagenTablero()-dim.bolitaverde.getWidth()/2, dim.facebookImageMeY+dim.getLadoImagenTablero()-dim.bolitaverde.getHeight()/2, null);
			}
		}
		
		
		if(dim.getDensidad()==Dimension.XHDPI || dim.getDensidad()==Dimension.XXHDPI || dim.isTablet() || (dim.getDensidad()==Dimension.MDPI && dim.getWidth()>=600)){
			//CABECERA ******************************************************************
			//Nombre del usuario y puntos extremos	
			canvas.drawText("P.E.: "+usu.getPuntos(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_izq);
			canvas.drawText(dim.getRes().getString(R.string.text_coins)+" "+GlobalBean.getUsuario().getBilling().getCoins(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textReglaY, dim.p_cabecera_izq);
			canvas.drawText("P.E.: "+opo.getPuntos(), dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_der);
			
			canvas.drawBitmap(dim.flag_me, dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.flagImageMeY, null);
			canvas.drawBitmap(dim.flag_oponent, dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX-dim.flag_oponent.getWidth(), dim.flagImageMeY, null);
			
			//Nombre de los usuarios *****************************************************
			canvas.drawText(usu.getNombre()+" "+usu.getApellido1()+" "+usu.getApellido2(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
			canvas.drawText(opo.getNombre()+" "+opo.getApellido1()+" "+opo.getApellido2(), dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textNameY, dim.p_cabecera_der);
			
			canvas.drawText(dim.getRes().getString(R.string.app_name), dim.getWidth()/2, dim.percentHeight(4.166666f), dim.p_cabecera_app_name);
 
			// The time and play-count baseline is 77 scaled units, or 150 on an MDPI screen that
			// reached this branch by being at least 600 wide.
			int y_tiempo=77;
			if(dim.getDensidad()==Dimension.MDPI)
				y_tiempo=150;
			// The remaining time is shown only while it is above zero.
			if(partida.getSegundos()>0)
				canvas.drawText(dim.getRes().getString(R.string.tiempo)+": "+GlobalBean.formateaHorasCortas(partida.getSegundos()), dim.flag_me.getWidth()-dim.escala(12), dim.escala(y_tiempo), dim.p_cabecera_tiempo);
			canvas.drawText(dim.getRes().getString(R.string.jugada)+": "+partida.getJugada()+"/"+this.numjugadas, dim.getWidth()-dim.flag_me.getWidth(), dim.escala(y_tiempo), dim.p_cabecera_partida);
			
		}else if(dim.getDensidad()==Dimension.HDPI){
			//CABECERA ******************************************************************
			//Nombre del usuario y puntos extremos	
			canvas.drawText("P.E.: "+usu.getPuntos(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_izq);
			canvas.drawText(dim.getRes().getString(R.string.text_coins)+" "+GlobalBean.getUsuario().getBilling().getCoins(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textReglaY, dim.p_cabecera_izq);
			canvas.drawText("P.E.: "+opo.getPuntos(), dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_der);
			
			canvas.drawBitmap(dim.flag_me, dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.flagImageMeY, null);
			canvas.drawBitmap(dim.flag_oponent, dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX-dim.flag_oponent.getWidth(), dim.flagImageMeY, null);
			
			//Nombre de los usuarios *****************************************************
			canvas.drawText(usu.getNombre()+" "+usu.getApellido1()+" "+usu.getApellido2(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
			canvas.drawText(opo.getNombre()+" "+opo.getApellido1()+" "+opo.getApellido2(), dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textNameY, dim.p_cabecera_der);
			
			canvas.drawText(dim.getRes().getString(R.string.app_name), dim.getWidth()/2, dim.percentHeight(4.166666f), dim.p_cabecera_app_name);
 
			if(partida.getSegundos()>0)
				canvas.drawText(dim.getRes().getString(R.string.tiempo)+": "+GlobalBean.formateaHorasCortas(partida.getSegundos()), dim.flag_me.getWidth()-dim.escala(12), dim.escala(77), dim.p_cabecera_tiempo);
			canvas.drawText(dim.getRes().getString(R.string.jugada)+": "+partida.getJugada()+"/"+this.numjugadas, dim.getWidth()-dim.flag_me.getWidth(), dim.escala(77), dim.p_cabecera_partida);
			
		}else if(dim.getDensidad()==Dimension.MDPI){
			
			//CABECERA ******************************************************************
			//Nombre del usuario y puntos extremos	
			canvas.drawText("P.E.: "+usu.getPuntos(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_izq);
			canvas.drawText(dim.getRes().getString(R.string.text_coins)+" "+GlobalBean.getUsuario().getBilling().getCoins(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textReglaY, dim.p_cabecera_izq);
			canvas.drawText("P.E.: "+opo.getPuntos(), dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_der);

			canvas.drawBitmap(dim.flag_me, dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.flagImageMeY, null);
			canvas.drawBitmap(dim.flag_oponent, dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX-dim.flag_oponent.getWidth(), dim.flagImageMeY, null);
			
			//Nombre de los usuarios *****************************************************
			canvas.drawText(usu.getNombre()+" "+usu.getApellido1()+" "+usu.getApellido2(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
			canvas.drawText(opo.getNombre()+" "+opo.getApellido1()+" "+opo.getApellido2(), dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX, dim.textNameY, dim.p_cabecera_der);
 
			//Tiempo
			if(partida.getSegundos()>0)
				canvas.drawText(GlobalBean.formateaHorasCortas(partida.getSegundos()), dim.facebookImage_me.getWidth()+dim.flagImageMeX+dim.flag_me.getWidth()+dim.percentWidth(4.6875f)-dim.escala(12), dim.percentHeight(4.166666f), dim.p_cabecera_tiempo);
			canvas.drawText(partida.getJugada()+"/"+this.numjugadas, dim.getWidth()-facebookImage_oponent.getWidth()-dim.flagImageMeX-dim.flag_oponent.getWidth()-dim.percentWidth(1.5625f), dim.percentHeight(4.166666f), dim.p_cabecera_partida);
		}else if(dim.getDensidad()==Dimension.LDPI){
			//CABECERA ******************************************************************
			dim.p_cabecera_tiempo.setTextAlign(Paint.Align.CENTER);		
			
			//Nombre de los usuarios *****************************************************
			canvas.drawText(usu.getNombre()+" "+usu.getApellido1()+" "+usu.getApellido2(), dim.flagImageMeX, dim.textNameY, dim.p_cabecera_izq);
			canvas.drawText(dim.getRes().getString(R.string.text_coins)+" "+GlobalBean.getUsuario().getBilling().getCoins(), dim.facebookImage_me.getWidth()+dim.flagImageMeX, dim.textReglaY, dim.p_cabecera_izq);
			canvas.drawText(opo.getNombre()+" "+opo.getApellido1()+" "+opo.getApellido2(), dim.getWidth()-dim.flagImageMeX, dim.textNameY, dim.p_cabecera_der);
			

			canvas.drawText(dim.getRes().getString(R.string.text_points)+" "+partida.getPuntos(0), dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_izq);

			canvas.drawText(dim.getRes().getString(R.string.text_points)+" "+partida.getPuntos(1), dim.getWidth()-dim.flagImageMeX, dim.textPuntosY, dim.p_cabecera_der);

			// LDPI has no room for separate fields, so time and play count share one centred line.
			canvas.drawText(GlobalBean.formateaHorasCortas(partida.getSegundos())+" "+partida.getJugada()+"/"+this.numjugadas, dim.getWidth()/2, dim.percentHeight(4.16666f), dim.p_cabecera_cent);
		}
		//FIN CABECERA *****************************************************
	}
	
	/**
	 * Plays the button sound and finishes the hosting activity without telling the server.
	 */
	public void cancelar(){
		soundManager.playSound(SoundManager.PULSABOTONERA);
        ((Activity)getContext()).finish();
	}
	
	/**
	 * Opens only the confirmation dialog; rendirseTask is sent when the user accepts it.
	 */
	public void rendirse(){
		//Crea una nueva actividad transparente con el dialogo
		openTransparentActivity(10, this.turno, this.partida.getJugada());
	}
	
	public void expira(int turno){
		//Crea una nueva actividad transparente con el dialogo
		openTransparentActivity(3, turno, this.partida.getJugada());
	}
	
	public void suspende(){
		//Crea una nueva actividad transparente con el dialogo
		openTransparentActivity(8, this.turno, this.partida.getJugada());
	}
	
	public void pierdeCambios(){
		//Crea una nueva actividad transparente con el dialogo
		openTransparentActivity(11, this.turno, this.partida.getJugada());
	}
	
	/**
	 * The state 12 dialog runs robaTask when accepted and keeps the board open.
	 */
	public void deseaRobar(){
		//Crea una nueva actividad transparente con el dialogo
		openTransparentActivity(12, this.turno, this.partida.getJugada());
	}

	
	/**
	 * Stops the cante thread before asking the server for the new state.
	 */
	public void recibeJugada(){
		getPartida().stopCanteThread();
		refrescaPartida();		
	}
	
	/**
	 * A new task is built on each call because an AsyncTask instance can be executed only once;
	 * the two integer arguments are not read.
	 */
	public void refrescaPartida(){
		refrescaPartidaTask task=new refrescaPartidaTask();
		task.execute(0,0);
				
	}
	
	
	/**
	 * Starts a time query; the reply updates the remaining seconds and may stop the time thread.
	 */
	public void refrescaTiempo(){
		refrescaTiempoTask task=new refrescaTiempoTask();
		task.execute(0,0);
				
	}
	
	
	/**
	 * The surface callbacks keep nothing of their own except surfaceDestroyed, which stops the
	 * time and waiting threads if they exist.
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
		if(timethread!=null)
			timethread.setRunning(false);
		if(waitingthread!=null)
			waitingthread.setRunning(false);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    }
	
	
	/**
	 * Stores the state it is given, enables the chat and surrender buttons, fills the deck and
	 * both hands, and does the local trick and mano negra checks before refreshing the waiting
	 * message. The estado parameter shadows the field and is used only for the trick check.
	 */
	public void actualizaTablero(int turno, int jugada, String cartas0, String cartas1, String cartas2, int puntos_usu, int puntos_opo, int estado){
		
		this.turno=turno;
		this.jugada=jugada;
		this.cartas0=cartas0;
		this.cartas1=cartas1;
		this.cartas2=cartas2;
		this.puntos[0]=puntos_usu;
		this.puntos[1]=puntos_opo;


		this.partida.botones[3].setEnable(true); 
		this.partida.botones[2].setEnable(true); 

		// The deck is filled before either hand is dealt.
		partida.enbaraja(this.cartas2);
		partida.reparte(0, 3, cartas0);
		partida.reparte(1, 3, this.cartas1);
		
		//Calcula el ganador y los puntos de la baza
		if(partida.carta_centro_aux[0]!=null && partida.carta_centro_aux[1]!=null && primeraJugada && estado==2){
			partida.calculaGanador(partida.carta_centro_aux);
			partida.sumaPuntos(partida.carta_centro_aux);
		}
		// Mano negra is checked only on the user's turn and after the first play.
		if(turno==0 && jugada>1){
			partida.compruebaManoNegra(0);
		}

		this.primeraJugada=false;
		// The waiting message is shown only when the opponent still has to draw and the user does
		// not, by one thread at a time; in every other case it is hidden and its thread stopped.
		if(!partida.isNecesitaRobar(0) && partida.isNecesitaRobar(1)){
			if(waitingthread==null || !waitingthread.isAlive()){
				waitingthread=new WaitingThread(this);
				waitingthread.setRunning(true);
				waitingthread.start();
			}
		}else{
			waitingVisible=false;
			if(waitingthread!=null)
				waitingthread.setRunning(false);
		}
		
		// postInvalidate rather than invalidate, so a redraw is scheduled whatever thread calls
		// this.
		postInvalidate();
	
	}
	
	/**
	 * Updates the activity badge first, then stores the count and repaints.
	 */
	public void setNewChatMsj(int newChatMsj) {
		((TableroActivity)getContext()).setBadgeText(newChatMsj);
		this.newChatMsj = newChatMsj;
		invalidate();
	}

	public void plusNewChatMsj() {
		this.newChatMsj++;
		((TableroActivity)getContext()).setBadgeText(newChatMsj);
		invalidate();
	}

	public String getId_partida() {
		return id_partida;
	}

	public void setId_partida(String id_partida) {
		this.id_partida=id_partida;
	}

	
	
	/**
	 * Main sink for a parsed server reply. It reads each field by its key from the reply's key
	 * list and converts the numeric ones with Integer.valueOf. It updates this view and Partida,
	 * replaces the global opponent and closes the loading dialog. It then redraws the board and
	 * either opens the dialog for the state or, while the match is being played, restarts the time
	 * thread.
	 */
	private void refrescaPartida(ParametrosManager values){
		if(values.get("IS_TURNO").equals("true")){
			turno=0;
		}else{
			// On the opponent's turn buttons 0 and 1 are disabled; nothing here enables them again
			// on the user's turn.
			turno=1;
			partida.botones[0].setEnable(false);
			partida.botones[1].setEnable(false);
		}
		if(values.get("IS_MANO").equals("true")){
			mano=0;
		}else{
			mano=1;
		}
		
		partida.setAsistir(values.get("ASISTIR"));
		
		if(values.get("NECESITAROBAR0").equals("true")){
			partida.setNecesitaRobar(true, 0);
		}else{
			partida.setNecesitaRobar(false, 0);
		}
		if(values.get("NECESITAROBAR1").equals("true")){
			partida.setNecesitaRobar(true, 1);
		}else{
			partida.setNecesitaRobar(false, 1);
		}
		// Every value from here on must be numeric text, or Integer.valueOf throws
		// NumberFormatException.
		contador=Integer.valueOf(values.get("CONT"));
		estado=Integer.valueOf(values.get("ESTADO"));
		jugada=Integer.valueOf(values.get("JUGADA"));
		cartas0=values.get("CARTAS0");
		cartas1=values.get("CARTAS1");
		cartas2=values.get("CARTAS2");
		this.newChatMsj=Integer.valueOf(values.get("NOREADMSJ"));
		puntos[0]=Integer.valueOf(values.get("PUNTOS_USU"));
		puntos[1]=Integer.valueOf(values.get("PUNTOS_OPO"));
		numjugadas=Integer.valueOf(values.get("NUMJUGADAS"));
		// Partida receives the turn, play, mano and counter before any points are set.
		partida.setTurno(turno);
		partida.setJugada(jugada);
		partida.setMano(mano);
		partida.setCont(contador);
		//Evita sobrescribir el puntaje recien sumado en local antes de enviar el movimiento
		if(refrescaPartidaActualizaPuntos){
			partida.setPuntos(0, puntos[0]);
			partida.setPuntos(1, puntos[1]);
			if(values.get("GANABAZA0").equals("true")){
				partida.ganaBaza[0]=true;
			}else{
				partida.ganaBaza[0]=false;
			}
			if(values.get("GANABAZA1").equals("true")){
				partida.ganaBaza[1]=true;
			}else{
				partida.ganaBaza[1]=false;
			}
		}else{
			refrescaPartidaActualizaPuntos=true;
		}
		partida.setTiempoMovimiento(Integer.valueOf(values.get("TIEMPOMOVIMIENTO")));
		//Con robo automatico se oculta el boton de robar
		if(partida.getTiempoMovimiento()<300){
			if(ConfiguracionManager.getRobar(getContext())){
				partida.botones[4].setVisible(false);
				partida.botones[0].setX(dim.percentWidth(18.0f));
			}
		}
		
		
		partida.setPuntosObtenidos(Integer.valueOf(values.get("PUNTOS_OBT")));
		partida.setNumJugadas(numjugadas);
		if(turno==0 && jugada>1){
			partida.compruebaManoNegra(0);
		}
		drawTurno=true;//Dibuja la BOLITA
		//Crea el objeto con el oponente
		String idF=GlobalBean.getOponente().getIdPerfil();
		if(" ".equals(idF) || "".equals(idF) || "0".equals(idF))
			idF=GlobalBean.getOponente().getIdFacebook();
		
		UsuarioBean oponente= new UsuarioBean(Integer.valueOf(values.get("ID")),
				values.get("NOMBRE"),
				values.get("APELLIDO1"),
				values.get("APELLIDO2"),
				null,
				values.get("LOGIN"),
				values.get("PAIS"),
				values.get("CODPAIS"),
				values.get("COMAUT"),
				values.get("CIUDAD"),
				values.get("PUEBLO"),
				values.get("CP"),
				"ANGRYSTICKS",
				null,
				Integer.valueOf(values.get("PUNTOS")),0,
				values.get("IDFACEBOOK"),"",idF
				);
		
		GlobalBean.setOponente(oponente);
		postInvalidate();
		// Dismissing is wrapped because it throws IllegalArgumentException once the dialog can no
		// longer be removed; that case is ignored.
		if(pg!=null)
			try{
				pg.dismiss();
			}catch(IllegalArgumentException e){}
		
		// The fields set above, not the raw reply, are passed on to deal the cards.
		actualizaTablero(turno, jugada, cartas0, cartas1, cartas2, puntos[0], puntos[1], estado);
		this.postInvalidate();
        GlobalBean.d("Ejecutado getDrawingCache");
		//En cualquier caso que este abierto se cierra, porque el estado viene posteriormente.
		if(timethread!=null)
			timethread.setRunning(false);
		// Any state other than playing opens its dialog and starts no timer.
		if(estado!=2){
			openTransparentActivity(estado, turno, partida.getJugada());
		}else{
			HelpManager helpm=new HelpManager((TableroActivity)getContext());
	        helpm.show();
			((TableroActivity)getContext()).setBadgeText(newChatMsj);
			
			partida.setSegundos(Integer.valueOf(values.get("SEGUNDOS")));

			// Above 15 seconds both timer paints are set to white.
			if(partida.getSegundos()>15){
				GlobalBean.getDim().p_cabecera_tiempo.setColor(Color.WHITE);
				GlobalBean.getDim().p_cabecera_cent.setColor(Color.WHITE);
			}
			if(timethread!=null)
				timethread.setRunning(false);
			// Each refresh while playing stops the previous time thread and starts a new one, so
			// one timer runs at a time.
			timethread=new TimeThread(this);
			timethread.setRunning(true);
			timethread.start();
		}
	}

	public Partida getPartida() {
		return partida;
	}

	public int getEstado() {
		return estado;
	}

	/**
	 * Abre la actividad transparente con el dialogo del estado indicado:
	 * 0 finalizada, 1 esperando, 2 jugando, 3 expirada, 5 rendicion,
	 * 8 suspendida, 10 rendirse, 11 pierde cambios, 12 desea robar, 13 captura del tablero.
	 */
	private void openTransparentActivity(int estado, int turno, int jugada){
		
		// The shared parameters bean from GlobalBean is cleared and filled again on every call, so
		// it holds only the latest dialog. The intent itself carries only the match id and the
		// unread count.
		Intent intent = new Intent(cont,TransparentActivity.class);
		ParametrosActivityBean par=GlobalBean.getParametrosActivity();
		par.limpia();
		
		
		// Runs in the transparent activity, whose result code tells the board activity what to do:
		// EXIT leaves, SENDEXIT passes a shared capture or move, and NOEXIT stays on the board.
		// estado and turno are the parameters of this call.
		final View.OnClickListener aceptar=new View.OnClickListener() {public void onClick(View v) {
        	final Activity activity = (Activity) v.getContext();
        	soundManager.playSound(SoundManager.PULSABOTONERA);
        	switch(estado){
        		case 0:
        			// State 0 starts the rematch request and leaves the board at once, without
        			// waiting for the reply.
        			otraVezTask task=new otraVezTask();
	        		task.execute("");
	        		activity.setResult(TableroActivity.EXIT, intent);
	        		activity.finish();
        		break;           
        		case 1://ESPERANDO
        			//Si eres el que espera ABANDONAR
        			if(turno!=1){
        				activity.setResult(TableroActivity.EXIT, intent);
	        			activity.finish();
        			}
    	        break;    
        		case 2://JUGANDO
        			activity.setResult(TableroActivity.SENDEXIT, intent);
	        		activity.finish();
    	        break;    
        		case 3://EXPIRA
	        		activity.setResult(TableroActivity.EXIT, intent);
	        		activity.finish();
    	        break;      
        		case 5://RENDICION
	        		activity.setResult(TableroActivity.EXIT, intent);
	        		activity.finish();
    	        break;       
        		case 8://SUSPENDIDA
	        		activity.setResult(TableroActivity.EXIT, intent);
	        		activity.finish();
    	        break;           
        		case 10://RENDIRSE
        			// The surrender request is sent and the board left without waiting for the
        			// server's answer.
        			rendirseTask task2=new rendirseTask();
        			task2.execute("");
        			
	        		activity.setResult(TableroActivity.EXIT, intent);
	        		activity.finish();
    	        break;      
        		case 11://PIERDE CAMBIOS
	        		activity.setResult(TableroActivity.EXIT, intent);
	        		activity.finish();
    	        break; 
        		case 12://ROBAR
        			// Accepting the draw sends robaTask and returns NOEXIT, so the board stays
        			// open for the reply.
        			robaTask task1=new robaTask();
        			task1.execute("");
	        		activity.setResult(TableroActivity.NOEXIT, intent);
	        		activity.finish();
    	        break; 
        		case 13:
	        		activity.setResult(TableroActivity.SENDEXIT, intent);
	        		activity.finish();
    	        break; 
        		default:
                   
        	}
        }};

        // Handles the second button of the dialogs that have one. For state 0 that button still
        // leaves the board, while every other handled state stays.
        final View.OnClickListener cancelar=new View.OnClickListener() {public void onClick(View v) {
        	soundManager.playSound(SoundManager.PULSABOTONERA);
        	final Activity activity = (Activity) v.getContext();
        	switch(estado){
	        	case 0://
	        		activity.setResult(TableroActivity.EXIT, intent);
		        	activity.finish();
        		break;  
        		case 2://JUGANDO
        			activity.setResult(TableroActivity.NOEXIT, intent);
	        		activity.finish();
    	        break;    
	        	case 10://RENDIRSE
        			activity.setResult(TableroActivity.NOEXIT, intent);
	        		activity.finish();
    	        break;    
	        	case 11://PIERDE CAMBIOS
        			activity.setResult(TableroActivity.NOEXIT, intent);
	        		activity.finish();
    	        break;    
	        	case 12://ROBAR
        			activity.setResult(TableroActivity.NOEXIT, intent);
	        		activity.finish();
    	        break;    
	        	case 13:
        			activity.setResult(TableroActivity.NOEXIT, intent);
	        		activity.finish();
    	        break;    
        		default:
	               
        	}
        }};
		
        // Fills the dialog for the state: text, win, lose or clock art, sounds and which buttons
        // exist. States 11, 12 and 13 also attach a picture of the board.
        switch(estado){
    		case 0:
		        par.unsetBitmap();
		        //COMPRUEBA SI HA GANADO
				if(partida.getPuntos(0)>partida.getPuntos(1)){
					par.setTexto(dim.getRes().getString(R.string.ta_enhorabuena)+" "+partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
					par.setMuestraGana(true);
					soundManager.playSound(SoundManager.GANAR);
		        	par.setTextoCancelar(dim.getRes().getString(R.string.exit_label));
		        	par.setOnCancel(cancelar);
				}else if(partida.getPuntos(1)>partida.getPuntos(0)){
					par.setTexto(dim.getRes().getString(R.string.ta_losiento)+" "+partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos)+"\n\n"+dim.getRes().getString(R.string.ta_otravez));
					par.setMuestraPierde(true);
					soundManager.playSound(SoundManager.PERDER);
		        	par.setTextoAceptar(dim.getRes().getString(R.string.yes));
		        	par.setOnAceptar(aceptar);
		        	par.setTextoCancelar(dim.getRes().getString(R.string.No));
		        	par.setOnCancel(cancelar);
				}else{
					par.setTexto(dim.getRes().getString(R.string.ta_empate)+" "+partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
					par.setMuestraPierde(true);
					soundManager.playSound(SoundManager.PERDER);
		        	par.setTextoCancelar(dim.getRes().getString(R.string.exit_label));
		        	par.setOnCancel(cancelar);
				}
    	        break;    
         	case 1://ESPERANDO
        		par.unsetBitmap();
        		par.setMuestraReloj(true);
        		//Si eres el que espera ABANDONAR
    	        if(turno==0){
    	        	par.setTexto(dim.getRes().getString(R.string.ta_esperando));
    	        	par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
    	        	par.setOnAceptar(aceptar);
    	        }
    	        break; 
         	case 2://JUGANDO
         		par.setMuestraChat(false);
         		// The playing dialog states the points of this play and offers to share the move.
         		par.setTexto(dim.getRes().getString(R.string.ta_juegasx)+" "+Integer.toString(puntos_jugada)+" "+dim.getRes().getString(R.string.ta_enviarmov));
	        	par.setOnAceptar(aceptar);
	        	par.setOnCancel(cancelar);
	        	par.setTextoCompartir(dim.getRes().getString(R.string.ta_mijuga));
	        break;
        	case 3://EXPIRA
        		par.unsetBitmap();
        		par.setMuestraReloj(true);
        		//Si eres el que ha expirado
    	        if(turno==0){
    	        	par.setTexto(dim.getRes().getString(R.string.ta_tehaexpirado)+" "+(partida.getPuntosObtenidos())+" "+dim.getRes().getString(R.string.ta_puntos));
    	        	par.setMuestraPierde(true);
    	        	soundManager.playSound(SoundManager.PERDER);
    	        }else{	        	
    	        	par.setTexto(dim.getRes().getString(R.string.ta_lehaexpirado)+" "+partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
    	        	par.setMuestraGana(true);
    	        	soundManager.playSound(SoundManager.GANAR);
    	        }
	    	    par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
    	    	par.setOnAceptar(aceptar);
        	break;    
        
        	case 5://RENDICION
        		par.unsetBitmap();
        		//Si eres el que se ha rendido
    	        if(turno==0){
    	        	par.setTexto(dim.getRes().getString(R.string.ta_finalizadatehasrendido)+" "+partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
    	        	par.setMuestraPierde(true);
    	        	soundManager.playSound(SoundManager.PERDER);
    	        }else{
    	        	par.setTexto(dim.getRes().getString(R.string.ta_finalizadaseharendido)+" "+partida.getPuntosObtenidos()+" "+dim.getRes().getString(R.string.ta_puntos));
    	        	par.setMuestraGana(true);
    	        	soundManager.playSound(SoundManager.GANAR);
    	        }
	    	    par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
    	    	par.setOnAceptar(aceptar);
        	break;       
         
        	case 8://SUSPENDIDA
            par.unsetBitmap();
        	par.setMuestraReloj(true);
	        if(turno==0){
	        	par.setTexto(dim.getRes().getString(R.string.ta_suspendidatu));
	        }else{	        	
	        	par.setTexto(dim.getRes().getString(R.string.ta_suspendidael));
	        }
	        	
	    	par.setTextoAceptar(dim.getRes().getString(R.string.exit_label));
	    	par.setOnAceptar(aceptar);
        	
        	break;           
        
        	case 10://RENDIRSE
        		par.setMuestraChat(false);
        		par.unsetBitmap();
        		par.setMuestraPierde(true);
        		par.setTexto(dim.getRes().getString(R.string.ta_rendirte));
        		par.setTextoAceptar(dim.getRes().getString(R.string.yes));
        		par.setOnAceptar(aceptar);
        		par.setTextoCancelar(dim.getRes().getString(R.string.No));
        		par.setOnCancel(cancelar);
        	break;      
        
        	case 11://PIERDE CAMBIOS
        		par.setMuestraChat(false);
        		// The drawing cache is rebuilt so the picture shows the board as it is now. The
        		// top 92% of the height is taken and scaled by 0.4; for example 1080x1920 gives a
        		// source of 1080x1766 and a picture of about 432x706.
        		destroyDrawingCache();
        		buildDrawingCache();
                Bitmap bmp = getDrawingCache();
                Matrix matrix = new Matrix();
                matrix.setScale((float) 0.4, (float) 0.4);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, dim.getWidth(), (int)(dim.getHeight()*0.92), matrix, true);
                
        		par.setBitmap(resizedBitmap);
        		par.setTexto(dim.getRes().getString(R.string.ta_pierdecambios));
        		par.setTextoAceptar(dim.getRes().getString(R.string.yes));
        		par.setOnAceptar(aceptar);
        		par.setTextoCancelar(dim.getRes().getString(R.string.No));
        		par.setOnCancel(cancelar);
        	break;      
        	case 12://ROBAR
	    		par.setMuestraChat(false);
        		destroyDrawingCache();
        		buildDrawingCache();
        		bmp = getDrawingCache();
                matrix = new Matrix();
                matrix.setScale((float) 0.4, (float) 0.4);
                resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, dim.getWidth(), (int)(dim.getHeight()*0.92), matrix, true);
                
        		par.setBitmap(resizedBitmap);
	    		
        		par.setTexto(dim.getRes().getString(R.string.ta_desearobar));
	    		par.setTextoAceptar(dim.getRes().getString(R.string.yes));
        		par.setOnAceptar(aceptar);
        		par.setTextoCancelar(dim.getRes().getString(R.string.No));
        		par.setOnCancel(cancelar);	    		

	    	break;    
        	case 13:
        		destroyDrawingCache();
        		buildDrawingCache();
                bmp = getDrawingCache();
                matrix = new Matrix();
                matrix.setScale((float) 0.4, (float) 0.4);
                resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, dim.getWidth(), (int)(dim.getHeight()*0.92), matrix, true);
                
        		par.setBitmap(resizedBitmap);
	    		
        		par.setMuestraChat(false);

	    	break;    
    		default:
                   
    	}

        //Parametros a la activity TransparentActivity
		intent.putExtra("org.drademex.briscados.tablero.TApartida", id_partida);
		intent.putExtra("org.drademex.briscados.tablero.TAnewChatMsj", newChatMsj);
		((Activity)this.getContext()).startActivityForResult(intent, requestCode);
	}

	/**
	 * The centre card's suit and number are read now and the request is sent in the background.
	 * With a move time under 300 the current player's points rise by puntos_jugada at once,
	 * without waiting for the reply.
	 */
	public void enviaMovimiento(){
		enviaMovimientoTask task=new enviaMovimientoTask();
		task.execute(partida.carta_centro[0].getPalo(),partida.carta_centro[0].getNumero());

		if(partida.getTiempoMovimiento()<300){
			partida.setPuntos(partida.getTurno(),partida.getPuntos(partida.getTurno())+this.puntos_jugada);
			invalidate();
		}
	}
	
	/**
	 * The card's suit and number are read before the caller runs partida.intercambia, which is why
	 * the request is made first.
	 */
	public void enviaIntercambio(int i){
		intercambiaTask task=new intercambiaTask();
		task.execute(partida.cartas_mesa[0][i].getPalo(),partida.cartas_mesa[0][i].getNumero());

		if(partida.getTiempoMovimiento()<300){
			invalidate();
		}
	}
	
	/**
	 * Only repaints with a move time under 300; the server reply is handled in cantaTask.
	 */
	public void enviaManoNegra(int tipo){
		cantaTask task=new cantaTask();
		task.execute(tipo);

		if(partida.getTiempoMovimiento()<300){
			invalidate();
		}
	}

	/**
	 * Each call flips the vida card's visibility, so repeated calls make it blink.
	 */
	public void parpadeaVida(){

		if(vidaVisible){
			vidaVisible=false;
		}else{
			vidaVisible=true;
		}
	}
	
	public void parpadeaBolita(){

		if(bolitaVisible){
			bolitaVisible=false;
		}else{
			bolitaVisible=true;
		}
	}
	
	public void setVidaVisible(boolean vidaVisible) {
		this.vidaVisible = vidaVisible;
	}
	public void setBolitaVisible(boolean bolitaVisible) {
		this.bolitaVisible = bolitaVisible;
	}
	public void setWaitingVisible(boolean waitingVisible) {
		this.waitingVisible = waitingVisible;
	}

	/**
	 * Automatic drawing needs both a move time under 300 and the setting on; in every other case
	 * the draw button is enabled for a manual draw.
	 */
	public void robaAutomaticamente() {
		if(partida.getTiempoMovimiento()<300){
			if(ConfiguracionManager.getRobar(getContext())){
				robaAutoTask task=new robaAutoTask();
				task.execute("");
			}else{
				partida.botones[4].setEnable(true);
			}
		}else{
			partida.botones[4].setEnable(true);
		}
	}
	
	/**
	 * Sends the played card with ACTION 17 and turns the reply into the new board state. A reply
	 * that is too short or starts with KO, or a failed connection, is logged and yields null. On
	 * the UI thread a result is applied through refrescaPartida, and a null is only reported.
	 */
	private class enviaMovimientoTask extends AsyncTask<Integer, Integer, ParametrosManager> {
	
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ParametrosManager doInBackground(Integer... move) {
			ParametrosManager parMgr;	
		    ConnectionManager cm=new ConnectionManager(getContext());
		    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	        params.add(new BasicNameValuePair("ACTION", "17"));
	        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
	        GlobalBean.d(Integer.toString(GlobalBean.getUsuario().getId()));
	        params.add(new BasicNameValuePair("PARTIDA", id_partida));
	        params.add(new BasicNameValuePair("PALO", Integer.toString(move[0])));	
	        params.add(new BasicNameValuePair("NUM", Integer.toString(move[1])));	
	        //Valida usuario
	        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
	        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

	        String ret=new String();
	        try {
	        	ret = cm.postData(GlobalBean.getUriGameServlet(), params);
	            // The pipe is escaped because split takes a regular expression.
	            String[] lista=ret.split("\\|");
	            // Five fields or fewer count as a failure, so "OK|a|b" is rejected even without
	            // KO.
	            if(lista.length<=5 || lista[0].trim().equals("KO")){
	            	if(GlobalBean.isDebug()){
		    		    ((Activity)getContext()).runOnUiThread(new Runnable() {
		    		    	public void run() {
		    		    		Toast.makeText(getContext(), "ERROR", Toast.LENGTH_LONG).show();		    			  }
		    		      });
	            	}
	            	ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ENVIAMOVIMIENTOTASK", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
					parMgr=null;
	            }else{
		            // The keys must be in the same order as the reply's fields, because
		            // ParametrosManager pairs them up.
		            String lista_params="ID_PARTIDA|IS_TURNO|JUGADA|IS_MANO|LAST_UPDATE|LOGIN|ESTADO|CARTAS0|CARTAS1|CARTAS2|NECESITAROBAR0|NECESITAROBAR1|CONT|GANABAZA0|GANABAZA1|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT|ASISTIR";
		            parMgr = new ParametrosManager(lista_params,ret);
	            }
	        } catch (ConnectionException e) {
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ENVIAMOVIMIENTOTASK", "ConnectionException: "+ret, Arrays.toString(e.getStackTrace())));
				errMgr.start();
				parMgr=null;
			}
			return parMgr;
		}

		@Override
		protected void onPostExecute(ParametrosManager ret) { 
			if(ret!=null){
				refrescaPartida(ret);
			}else{
				if(GlobalBean.isDebug())
					Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show(); 
				else{
					ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","REFRESCA POST EXECUTE", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
				}
			}
		} 
	}	
	
	/**
	 * Sends the exchanged card with ACTION 12 and expects the plain reply OK. A connection failure
	 * returns null, which onPostExecute treats like a rejection.
	 */
	private class intercambiaTask extends AsyncTask<Integer, Integer, String> {
	
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Integer... move) {
		    ConnectionManager cm=new ConnectionManager(getContext());
		    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	        params.add(new BasicNameValuePair("ACTION", "12"));
	        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
	        GlobalBean.d(Integer.toString(GlobalBean.getUsuario().getId()));
	        params.add(new BasicNameValuePair("PARTIDA", id_partida));
	        params.add(new BasicNameValuePair("PALO", Integer.toString(move[0])));	
	        params.add(new BasicNameValuePair("NUM", Integer.toString(move[1])));	
	        //Valida usuario
	        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
	        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			
			String ret=null;
			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) { 
			if(ret!=null){
				// Any reply other than OK, or none, makes the exchange refresh the board so the
				// local swap is replaced by the server state.
				if(!ret.trim().equals("OK")){
					if(GlobalBean.isDebug())
						Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show();
					ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","INTERCAMBIATASK", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
					refrescaPartida();
				}
			}else{
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","INTERCAMBIATASK", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
				refrescaPartida();
			}
		} 
	}	
	
	/**
	 * Sends the call type with ACTION 13 and expects OK; like the exchange, any other reply or
	 * none triggers a refresh.
	 */
	private class cantaTask extends AsyncTask<Integer, Integer, String> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Integer... move) {
		    ConnectionManager cm=new ConnectionManager(getContext());
		    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	        params.add(new BasicNameValuePair("ACTION", "13"));
	        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
	        params.add(new BasicNameValuePair("PARTIDA", id_partida));
	        params.add(new BasicNameValuePair("TIPO", Integer.toString(move[0])));		
			//Valida usuario
	        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
	        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

			String ret=null;
			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) { 
			if(ret!=null){
				// A rejected call, or one with no reply, also refreshes the board, dropping the
				// conquest applied locally.
				if(!ret.trim().equals("OK")){
					ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","CANTATASK", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
					if(GlobalBean.isDebug()){
						 Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show();
						 GlobalBean.d(ret);
					}
					refrescaPartida();
				}
			}else{
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","CANTATASK", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
				refrescaPartida();
			}
		} 
	}
	
	/**
	 * Sends the surrender with ACTION 3 and keeps the first element of the reply list. A reply
	 * other than OK is only logged, since the board is already being left.
	 */
	private class rendirseTask extends AsyncTask<String, Integer, String> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... response) {
		String valor=null;
		ConnectionManager cm=new ConnectionManager(getContext());
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ACTION", "3"));
        params.add(new BasicNameValuePair("PARTIDA", id_partida));
        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		//Valida usuario
        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		
		try {
			List<String> ls =cm.postDataList(GlobalBean.getUriGameServlet(), params);
			valor=ls.get(0);
		} catch (ConnectionException e) {
            pg.dismiss();
			ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","RENDIRSETASK", e.getMessage(), Arrays.toString(e.getStackTrace())));
			errMgr.start();
		}
		
        return valor;
	}

	@Override
	protected void onPostExecute(String ret) { 
		if(ret!=null){
			if(!ret.trim().equals("OK")){
				if(GlobalBean.isDebug()){
					Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show();
				}
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","RENDIRSETASK", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
			}
		}
	} 
}

	/**
	 * Asks with ACTION 4 for a new match against the same opponent with the same move time, assist
	 * setting, complements flag and ads flag. On success the matching match price is taken from
	 * the local coin count, but only while billing is active.
	 */
	private class otraVezTask extends AsyncTask<String, Integer, String> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... response) {
		String valor=null;
		ConnectionManager cm=new ConnectionManager(getContext());
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ACTION", "4"));
        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
        params.add(new BasicNameValuePair("OPO", Integer.toString(GlobalBean.getOponente().getId())));
        params.add(new BasicNameValuePair("TIMEMOVE", Integer.toString(partida.getTiempoMovimiento())));
        params.add(new BasicNameValuePair("PUNTUA", "true"));
        params.add(new BasicNameValuePair("ASISTIR", getPartida().getAsistir()));
        if(esConComplementos)
        	params.add(new BasicNameValuePair("BILLING_COMP", "true"));//In-app billing
        else
        	params.add(new BasicNameValuePair("BILLING_COMP", "false"));//In-app billing

        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
        
        if(AdManager.isShowingAds())
        	params.add(new BasicNameValuePair("showAds", "YES"));
        else
        	params.add(new BasicNameValuePair("showAds", "NO"));
		

		try {
			List<String> ls =cm.postDataList(GlobalBean.getUriGameServlet(), params);
			valor=ls.get(0);
		} catch (ConnectionException e) {
			ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","OTRAVEZTASK", e.getMessage(), Arrays.toString(e.getStackTrace())));
			errMgr.start();
		}
		
        return valor;
	}

	@Override
	protected void onPostExecute(String ret) { 
		System.gc();
		if(ret!=null){
			// Any reply whose first pipe field is not KO counts as accepted.
			if(!ret.split("\\|")[0].trim().equals("KO")){
				if(esConComplementos && GlobalBean.getUsuario().getBilling().isBilling()){
					GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidacon());  
				}else{
					if(GlobalBean.getUsuario().getBilling().isBilling()){
						GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidasin());
					}
				}
			}else{
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","OTRAVEZTASK", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
				if(GlobalBean.isDebug()){
					 Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}

	/**
	 * Fetches the full board state with ACTION 6 and parses the whole reply against the key list.
	 * A connection failure is logged and leaves the result null, which onPostExecute handles.
	 */
	private class refrescaPartidaTask extends AsyncTask<Integer, Integer, ParametrosManager> {
	
	@Override
	protected void onPreExecute() {
		GlobalBean.d("refrescaPartidaTask onPreExecute");
		if(!pg.isShowing())
			{}
	}

	@Override
	protected ParametrosManager doInBackground(Integer... urls){
		ParametrosManager manager=null;
		GlobalBean.d("refrescaPartidaTask doInBackground");
		
		ConnectionManager cm=new ConnectionManager(getContext());
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ACTION", "6"));
        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
        params.add(new BasicNameValuePair("PARTIDA", id_partida));
        
        //Valida usuario
        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

        GlobalBean.d(Integer.toString(GlobalBean.getUsuario().getId())+" "+id_partida);
        String ls="";
		try {
			ls=cm.postData(GlobalBean.getUriGameServlet(), params);
			
            // ParametrosManager pairs the keys with the reply's fields by position, so this list
            // must follow the server's field order.
            String lista_params="ID_PARTIDA|IS_TURNO|JUGADA|IS_MANO|LAST_UPDATE|LOGIN|ESTADO|CARTAS0|CARTAS1|CARTAS2|NECESITAROBAR0|NECESITAROBAR1|CONT|GANABAZA0|GANABAZA1|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT|ASISTIR";
            manager = new ParametrosManager(lista_params,ls);

		} catch (ConnectionException e) {
			ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","REFRESCAPARTIDA", "VALOR DESCONOCIDO:"+ls, Arrays.toString(e.getStackTrace())));
			errMgr.start();	
		}
		
        return manager;
	}

	@Override
	protected void onPostExecute(ParametrosManager values){
		GlobalBean.d("refrescaPartidaTask onPostExecute");
		// A response whose field count differs from the expected list, or none at all, is retried
		// with another refresh a few seconds later, unless the server sent KO. The KO case is only
		// logged, so a server that keeps refusing does not start an endless chain of requests.
		if(values!=null && values.isDiferentesParametros()!=true){
			refrescaPartida(values);
		}else{
			if(values!=null && "KO".equals(values.get("ID_PARTIDA"))){
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","REFRESCAPARTIDA", "BUCLE INFINITO PARAMETROS: "+values, Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
			}else{
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","REFRESCAPARTIDA", "PARAMETROS: "+values, Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
				postDelayed(new Runnable(){public void run(){refrescaPartida();}}, 5000);
			}
		}
	}
}
	
	/**
	 * Asks for the remaining time with ACTION 14; the reply is expected as OK followed by the
	 * seconds in the second pipe field.
	 */
	private class refrescaTiempoTask extends AsyncTask<Integer, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			GlobalBean.d("refrescaTiempoTask onPreExecute");
		}

		@Override
		protected String doInBackground(Integer... urls){
			String ret=null;
			GlobalBean.d("refrescaTiempoTask doInBackground");
			
			ConnectionManager cm=new ConnectionManager(getContext());
		    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	        params.add(new BasicNameValuePair("ACTION", "14"));
	        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
	        params.add(new BasicNameValuePair("PARTIDA", id_partida));
	        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
	        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

	        try {
	        	ret=cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","REFRESCATIEMPO", e.getMessage(), Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
			}
		
	        return ret;
		}

		@Override
		protected void onPostExecute(String values){
			if(values!=null){
				String[] resultados=values.split("\\|");

				if(values!=null && values.trim().startsWith("OK")){
					
					// For "OK|42" this is 42: the timer keeps running and, being above 15, is
					// painted white. A value of 0 stops the time thread.
					int segundos=Integer.valueOf(resultados[1]);
					if(segundos==0)
						timethread.setRunning(false);
					
					partida.setSegundos(segundos);
					if(partida.getSegundos()>15){
						GlobalBean.getDim().p_cabecera_tiempo.setColor(Color.WHITE);
						GlobalBean.getDim().p_cabecera_cent.setColor(Color.WHITE);
					}
					
				}else{
					if(GlobalBean.isDebug()){
						Toast.makeText(getContext(), "ERROR: "+resultados[0], Toast.LENGTH_LONG).show();
					}
					ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","REFRESCATIEMPO", "RETORNO: "+values, Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
				}
			}
			// Repaints whether or not a reply arrived.
			postInvalidate();
		}
	}
	
	/**
	 * Sends the draw with ACTION 16 and parses the reply like the move reply, with the same
	 * short-or-KO test. Its key list ends in ID_PERFIL, one key more than the refresh list.
	 */
	private class robaTask extends AsyncTask<String, Integer, ParametrosManager> {
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected ParametrosManager doInBackground(String... response) {
		ParametrosManager parMgr=null;
		ConnectionManager cm=new ConnectionManager(getContext());
	    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ACTION", "16"));
        params.add(new BasicNameValuePair("PARTIDA", id_partida));
        params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
        //Valida usuario
        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		
		try {
			String ls =cm.postData(GlobalBean.getUriGameServlet(), params);
			String[] lista=ls.split("\\|");
			if(lista.length<=5 || lista[0].trim().equals("KO")){
				if(GlobalBean.isDebug()){
				    ((Activity)getContext()).runOnUiThread(new Runnable() {
				    	public void run() {
				    		Toast.makeText(getContext(), "ERROR", Toast.LENGTH_LONG).show();		    			  }
				      });
				}
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ROBATASK", "Parametros: "+ls, Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
			}else{
				String lista_params="ID_PARTIDA|IS_TURNO|JUGADA|IS_MANO|LAST_UPDATE|LOGIN|ESTADO|CARTAS0|CARTAS1|CARTAS2|NECESITAROBAR0|NECESITAROBAR1|CONT|GANABAZA0|GANABAZA1|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT|ASISTIR|ID_PERFIL";
	            parMgr = new ParametrosManager(lista_params,ls);
	        }
		} catch (ConnectionException e) {
			ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ROBATASK", e.getMessage(), Arrays.toString(e.getStackTrace())));
			errMgr.start();
            pg.dismiss();
		} 
        
        return parMgr;
	}

	@Override
	protected void onPostExecute(ParametrosManager ret) { 
		if(ret!=null){
			// The draw button is disabled before the new state is applied.
			TableroView.this.getPartida().botones[4].setEnable(false);;
			refrescaPartida(ret);
		}else{
			ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ROBATASK", "Parametros: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
			errMgr.start();
			if(GlobalBean.isDebug()){
				Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show();
			}
		}
	} 
}

	/**
	 * Buys a paid feature on the store servlet and applies it locally. It keeps its own progress
	 * dialog, which hides the view's pg inside this class. The result is the server reply followed
	 * by the tag and the optional card index, so onPostExecute knows what was bought.
	 */
	private class ConsumeBillingTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pg;
		@Override
		protected void onPreExecute() {
			GlobalBean.d(" veroponentetask Lanza onPreExecute");
			pg = new ProgressDialog(cont);
			pg.setMessage(cont.getString(R.string.text_loading));
			pg.show();
		}
		@Override
		protected String doInBackground(String... response){
			GlobalBean.d("veroponentetask Lanza doInBackground");
			String ret="";
			ConnectionManager cm=new ConnectionManager(cont);
		    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	        params.add(new BasicNameValuePair("ACTION", "CONSUMECARACTERISTICA"));
	        params.add(new BasicNameValuePair("tagComp", response[0]));
	        params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
	        //Valida usuario
	        params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
	        params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
	        
	        GlobalBean.d("Responses:"+response[0]);
			try {
				ret = cm.postData(GlobalBean.getUriTiendaServlet(), params);
			} catch (ConnectionException e) {
				pg.dismiss();
			}

			// With the reply "OK", buying VolverCarta for card 2 gives "OK|<tag>|2". After a
			// connection failure the reply stays empty, so the result starts with "|" and goes to
			// the failure branch.
			if(response.length==1)
				return ret+"|"+response[0]+"|";
			else
				return ret+"|"+response[0]+"|"+response[1];
		}
		@Override
		protected void onPostExecute(String ret) {
			if(ret!=null){
				GlobalBean.d("consumeTask Lanza onPostExecute:"+ret);
				if(ret.trim().startsWith("OK")){
					String[] arrRet=ret.split("\\|");
					//COMPRUEBA EL TAG DE LA CARACTERISTICA
					ComplementoBean comp= GlobalBean.getUsuario().getBilling().getCaracteristicaByTag(arrRet[1]);
					// The price is taken from the local coin count only after the server accepts.
					GlobalBean.getUsuario().getBilling().decrementaCoins(comp.getPrecio());
					
					MensajesManager msg=new MensajesManager(cont);
					if(BillingBean.VerOponente.equals(arrRet[1])){
						Intent intent = new Intent(cont,TransparentImageActivity.class);
						cont.startActivity(intent);
						msg.showText(cont.getString(R.string.bil_msg_puedes_ver_foto), Toast.LENGTH_LONG);
					}else if(BillingBean.VolverCarta.equals(arrRet[1])){
						//VOLTEA UNA CARTA DEL OPONENTE
						int ca=Integer.parseInt(arrRet[2]);
						// Only an occupied card is turned face up.
						if(!partida.cartas_mesa[1][ca].isLibre()){
							partida.cartas_mesa[1][ca].setDorso(false);
						}
						msg.showText(cont.getString(R.string.msg_carta_girada), Toast.LENGTH_LONG);
					}else if(BillingBean.VolverCartaCentro.equals(arrRet[1])){
						//VOLTEA LA CARTA DEL CENTRO
						Carta sig=partida.getSiguienteCarta();
						partida.cartas_mesa[2][3].setPalo(sig.getPalo());
						partida.cartas_mesa[2][3].setNumero(sig.getNumero());
						partida.cartas_mesa[2][3].setDorso(false);
						
						partida.cartas_mesa[2][2].setPalo(sig.getPalo());
						partida.cartas_mesa[2][2].setNumero(sig.getNumero());
						partida.cartas_mesa[2][2].setDorso(false);
						
						partida.cartas_mesa[2][1].setPalo(sig.getPalo());
						partida.cartas_mesa[2][1].setNumero(sig.getNumero());
						partida.cartas_mesa[2][1].setDorso(false);
						
						partida.cartas_mesa[2][0].setPalo(sig.getPalo());
						partida.cartas_mesa[2][0].setNumero(sig.getNumero());
						partida.cartas_mesa[2][0].setDorso(false);
					}
				}else{
					MensajesManager msg=new MensajesManager(cont);
					msg.showText(cont.getString(R.string.msg_no_puedes_ver_la_foto), Toast.LENGTH_LONG);
					ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","VERFOTO", "RETORNO: "+ret, Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
				}
				pg.dismiss();
			}
		}
	}
	
	/**
	 * Downloads a profile picture in the background and stores it as the user's or the opponent's
	 * picture. The URL comes from a template in which XXXXXX is replaced by the id and TTTTTT by
	 * the size, unless the id contains a dot and names a file under the profile image path.
	 * onPostExecute only schedules a redraw.
	 */
	private class cargaImagenTask extends AsyncTask<String, String, Bitmap> {
		
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Bitmap doInBackground(String... param) {
			String urlBase=GlobalBean.getUriFacebookImage();
			String url=urlBase.replaceAll("XXXXXX", param[0]);
			url=url.replaceAll("TTTTTT", param[1]);
			
			if(param[0]!=null && param[0].contains(".")){
				url=GlobalBean.getUrlImagenesPerfil()+"/m/"+param[0];
			}
			Bitmap ret=ImageUtil.getImageBitmapFromFacebook(url);
	
			//"me" es la imagen del usuario, si no la del oponente
			if(param[2].equals("me")){
				if(dim.facebookImage_me!=null && dim.facebookImage_me.isRecycled()){
					dim.facebookImage_me.recycle();
				}				
				
				// On HDPI the picture is cropped to the board's square side and then rounded; on
				// other densities it is rounded first and then scaled to that square.
				if(dim.getDensidad()==Dimension.HDPI){
					if(ret!=null){
						dim.facebookImage_me=ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret, dim.getLadoImagenTablero(), dim.getLadoImagenTablero()), 8, true);
					}
				}else{
					if(ret!=null){
						dim.facebookImage_me = Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret, 8, true), dim.getLadoImagenTablero(),  dim.getLadoImagenTablero(), false);
					}
				}
			}else{
				if(facebookImage_oponent!=null && facebookImage_oponent.isRecycled()){
					facebookImage_oponent.recycle();
				}
				
				if(dim.getDensidad()==Dimension.HDPI){
					if(ret!=null){
						facebookImage_oponent=ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret, dim.getLadoImagenTablero(), dim.getLadoImagenTablero()), 8, true);
					}
				}else{
					if(ret!=null){
						facebookImage_oponent = Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret, 8, true), dim.getLadoImagenTablero(),  dim.getLadoImagenTablero(), false);
					}
				}
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Bitmap values) {
			if(values!=null)
				GlobalBean.d("IS NOT NULL: ");
			postInvalidate();
		}
	}
	
	/**
	 * Waits one second in the background, then on the UI thread makes the same draw-or-send choice
	 * as the draw button.
	 */
	private class robaAutoTask extends AsyncTask<String, Integer, String> {
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... response) {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			GlobalBean.d(e.toString());
		}	
		return " ";
	}

	@Override
	protected void onPostExecute(String ret) { 
		partida.setNecesitaRobar(false, 0);
		// Same decision as the manual draw button in onTouchEvent, reached here after the
		// one-second pause, back on the UI thread.
		if(partida.getMano()==0 || partida.getJugada()==numjugadas){
			robaTask task=new robaTask();
			task.execute("");
		}else if(partida.getTurno()==0 && partida.getMano()==1){
			// Any exception while scoring locally or starting the move is logged and answered with
			// a full refresh, so the server state replaces the local one.
			try{
				refrescaPartidaActualizaPuntos=false;	
				partida.sumaPuntos(partida.carta_centro);
				enviaMovimientoTask task=new enviaMovimientoTask();
				task.execute(partida.carta_centro[0].getPalo(), partida.carta_centro[0].getNumero());
				
				if(partida.getTiempoMovimiento()<300){
					partida.setPuntos(partida.getTurno(),partida.getPuntos(partida.getTurno())+puntos_jugada);
				}

			}catch(Exception e){
				ErrorHilo errMgr=new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ROBA", e.getMessage(), Arrays.toString(e.getStackTrace())));
				errMgr.start();
				TableroView.this.refrescaPartida();
				e.printStackTrace();
			}
		}
		// As with the draw button, the sound plays only while the counter is at most 39.
		if(partida.getCont()<=39){
			soundManager.playSound(SoundManager.ROBAR);
		}
	}
}
}
