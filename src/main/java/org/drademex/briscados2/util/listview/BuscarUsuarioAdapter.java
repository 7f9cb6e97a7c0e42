package org.drademex.briscados2.util.listview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.CategoriaManager;
import org.drademex.briscados2.util.manager.FlagManager;

/**
 * Usuarios encontrados al buscar rival (BuscarOponenteActivity). Claves de cada fila:
 * id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL.
 * Una fila con id "EMPTY" sólo muestra su nombre (un aviso) y no se puede elegir.
 * Elegir un usuario lo deja de oponente en GlobalBean y cierra la pantalla con RESULT_OK, que
 * CrearPartidaActivity espera. Las otras listas de usuarios heredan la fila de aquí.
 */
public class BuscarUsuarioAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	protected Activity activity;
	protected ArrayList<HashMap<String, String>> data;
	protected Resources res;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	// dim no hace falta: la fila no depende del tamaño de pantalla
	public BuscarUsuarioAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension idim) {
		activity = a;
		data = d;
		res = a.getResources();
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(a.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows may come from an "EMPTY" row with views hidden, so every visibility is set
		// again below.
		if (vi == null) {
			vi = inflater.inflate(R.layout.buscar_usuario_row, parent, false);
		}
		ImageView imagen = (ImageView) vi.findViewById(R.id.buscar_row_imagen);
		TextView nombre = (TextView) vi.findViewById(R.id.buscar_row_nombre);
		TextView info = (TextView) vi.findViewById(R.id.buscar_row_info);
		ImageView bandera = (ImageView) vi.findViewById(R.id.buscar_row_bandera);
		ImageView categoria = (ImageView) vi.findViewById(R.id.buscar_row_categoria);

		HashMap<String, String> usu = data.get(position);

		if (esVacio(usu)) {
			// The notice text is shown as is, without recorta.
			nombre.setText(valor(usu, "nombre"));
			info.setVisibility(View.GONE);
			imagen.setVisibility(View.GONE);
			bandera.setVisibility(View.GONE);
			categoria.setVisibility(View.GONE);
			return vi;
		}
		info.setVisibility(View.VISIBLE);
		imagen.setVisibility(View.VISIBLE);
		categoria.setVisibility(View.VISIBLE);

		nombre.setText(StringUtil.recorta(valor(usu, "nombre") + " " + valor(usu, "apellido1") + " " + valor(usu, "apellido2")));
		info.setText(getInfo(usu));

		// Missing, invalid or negative points count as 0.
		int puntos = Math.max(0, StringUtil.parseInt(usu.get("puntos")));
		categoria.setImageResource(CategoriaManager.getCodigoCategoria(puntos));

		String pais = valor(usu, "pais");
		if ("".equals(pais)) {
			// INVISIBLE rather than GONE keeps the flag's space in the row.
			bandera.setVisibility(View.INVISIBLE);
		} else {
			bandera.setVisibility(View.VISIBLE);
			bandera.setImageResource(FlagManager.getFlag(pais));
		}

		// Ids are "0" when absent, which makes ImageLoader fall back to the default image.
		imageLoader.muestraFoto(id(usu, "ID_PERFIL"), id(usu, "id_facebook"), imagen);
		return vi;
	}

	/**
	 * Segunda línea de la fila: puntos, categoría y población.
	 */
	protected String getInfo(HashMap<String, String> usu) {
		int puntos = Math.max(0, StringUtil.parseInt(usu.get("puntos")));
		String txt = res.getString(R.string.text_points) + " " + puntos + "  "
				+ res.getString(CategoriaManager.getNombreCategoria(puntos));
		String lugar = valor(usu, "ciudad");
		// City is preferred; the village is used only when there is no city.
		if ("".equals(lugar)) {
			lugar = valor(usu, "pueblo");
		}
		if (!"".equals(lugar)) {
			txt += "  (" + lugar + ")";
		}
		return txt;
	}

	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		HashMap<String, String> usu = data.get(position);
		// "EMPTY" rows cannot be picked.
		if (esVacio(usu)) {
			return;
		}
		elegir(usu);
	}

	/**
	 * El usuario elegido pasa a ser el oponente; quien abrió esta pantalla lo recoge con RESULT_OK.
	 */
	protected void elegir(HashMap<String, String> usu) {
		// Subclasses override this to change what picking a user does.
		GlobalBean.setOponente(creaOponente(usu));
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	protected static boolean esVacio(HashMap<String, String> usu) {
		return "EMPTY".equals(usu.get("id"));
	}

	/**
	 * UsuarioBean del oponente con los datos de la fila; lo que la fila no trae va vacío.
	 */
	protected static UsuarioBean creaOponente(HashMap<String, String> usu) {
		String aplicacion = valor(usu, "aplicacion");
		// Rows without "aplicacion", such as the online list, get the current application.
		if ("".equals(aplicacion)) {
			aplicacion = GlobalBean.getAplicacion();
		}
		// Fields the row lacks go as "" or 0; a non-numeric id becomes -1.
		return new UsuarioBean(StringUtil.parseInt(usu.get("id")), valor(usu, "nombre"), valor(usu, "apellido1"),
				valor(usu, "apellido2"), valor(usu, "email"), "",
				valor(usu, "pais"), valor(usu, "pais"), valor(usu, "com_aut"),
				valor(usu, "ciudad"), valor(usu, "pueblo"), "", aplicacion, null,
				Math.max(0, StringUtil.parseInt(usu.get("puntos"))), 0, id(usu, "id_facebook"),
				"", id(usu, "ID_PERFIL"));
	}

	protected static String valor(HashMap<String, String> usu, String clave) {
		String v = usu.get(clave);
		// The literal text "null" counts as absent.
		if (v == null || "null".equals(v.trim())) return "";
		return v.trim();
	}

	/**
	 * Ids de foto: "0" cuando no hay.
	 */
	private static String id(HashMap<String, String> usu, String clave) {
		String v = valor(usu, clave);
		// "0" is the value muestraFoto checks for.
		return "".equals(v) ? "0" : v;
	}
}
