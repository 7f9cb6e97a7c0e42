package org.drademex.briscados2.tienda;

/**
 * Un elemento del catalogo de la tienda: id$tag$img$tipo$precio$minVer$activo.
 * Tipo "c" = complemento (compra permanente); otro = caracteristica (se paga por uso).
 */
public class ComplementoBean {

	private String tag;
	private String tipo;
	private int precio;
	private int minVer;
	/**
	 * Kept as raw text. TiendaActivity.visible decides which values mean inactive.
	 */
	private String activo;
	// Si el jugador lo tiene
	private boolean adquirido;

	public ComplementoBean(int id, String tag, String img, String tipo, int precio, int minVer, String activo) {
		this.tag = tag;
		this.tipo = tipo;
		this.precio = precio;
		this.minVer = minVer;
		this.activo = activo;
		// Starts not acquired. BillingBean sets it through marca or adquiereComplemento.
		this.adquirido = false;
	}

	public String getTag() {
		return tag;
	}

	public String getTipo() {
		return tipo;
	}

	public int getPrecio() {
		return precio;
	}

	public int getMinVer() {
		return minVer;
	}

	public String getActivo() {
		return activo;
	}

	public boolean isAdquirido() {
		return adquirido;
	}

	public void setAdquirido(boolean adquirido) {
		this.adquirido = adquirido;
	}
}
