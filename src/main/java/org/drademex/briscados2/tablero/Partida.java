/*
 * Holds the state of one two-player card game shown on a TableroView: scores, whose turn it is,
 * who leads the trick, the trick counter, each player's three hand slots, the deck row, the cards
 * played to the centre and the trump card (vida). Cards and their flags arrive as '#'-separated
 * text through reparte and enbaraja. mueveCarta puts a card in the centre, and on the second card
 * of a trick calculaGanador picks the winner and siguienteTurno hands turn and lead to them.
 * calculaMoviblesFase1/2 mark which cards may be played, using hayDelPalo and esMayor with point
 * values from ValoresBaraja. inicializa must run after the two-argument constructor and before any
 * other call, because it creates the cards, buttons and rectangles the rest of the class reads.
 */
package org.drademex.briscados2.tablero;

import android.content.res.Resources;
import android.graphics.Rect;

import java.util.Arrays;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.SoundManager;
import org.drademex.briscados2.util.thread.ErrorBean;
import org.drademex.briscados2.util.thread.ErrorHilo;
import org.drademex.briscados2.util.thread.NumeroThread;
import org.drademex.briscados2.util.thread.ParpadeaThread;

public class Partida {

	/**
	 * Rule code compared against "AS", "NA" and "AV" by isAsistir and getTxtAsistir; any other
	 * value selects the general rule text.
	 */
	private String asistir = "";
	private String txtAsistir = "";
	Resources res;

	/**
	 * Tricks played so far in the hand, compared against numjugadas; siguienteTurno increments it
	 * once per resolved trick.
	 */
	private int jugada;
	/**
	 * Index 0 is the user's score and index 1 the opponent's, matching the constructor's
	 * puntos_usu and puntos_opo.
	 */
	private int[] puntos;
	/**
	 * Player (0 or 1) whose move is expected now; compared with mano to tell a lead from a reply.
	 */
	private int turno;
	private int tiempoMovimiento;
	private int segundos;
	private int puntosObtenidos;
	/**
	 * Compared against 39 in compruebaIntercambio, enbaraja and siguienteTurno; from 39 on,
	 * exchanges are no longer offered and button 4 switches to type 5. Only plusCont and setCont
	 * change it.
	 */
	private int cont;
	TableroView tableroview;
	/**
	 * Forty tuples, of which only index 39 is written here, by intercambia, to record the new
	 * trump card.
	 */
	private TuplaCarta[] lista;
	/**
	 * Rows 0 and 1 are the players' three hand slots; row 2 is the deck row, resized to eight
	 * slots, of which slots 0 to 5 are filled and slot 5 is read by getSiguienteCarta.
	 */
	public Carta[][] cartas_mesa;
	/**
	 * Card each player has put in the centre for the current trick, by player index; reparte
	 * leaves an entry null when that player has no card there.
	 */
	public Carta[] carta_centro;
	public Carta[] carta_centro_aux;
	private Rect rect[];
	private boolean[] necesitaRobar;
	/**
	 * Set for a player each time they win a trick; nothing in this class sets it back to false.
	 */
	public boolean[] ganaBaza;
	public Carta vida;
	/**
	 * Player who leads the current trick; calculaGanador gives them the trick when neither card
	 * follows suit nor is trump.
	 */
	private int mano;
	public NumeroThread thread;
	/**
	 * Four number painters: slots 0 and 1 show trick points per player, slots 2 and 3 show a
	 * player's announced combination (player index plus 2).
	 */
	public NumeroPaint numero[];
	private int ganador_partida;
	private boolean esFinal;

	/**
	 * Result of the most recent compruebaManoNegra call, for whichever player was checked last;
	 * conquista acts on it.
	 */
	private boolean isBlackHand;
	public boolean jugadorCantadoManoNegra[];

	private ValoresBaraja vb;
	/**
	 * Makes the announcement message in compruebaManoNegra appear at most once for this Partida.
	 */
	private boolean toastCante;
	private int id_mesa;
	/**
	 * True while an exchange offer is pending; it stops recorreIntercambio from starting a second
	 * blinking thread.
	 */
	private boolean pdteIntercambio;
	public ParpadeaThread parpadeaThread;
	Boton[] botones;
	/**
	 * Number of tricks in the hand, set through setNumJugadas; mueveCarta and siguienteTurno treat
	 * jugada equal to it as the last trick.
	 */
	int numjugadas;
	Carta siguiente;
	/**
	 * Winner of the last trick as set by calculaGanador; siguienteTurno and sumaPuntos read it, so
	 * they must follow that call.
	 */
	int ganador;


	/**
	 * Only stores scores, turn, trick number and view; lista, cartas_mesa, carta_centro, rect,
	 * numero and botones stay null, so methods that use those arrays must not be called on an
	 * instance built this way.
	 */
	public Partida(Resources res, int turno, int jugada, int puntos_usu, int puntos_opo, TableroView tv) {
		this.res = res;
		this.jugada = jugada;
		this.turno = turno;
		puntos = new int[2];
		puntos[0] = puntos_usu;
		puntos[1] = puntos_opo;
		puntosObtenidos = 0;

		cont = 0;
		tableroview = tv;

	}

	/**
	 * Starts with player 0 to move and lead and both scores at zero, and allocates every array;
	 * the cards and buttons themselves are created later by inicializa.
	 */
	public Partida(Resources res, TableroView tv){

		this.res = res;
		jugada = 1;
		turno = 0;
		puntos = new int[2];
		puntos[0] = 0;
		puntos[1] = 0;
		puntosObtenidos = 0;

		cont = 0;


		lista = new TuplaCarta[40];
		for(int i=0;i<40;i++)
			lista[i] = new TuplaCarta();

		this.res = res;


		cartas_mesa = new Carta[3][3];
		// Row 2 gets eight slots for the deck row while the hand rows keep three.
		cartas_mesa[2] = new Carta[8];

		carta_centro = new Carta[2];
		carta_centro_aux = new Carta[2];
		rect = new Rect[2];
		rect[0] = new Rect();
		rect[1] = new Rect();

		necesitaRobar = new boolean[2];
		necesitaRobar[0] = false;
		necesitaRobar[1] = false;

		ganaBaza = new boolean[2];
		ganaBaza[0] = false;
		ganaBaza[1] = false;

		mano = turno;
		jugada = 0;
		numero = new NumeroPaint[4];
		// The global dimension is preferred; the view's own dim is used when the global one has
		// not been set yet.
		if(GlobalBean.getDim() != null) {
			numero[0] = new NumeroPaint(0, GlobalBean.getDim().percentWidth(62.5f), 0);
			numero[1] = new NumeroPaint(0, GlobalBean.getDim().percentWidth(62.5f), 0);
			numero[2] = new NumeroPaint(0, GlobalBean.getDim().percentWidth(85), 0);
			numero[3] = new NumeroPaint(0, GlobalBean.getDim().percentWidth(85), 0);
		}else {
			numero[0] = new NumeroPaint(0, tv.dim.percentWidth(62.5f), 0);
			numero[1] = new NumeroPaint(0, tv.dim.percentWidth(62.5f), 0);
			numero[2] = new NumeroPaint(0, tv.dim.percentWidth(85), 0);
			numero[3] = new NumeroPaint(0, tv.dim.percentWidth(85), 0);
		}

		esFinal = false;
		isBlackHand = false;
		jugadorCantadoManoNegra = new boolean[2];
		jugadorCantadoManoNegra[0] = false;
		jugadorCantadoManoNegra[1] = false;
		vb = new ValoresBaraja();
		toastCante = false;
		pdteIntercambio = false;
		tableroview = tv;

		GlobalBean.d("Partida: create:" + Integer.toString(id_mesa));
	}


	/**
	 * Fills every hand and deck slot with a face-down placeholder (suit 0, number 0), creates a
	 * blank trump card and six buttons, checks both hands and installs the centre rectangles.
	 */
	public void inicializa(Dimension dim) {

		for(int y=0; y<3;y++) {
			cartas_mesa[0][y] = new Carta(res, 0,0 , dim.cartas_mesaX + (dim.cartas_mesaX_Inc*y), dim.y_0);
			cartas_mesa[1][y] = new Carta(res, 0,0 , dim.cartas_mesaX + (dim.cartas_mesaX_Inc*y), dim.y_1);
			cartas_mesa[0][y].setDorso(true);
			cartas_mesa[1][y].setDorso(true);
		}

		for(int x=0;x<6;x++) {
			cartas_mesa[2][x] = new Carta(res, 0,0,dim.percentWidth(13.5f) + (dim.percentWidth(10.4375f) * x), dim.percentHeight(17.708332f));
			cartas_mesa[2][x].setDorso(true);
		}

		vida = new Carta(res,0,0,0,0);
		vida.setRotate(true);

		botones = new Boton[6];
		botones[0] = new Boton(dim.getRes(), dim.percentWidth(38), dim.botones2Height, 0);
		botones[1] = new Boton(dim.getRes(), dim.percentWidth((float) 29.06), dim.botonesHeight, 1);
		botones[2] = new Boton(dim.getRes(), dim.percentWidth((float) 73.56), dim.botones2Height, 2);
		botones[3] = new Boton(dim.getRes(), dim.percentWidth((float) 87.63), dim.botones2Height, 3);
		botones[4] = new Boton(dim.getRes(), dim.percentWidth(18), dim.botones2Height, 4);
		// The button at index 5 receives id 6; the array index and the button's own number differ
		// here.
		botones[5] = new Boton(dim.getRes(), dim.percentWidth((float) 60.5), dim.botones2Height, 6);
		// inicialmente los botones 0 y 1 estan desactivados
		botones[0].setEnable(false);
		botones[1].setEnable(false);
		// Siguiente Inicialmente false
		botones[4].setEnable(false);
		//Al inicializar comprobamos si tenemos mano negra
		compruebaManoNegra(0);
		compruebaManoNegra(1);

		// reparte and mueveCarta place centre cards at these rectangles' centres, so this must
		// happen before play starts.
		setRec(dim.rect_0, dim.rect_1);

		System.gc();

	}

	/**
	 * Coloca en la mesa las cartas del jugador a partir de la cadena recibida,
	 * separada por '#' y con los valores de cada carta separados por espacios.
	 */
	public void reparte(int jugador, int num_cartas, String vertical) {

		GlobalBean.d("reparte: jugador:" + Integer.toString(jugador) + "jugador:" + Integer.toString(num_cartas));
		int y;
		if(jugador==0)
			y = GlobalBean.getDim().y_0;
		else
			y = GlobalBean.getDim().y_1;

		// Expects num_cartas+2 segments: the hand cards, then the centre card, then the auxiliary
		// centre card. In a hand segment fields 1 and 2 are suit and number and fields 3, 4 and 5
		// are the "M", "D" and "L" flags; field 0 is not read. Too few segments or fields throw
		// ArrayIndexOutOfBoundsException and non-numeric values throw NumberFormatException.
		TuplaCarta[] lista = new TuplaCarta[num_cartas+2];

		String[] listacartas = vertical.split("#");

		for(int i=0;i<num_cartas+2;i++){
			String[] valores = listacartas[i].split(" ");
			if(i<num_cartas){
				lista[i] = new TuplaCarta();
				lista[i].setPalo(Integer.parseInt(valores[1]));
				lista[i].setNumero(Integer.parseInt(valores[2]));
				cartas_mesa[jugador][i] = new Carta(res, lista[i].getPalo(), lista[i].getNumero(), GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc*i), y);

				// trim lets a flag still match when the segment carries trailing whitespace.
				if(valores[3].trim().equals("M")) cartas_mesa[jugador][i].setMovible(true);
				else cartas_mesa[jugador][i].setMovible(false);
				if(valores[4].trim().equals("D")) cartas_mesa[jugador][i].setDrawable(true);
				else cartas_mesa[jugador][i].setDrawable(false);
				if(valores[5].trim().equals("L")) cartas_mesa[jugador][i].setLibre(true);
				else cartas_mesa[jugador][i].setLibre(false);
				// The opponent's cards are drawn face down.
				if(jugador==1) cartas_mesa[jugador][i].setDorso(true);
			}
			else if(i==num_cartas){
				// Centre segment: fields 1 and 2 give suit and number and field 3 a hand slot
				// index; suit -1 leaves no centre card for this player.
				lista[i] = new TuplaCarta();
				lista[i].setPalo(Integer.parseInt(valores[1]));
				lista[i].setNumero(Integer.parseInt(valores[2]));
				carta_centro[jugador] = null;
				int carta = Integer.parseInt(valores[3]);
				if(lista[i].getPalo() != -1){
					boolean enc = false;
					// The same card still in the hand is reused, so the hand slot and the centre
					// share one Carta object, which is then marked free.
					for(int j=0; !enc && j<num_cartas; j++){

						if( (cartas_mesa[jugador][j].getPalo()==lista[i].getPalo()) &&
								(cartas_mesa[jugador][j].getNumero()==lista[i].getNumero()) ){

							carta_centro[jugador] = cartas_mesa[jugador][j];

							carta_centro[jugador].setDrawable(true);
							carta_centro[jugador].setDorso(false);
							carta_centro[jugador].setX(rect[jugador].centerX());
							carta_centro[jugador].setY(rect[jugador].centerY());
							cartas_mesa[jugador][j].setLibre(true);
							cartas_mesa[jugador][j].setTouched(false);
							enc = true;
						}
					}
					// When the card is not found in the hand and field 3 names a slot, a new card
					// is built and that slot is freed instead.
					if( !enc && carta != -1){
						carta_centro[jugador] = new Carta(res, lista[i].getPalo(), lista[i].getNumero(), GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc*i), y);
						carta_centro[jugador].setDrawable(true);
						carta_centro[jugador].setDorso(false);
						carta_centro[jugador].setX(rect[jugador].centerX());
						carta_centro[jugador].setY(rect[jugador].centerY());
						cartas_mesa[jugador][carta].setLibre(true);
						cartas_mesa[jugador][carta].setTouched(false);
					}
				}
			}
			else if(i==num_cartas+1){
				// The auxiliary segment uses another layout: field 0 is the suit and field 1 the
				// number, and suit -1 clears the card.
				if(Integer.parseInt(valores[0])!=-1){
					carta_centro_aux[jugador] = new Carta(res, Integer.parseInt(valores[0]), Integer.parseInt(valores[1]), 0, 0);
				}else{
					carta_centro_aux[jugador] = null;
				}
			}
		}


		//comprueba si ha sacado un doceo, de ser cierto: parpadea y le da opcion de hacer cambio
		if(!recorreIntercambio(jugador) && jugador==0 && pdteIntercambio){
			if(parpadeaThread!=null) parpadeaThread.setRunning(false);
			pdteIntercambio = false;
		}

		System.gc();

	}

	/**
	 * Scans the three hand slots; the first exchangeable one sets pdteIntercambio, so later slots
	 * in the same scan no longer match. Only player 0 gets a blinking thread. Returns true only
	 * when this call newly set the pending flag.
	 */
	public boolean recorreIntercambio(int jugador){
		boolean ret=false;
		for(int i=0; i<3;i++ ){

			if(compruebaIntercambio(jugador, i) && !pdteIntercambio){
				GlobalBean.d("recorreIntercambio() Entro en setRunning = true: " + Integer.toString(jugador) + " i: " + Integer.toString(i));
				if(jugador==0) {
					parpadeaThread = new ParpadeaThread(tableroview);
					parpadeaThread.setRunning(true);
					parpadeaThread.start();
				}
				pdteIntercambio = true;
				ret=true;
			}
		}
		return ret;
	}

	/**
	 * An exchange needs cont below 39 and a trump-suit card still in the hand. If the trump card
	 * scores points, number 6 qualifies; if it scores 0, number 1 does.
	 */
	public boolean compruebaIntercambio(int jugador, int i) {
		boolean result=false;

		if(cont<39 && cartas_mesa[jugador][i].getPalo() == vida.getPalo() && !cartas_mesa[jugador][i].isLibre()){
			if(vb.getPuntos(vida.getPalo(), vida.getNumero())>0 && cartas_mesa[jugador][i].getNumero()==6)
				result=true;
			else if(vb.getPuntos(vida.getPalo(), vida.getNumero())==0 && cartas_mesa[jugador][i].getNumero()==1)
				result=true;
			else
				result=false;
		}
		return result;
	}

	/**
	 * Reads exactly six segments, fields 1 and 2 being suit and number, rebuilds the deck row face
	 * down, and makes segment 0 the new trump card.
	 */
	public void enbaraja(String cartas){
		TuplaCarta[] lista = new TuplaCarta[6];
		String[] listacartas = cartas.split("#");
		for(int i=0;i<6;i++) {
			String[] valores = listacartas[i].split(" ");
			lista[i] = new TuplaCarta();
			GlobalBean.d(listacartas[i]);
			lista[i].setPalo(Integer.parseInt(valores[1]));
			lista[i].setNumero(Integer.parseInt(valores[2]));
			cartas_mesa[2][i] = new Carta(res, lista[i].getPalo(), lista[i].getNumero(), GlobalBean.getDim().percentWidth(13.5f) + (GlobalBean.getDim().percentWidth(10.4375f)*i), GlobalBean.getDim().percentHeight(17.708332f));
			cartas_mesa[2][i].setDorso(true);
		}
		vida = new Carta(res, lista[0].getPalo(), lista[0].getNumero(), 0, 0);
		vida.setRotate(true);

		if(cont >= 39){
			botones[4].setTipo(5);
		}
	}


	/**
	 * Puts the chosen hand card in the centre, frees its slot and plays the move sound. If the
	 * mover is not the leader, the trick is complete and is scored; otherwise only a lead by
	 * player 1 passes the turn here.
	 */
	public void mueveCarta(int carta, int jugador) {

		carta_centro[jugador] = cartas_mesa[jugador][carta];

		carta_centro[jugador].setDrawable(true);
		carta_centro[jugador].setDorso(false);
		carta_centro[jugador].setX(rect[jugador].centerX());
		carta_centro[jugador].setY(rect[jugador].centerY());
		cartas_mesa[jugador][carta].setLibre(true);
		cartas_mesa[jugador][carta].setTouched(false);
		tableroview.soundManager.playSound(SoundManager.MOVER_CARTA);

		//accion en funcion de la cartaclickada
		if(jugador==1) {
			tableroview.refrescaTiempo();
		}
		// comprueba si mueve primero, mueve y cambia el turno
		if(turno != mano) {

			// Player 0 must draw after each complete trick; the automatic draw is only triggered
			// while tricks remain.
			necesitaRobar[0] = true;

			if(jugada<numjugadas) tableroview.robaAutomaticamente();

			GlobalBean.d("setNecesitaRobar " + Boolean.toString(necesitaRobar[0]) + " 0");
			try {

				// Must precede the numero lookup, which is indexed by the ganador this call sets.
				calculaGanador(carta_centro);

				thread = new NumeroThread(tableroview, ganador);
				// Example: centre cards worth 10 and 4 put 14 on the winner's painter.
				numero[ganador].setNumero(carta_centro[0].getPuntos() + carta_centro[1].getPuntos());

				thread.setRunning(true);
				thread.start();

				// si es la ultima jugada, pasamos al siguiente turno
				if(jugada==numjugadas) {
					siguienteTurno();
				}

			}catch(Exception e){

				// Any failure, such as a null centre card, is reported on a separate ErrorHilo
				// thread and the view is refreshed; the card already moved stays in the centre.
				ErrorHilo errMgr = new ErrorHilo(
						new ErrorBean(
								"GENERICO",
								"Partida.java",
								"mueveCarta",
								e.getMessage(),
								Arrays.toString(e.getStackTrace())
						)
				);
				errMgr.start();

				tableroview.refrescaPartida();
				e.printStackTrace();
			}
		}
		//cambia el turno y cuenta el numero de jugadas
		else  {
			if(jugador == 1) {
				siguienteTurno();
				compruebaManoNegra(0);
			}
		}
	}

	/**
	 * Same suit: more points wins, and equal points go to the higher number. Different suits: a
	 * trump card wins, otherwise the leader (mano) wins. Example: player 0 leads a non-trump card
	 * and player 1 plays a trump, so ganador is 1.
	 */
	public void calculaGanador(Carta[] carta_centro){
		//compara para saber que jugador a ganado y lo almacena
		if( (carta_centro[0].getPalo() == carta_centro[1].getPalo()) ){
			if(carta_centro[0].getPuntos() > carta_centro[1].getPuntos())
				ganador = 0;
			else if(carta_centro[1].getPuntos() > carta_centro[0].getPuntos()){
				ganador = 1;
			}
			else{
				if(carta_centro[0].getNumero() > carta_centro[1].getNumero())
					ganador = 0;
				else
					ganador = 1;
			}
		}else if((carta_centro[0].getPalo() == vida.getPalo())){
			ganador = 0;
		}else if((carta_centro[1].getPalo() == vida.getPalo())){
			ganador = 1;
		}else{
			ganador = mano;
		}
	}

	/**
	 * Cambia el turno y limpia la mesa de cartas
	 */
	public void siguienteTurno() {

		//Si no tiene mano, aqui NO setea el ganador
		if(mano == turno){
			//Se cambia el turno.
			if(turno ==1){
				// When the leader has just played (mano equals turno) the turn only flips, and
				// passing it to player 1 disables buttons 0 and 1. From cont 39 on, any blinking
				// thread is also stopped.
				turno = 0;
			}else {
				turno =1;
				botones[0].setEnable(false);
				botones[1].setEnable(false);		//boton Cuarenta
			}
			if(cont >= 39 && parpadeaThread!=null) { //si se ha parado el robo de cartas (ultimo cante)
				parpadeaThread.setRunning(false);
			}

		}else{
			// After a complete trick the winner takes both turn and lead, is marked in ganaBaza,
			// and jugada moves on.
			if (ganador == 1) {
				turno = 1;
				mano = 1;
				ganaBaza[1] = true;
			} else {
				turno = 0;
				mano = 0;
				ganaBaza[0] = true;
			}
			jugada ++;

			// Both centre cards are hidden, except after the last trick, when they stay visible;
			// both entries must be non-null here.
			if(jugada < numjugadas) {
				carta_centro[0].setDrawable(false);
				carta_centro[1].setDrawable(false);
			}

		}
		GlobalBean.d("siguienteTurno() Medio: turno" + Integer.toString(turno) + " Mano:" + Integer.toString(mano));

	}



	/**
	 * @return the asistir
	 */
	public boolean isAsistir() {

		// Calling equals on the literal gives false instead of throwing when asistir is null.
		return "AS".equals(asistir);

	}

	/**
	 * @return the asistir
	 */
	public String getAsistir() {

		return asistir;

	}

	/**
	 * @return el texto de la regla de asistir
	 */
	public String getTxtAsistir() {

		// "NA" selects the final-rule text, "AV" the trump-rule text, and anything else, "AS"
		// included, the general rule.
		return 	"NA".equals(asistir)?res.getString(R.string.regla_asistir_final):
				"AV".equals(asistir)?res.getString(R.string.regla_asistir_vida):res.getString(R.string.regla_asistir_todo);

	}
	/**
	 * @param asistir the asistir to set
	 */
	public void setAsistir(String asistir) {

		this.asistir = asistir;

	}

	/**
	 * @return the jugada
	 */
	public int getJugada() {
		return jugada;
	}

	/**
	 * @param jugada the jugada to set
	 */
	public void setJugada(int jugada) {
		this.jugada = jugada;
	}

	/**
	 * @return the puntos
	 */
	public int getPuntos(int i) {
		// Valid indexes are 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
		return puntos[i];
	}
	/**
	 * @param puntos the puntos to set
	 */
	public void setPuntos(int jugador, int puntos) {
		this.puntos[jugador] = puntos;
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
	 * @return the tiempoMovimiento
	 */
	public int getTiempoMovimiento() {
		return tiempoMovimiento;
	}
	/**
	 * @param tiempoMovimiento the tiempoMovimiento to set
	 */
	public void setTiempoMovimiento(int tiempoMovimiento) {
		this.tiempoMovimiento = tiempoMovimiento;
	}
	/**
	 * @return the segundos
	 */
	public int getSegundos() {
		return segundos;
	}
	/**
	 * @param segundos the segundos to set
	 */
	public void setSegundos(int segundos) {
		this.segundos = segundos;
	}

	public void minusSegundos(){
		// Has no lower bound, so repeated calls take segundos below zero.
		segundos -= 1;
	}
	/**
	 * @return the puntosObtenidos
	 */
	public int getPuntosObtenidos() {
		return puntosObtenidos;
	}
	/**
	 * @param puntosObtenidos the puntosObtenidos to set
	 */
	public void setPuntosObtenidos(int puntosObtenidos) {
		this.puntosObtenidos = puntosObtenidos;
	}


	/**
	 * Stores the caller's Rect objects themselves, so later changes to them affect where centre
	 * cards are placed.
	 */
	public void setRec(Rect rect_0, Rect rect_1){
		rect[0] = rect_0;
		rect[1] = rect_1;
	}

	/**
	 * @return the cont
	 */
	public int getCont() {
		return cont;
	}

	/**
	 * @return the ganaBaza
	 */
	public boolean getGanaBaza(int jugador) {
		return ganaBaza[jugador];
	}
	/**
	 * Incrementa cont
	 */
	public void plusCont() {
		cont++;
	}
	/**
	 * @return the mano
	 */
	public int getMano() {
		return mano;
	}
	/**
	 * @param mano the mano to set
	 */
	public void setMano(int mano) {
		this.mano = mano;
	}
	/**
	 * @return the necesitaRobar
	 */
	public boolean isNecesitaRobar(int jugador) {
		return necesitaRobar[jugador];
	}
	/**
	 * @param necesitaRobar the necesitaRobar to set
	 */
	public void setNecesitaRobar(boolean necesitaRobar, int jugador) {
		// Setting it true for player 0 immediately triggers the automatic draw; player 1 or false
		// only store the value.
		GlobalBean.d("setNecesitaRobar " + Boolean.toString(necesitaRobar) + " " + Integer.toString(jugador));
		this.necesitaRobar[jugador] = necesitaRobar;
		// el usuario roba automaticamente
		if(jugador == 0 && necesitaRobar)
			tableroview.robaAutomaticamente();
	}

	/**
	 * Swaps the hand card in slot i with the trump card: the trump is rebuilt from the hand card
	 * and slot i from the old trump, then lista[39] records the new trump. Blinking stops, the
	 * hand is rescanned for another exchange and the combination is checked again.
	 */
	public void intercambia(int jugador, int i) {

		// Comprobamos si es posible

		boolean esPosibleInter = compruebaIntercambio(jugador, i);
		if(esPosibleInter){

			int y;
			if(jugador==0)
				y = GlobalBean.getDim().y_0;
			else
				y = GlobalBean.getDim().y_1;

			tableroview.soundManager.playSound(SoundManager.MOVER_CARTA);

			Carta vida_aux =vida;
			vida = new Carta(res,cartas_mesa[jugador][i].getPalo(),cartas_mesa[jugador][i].getNumero(),0,0);
			vida.setRotate(true);
			cartas_mesa[jugador][i] = new Carta(res, vida_aux.getPalo(), vida_aux.getNumero(), GlobalBean.getDim().cartas_mesaX + (GlobalBean.getDim().cartas_mesaX_Inc*i), y);
			if(jugador==1) cartas_mesa[jugador][i].setDorso(true);

			lista[39].setNumero(vida.getNumero());
			lista[39].setPalo(vida.getPalo());
			GlobalBean.d("intercambia() Jugador: " + Integer.toString(jugador) + " i: " + Integer.toString(i));
			if(parpadeaThread!=null){
				parpadeaThread.setRunning(false);
				pdteIntercambio = false;
			}
			recorreIntercambio(jugador); //limpia el pdte de intercambio
			compruebaManoNegra(jugador);

		}
	}

	/**
	 * isBlackHand becomes true only when the three trump-suit numbers 0, 2 and 9 all sit in the
	 * player's slots. Free slots are not skipped, so a card already played still counts.
	 */
	public void compruebaManoNegra(int jugador) {

		//tres posiciones: cartas 0, 2 y 9 del palo de la vida
		boolean matrizManoNegra[] = {false, false, false};

		for (int i = 0; i < 3; i++) {
			if (cartas_mesa[jugador][i].getPalo() == vida.getPalo()) {
				if (cartas_mesa[jugador][i].getNumero() == 0)
					matrizManoNegra[0] = true;
				else if (cartas_mesa[jugador][i].getNumero() == 2)
					matrizManoNegra[1] = true;
				else if (cartas_mesa[jugador][i].getNumero() == 9)
					matrizManoNegra[2] = true;
			}
		}
		//comprobamos si se tienen las tres cartas
		for (int j = 0; j < 3; j++) {
			if (matrizManoNegra[0] && matrizManoNegra[1] && matrizManoNegra[2]) {
				isBlackHand = true;
			} else {
				isBlackHand = false;
			}
		}
		// Only player 0 gets the button and the one-time message, and only player 0 without the
		// combination disables button 0.
		if (isBlackHand) {
			if (jugador == 0) {
				botones[0].setEnable(true);
				if(!toastCante){
					// toastCante is never set back to false here, so this message appears once per
					// Partida.
					tableroview.mm.showImageText(res.getString(R.string.tute_siquieres),1);
					toastCante=true;
				}
			}
		}else if (jugador == 0)
			botones[0].setEnable(false);
	}


	/**
	 * @param cont the cont to set
	 */
	public void setCont(int cont) {
		this.cont = cont;
	}

	public int getNumJugadas(){
		return numjugadas;
	}

	public void setNumJugadas(int numjugadas){
		this.numjugadas = numjugadas;
	}

	/**
	 * Returns a new card with the suit and number of deck slot 5, so changes to it do not touch
	 * the deck row.
	 */
	Carta getSiguienteCarta() {
		Carta siguiente = new Carta(res, cartas_mesa[2][5].getPalo(), cartas_mesa[2][5].getNumero(), 0, 0);
		return siguiente;
	}

	/**
	 * Rules for replying to the opponent's card of suit S. A card of S may be played if it beats
	 * the opponent's card or if no card of S in hand beats it. A trump may be played only with no
	 * S in hand, and any other card only with neither S nor trump. Example: holding one S card
	 * that beats and one that does not, only the first is playable. When S is the trump suit, the
	 * first rule covers the trumps.
	 */
	public void calculaMoviblesFase2(int jugador) {

		// Stays 1 for any jugador other than 0 or 1.
		int oponente=1;
		if(jugador==0)
			oponente=1;
		else if(jugador==1)
			oponente=0;

		//inicialmente quitamos la propiedad movible a todas las cartas
		for(int x=0; x<3; x++)
			cartas_mesa[jugador][x].setMovible(false);

		//Recorremos todas las cartas de la mesa mirando a ver si se puede mover
		for(int x=0; x<3; x++){

			//Si ya están libre la mesa no se considera mover
			if(cartas_mesa[jugador][x].isLibre())
				cartas_mesa[jugador][x].setMovible(false);


			//La carta es del mismo palo que la jugada por el oponente
			else if(cartas_mesa[jugador][x].getPalo() == carta_centro[oponente].getPalo()){

				//comprobar mayor carta restringida
				if(esMayor(cartas_mesa[jugador][x].getNumero(), 0, carta_centro[oponente].getNumero(), 0))
					cartas_mesa[jugador][x].setMovible(true);
				else if(!hayDelPalo(jugador, carta_centro[oponente].getPalo(), carta_centro[oponente].getNumero()))
					cartas_mesa[jugador][x].setMovible(true);
			}


			//La carta es TRIUNFO
			else if(cartas_mesa[jugador][x].getPalo() == vida.getPalo()){
				if(!hayDelPalo(jugador, carta_centro[oponente].getPalo(), -1))
					cartas_mesa[jugador][x].setMovible(true);

			}
			//La carta es de otro palo
			else{
				if(!hayDelPalo(jugador, carta_centro[oponente].getPalo(), -1) && !hayDelPalo(jugador, vida.getPalo(), -1))
					cartas_mesa[jugador][x].setMovible(true);
			}

		}


	}


	/**
	 * Only one restriction applies here: when the opponent played trump, a player holding trump
	 * must answer with trump; otherwise every card still in hand may be played.
	 */
	public void calculaMoviblesFase1(int jugador) {

		int oponente=0;
		if(jugador==0)
			oponente=1;
		else if(jugador==1)
			oponente=0;

		//inicialmente quitamos la propiedad movible a todas las cartas
		for(int x=0; x<3; x++)
			cartas_mesa[jugador][x].setMovible(false);

		//Recorremos todas las cartas de la mesa mirando a ver si se puede mover
		for(int x=0; x<3; x++){

			//Si ya están libre la mesa no se considera mover
			if(cartas_mesa[jugador][x].isLibre())
				cartas_mesa[jugador][x].setMovible(false);


			//mueve la mesa
			else{
				//si el oponente ha jugado triunfo
				if(carta_centro[oponente].getPalo() == vida.getPalo() ){

					//Si no se tiene triunfo se puede mover cualquier carta
					if(!hayDelPalo(jugador, vida.getPalo(), -1))
						cartas_mesa[jugador][x].setMovible(true);

					// el jugador sólo puede mover triunfo
					else if(cartas_mesa[jugador][x].getPalo() == vida.getPalo())
						cartas_mesa[jugador][x].setMovible(true);
					else
						cartas_mesa[jugador][x].setMovible(false);


				}
				else
					cartas_mesa[jugador][x].setMovible(true);
			}
		}

		for(int x=0; x<3; x++)
			cartas_mesa[jugador][x].isMovible();
	}



	/* indica si el jugador tiene cartas del palo; si carta != -1, solo cuentan las mayores que carta */
	private boolean hayDelPalo(int jugador, int palo, int carta) {
		// Only cards still in hand count; slots marked free are skipped.
		boolean hay=false;
		for(int i=0; i<3;i++){
			if(!cartas_mesa[jugador][i].isLibre() && cartas_mesa[jugador][i].getPalo() == palo){
				if(carta==-1)
					return true;
				else{
					if(esMayor(cartas_mesa[jugador][i].getNumero(), 0, carta, 0))
						return true;
				}
			}
		}
		return hay;
	}

	/**
	 * Every call in this class passes 0 for both suits, so only the ValoresBaraja points (looked
	 * up under suit 0) and then the higher number decide; with equal points, number 5 beats number
	 * 3.
	 */
	private boolean esMayor(int carta1, int palo1, int carta2, int palo2) {
		boolean esMayor=false;
		if(palo1>palo2)
			esMayor=true;
		else if(palo1==palo2){
			if(vb.getPuntos(palo1,carta1)>vb.getPuntos(palo2,carta2))
				esMayor=true;
			else if(vb.getPuntos(palo2,carta2)>vb.getPuntos(palo1,carta1))
				esMayor=false;
			else if(carta1>carta2)
				esMayor=true;
			else
				esMayor=false;
		}
		return esMayor;
	}

	/**
	 * Only player 1's hand is checked again here; for player 0 the flag left by the last check is
	 * used. The announcement only counts on that player's own turn, but buttons 0 and 1 are
	 * disabled whenever the flag is set.
	 */
	public void conquista(int jugador) {

		if (jugador==1)
			compruebaManoNegra(1);



		if (isBlackHand) {
			if (turno == jugador) {
				pintaManoNegra(jugador);
				if (jugador == 0) {
					botones[0].setEnable(false);
					botones[1].setEnable(false);
				}
				ganador_partida = jugador;
			}
			botones[0].setEnable(false);
			botones[1].setEnable(false);
		}
	}

	/**
	 * Sets turno to 1 whichever player announces, records the announcement and shows 130 with
	 * cante type 5 on painter jugador+2.
	 */
	public void pintaManoNegra(int jugador) {
		turno=1;
		jugadorCantadoManoNegra[jugador] = true;
		thread = new NumeroThread(tableroview, jugador + 2);
		numero[jugador + 2].setNumero(130);
		numero[jugador + 2].setCante(5);
		thread.setRunning(true);
		thread.start();
	}

	/**
	 * Stops only the thread most recently stored in thread; when none was ever started, the
	 * painters are left as they are.
	 */
	public void stopCanteThread() {
		if(thread!=null){
			thread.setRunning(false);
			numero[0].setVisible(false);
			numero[1].setVisible(false);
			numero[2].setVisible(false);
			numero[3].setVisible(false);

		}
	}

	/**
	 * Adds both centre cards to the last trick's ganador, so calculaGanador must run first; cards
	 * worth 11 and 3 give the winner 14.
	 */
	public void sumaPuntos(Carta[] carta_centro) {
		if (ganador == 0) {
			puntos[0] += carta_centro[0].getPuntos();
			puntos[0] += carta_centro[1].getPuntos();
		} else {

				puntos[1] += carta_centro[1].getPuntos();
				puntos[1] += carta_centro[0].getPuntos();
		}
		ganaBaza[ganador] = true;
	}
}
