package org.drademex.briscados2.util.paneles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.drademex.briscados2.R;
import org.drademex.briscados2.chat.ChatActivity;
import org.drademex.briscados2.chat.ChatUtils;
import org.drademex.briscados2.login.CrearPartidaActivity;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.listview.ImageLoader;
import org.drademex.briscados2.util.manager.CategoriaManager;
import org.drademex.briscados2.util.manager.FlagManager;
import org.drademex.briscados2.util.manager.ParametrosManager;

/**
 * Amigos del jugador en el menú derecho. La lista estática (por id en texto) la rellena
 * VerAmigosTask y se guarda también en preferencias, para poder responder a isAmigo desde el
 * servicio GCM aunque la pantalla principal no se haya abierto. Pulsar un amigo abre su chat;
 * mantenerlo pulsado abre CrearPartidaActivity con él de rival.
 */
public class AmigosAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * The preferences keep the raw server response, which is parsed again when needed.
	 */
	private static final String PREFS = "AmigosPrefs";
	private static final String PREF_AMIGOS = "amigos";
	private static final String CAMPOS = "id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL";

	// Se sustituye entero en cada carga, nunca se modifica: el servicio GCM lo lee desde otro hilo
	private static volatile Map<String, AmigoItem> listAmigos = null;

	private Activity activity;
	private List<AmigoItem> amigos;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public AmigosAdapter(Activity a, List<AmigoItem> amigos) {
		activity = a;
		this.amigos = amigos;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	/**
	 * Amigos cargados, por id en texto; vacío si aún no se han cargado.
	 */
	public static Map<String, AmigoItem> getListAmigos() {
		// Reads the volatile field only once, so a concurrent reload cannot change the map between
		// the check and the return. The empty map is new on every call, so adding to it registers
		// no friends.
		Map<String, AmigoItem> l = listAmigos;
		if (l == null) {
			return new LinkedHashMap<String, AmigoItem>();
		}
		return l;
	}

	/**
	 * Fills the list from the last saved response when nothing has been loaded yet in this
	 * process. With a null context and nothing loaded, it answers false. Ids are compared as
	 * decimal text, e.g. 42 -> "42".
	 */
	public static boolean isAmigo(Context ctx, int id) {
		if (listAmigos == null && ctx != null) {
			SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			listAmigos = parseaAmigos(prefs.getString(PREF_AMIGOS, ""));
		}
		return getListAmigos().containsKey(Integer.toString(id));
	}

	/**
	 * Guarda la respuesta de GETAMIGOS (registros separados por &lt;br/&gt;) y devuelve los amigos
	 * en el orden del servidor.
	 */
	static List<AmigoItem> setListAmigos(Context ctx, String respuesta) {
		Map<String, AmigoItem> nueva = parseaAmigos(respuesta);
		// The map is published before the response is saved, so isAmigo sees the new friends even
		// while the commit is writing.
		listAmigos = nueva;
		if (ctx != null) {
			ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_AMIGOS, respuesta).commit();
		}
		// Keeps insertion order. A repeated id replaces the earlier record but keeps the first
		// one's position.
		return new ArrayList<AmigoItem>(nueva.values());
	}

	private static Map<String, AmigoItem> parseaAmigos(String respuesta) {
		Map<String, AmigoItem> mapa = new LinkedHashMap<String, AmigoItem>();
		for (HashMap<String, String> dato : ParametrosManager.registros(CAMPOS, respuesta)) {
			AmigoItem amigo = new AmigoItem(dato);
			// Records without a positive id are dropped, so a malformed line never becomes a row.
			if (amigo.getId() > 0) {
				mapa.put(Integer.toString(amigo.getId()), amigo);
			}
		}
		return mapa;
	}

	public int getCount() {
		return amigos.size();
	}

	public Object getItem(int position) {
		return amigos.get(position);
	}

	public long getItemId(int position) {
		// The friend id doubles as the row id.
		return amigos.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.amigo_row, parent, false);
		}
		ImageView imagen = (ImageView) vi.findViewById(R.id.amigo_imagen);
		TextView nombre = (TextView) vi.findViewById(R.id.amigo_nombre);
		TextView puntos = (TextView) vi.findViewById(R.id.amigo_puntos);
		ImageView bandera = (ImageView) vi.findViewById(R.id.amigo_bandera);
		TextView noLeidos = (TextView) vi.findViewById(R.id.amigo_noleidos);

		AmigoItem amigo = amigos.get(position);

		nombre.setText(StringUtil.recorta(amigo.getNombre() + " " + amigo.getApellido1() + " " + amigo.getApellido2()));
		puntos.setText(activity.getString(R.string.text_points) + " " + amigo.getPuntos() + "  "
				+ activity.getString(CategoriaManager.getNombreCategoria(amigo.getPuntos())));

		// INVISIBLE keeps the flag's space in the row. Both branches set the visibility, because a
		// recycled row may still hold the previous friend's state.
		if ("".equals(amigo.getPais())) {
			bandera.setVisibility(View.INVISIBLE);
		} else {
			bandera.setVisibility(View.VISIBLE);
			bandera.setImageResource(FlagManager.getFlag(amigo.getPais()));
		}

		imageLoader.muestraFoto(amigo.getIdPerfil(), amigo.getIdFacebook(), imagen);

		// Mensajes de chat sin leer de este amigo
		int pendientes = ChatUtils.getsNoReads(activity, Integer.toString(amigo.getId()));
		if (pendientes > 0) {
			noLeidos.setText("+" + pendientes);
			noLeidos.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly, so a recycled row does not show the previous friend's count.
			noLeidos.setVisibility(View.GONE);
		}
		return vi;
	}

	/**
	 * Abre el chat con el amigo. Se pone de oponente porque GCMIntentService.onMessage muestra
	 * en el chat abierto solo los mensajes cuyo remitente es el oponente actual.
	 */
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		AmigoItem amigo = eligeAmigo(a, position);
		if (amigo == null) {
			return;
		}
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra(ChatActivity.PARA, Integer.toString(amigo.getId()));
		// Sin partida: chat fuera de juego
		intent.putExtra(ChatActivity.PARTIDA, "");
		activity.startActivity(intent);
	}

	/**
	 * Reta al amigo: CrearPartidaActivity en modo rival elegido.
	 */
	public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
		// Returns false (not consumed) on a header row, matching onItemClick, which also ignores
		// it.
		if (eligeAmigo(a, position) == null) {
			return false;
		}
		// The rival reaches CrearPartidaActivity through GlobalBean.setOponente in eligeAmigo, not
		// through the intent.
		Intent intent = new Intent(activity, CrearPartidaActivity.class);
		intent.putExtra(CrearPartidaActivity.MODE, 1);
		activity.startActivity(intent);
		return true;
	}

	/**
	 * El amigo de esa fila, puesto de oponente en GlobalBean; null si la fila no es un amigo.
	 */
	private AmigoItem eligeAmigo(AdapterView<?> a, int position) {
		// La lista con pull-to-refresh lleva una cabecera: la posición se resuelve en la propia lista
		Object item = a.getItemAtPosition(position);
		if (!(item instanceof AmigoItem)) {
			return null;
		}
		AmigoItem amigo = (AmigoItem) item;

		// An empty aplicacion falls back to GlobalBean.getAplicacion().
		String aplicacion = "".equals(amigo.getAplicacion()) ? GlobalBean.getAplicacion() : amigo.getAplicacion();
		// Fields a friend record does not carry are filled with "", null or 0.
		UsuarioBean oponente = new UsuarioBean(amigo.getId(), amigo.getNombre(), amigo.getApellido1(),
				amigo.getApellido2(), amigo.getEmail(), "",
				amigo.getPais(), amigo.getPais(), "",
				"", "", "", aplicacion, null,
				amigo.getPuntos(), 0, amigo.getIdFacebook(),
				"", amigo.getIdPerfil());
		GlobalBean.setOponente(oponente);
		return amigo;
	}
}
