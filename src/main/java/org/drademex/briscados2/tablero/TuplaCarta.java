/*
 * Holds one card as a palo and a numero, both 0 from the no-argument constructor, plus a listada
 * flag that starts false. getValor/setValor read and write palo, and getOrden/setOrden read and
 * write numero.
 */
package org.drademex.briscados2.tablero;

public class TuplaCarta {

	private int palo;
	private int numero;	
	private boolean listada;
	
	public TuplaCarta (int palo,int numero){
		this.palo=palo;
		this.numero=numero;
		this.listada=false;
	}
	public TuplaCarta (){
		this.palo=0;
		this.numero=0;
		this.listada=false;
	}

	public boolean isListada() {
		return listada;
	}

	public void setListada(boolean listada) {
		this.listada = listada;
	}

	public int getPalo() {
		return palo;
	}

	public void setPalo(int palo) {
		this.palo = palo;
	}

	public int getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}
	
	public int getValor(){
		return this.palo;
	}
	public void setValor(int palo){
		this.palo=palo;
	}

	public int getOrden(){
		return this.numero;
	}
	public void setOrden(int numero){
		this.numero=numero;
	}
	
	
	
	
}
