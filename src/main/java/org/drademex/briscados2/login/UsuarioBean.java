/*
 * Holds one user's profile, points and purchase data, and serialises it into the '|'-separated
 * login record. Every string setter replaces null with "", and idFacebook and idPerfil also
 * replace blank with "0". Because the full constructor goes through these setters, no string field
 * is null after construction. getDatosLogin cleans each field so the record always splits into the
 * same number of fields.
 */
package org.drademex.briscados2.login;

import org.drademex.briscados2.tienda.BillingBean;

/**
 * Usuario logado (y tambien el oponente). Ninguna cadena es null; los ids vacios son "0".
 */
public class UsuarioBean {

	// Separador del registro de login
	private static final String SEP = "|";

	private int id;
	private String nombre;
	private String apellido1;
	private String apellido2;
	private String email;
	private String password;
	private String pais;
	private String codPais;
	private String comAut;
	private String ciudad;
	private String pueblo;
	private String cp;
	private String aplicacion;
	private String token;
	private int puntos;
	private int puntosOffline;
	private String idFacebook;
	private String partAuto;
	private String idPerfil;

	/**
	 * Created once per user; getBilling returns this same instance every time.
	 */
	private BillingBean billing = new BillingBean();

	public UsuarioBean() {
		// Defaults: id and points are 0, idFacebook and idPerfil are "0", and every other string
		// is "".
		this(0, "", "", "", "", "", "", "", "", "", "", "", "", "", 0, 0, "0", "", "0");
	}

	public UsuarioBean(int id, String nombre, String apellido1, String apellido2, String email,
			String password, String pais, String codPais, String comAut, String ciudad,
			String pueblo, String cp, String aplicacion, String token, int puntos,
			int puntosOffline, String idFacebook, String partAuto, String idPerfil) {
		// The id and both point counts are plain ints stored directly. All strings pass through
		// setters so the null and empty rules apply.
		this.id = id;
		setNombre(nombre);
		setApellido1(apellido1);
		setApellido2(apellido2);
		setEmail(email);
		setPassword(password);
		setPais(pais);
		setCodPais(codPais);
		setComAut(comAut);
		setCiudad(ciudad);
		setPueblo(pueblo);
		setCp(cp);
		setAplicacion(aplicacion);
		setToken(token);
		this.puntos = puntos;
		this.puntosOffline = puntosOffline;
		setIdFacebook(idFacebook);
		setPartAuto(partAuto);
		setIdPerfil(idPerfil);
	}

	/**
	 * Registro de login (18 campos), en el orden que lee BriscadosActivity.onCreate:
	 * token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|puntosoffline|idfacebook|ID_PERFIL
	 */
	public String getDatosLogin() {
		StringBuilder sb = new StringBuilder();
		// Field order must match the reader exactly. Inserting or moving a field shifts every
		// later index.
		sb.append(campo(token)).append(SEP);
		sb.append(id).append(SEP);
		sb.append(campo(nombre)).append(SEP);
		sb.append(campo(apellido1)).append(SEP);
		sb.append(campo(apellido2)).append(SEP);
		sb.append(campo(email)).append(SEP);
		sb.append(campo(password)).append(SEP);
		sb.append(campo(pais)).append(SEP);
		sb.append(campo(codPais)).append(SEP);
		sb.append(campo(comAut)).append(SEP);
		sb.append(campo(ciudad)).append(SEP);
		sb.append(campo(pueblo)).append(SEP);
		sb.append(campo(cp)).append(SEP);
		sb.append(campo(partAuto)).append(SEP);
		sb.append(puntos).append(SEP);
		sb.append(puntosOffline).append(SEP);
		// idFacebook goes through idCampo, so a blank id is written as "0".
		sb.append(idCampo(idFacebook)).append(SEP);
		// El ultimo nunca vacio: split quitaria el campo
		sb.append(idCampo(idPerfil));
		return sb.toString();
	}

	// Sin separadores ni saltos dentro de un campo
	private static String campo(String s) {
		if (s == null) return "";
		// Replaces '|', '\n' and '\r' with spaces, e.g. "Ana|Mar" becomes "Ana Mar". A value can
		// therefore never add an extra field or line to the record.
		return s.replace(SEP, " ").replace("\n", " ").replace("\r", " ");
	}

	private static String idCampo(String s) {
		String c = campo(s).trim();
		// Trims after cleaning, so "  " or "|" become "0".
		return "".equals(c) ? "0" : c;
	}

	private static String noNull(String s) {
		return s == null ? "" : s;
	}

	// "0" es el id vacio
	private static String noNullId(String s) {
		// Returns a non-blank value untrimmed, e.g. " 12 " stays as is. getDatosLogin trims it
		// when writing the record.
		return (s == null || "".equals(s.trim())) ? "0" : s;
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = noNull(nombre);
	}

	public String getApellido1() {
		return apellido1;
	}

	public void setApellido1(String apellido1) {
		this.apellido1 = noNull(apellido1);
	}

	public String getApellido2() {
		return apellido2;
	}

	public void setApellido2(String apellido2) {
		this.apellido2 = noNull(apellido2);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = noNull(email);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = noNull(password);
	}

	public String getPais() {
		return pais;
	}

	public void setPais(String pais) {
		this.pais = noNull(pais);
	}

	public String getCodPais() {
		return codPais;
	}

	public void setCodPais(String codPais) {
		this.codPais = noNull(codPais);
	}

	public String getComAut() {
		return comAut;
	}

	public void setComAut(String comAut) {
		this.comAut = noNull(comAut);
	}

	public String getCiudad() {
		return ciudad;
	}

	public void setCiudad(String ciudad) {
		this.ciudad = noNull(ciudad);
	}

	public String getPueblo() {
		return pueblo;
	}

	public void setPueblo(String pueblo) {
		this.pueblo = noNull(pueblo);
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = noNull(cp);
	}

	public String getAplicacion() {
		return aplicacion;
	}

	public void setAplicacion(String aplicacion) {
		this.aplicacion = noNull(aplicacion);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = noNull(token);
	}

	public int getPuntos() {
		return puntos;
	}

	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}

	public int getPuntosOffline() {
		return puntosOffline;
	}

	public void setPuntosOffline(int puntosOffline) {
		this.puntosOffline = puntosOffline;
	}

	public String getIdFacebook() {
		return idFacebook;
	}

	public void setIdFacebook(String idFacebook) {
		this.idFacebook = noNullId(idFacebook);
	}

	public String getPartAuto() {
		return partAuto;
	}

	public void setPartAuto(String partAuto) {
		this.partAuto = noNull(partAuto);
	}

	public String getIdPerfil() {
		return idPerfil;
	}

	public void setIdPerfil(String idPerfil) {
		this.idPerfil = noNullId(idPerfil);
	}

	public BillingBean getBilling() {
		return billing;
	}
}
