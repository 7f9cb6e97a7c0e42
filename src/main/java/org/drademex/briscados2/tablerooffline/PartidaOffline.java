package org.drademex.briscados2.tablerooffline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.animation.AnimationUtils;

import java.lang.reflect.Array;
import java.util.Random;

import org.drademex.briscados2.R;
import org.drademex.briscados2.tablero.Boton;
import org.drademex.briscados2.tablero.Carta;
import org.drademex.briscados2.tablero.TuplaCarta;
import org.drademex.briscados2.tablero.ValoresBaraja;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.SoundManager;

/**
 * Clase de la partida
 */
public class PartidaOffline {

	private String uuid = "";
	private int cont = 0;
	/**
	 * Puntos de la baza de los jugadores
	 */
	private int[] puntos = new int[2];
	/**
	 * Lista utilizada para poder barajar las cartas
	 */
	private TuplaCarta[] lista = new TuplaCarta[40];
	Resources res;
	/**
	 * Cartas de la mesa
	 */
	public Carta[][] cartas_mesa; 
	/**
	 * Cartas de bazas
	 */
	public Carta[] carta_centro;
	/**
	 * posiciones de las cartas de la baza
	 */
	private Rect[] rect;
	/**
	 * Indica si hay que robar
	 */
	private boolean necesitaRobar;
	/**
	 * Juego: Carta de la vida
	 */
	public Carta vida;
	/**
	 * Juego: Que jugador gana una baza
	 */
	private boolean ganaBaza[]; // posicion 0 jugador_1 ; posicion 1 jugador_2
	int ganador; // posicion 0 jugador_1 ; posicion 1 jugador_2
	private boolean esFinal;
	private int ganador_partida;
	private boolean isBlackHand;
	public boolean jugadorCantadoManoNegra[];
	private int difficulty;
	private boolean mueveAndroid;
	private boolean yaCantados[];
	private boolean jugadorCantado[];
	private int[] cante;
	private ValoresBaraja vb;
	private boolean toastCante;
	private boolean pdteIntercambio;
	private String asistir;
	private SoundManager soundManager;

	public NumThread thread;
	public ParpadeaThread parpadeaThread;
	public PartidaOfflineThread p_thread;
	
	/**
	 * Numerito que aparecera al ganar la baza.<br>
	 * - Posiciones 0 y 1: numeros del punto.<br>
	 * - Posiciones 2 y 3: cantes<br>
	 */
	public NumeroPaint[] numero;
	/**
	 * El turno vale:
	 * - 1 si es el ordenador
	 * - 0 si eres tu 
	 */
	private int mano;
	private int turno;
	private int jugada;
	/**
	 * Botones del tablero<br>
	 * 0: "Cante"<br>
	 * 1: "Acabar"<br>
	 * 4: "Final"<br>
	 */
	Boton[] botones;
	
	/**
	 * Vista del tablero offline
	 */
	private TableroOfflineView tableroview;
	
	/**
	 * Constructor, pone a los jugadores sin puntos y crea las posiciones
	 * de donde caeran las cartas de los jugadores.
	 * @param res
	 * @param tableroview
	 * @param difficulty
	 * @param asistir
	 */
	public PartidaOffline(Resources res,TableroOfflineView tableroview,int difficulty,String asistir){
		puntos[0]=0;
		puntos[1]=0;
		
		for (int i=0;i<40;i++){
			lista[i]=new TuplaCarta();
		}
        
		this.res = res; // Obtengo la referencia a los recursos para poder crear cartas despues
        int[] dims = {3,3};
		// Builds a 3x3 array of Carta: rows 0 and 1 are the two hands of three cards; row 2 is
		// then replaced by eight slots for the pile image.
		cartas_mesa  = (Carta[][]) Array.newInstance(Carta.class, dims);
		cartas_mesa[2] = new Carta[8];
		carta_centro = new Carta[2];
		rect = new Rect[2];
		rect[0] = new Rect();
		rect[1] = new Rect();
		necesitaRobar = false;
		ganaBaza = new boolean[2];
		ganaBaza[0] = false;
		ganaBaza[1] = false;
		this.tableroview=tableroview;
		turno=tableroview.getTurno();
		mano=tableroview.getTurno();
		jugada=0;
		
		numero  = new NumeroPaint[4];
		numero[0]=new NumeroPaint(0,tableroview.dim.percentWidth(62.5f), 0,res);
		numero[1]=new NumeroPaint(0,tableroview.dim.percentWidth(62.5f), 0,res);
		numero[2]=new NumeroPaint(0,tableroview.dim.percentWidth(85f),  0,res);
		numero[3]=new NumeroPaint(0,tableroview.dim.percentWidth(85f), 0,res);
		esFinal=false;
		isBlackHand=false;
		jugadorCantadoManoNegra = new boolean[2];
		jugadorCantadoManoNegra[0]=false;
		jugadorCantadoManoNegra[1]=false;
		this.difficulty=difficulty;
		mueveAndroid=false;
		yaCantados = new boolean[4];
		jugadorCantado = new boolean[2];
		yaCantados[0]=false;
		yaCantados[1]=false;
		yaCantados[2]=false;
		yaCantados[3]=false;
		jugadorCantado[0]=false;
		jugadorCantado[1]=false;
		
		cante = new int[2];
		cante[0]=-1;
		cante[1]=-1;
		vb = new ValoresBaraja();
		toastCante=false;
		pdteIntercambio=false;

		
		botones  = new Boton[5];
		botones[0]=new Boton(tableroview.dim.getRes(), tableroview.dim.percentWidth(38f), tableroview.dim.botones2Height, 0);
		botones[1]=new Boton(tableroview.dim.getRes(), tableroview.dim.percentWidth(29.06f), tableroview.dim.botonesHeight, 1);
		botones[2]=new Boton(tableroview.dim.getRes(), tableroview.dim.percentWidth(73.56f), tableroview.dim.botones2Height, 2);
		botones[3]=new Boton(tableroview.dim.getRes(), tableroview.dim.percentWidth(87.63f), tableroview.dim.botones2Height, 3);
		botones[4]=new Boton(tableroview.dim.getRes(), tableroview.dim.percentWidth(18f), tableroview.dim.botones2Height, 4);
		
		// Segun la configuracion de robar, oculto el boton final
		if(ConfiguracionManager.getRobar(tableroview.getContext())){
			botones[4].setVisible(false);
			botones[0].setX((tableroview.dim.percentWidth(18f)));

		}

		botones[0].setEnable(false);//Cante
		botones[1].setEnable(false);//Acabar
		botones[4].setEnable(false);//Final
		this.asistir = asistir;
		soundManager = GlobalBean.getSoundManager();
		}
	/**
	 * enbaraja
	 */
	public void enbaraja() {
		
		// Fills 40 slots with 4 suits of 10 numbers by retrying random free slots; each slot is
		// taken exactly once because isListada marks it, so the loop ends once all 40 are placed.
		Random rnd = new Random();			
		for (int i=0;i<4;i++)  {
			for (int j=0;j<10;j++)  {
				 boolean sigue=true; 
				 while (sigue) {
					 int num_rnd = rnd.nextInt(40);
					 if (!lista[num_rnd].isListada()) {
						 lista[num_rnd].setListada(true);
						 lista[num_rnd].setPalo(i);
						 lista[num_rnd].setNumero(j);
						 sigue = false;
					 }
				 }
			}
		}	
		// Slot 39 is the life card; it stays at the bottom of the pile and is the last one a
		// player can draw, which is why many checks stop at cont 39.
		vida=new Carta(res,getPaloLista(39), getNumeroLista(39), 0, 0,false);
		vida.setRotate(true);

		// Slots 38 down to 33 are drawn as six face-down cards of the pile image; they are
		// separate objects from the ones dealt later from the same slots.
		for (int i=0;i<6;i++){
			cartas_mesa[2][i] = new Carta(res,getPaloLista(39-i-1),getNumeroLista(39-i-1),tableroview.dim.percentWidth(13.5f)+tableroview.dim.percentWidth(10.4375f)*i,tableroview.dim.percentHeight(17.708332f),true);
		}
		GlobalBean.d("enbaraja: Muestro lo extraido"); 
		for (int i=0;i<40;i++) {
			GlobalBean.d(Integer.toString(i)+": Palo " + Integer.toString(lista[i].getPalo()) + " Num: "+ Integer.toString(lista[i].getNumero()));
		}
		GlobalBean.d("Fin enbaraja");
		
	}
	/**
	 * getTxtAsistir
	 * <br> obtiene le TextoAsistir seleccionado
	 * @return
	 */
	public String getTxtAsistir(){
		if ("NA".equals(asistir)){
			return res.getString(R.string.regla_asistir_final);
		} else if ("AV".equals(asistir)){
			return res.getString(R.string.regla_asistir_vida);
		} else
			return res.getString(R.string.regla_asistir_todo);
	}
	
	
	/**
	 * reparte los parametros son el 
	 * parametro 1: jugador->el jugador al que se le repartirán las cartas
	 * parametro 2: num_cartas -> numero de cartas que se repartirán
	 */
	public void reparte(int jugador,int num_cartas){
		// Row 0 is the human hand and row 1 the computer hand; the boolean given to Carta differs
		// only for player 1.
		int y = 0;
		if(jugador == 0) {
			y = GlobalBean.getDim().y_0;
		}else{
			y = GlobalBean.getDim().y_1;
		}

		// Deals from the current cont and advances it once per card, so calling this for both
		// players takes consecutive cards from the list.
		for (int i=0;i<num_cartas;i++) {
			if(jugador == 1){
				cartas_mesa[jugador][i]=new Carta(res,getPaloLista(getCont()),getNumeroLista(getCont()),(GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc)*i), y,true);
			}else{
				cartas_mesa[jugador][i]=new Carta(res,getPaloLista(getCont()),getNumeroLista(getCont()),(GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc)*i), y,false);
			}
			GlobalBean.d("reparte: jugador:" + Integer.toString(jugador) + "carta:" + Integer.toString(i) + " cont: " + cont);
			plusCont();
		}
		// After dealing, checks at once whether this hand can swap for the life card so the hint
		// can start.
		recorreIntercambio(jugador);
	}
	/**
	 * siguienteTurno()
	 * <br> Gestiona el turno entre jugadores
	 */
	public void siguienteTurno() {
		// When mano equals turno the lead card has just been played and the other player must
		// answer; otherwise both cards are down and the trick is settled.
		if (mano==turno) {
			// sigo pintando la baza
			if(turno == 1){
				turno=0;
			}else{
				turno=1;
				// Singing buttons are turned off while the computer plays.
				botones[0].setEnable(false);
				botones[1].setEnable(false);
			}// botones para cantar la mano negra
			// With cont at 39 or more the pile is empty, so button 4 switches to type 5.
			if (cont>=39){
				botones[4].setTipo(5);
			}
		} else {
			// se ha repintado la baza
			if(ganador == 1){
			// gana el jugador 2
				turno=1;
				mano=1;
				ganaBaza[1] = true;
				sumaPuntos(1);
			}else{
			// gana el jugador 1
				turno=0;
				mano=0;
				ganaBaza[0] = true;
				sumaPuntos(0);
			}
			jugada++;
			// There are 20 tricks (jugada 0 to 19); centre cards are hidden only while more tricks
			// remain, so the last trick stays on screen.
			if (jugada<=19) {
				carta_centro[0].setDrawable(false);
				carta_centro[1].setDrawable(false);				
			}
		}
		
		if (jugada<=19)  {
			mueveJugador();
		} else{
			// On equal points the winner of the last trick wins the game.
			if(puntos[0]> puntos[1])
				ganador_partida = 0;
			else if(puntos[0]< puntos[1])
				ganador_partida = 1;
			else
				ganador_partida = ganador;
			
			GlobalBean.d("ATENCION!!!! Pongo el es FINAL a TRUE" + Integer.toString(jugada));
			esFinal=true;
			tableroview.finalPartida(false);
		}

		
	}
	/**
	 * mueveJugador()
	 * <br> Evalua si le toca mover al humano o al ordenador y activa el PintaTablero
	 */
	public void mueveJugador() {
		// The computer plays on its own thread; mueveAndroid stays true until its move is done.
		if(turno == 1){
			mueveAndroid = true;
			p_thread = new PartidaOfflineThread(tableroview);
			p_thread.start();
		}
		if(turno == 0){
			//Cuando es el turno del jugador, hago visibles las cartas del jugador y no hago visibles las cartas del ordenador
			tableroview.setAndroidVisible(false);
			tableroview.setHumanoVisible(true);
		}else{
			//Cuando es el turno del ordenador, hago visibles las cartas del ordenador y no hago visibles las cartas del jugador
			tableroview.setAndroidVisible(true);
			tableroview.setHumanoVisible(false);
		}
		
	}
	/**
	 * mueveCarta
	 * <br> Mueve la carta indicada por el jugador
	 * @param carta
	 * @param jugador
	 */
	public void mueveCarta(int carta,int jugador) {

		// The played card is copied into the centre at this player's drop rectangle, and its hand
		// slot is marked free so roba can refill it.
		carta_centro[jugador]=new Carta(res, cartas_mesa[jugador][carta].getPalo(), cartas_mesa[jugador][carta].getNumero(),rect[jugador].centerX(),rect[jugador].centerY(),false);
		carta_centro[jugador].setDrawable(true);
		cartas_mesa[jugador][carta].setLibre(true);
		cartas_mesa[jugador][carta].setTouched(false);
		soundManager.playSound(SoundManager.MOVER_CARTA);
		// If this is the second card of the trick it is scored now; the first card only passes the
		// turn.
		if (turno!=mano) {
			// Tengo que evaluar
			if (jugada<19) {
				tableroview.robaAutomaticamente();
			}
			necesitaRobar=true;
			calculaGanador();
			thread = new NumThread(tableroview,ganador);
			// The floating number shows the sum of both centre card points for the winner.
			numero[ganador].setNumero(carta_centro[0].getPuntos()+carta_centro[1].getPuntos());
			thread.setRunning(true);
			thread.start();
			// On the last trick nobody draws, so siguienteTurno is called here to close the game.
			if(jugada==19){
			// Al roba la ultima carta. No muevo jugador y evaluo la ultima baza
				siguienteTurno();
				
			}
		} else {
			// No tengo que evaluar
			siguienteTurno();
			// After the computer leads, the human hand is checked for the black hand.
			if(jugador==1) compruebaManoNegra(0);
		}
		
	}

	
	/**
	 * setRec
	 * <br> asigna la posicion a rec[0] o rec[1] dependiendo del jugador
	 * @param rect_0
	 * @param rect_1
	 */
	public void setRec(Rect rect_0,Rect rect_1) {
		this.rect[0] = rect_0;
		this.rect[1] = rect_1;
	}
	/**
	 * roba
	 * <br> 
	 */
	public void roba() {
		GlobalBean.d("roba() ganador=" + Integer.toString(ganador));
		// The trick winner draws first, so the winner always gets the upper pile card and the
		// loser the next one, ending with the life card.
		if (ganador==1) {
			roba(1);
			roba(0);
		} else {
			roba(0);
			roba(1);
		}
		//Montamos el sonido de robar
		if(getCont() <= 39) soundManager.playSound(SoundManager.ROBAR);
		
		// If neither hand can swap for the life card any more, a pending blink hint is stopped and
		// the pending flag reset.
		if(!recorreIntercambio(0)){
			if(!recorreIntercambio(1)){
				// Compruebo si estoba informado el thread de parpadeo entonces lo cierro y la restauro la variable
				if(pdteIntercambio) {
					if(parpadeaThread != null) parpadeaThread.setRunning(false);
					pdteIntercambio=false;
				}
			}
		}
	}
	/**
	 * roba
	 * <br> 
	 * @param jugador
	 */
	public void roba(int jugador) {
		int y = 0;
		if(jugador == 0) {
			y = GlobalBean.getDim().y_0; 
		}else{
			y = GlobalBean.getDim().y_1;
		}
		// A hand gets at most one card per call, in its first free slot; with the pile empty (cont
		// over 39) nothing is drawn.
		if (getCont()<=39) {
			for (int i=0;i<3;i++) {
				if (cartas_mesa[jugador][i].isLibre() ) {
					if(jugador == 1){
						cartas_mesa[jugador][i]=new Carta(res,getPaloLista(getCont()),getNumeroLista(getCont()), (GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc)*i), y,true);
					}else{
						cartas_mesa[jugador][i]=new Carta(res,getPaloLista(getCont()),getNumeroLista(getCont()), (GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc)*i), y,false);
					}
					GlobalBean.d("roba (int jugador) jugador=" + Integer.toString(jugador) + " cont=" + Integer.toString(cont) + " carta_mesa:" + Integer.toString(i) );
					plusCont();
					break;
				}
			}
		}
		if(jugador==1) compruebaManoNegra(jugador);
	}
	/**
	 * calculaGanador
	 * <br> 
	 */
	public void calculaGanador() {
		// Same suit: more points wins; on equal points the higher number wins. Different suits: a
		// life suit card wins; otherwise the leader (mano) wins.
		if(carta_centro[0].getPalo()==carta_centro[1].getPalo()) {
			if ( carta_centro[0].getPuntos()>carta_centro[1].getPuntos()){
				ganador=0;
			} else if (carta_centro[1].getPuntos()>carta_centro[0].getPuntos()) {
				ganador=1;
			} else {
				if (carta_centro[0].getNumero()>carta_centro[1].getNumero()){
					ganador=0; 
				} else {
					ganador=1;
				}
			}
		} else {
			if(carta_centro[0].getPalo() == vida.getPalo())
				ganador= 0;
			else if(carta_centro[1].getPalo() == vida.getPalo())
				ganador = 1;
			else
				ganador = mano;
		}
		GlobalBean.d("calculaGanador: ganador=" + Integer.toString(ganador));
	}
	
	
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	/**
	 * Suma al ganador los puntos de las dos cartas de la baza
	 * @param ganador
	 */
	public void sumaPuntos(int ganador) {
		// Both centre cards go to the given player; the order of adding does not change the
		// result.
		if(ganador==0) {
			puntos[0]=puntos[0]+carta_centro[0].getPuntos();
			puntos[0]=puntos[0]+carta_centro[1].getPuntos();
		}else{
			puntos[1]=puntos[1]+carta_centro[1].getPuntos();
			puntos[1]=puntos[1]+carta_centro[0].getPuntos();
		}
	}
	
	public Carta getCarta_centro() {
		return carta_centro[turno];
	}
	public int getMano() {
		return mano;
	}
	public void setMano(int mano) {
		this.mano = mano;
	}
	public boolean isNecesitaRobar() {
		return necesitaRobar;
	}
	public void setNecesitaRobar(boolean necesitaRobar) {
		this.necesitaRobar = necesitaRobar;
		// Setting it true starts an automatic draw straight away.
		if (necesitaRobar==true)
			tableroview.robaAutomaticamente();
	}
	/**
	 * 
	 * @param jugador
	 * @return
	 */
	public int getPuntos(int jugador){
		return puntos[jugador];
	}
	public boolean getGanaBaza(int jugador){
		return ganaBaza[jugador];
	}
	
	public int getPaloLista(int i) {
		return lista[i].getPalo();
	}
	public int getNumeroLista(int i) {
		return lista[i].getNumero();
	}
	/**
	 * plusCont
	 * <br> 
	 */
	public void plusCont(){
		GlobalBean.d("CONT: " + cont + " NEWCONT " + (cont + 1));
		cont=cont+1;
	}
	public int getCont(){
		return cont;
	}
	public int getTurno() {
		return turno;
	}
	public void setTurno(int turno) {
		this.turno = turno;
	}
	public boolean esFinal() {
		return esFinal;
	}
	public void setEsFinal(boolean esFinal) {
		this.esFinal = esFinal;
	}
	/**
	 * getGanadorPartida()
	 * <br> 
	 * @return
	 */
	public int getGanadorPartida(){
		return ganador_partida;
	}
	public int getPerdedorPartida(){
		// Anything other than 0 is treated as player 1 winning, so player 0 is the loser.
		return (ganador_partida == 0) ? 1 : 0;
	}
	/**
	 * isMueveAndroid()
	 * @return true or false
	 */
	public boolean isMueveAndroid() {
		return mueveAndroid;
	}
	/**
	 * setMueveAndroid()
	 * @param mueveAndroid
	 */
	public void setMueveAndroid(boolean mueveAndroid) {
		this.mueveAndroid = mueveAndroid;
	}
	/**
	 * getCante
	 * @param jugador
	 * @return
	 */
	public int getCante(int jugador){
		return cante[jugador];
	}
	/**
	 * setCante()
	 * @param cante
	 */
	public void setCante(int[] cante) {
		this.cante = cante;
	}
	/**
	 * setPuntos
	 * <br> Suma puntos al jugador
	 * @param jugador
	 * @param puntos
	 */
	public void setPuntos(int jugador,int puntos){
		// Despite the name this adds to the score; setPuntosBrisca replaces it.
		this.puntos[jugador]=this.puntos[jugador]+puntos;
	}
	/**
	 * setPuntosBrisca
	 * @param jugador
	 * @param puntos
	 */
	public void setPuntosBrisca(int jugador,int puntos){
		this.puntos[jugador]=puntos;
	}
	/**
	 * intercambia
	 * @param jugador
	 * @param i
	 */
	public void intercambia(int jugador,int i){
		// The swap takes the life card into the hand and puts the chosen hand card as the new life
		// card; list slot 39 is updated too so later draws of slot 39 give the new card.
		boolean esPosibleInter = compruebaIntercambio(jugador, i);
		if(esPosibleInter){
			int y = 0;
			if(jugador == 0) {
				y = GlobalBean.getDim().y_0; 
			}else{
				y = GlobalBean.getDim().y_1;
			}
			soundManager.playSound(SoundManager.MOVER_CARTA);
			vida = new Carta(res,cartas_mesa[jugador][i].getPalo(), cartas_mesa[jugador][i].getNumero(),0, 0);
			vida.setRotate(true);
			if(jugador == 1){
				cartas_mesa[jugador][i] = new Carta(res, getPaloLista(39), getNumeroLista(39), (GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc) * i), y,true);
			}else{
				cartas_mesa[jugador][i] = new Carta(res, getPaloLista(39), getNumeroLista(39), (GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc) * i), y,false);
			}
			lista[39].setNumero(vida.getNumero());
			lista[39].setPalo(vida.getPalo());
			GlobalBean.d("intercambia() Jugador: " + Integer.toString(jugador) + " i: " + Integer.toString(i));
			// A done swap ends any blink hint before the hand is checked again.
			if(parpadeaThread != null){
				parpadeaThread.setRunning(false);
				pdteIntercambio=false;
			}
			recorreIntercambio(jugador);
			compruebaManoNegra(jugador);
		} 
	}
	
	/**
	 * Comprueba si se puede intercambiar
	 * @param jugador
	 * @param i Caarta en concreto para comprobar
	 * @return
	 */
	public boolean compruebaIntercambio(int jugador, int i){
		boolean result = false;
		// Swaps are allowed only while cont is under 39, that is while the pile still has cards
		// above the life card.
		if(cont < 39){
			if((cartas_mesa[jugador][i].getPalo()== vida.getPalo())&& !cartas_mesa[jugador][i].isLibre()){
				// The 6 can take a life card worth points and the 1 can take one worth nothing;
				// the hand card must match the life suit and must not be a free slot.
				if((vb.getPuntos(vida.getPalo(), vida.getNumero()) > 0) && (cartas_mesa[jugador][i].getNumero() == 6)){
					// Si el Palo de la caarta de vida es una carta con puntos y es un 6 Entonces PUEDE INTERCAMBIAR
					result = true;
				} else if((vb.getPuntos(vida.getPalo(), vida.getNumero()) == 0) && (cartas_mesa[jugador][i].getNumero() == 1)){
					// Si el Palo de la carta de vida es una carta SIN puntos y es un 1 Entonces PUEDE INTERCAMBIAR
					result = true;
				} else {
					// En cualquier otro caso NO PUEDE INTERCAMBIAR
					result = false;
				}
			}
		}
		return result;
		
	}
	/**
	 * recorreIntercambio
	 * <br>
	 * @param jugador
	 * @return true si este jugador puede intercambiar, false si no
	 */
	public boolean recorreIntercambio(int jugador){
		boolean ret = false;
		// Only the human hand (player 0) starts the blink thread and marks it pending, and only
		// when no swap hint is already pending, so at most one thread is made.
		for(int i=0;i<3;i++){
			if(compruebaIntercambio(jugador, i)){
				if(!pdteIntercambio){
					if(jugador == 0){
						// Compruebo si estoy creando un thread. porq sino crea muchos a la vez y peta el sistema
						parpadeaThread = new ParpadeaThread(tableroview);
						parpadeaThread.setRunning(true);
						parpadeaThread.start();
						pdteIntercambio=true;
					}
				} 
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * return true si carta1 es mayor que carta2
	 * @param carta1
	 * @param palo1
	 * @param carta2
	 * @param palo2
	 * @return boolean
	 */
	private boolean esMayor(int carta1,int palo1,int carta2,int palo2){
		boolean esMayor = false;
		
		// A higher suit index counts as higher no matter the card; within a suit points decide
		// first, then the number.
		if(palo1>palo2){
			esMayor=true;
		}else if(palo1==palo2){
			if(vb.getPuntos(palo1, carta1)>vb.getPuntos(palo2, carta2)){
				esMayor = true;
			}else if(vb.getPuntos(palo2, carta2)>vb.getPuntos(palo1, carta1)){
				esMayor = false;
			}else{// Si tienen los mismos puntos
				if(carta1>carta2){
					esMayor = true;
				}else{
					esMayor = false;
				}
			}
		}else{
			esMayor = false;
		}
		
		return esMayor;
	}
	/**
	 * vibra
	 * 
	 */
	public void vibra(){
		// Animacion de temblor del tablero
		tableroview.startAnimation(AnimationUtils.loadAnimation(tableroview.getContext(), R.anim.shake));
		// Si el usuario tiene activado el sonido, vibro el dispositivo
		if (ConfiguracionManager.getMusic(tableroview.getContext())) {
	        Vibrator v = (Vibrator) tableroview.getContext().getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(100);
		}

	}
	public int getJugada() {
		int ret;
		// Returns the trick number from 1 and caps it at 20.
		if((jugada+1)>20)// Como maximo 20 jugadas
			ret = 20;
		else
			ret = jugada+1;
		return ret;
	}
	public void setJugada(int jugada) {
		this.jugada = jugada;
	}
	
	private int dameAleatorio(){
		Boolean find = false;
		int carta = 0;
		// Picks random slots until one is held and movable; it loops forever if the computer hand
		// has no such card.
		while(!find){
			carta = (int) (Math.random() * 3);
			if(!cartas_mesa[getTurno()][carta].isLibre() && cartas_mesa[getTurno()][carta].isMovible()){
				find = true;
			}
		}
		
		return carta;
	}
	/**
	 * mueveAndroid
	 * <br> Elige y mueve la carta del ordenador segun la dificultad
	 */
	public void mueveAndroid() {
		int carta = 0;
		boolean espera = false;
		compruebaManoNegra(1); // isBlackHand puede ser aun la del humano
		// Difficulty 0 swaps when it can and then plays a random card.
		if(difficulty == 0) {
			// Si puede intercambiar, intercambio
			for(int i = 0; i < 3; i++){
				if(compruebaIntercambio(1, i)){
					intercambia(1, i);
					break;
				}
			}
			// Generador aleatorio, Carta que voy a tirar
			carta = dameAleatorio();
		}else if(difficulty == 1) {
			// On difficulty 1 and 2, holding the black hand makes the computer sing instead of
			// playing, and mueveCarta is skipped.
			if(!isBlackHand){
				// Si puede intercambiar, intercambio
				for(int i = 0; i < 3; i++){
					if(compruebaIntercambio(1, i)){
						intercambia(1, i);
						break;
					}
				}// Me miro las cartas del usuario para ver cual tiene que coger
				// mano 0 means the human has led (carta_centro[0] stays set from earlier tricks), so
				// the computer looks for a card that wins the trick.
				if(mano == 0){
					int maxPuntSinPalo[] = {-1,-1,-1};
					int maxPuntConPaloNo1y3[] = {-1,-1,-1};
					int maxPuntConPalo[] = {-1,-1,-1};
					
					String strSinPalo = "";// Test
					String strConPalo1y3 = "";// Test
					String strConPalo = "";// Test
					
					for(int i = 0; i < 3; i++){
						if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){// Compruebo que la carta a la que apunto no esta libre
							if(!cartas_mesa[1][i].esPalo(vida)){// Si el palo de la carta no es el palo de la vida
								int quienGana = evaluaGanador(0, carta_centro[0], cartas_mesa[1][i], vida);
								if(quienGana == 1){// evaluo la 2 carta con la primera de la mesa
									maxPuntSinPalo[i] = cartas_mesa[1][i].getValorReal(); // guardo el valor de la casrta porque es una opcion buena para tirar
								}
								strSinPalo += maxPuntSinPalo[i] + "|"; // Test
							}
						
							if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){// Compruebo que la carta a la que apunto no esta libre
								if(cartas_mesa[1][i].esPalo(vida) && cartas_mesa[1][i].getNumero() != 0 && cartas_mesa[1][i].getNumero() != 2){// Si el palo de la carta es el palo de la vida pero las cartas no tienen numero 1 o numero 3
									int quienGana = evaluaGanador(0, carta_centro[0], cartas_mesa[1][i], vida);
									if(quienGana == 1){// evaluo la 2 carta con la primera de la mesa
										maxPuntConPaloNo1y3[i] = cartas_mesa[1][i].getValorReal(); // guardo el valor de la casrta porque es una opcion buena para tirar
									}
									strConPalo1y3 += maxPuntConPaloNo1y3[i] + "|"; // Test
								}
							}
						
							if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){// Compruebo que la carta a la que apunto no esta libre
								if(cartas_mesa[1][i].esPalo(vida)){// Si el palo de la carta es el palo de la vida
									int quienGana = evaluaGanador(0, carta_centro[0], cartas_mesa[1][i], vida);
									if(quienGana == 1){// evaluo la 2 carta con la primera de la mesa
										maxPuntConPaloNo1y3[i] = cartas_mesa[1][i].getValorReal(); // guardo el valor de la casrta porque es una opcion buena para tirar
									}
									strConPalo += maxPuntConPalo[i] + "|"; // Test
								}
							}
						}
					}
					int maxPunt = -1;
					int posMax = -1;
					
					for(int x = 0; x < 3; x++){
						if(maxPuntSinPalo[x] > maxPunt){ 
							maxPunt = maxPuntSinPalo[x];
							posMax = x;
						}
						if(maxPuntConPaloNo1y3[x] > maxPunt){
							maxPunt = maxPuntConPaloNo1y3[x];
							posMax = x;
						}
						if(maxPuntConPalo[x] > maxPunt){
							maxPunt = maxPuntConPalo[x];
							posMax = x;
						}
					}
					// When no card wins the trick a random one is played.
					if(posMax == -1){// Si no hay ninguna carta que puedo coger uno aleatorio
						carta = dameAleatorio();
					}else{
						carta = posMax;
					}
				}else{
					// When the computer leads on difficulty 1 it plays its lowest-value held card.
					int posMin = 0;
					// 20 is above every getValorReal used here, so the first held card always
					// replaces it.
					int valMin = 20;// Valor que nunca se puede llegar
					for(int i = 0; i < 3; i++){
						if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){
							if(cartas_mesa[1][i].getValorReal() < valMin){
								valMin = cartas_mesa[1][i].getValorReal();
								posMin = i;
							}
						}
					}
					carta = posMin;
				}
				
			}else{
				espera = true;
				conquista(1);
			}
		}else if(difficulty == 2) {
			if(!isBlackHand){
				// Si puede intercambiar, intercambio
				for(int i = 0; i < 3; i++){
					if(compruebaIntercambio(1, i)){
						intercambia(1, i);
						break;
					}
				}// Me miro las cartas del usuario para ver cual tiene que coger
				if(mano == 0){
					int maxPuntSinPalo[] = {-1,-1,-1};
					int maxPuntConPaloNo1y3[] = {-1,-1,-1};
					int maxPuntConPalo[] = {-1,-1,-1};
					String strSinPalo = "";// Test
					String strConPalo1y3 = "";// Test
					String strConPalo = "";// Test
					for(int i = 0; i < 3; i++){
						if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){// Compruebo que la carta a la que apunto no esta libre
							if(!cartas_mesa[1][i].esPalo(vida)){// Si el palo de la carta no es el palo de la vida
								int quienGana = evaluaGanador(0, carta_centro[0], cartas_mesa[1][i], vida);
								if(quienGana == 1){// evaluo la 2 carta con la primera de la mesa
									maxPuntSinPalo[i] = cartas_mesa[1][i].getValorReal(); // guardo el valor de la casrta porque es una opcion buena para tirar
								}
								strSinPalo += maxPuntSinPalo[i] + "|"; // Test
							}
						
							if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){// Compruebo que la carta a la que apunto no esta libre
								if(cartas_mesa[1][i].esPalo(vida) && cartas_mesa[1][i].getNumero() != 0 && cartas_mesa[1][i].getNumero() != 2){// Si el palo de la carta es el palo de la vida pero las cartas no tienen numero 1 o numero 3
									int quienGana = evaluaGanador(0, carta_centro[0], cartas_mesa[1][i], vida);
									if(quienGana == 1){// evaluo la 2 carta con la primera de la mesa
										maxPuntSinPalo[i] = cartas_mesa[1][i].getValorReal(); // guardo el valor de la casrta porque es una opcion buena para tirar
									}
									strConPalo1y3 += maxPuntConPaloNo1y3[i] + "|"; // Test
								}
							}
						
							if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){// Compruebo que la carta a la que apunto no esta libre
								if(cartas_mesa[1][i].esPalo(vida)){// Si el palo de la carta es el palo de la vida
									int quienGana = evaluaGanador(0, carta_centro[0], cartas_mesa[1][i], vida);
									if(quienGana == 1){// evaluo la 2 carta con la primera de la mesa
										maxPuntSinPalo[i] = cartas_mesa[1][i].getValorReal(); // guardo el valor de la casrta porque es una opcion buena para tirar
									}
									strConPalo += maxPuntConPalo[i] + "|"; // Test
								}
							}
						}
						
						int maxPunt = -1;
						int posMax = -1;
						
						for(int x = 0; x < 3; x++){
							if(maxPuntSinPalo[x] > maxPunt){ 
								maxPunt = maxPuntSinPalo[x];
								posMax = x;
							}
							if(maxPuntConPaloNo1y3[x] > maxPunt){
								maxPunt = maxPuntConPaloNo1y3[x];
								posMax = x;
							}
							if(maxPuntConPalo[x] > maxPunt){
								maxPunt = maxPuntConPalo[x];
								posMax = x;
							}
						}
						
						// Buscar estrategia para poder ganar con la siguiente carta que me van a tirar xD
						// Evaluo que cartas me pueden tirar, Y este sobre esas me busco las cartas para ganar
						if(siguienteCartaEs1Palo()){
							//Buscar un palo alto para tirar!!
							if(GlobalBean.isDebug())System.out.println("Echa palo alto");
							posMax = echaPaloAlto();
						}else if(siguientes2CartaEs1Palo()){
							//Buscar una carta baja que no sea del palo
							if(GlobalBean.isDebug())System.out.println("Echa no palo bajo");
							posMax = echaCartaBajaNoPalo();
						}else if(siguienteCartaEs3Palo()){
							//Buscar un palo alto para tirar!!
							if(GlobalBean.isDebug())System.out.println("Echa palo alto");
							posMax = echaPaloAlto();
						}else if(siguientes2CartaEs3Palo()){
							//Buscar una carta baja que no sea del palo
							if(GlobalBean.isDebug())System.out.println("Echa no palo bajo");
							posMax = echaCartaBajaNoPalo();
						}
						//Ahora que no me va a saltar ningun palo intento ganar yo la baza
						if(posMax == -1){// Si no hay ninguna carta que puedo coger uno aleatorio
							if(GlobalBean.isDebug())System.out.println("Intento echar la carta mas baja que no sea del palo");
							posMax = echaCartaBajaNoPalo();
							if(GlobalBean.isDebug())System.out.println("Solucion: "+posMax);
						}
						// Si a esta altura aun no se cual de las cartas tirar entonces tiro uno aleatorio
						if(posMax == -1){ 
							if(GlobalBean.isDebug())System.out.println("Las siguientes cartas no son buenas y no puedo ganar. Echo aleatorio");
							carta = dameAleatorio();
						}else{
							if(GlobalBean.isDebug())System.out.println("Coge la siguiente");
							carta = posMax;
						}
					}
					
				}else{// Juega primero la maquina
					if(GlobalBean.isDebug())System.out.println("Juega primero la maquina");
					
					carta = -1;
					// puedeGanar gives the card that wins the most when it beats a user card, or
					// -1 when none does.
					int[] arrGan = puedeGanar(1);
					
					if(arrGan[0] != -1){// Si la maquina puede comer alguna baza lo strategy pasan a ser el
						if(GlobalBean.isDebug())System.out.println("Puede ganar. Echando " + arrGan[0] + " puntos " + arrGan[1]);
						carta = arrGan[0];
					}
					
					if(siguienteCartaEs1Palo()){
						//Buscar un palo alto para tirar!!
						if(GlobalBean.isDebug())System.out.println("La siguiente es 1");
						carta = echaPaloAlto();
					}else if(siguientes2CartaEs1Palo()){
						//Buscar una carta baja que no sea del palo
						if(GlobalBean.isDebug())System.out.println("Las 2 siguientes es 1");
						carta = echaCartaBajaNoPalo();
					}else if(siguienteCartaEs3Palo()){
						//Buscar un palo alto para tirar!!
						if(GlobalBean.isDebug())System.out.println("La siguiente es 3");
						carta = echaPaloAlto();
					}else if(siguientes2CartaEs3Palo()){
						//Buscar una carta baja que no sea del palo
						if(GlobalBean.isDebug())System.out.println("Las 2 siguiente es 3");
						carta = echaCartaBajaNoPalo();
					}
					
					if(carta == -1){// Busco la carta de menos puntos
						if(GlobalBean.isDebug())System.out.println("Intentando echar la carta de menos puntos que no sea del palo");
						int posMin = -1;
						int valMin = 20;// Valor que nunca se puede llegar
						int posMinSinPalo;
						for(int i = 0; i < 3; i++){
							if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){
								if(cartas_mesa[1][i].getValorReal() < valMin && cartas_mesa[1][i].getPalo() != vida.getPalo() && noGaneUsuarioSinPalo(cartas_mesa[1][i])){// Priorizo las cartas que no sean del palo
									valMin = cartas_mesa[1][i].getValorReal();
									posMin = i;
								}
							}
						}
						if(GlobalBean.isDebug())System.out.println("Posicion generada: " + posMin);
						posMinSinPalo = posMin;
						// If the lowest off-suit card that the user cannot beat is worth more than
						// 4, it tries any card the user cannot beat; if that too is above 4 it
						// goes back to the off-suit choice.
						if(valMin > 4){
							if(GlobalBean.isDebug())System.out.println("Mira si el oponente tiene que echar puntos.");
							for(int i = 0; i < 3; i++){
								if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){
									if(cartas_mesa[1][i].getValorReal() < valMin && noGaneUsuario(cartas_mesa[1][i])){// Priorizo las cartas con las que el usuario no gane
										valMin = cartas_mesa[1][i].getValorReal();
										posMin = i;
									}
								}
							}
							if(GlobalBean.isDebug())System.out.println("Solucion." + posMin);
						}
						
						if(valMin > 4){
							if(GlobalBean.isDebug())System.out.println("Echo el minimo sin palo.");
							posMin = posMinSinPalo;
							if(GlobalBean.isDebug())System.out.println("Solucion.");
						}
						carta = posMin;
					}
					// With no choice found the computer plays a random held card.
					if(carta == -1){ 
						if(GlobalBean.isDebug())System.out.println("Echo aleatorio");
						carta = dameAleatorio();
					}else{
						if(GlobalBean.isDebug())System.out.println("Estrategia. " + carta);
					}
				}
			
			}else{
				espera = true;
				conquista(1);
			}
		}
		// When the computer sings the black hand, no card is played and mueveAndroid stays set.
		if(!espera){
			mueveCarta(carta,1);
			setMueveAndroid(false);
		}
	}
	
	/**
	 * True only if no held user card beats the given card when the computer leads.
	 */
	private boolean noGaneUsuario(Carta carta){
		boolean resultado = false;
		Carta cartasUsuario[] = {cartas_mesa[0][0], cartas_mesa[0][1], cartas_mesa[0][2]};
		
		for(int i = 0; i < 3; i++){
			if(cartasUsuario[i] != null && cartasUsuario[i].isMovible() && !cartasUsuario[i].isLibre()){// Compruebo que la carta esta activa y que no esta libre
				int gana = evaluaGanador(1, cartasUsuario[i], carta, vida);
				if(gana == 1){// evaluo la 2 carta con la primera de la mesa
					return resultado;
				}
			}
		}
		return !resultado;
	}
	
	/**
	 * Like noGaneUsuario but ignores user cards of the life suit.
	 */
	private boolean noGaneUsuarioSinPalo(Carta carta){
		boolean resultado = false;
		Carta cartasUsuario[] = {cartas_mesa[0][0], cartas_mesa[0][1], cartas_mesa[0][2]};
		
		for(int i = 0; i < 3; i++){
			if(cartasUsuario[i] != null && cartasUsuario[i].isMovible() && !cartasUsuario[i].isLibre()){// Compruebo que la carta esta activa y que no esta libre
					// Evaluo la carta que me llega IA contra la carta que puedo echar IA
					if(cartasUsuario[i].getPalo() != vida.getPalo()){
						int gana = evaluaGanador(1, cartasUsuario[i], carta, vida);
						if(gana == 1){// evaluo la 2 carta con la primera de la mesa
							return resultado;
						}
					}
			}
		}
		return !resultado;
	}

	
	/** Devuelve un array de 2
	 * resultado[0] posicion de cartamesa con la que gana
	 * resultado[1] cuanto gana
	 * Si el ret[0] == -1 no ha sido un buen intento
	 * @param turno
	 * @return
	 */
	private int[] puedeGanar(int turno){
		int[] ret = {-1,-1};
		int[][] valReal = new int[3][3];// Pos1 muestro la carta de la maquina Pos2 - La carta del USUARIO Y Salida= Cuanto gana!
		inicializaTabla(valReal);
		Carta cartasUsuario[] = {cartas_mesa[0][0], cartas_mesa[0][1], cartas_mesa[0][2]};
		
		for(int m = 0; m < 3; m++){
			Carta cardOpo = cartas_mesa[1][m];
			if(cardOpo != null && cardOpo.isMovible() && !cardOpo.isLibre()){// Compruebo que la carta esta activa y que no esta libre
				for(int s = 0; s < 3; s++){
					Carta cardUsu = cartasUsuario[s];
					if(cardUsu != null && cardUsu.isMovible() && !cardUsu.isLibre()){// Compruebo que la carta esta activa y que no esta libre
						// Evaluo la carta que me llega IA contra la carta que puedo echar IA
						int gana = evaluaGanador(turno, cardUsu, cardOpo, vida);
						int cuanto = cardUsu.getValorReal() + cardOpo.getValorReal();
						if(gana == 1){// evaluo la 2 carta con la primera de la mesa
							if(ret[1] < cuanto){
								ret[0] = m;
								ret[1] = cuanto;
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Inicializa la tabla a -1
	 * @param tab
	 */
	private void inicializaTabla(int[][] tab){
		for(int m = 0; m < 3; m++){
			for(int m2 = 0; m2 < 3; m2++){
				tab[m][m2] = -1;
			}
		}
	}
	/**
	 * echaCartaBajaNoPalo 
	 * <br>Si existe una carta con valor menor a 2 y no es del palo devuelve la posicion de esta
	 * @return
	 */
	private int echaCartaBajaNoPalo(){
		int min = 20;
		int posMin = -1;
		for(int i = 0; i < 3; i++){
			if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){
				// Only off-suit cards with value under 2 count; the lowest number among them is
				// chosen.
				if(cartas_mesa[1][i].getPalo() != vida.getPalo() && (cartas_mesa[1][i].getValorReal() < 2) && cartas_mesa[1][i].getNumero() < min){
					min = cartas_mesa[1][i].getNumero();
					posMin = i;
				}
			}
		}
		return posMin;
	}
	/**
	 * echaPaloAlto
	 * <br>Si existe una carta del palo y Mayor a 6 entonces devuelve su posicion
	 * @return
	 */
	private int echaPaloAlto(){
		int max = -1;
		int posMax = -1;
		for(int i = 0; i < 3; i++){
			if(cartas_mesa[1][i] != null && cartas_mesa[1][i].isMovible() && !cartas_mesa[1][i].isLibre()){
				// Only life suit cards above 6 count; the highest value one is chosen, or -1.
				if(cartas_mesa[1][i].getPalo() == vida.getPalo() && cartas_mesa[1][i].getNumero() > 6 && cartas_mesa[1][i].getValorReal() > max){
					max = cartas_mesa[1][i].getValorReal();
					posMax = i;
				}
			}
		}
		return posMax;
	}
	/**
	 * siguienteCartaEs1Palo
	 * <br>Evalua si la siguiente carta que me tacan es palo y numero 1
	 * @return
	 */
	private boolean siguienteCartaEs1Palo(){
		boolean resultado = false;
		Carta prox;
		// cont 39 is the life card, so the next card always exists while cont is at most 39.
		if(cont <= 39){
			prox = new Carta(res, getPaloLista(getCont()), getNumeroLista(getCont()), 0, 0);// Nueva Carta!! Me la paso porque de momento estoy haciendo los calculos
		}else{
			prox = null;
		}
		
		if(prox != null && prox.getNumero() == 0 && prox.getPalo() == vida.getPalo()){
			resultado = true;
		}

		return resultado;
		
	}
	/**
	 * siguientes2CartaEs1Palo
	 * <br>Evalua si las 2 siguientes carta que me tacan son palo y numero 1
	 * @return
	 */
	private boolean siguientes2CartaEs1Palo(){
		boolean resultado = false;
		Carta prox;
		// The card after next exists only while cont is at most 38.
		if(cont <= 38){
			prox = new Carta(res, getPaloLista(getCont()+1), getNumeroLista(getCont()+1), 0, 0);// Nueva Carta!! Me la paso porque de momento estoy haciendo los calculos
		}else{
			prox = null;
		}
		
		if(prox != null && prox.getNumero() == 0 && prox.getPalo() == vida.getPalo()){
			resultado = true;
		}

		return resultado;
		
	}
	
	/**
	 * siguienteCartaEs3Palo
	 * <br>Evalua si la siguiente carta que me tacan es palo y numero 3
	 * @return
	 */
	private boolean siguienteCartaEs3Palo(){
		boolean resultado = false;
		Carta prox;
		if(cont <= 39){
			prox = new Carta(res, getPaloLista(getCont()), getNumeroLista(getCont()), 0, 0);// Nueva Carta!! Me la paso porque de momento estoy haciendo los calculos
		}else{
			prox = null;
		}
		
		if(prox != null && prox.getNumero() == 2 && prox.getPalo() == vida.getPalo()){
			resultado = true;
		}

		return resultado;
		
	}
	/**
	 * siguientes2CartaEs3Palo
	 * <br>Evalua si las 2 siguientes carta que me tacan es palo y numero 3
	 * @return
	 */
	private boolean siguientes2CartaEs3Palo(){
		boolean resultado = false;
		Carta prox;
		if(cont <= 38){
			prox = new Carta(res, getPaloLista(getCont()+1), getNumeroLista(getCont()+1), 0, 0);// Nueva Carta!! Me la paso porque de momento estoy haciendo los calculos
		}else{
			prox = null;
		}
		
		if(prox != null && prox.getNumero() == 2 && prox.getPalo() == vida.getPalo()){
			resultado = true;
		}

		return resultado;
		
	}
	
	
	/**
	 * evaluaGanador
	 * @param mano 0 Jugador 1 Jugador2
	 * @param carta1
	 * @param carta2
	 * @param palo
	 * @return 0 si gana carta1, 1 si gana carta2
	 */
	public int evaluaGanador(int mano, Carta carta1, Carta carta2, Carta palo){
	    /**
	     *  1.-Solo una carta es del palo: gana la del palo
	     *  2.-Ninguna es del palo y tienen el mismo palo: gana la mayor
	     *  3.-Ninguna es del palo y tienen distinto palo: gana la mano
	     *  4.-Ambas son del palo: gana la mayor
	     */
		int ret = 0;
		
		// The four cases cover every pair, so ret keeps its start value only if esPalo is not
		// consistent.
		if((carta1.esPalo(palo)) && (!carta2.esPalo(palo))){
			// CARTA 1 ES PALO
			ret = 0;
		}else if((!carta1.esPalo(palo)) && (carta2.esPalo(palo))){
			// CARTA 2 ES PALO
			ret = 1;
		}else if((!carta1.esPalo(palo)) && (!carta2.esPalo(palo))){
			// Si AMBOS NO SON PALO
			if(carta1.esPalo(carta2)){
				// Tienen el mismo palo, gana el mas alto
				if(carta1.esMayor(carta2)){
					ret = 0;
				}else{
					ret = 1;
				}
			}else{
				// Gana la mano
				ret = mano;
			}
		}else if((carta1.esPalo(palo)) && (carta2.esPalo(palo))){
			// Si AMBOS SON PALO
			if(carta1.esMayor(carta2)){
				ret = 0;
			}else{
				ret = 1;
			}
		}
		
		return ret;
	}
	
	public boolean tengoMasVidas(){
		int vidas1 = 0, vidas0 = 0;
		boolean ret = false;
		
		for(int i = 0;i < 3 ;i++){
			if(!cartas_mesa[1][i].isLibre()){
				if(cartas_mesa[1][i].getPalo() == vida.getPalo()){
					vidas1++;
				}
			}
			if(!cartas_mesa[0][i].isLibre()){
				if(cartas_mesa[0][i].getPalo() == vida.getPalo()){
					vidas0++;
				}
			}
		}
		// True when the computer holds at least as many life suit cards as the human, and the
		// human holds at least one.
		if((vidas1 >= vidas0) && (vidas0 != 0)){
			ret = true;
		}
		GlobalBean.d("Tengo Vidas 1:" + Integer.toString(vidas1) + " Tengo Vidas 0:" + Integer.toString(vidas0) + " Resultado: " + Boolean.toString(ret));
		return ret;
	}
	
	/**
	 * busca el menor de la lista y devuelve el numero donde esta
	 * @param valoresCartas Array de Cartas y valores
	 * @param menor Si se busca al menor(1) o al mayor(0) 
	 * @return
	 */
	public int buscaMenor(TuplaCarta[] valoresCartas, boolean menor){
		// Insertion sort of eight entries (indices 0 to 7) by value, highest first; the array is
		// sorted in place.
		for(int i = 1;i<=7;i++){
			TuplaCarta aux = valoresCartas[i];
			int j;
			for(j=i-1;(valoresCartas[j].getValor()<=aux.getValor())&&(j>0);j--)
				valoresCartas[j+1] = valoresCartas[j];
			if(valoresCartas[j].getValor()<=aux.getValor()){
				valoresCartas[j+1]=valoresCartas[j];
				valoresCartas[j]=aux;
			}
			else 
				valoresCartas[j+1]=aux;
		}
		int i = 0,j;
		boolean enc = false;
		
		if (menor)
			j=7;
		else
			j=0;
		
		// Only the first three sorted entries are searched; if none matches, i is 3 and entry 3
		// order is returned.
		while((i<3) && !enc){
			if (valoresCartas[i].getValor()==valoresCartas[j].getValor())
				enc=true;
			else
				i++;
		}
		return valoresCartas[i].getOrden();
	}
	
	/**
	 * Devuelve true o false si la tirada de cartas te quita alguna mela
	 * @param palo
	 * @param numero
	 * @return
	 */
	public boolean puedeQuitarmela(int palo,int numero){
		boolean puede = false;
		
		for(int i = 0; i < 3; i++){
			// A life suit card in the human hand always counts; else a higher card of the given
			// suit counts.
			if(!cartas_mesa[0][i].isLibre()){
				// Si yo tengo una carta del palo de la vida siempre es buena
				if(cartas_mesa[0][i].getPalo() == vida.getPalo()){
					puede = true;
					break;
				// Evaluo que la carta del mismo palo que tengo es mayor que la que puedo tirar 
				}else if(cartas_mesa[0][i].getPalo() == palo && esMayor(cartas_mesa[0][i].getNumero(), cartas_mesa[0][i].getPalo(), numero, palo)){
					puede = true;
					break;
				} 
			}
		}
		
		return puede;
	}
	
/*-------------------------------------------------------------------------------------------------
 * ------															------
 * ---															----
 * ---			INI MAN NEGRA										----
 * ---															----
 * ------															------
 *-------------------------------------------------------------------------------------------------
 */
	/**
	 * isInTaco
	 * <br>
	 * @param palo
	 * @param numero
	 * @return
	 */
	public boolean isInTaco(int palo,int numero){
		boolean encontrado=false;
		int i = 0;
		// Recorro el taco, si no esta en el taco sera que esta arriba
		for(i = cont; i <= 39; i++) { //recorremos las cartas del mazo que quedan
			if ((getPaloLista(i) == palo)&&(getNumeroLista(i) == numero)){
				encontrado = true;
				break;
			}		
		}
		// Recorro mis cartas
		for(i = 0; i < 3; i++){
			if((cartas_mesa[1][i].getPalo()== palo) && (cartas_mesa[1][i].getNumero() == numero)){
				encontrado = true;
			}
		}
		
		return encontrado;
	}
	
	/*
	 *	Metodos para pintar el cante que ha hecho el usuario 
	 */
	public void conquista(int jugador){
		if(jugador == 1) compruebaManoNegra(1);
		// Comprobamos si es mi turno o el suyo
		if(isBlackHand){
			// Cuando sea mi turno Cantaremos, si no, no
			if(turno == jugador){
				pintaManoNegra(jugador);
				if(jugador == 0){
					botones[0].setEnable(false);//Cante
					botones[1].setEnable(false);//Acabar
				}
				ganador_partida = jugador;
			}
			botones[0].setEnable(false);//Cante
			botones[1].setEnable(false);//Acabar
		}
	}
	
	/**
	 * pintaManoNegra
	 * <br>
	 * @param jugador
	 */
	public void pintaManoNegra(int jugador){
		// Hands the turn to the computer and marks it moving while the black hand number is shown.
		turno = 1;
		setMueveAndroid(true);
		jugadorCantadoManoNegra[jugador] = true;
		
		thread = new NumThread(tableroview,jugador + 2);
		// The black hand is shown as 130 with sing type 5 in slot jugador plus 2.
		numero[jugador + 2].setNumero(130);//Pongo el numero en 130
		
		numero[jugador + 2].setCante(5);// Tipo de cante
		thread.setRunning(true);
		thread.start();
	}
	
	/**
	 * Comprueba si el jugador tiene la mano negra:
	 * las cartas 0, 2 y 9 del palo de la vida.
	 */
	public void compruebaManoNegra(int jugador){
		// Compruebo de cuantas ya dispongo
		boolean[] matrizManoNegra = {false,false,false};
		// The black hand is the 0, 2 and 9 of the life suit all held at once.
		for(int i = 0; i < 3; i++){
			if(cartas_mesa[jugador][i].getPalo() == vida.getPalo()){
				if(cartas_mesa[jugador][i].getNumero() == 0)matrizManoNegra[0] = true;
				else if((cartas_mesa[jugador][i].getNumero() == 2))matrizManoNegra[1] = true;
				else if((cartas_mesa[jugador][i].getNumero() == 9))matrizManoNegra[2] = true;
			}
		}
		// Compruebo si puede cantar la mano negra
		for(int j = 0; j < 3; j++){
			if(matrizManoNegra[0] && matrizManoNegra[1] && matrizManoNegra[2]){
				isBlackHand = true;
			}else{
				isBlackHand = false;
			}
		}
		
		if(isBlackHand){
			if(jugador == 0){
				botones[0].setEnable(true);//Cante
				// The hint is shown once per game, on the UI thread because this may run from the
				// computer thread.
				if(!toastCante){
					((Activity)tableroview.getContext()).runOnUiThread(new Runnable() { 
						@Override
						public void run() {
							tableroview.mm.showImageText(res.getString(R.string.tute_siquieres),1);
					    }
					});
					toastCante=true;
				}
			}
		}else{
			// Without the black hand the sing button is turned off for either player.
			botones[0].setEnable(false);//Cante
		}
	}
	public int getDifficulty() {
		return difficulty;
	}
	
}
