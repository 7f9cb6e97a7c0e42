/*
 * Builds one friend entry from a server record map keyed by field name, reading every field once
 * in the constructor so the getters only return stored values. Text fields go through valor and
 * are never null. Missing photo ids become "0", and a negative score is raised to 0.
 */
package org.drademex.briscados2.util.paneles;

import java.util.HashMap;

import org.drademex.briscados2.util.StringUtil;

/**
 * Un amigo de la lista del menú derecho, sacado de un registro de usuario del servidor
 * (id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL).
 */
public class AmigoItem {

	private int id;
	private String nombre;
	private String apellido1;
	private String apellido2;
	private String email;
	private String pais;
	private String aplicacion;
	private int puntos;
	private String idFacebook;
	private String idPerfil;

	public AmigoItem(HashMap<String, String> dato) {
		id = StringUtil.parseInt(dato.get("id"));
		nombre = valor(dato, "nombre");
		apellido1 = valor(dato, "apellido1");
		apellido2 = valor(dato, "apellido2");
		email = valor(dato, "email");
		pais = valor(dato, "pais");
		aplicacion = valor(dato, "aplicacion");
		puntos = StringUtil.parseInt(dato.get("puntos"));
		// Clamps the score so it is never negative; for example, a record with puntos -5 is stored
		// as 0.
		if (puntos < 0) puntos = 0;
		// "0" marca que no hay foto de Facebook o de perfil
		idFacebook = valor(dato, "id_facebook");
		// valor has already turned a missing key, an empty value or the text "null" into "", so
		// each of those cases ends up as "0".
		if ("".equals(idFacebook)) idFacebook = "0";
		idPerfil = valor(dato, "ID_PERFIL");
		if ("".equals(idPerfil)) idPerfil = "0";
	}

	private static String valor(HashMap<String, String> dato, String clave) {
		String v = dato.get(clave);
		// A value reading "null" after trimming counts as missing. For example, " null " gives ""
		// and " Ana " gives "Ana".
		if (v == null || "null".equals(v.trim())) return "";
		return v.trim();
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public String getApellido1() {
		return apellido1;
	}

	public String getApellido2() {
		return apellido2;
	}

	public String getEmail() {
		return email;
	}

	public String getPais() {
		return pais;
	}

	public String getAplicacion() {
		return aplicacion;
	}

	public int getPuntos() {
		return puntos;
	}

	public String getIdFacebook() {
		return idFacebook;
	}

	public String getIdPerfil() {
		return idPerfil;
	}
}
