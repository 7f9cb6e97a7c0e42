package org.drademex.briscados2.tienda;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Monedas del jugador y lo que tiene de la tienda.
 * Complementos: compras permanentes. Caracteristicas: se pagan con monedas en cada uso.
 */
public class BillingBean {

	// Caracteristicas de pago por uso
	public static final String VerOponente = "VER_OPONENTE";
	public static final String VolverCarta = "VOLVER_CARTA";
	public static final String VolverCartaCentro = "VOLVER_CARTA_CENTRO";

	// Complementos que cambian el juego
	private static final String SIN_PUBLI = "SIN_PUBLI";
	private static final String ROBOT = "ROBOT";

	/**
	 * Nothing here stops decrementaCoins from taking the balance below 0.
	 */
	private int coins = 0;
	// Tienda activada por el servidor (BILLING=SI)
	private boolean billing = false;

	private ArrayList<ComplementoBean> complementos = new ArrayList<ComplementoBean>();
	private ArrayList<ComplementoBean> caracteristicas = new ArrayList<ComplementoBean>();
	// Tags comprados; pueden llegar antes que su entrada del catalogo
	private Set<String> adquiridos = new HashSet<String>();

	public BillingBean() {
	}

	/*
	 * Monedas
	 */
	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public void incrementaCoins(int cuanto) {
		coins += cuanto;
	}

	public void decrementaCoins(int cuanto) {
		coins -= cuanto;
	}

	public boolean isBilling() {
		return billing;
	}

	public void setBilling(boolean billing) {
		this.billing = billing;
	}

	/*
	 * Lo que da cada compra
	 */

	// Publicidad salvo que tenga SIN_PUBLI
	public boolean isPubli() {
		// Advertising is on by default until SIN_PUBLI is acquired.
		return !adquiridos.contains(SIN_PUBLI);
	}

	public boolean isRobot() {
		return adquiridos.contains(ROBOT);
	}

	public boolean isPuedeVerOponente() {
		return puede(VerOponente);
	}

	public boolean isPuedeVolverCarta() {
		return puede(VolverCarta);
	}

	public boolean isPuedeVolverCartaCentro() {
		return puede(VolverCartaCentro);
	}

	// Tienda activada y la caracteristica en el catalogo
	private boolean puede(String tag) {
		// Needs the shop enabled and the tag in the catalogue. It does not check ownership or
		// balance.
		return billing && getCaracteristicaByTag(tag) != null;
	}

	/*
	 * Catalogo
	 */
	public ArrayList<ComplementoBean> getComplementos() {
		return complementos;
	}

	public void setComplementos(ArrayList<ComplementoBean> complementos) {
		// A null list becomes an empty one, so lookups and loops never meet null. The given list
		// is kept as the field itself.
		this.complementos = complementos == null ? new ArrayList<ComplementoBean>() : complementos;
		// Tags acquired before the catalogue arrived are marked now. marca never clears adquirido.
		for (ComplementoBean comp : this.complementos) marca(comp);
	}

	public ArrayList<ComplementoBean> getCaracteristicas() {
		return caracteristicas;
	}

	public void setCaracteristicas(ArrayList<ComplementoBean> caracteristicas) {
		this.caracteristicas = caracteristicas == null ? new ArrayList<ComplementoBean>() : caracteristicas;
		for (ComplementoBean comp : this.caracteristicas) marca(comp);
	}

	public void addComplemento(ComplementoBean comp) {
		if (comp == null) return;
		marca(comp);
		complementos.add(comp);
	}

	public void addCaracteristica(ComplementoBean comp) {
		if (comp == null) return;
		marca(comp);
		caracteristicas.add(comp);
	}

	// null si no esta
	public ComplementoBean getCaracteristicaByTag(String tag) {
		return busca(caracteristicas, tag);
	}

	/**
	 * Marca el tag como comprado. Con cobrar, resta ademas su precio de catalogo
	 * (compra hecha ahora); sin cobrar, solo lo marca (lista de lo ya comprado).
	 */
	public void adquiereComplemento(String tag, boolean cobrar) {
		// A null or blank tag is ignored. Trimming makes " ROBOT " and "ROBOT" the same tag.
		if (tag == null || "".equals(tag.trim())) return;
		tag = tag.trim();
		// Read before add, so a repeated purchase is not charged twice. With price 50 and 200
		// coins the first call leaves 150 and a repeat also leaves 150.
		boolean yaTenia = adquiridos.contains(tag);
		adquiridos.add(tag);
		// Complementos are searched first. If both lists hold the tag, only the complemento is
		// marked.
		ComplementoBean comp = busca(complementos, tag);
		if (comp == null) comp = busca(caracteristicas, tag);
		if (comp != null) {
			comp.setAdquirido(true);
			// A tag missing from both lists is still recorded but costs nothing.
			if (cobrar && !yaTenia) decrementaCoins(comp.getPrecio());
		}
	}

	private void marca(ComplementoBean comp) {
		if (comp.getTag() != null && adquiridos.contains(comp.getTag())) comp.setAdquirido(true);
	}

	private static ComplementoBean busca(ArrayList<ComplementoBean> lista, String tag) {
		if (tag == null || lista == null) return null;
		for (ComplementoBean comp : lista) {
			if (tag.equals(comp.getTag())) return comp;
		}
		return null;
	}
}
