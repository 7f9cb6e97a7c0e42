package org.drademex.briscados2.servidor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Jugador del servidor de pruebas, con sus coins, complementos y amigos.
 */
class Usuario {

	/** rival de una mesa abierta que aun no tiene */
	static final Usuario NADIE = new Usuario();

	int id;
	String nombre, apellido1, apellido2, email, password, aplicacion, token, regId;
	String pais = "", codPais = "", comAut = "", ciudad = "", pueblo = "", cp = "", partAuto = "y";
	String idFacebook = "0", idPerfil = "0";
	int puntos = 1500, puntosOffline, coins, victorias;
	long visto, recarga;
	final Set<String> complementos = new LinkedHashSet<String>();
	final Set<Integer> amigos = new LinkedHashSet<Integer>();

	/** id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL */
	String registro() {
		return ServidorPruebas.une(id, nombre, apellido1, apellido2, email, pais, comAut, ciudad, pueblo,
				aplicacion, puntos, idFacebook, idPerfil);
	}

	/** id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|puntos|id_facebook|hace|ID_PERFIL */
	String registroOnline(long ahora) {
		return ServidorPruebas.une(id, nombre, apellido1, apellido2, email, pais, comAut, ciudad, pueblo,
				puntos, idFacebook, Mesa.hms(ahora - visto), idPerfil);
	}

	/** token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|puntosoffline|idfacebook|ID_PERFIL */
	String datosLogin() {
		return ServidorPruebas.une(token, id, nombre, apellido1, apellido2, email, password, pais, codPais,
				comAut, ciudad, pueblo, cp, partAuto, puntos, puntosOffline, idFacebook, idPerfil);
	}
}
