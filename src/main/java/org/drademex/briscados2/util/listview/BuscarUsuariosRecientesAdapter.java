package org.drademex.briscados2.util.listview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.briscados2.Dimension;

/**
 * Rivales recientes (BuscarOponenteRecientesActivity): la misma fila y la misma elección que en la
 * búsqueda, con la fila "EMPTY" cuando no hay ninguno.
 */
public class BuscarUsuariosRecientesAdapter extends BuscarUsuarioAdapter {

	/**
	 * Nothing is overridden; everything comes from BuscarUsuarioAdapter.
	 */
	public BuscarUsuariosRecientesAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension idim) {
		super(a, d, idim);
	}
}
