package org.drademex.briscados2.util.listview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.briscados2.Dimension;

/**
 * Amigos de Facebook que juegan (BuscarAmigosFacebookActivity), con las claves de un registro de
 * usuario. Como en la búsqueda de amigos, elegir uno lo añade como amigo.
 */
public class BuscarAmigosAdapter extends BuscarAmigosAdapter2 {

	/**
	 * All behaviour, including adding the chosen user as a friend, comes from
	 * BuscarAmigosAdapter2.
	 */
	public BuscarAmigosAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension idim) {
		super(a, d, idim);
	}
}
