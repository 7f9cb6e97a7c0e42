package org.drademex.briscados2.util.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.drademex.briscados2.MaintenanceActivity;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.util.GlobalBean;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Peticiones al servidor: POST de formulario (UTF-8) con HttpURLConnection.
 * Se llama desde hilos de fondo; si el servidor no responde lanza ConnectionException.
 */
public class ConnectionManager {

	/**
	 * Both timeouts are in ms: 15 s to connect and 30 s to read the reply.
	 */
	private static final int TIMEOUT_CONEXION = 15000;
	private static final int TIMEOUT_LECTURA = 30000;

	// ms de la ultima peticion (latencia del tablero)
	private static volatile long tiempo = 0;

	// respuesta del servidor a un token que ya no es el de la ultima entrada de la cuenta
	public static final String TOKEN_CADUCADO = "KO|TOKEN";

	private final Context context;

	// Las peticiones no necesitan contexto (ErrorHilo y GCMManager pasan null); con una Activity, un
	// token caducado abre encima la pantalla de sesion caducada
	public ConnectionManager(Context context) {
		this.context = context;
	}

	/**
	 * ACTION y quien la pide: el id del usuario (con el nombre que lea el servlet, "ID" o "id"),
	 * su token y su email. Los demas pares se anaden detras.
	 */
	public static List<BasicNameValuePair> paramsUsuario(String accion, String nombreId) {
		UsuarioBean usu = GlobalBean.getUsuario();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", accion));
		params.add(new BasicNameValuePair(nombreId, Integer.toString(usu.getId())));
		params.add(new BasicNameValuePair("token", usu.getToken()));
		params.add(new BasicNameValuePair("email", usu.getEmail()));
		return params;
	}

	/**
	 * Respuesta de una linea, sin saltos de linea y sin espacios en los extremos.
	 */
	public String postData(String uri, List<BasicNameValuePair> params) throws ConnectionException {
		List<String> lineas = envia(uri, params);
		StringBuilder sb = new StringBuilder();
		for (String linea : lineas) {
			sb.append(linea);
		}
		// Lines are joined without a separator, so a reply of "A" then "B" becomes "AB".
		return sb.toString().trim();
	}

	/**
	 * Igual que postData; la usan los envios largos (ids de facebook, mensajes).
	 */
	public String postDataPost(String uri, List<BasicNameValuePair> params) throws ConnectionException {
		return postData(uri, params);
	}

	/**
	 * Respuesta por lineas. Un cuerpo vacio da una lista con "" (nunca vacia).
	 */
	public List<String> postDataList(String uri, List<BasicNameValuePair> params) throws ConnectionException {
		List<String> lineas = envia(uri, params);
		if (lineas.isEmpty()) {
			lineas.add("");
		}
		return lineas;
	}

	/**
	 * Hay una red activa y conectada
	 */
	public static boolean verificaConexion(Context context) {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static long getTiempo() {
		return tiempo;
	}

	private List<String> envia(String uri, List<BasicNameValuePair> params) throws ConnectionException {
		long inicio = System.currentTimeMillis();
		HttpURLConnection con = null;
		try {
			// The body is encoded before connecting so that its exact byte count is known for
			// fixed-length streaming.
			byte[] cuerpo = codifica(params).getBytes("UTF-8");
			con = (HttpURLConnection) new URL(uri).openConnection();
			con.setConnectTimeout(TIMEOUT_CONEXION);
			con.setReadTimeout(TIMEOUT_LECTURA);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// This length must equal the bytes written below, or the request fails.
			con.setFixedLengthStreamingMode(cuerpo.length);
			OutputStream os = con.getOutputStream();
			try {
				os.write(cuerpo);
				os.flush();
			} finally {
				os.close();
			}

			int codigo = con.getResponseCode();
			// Any status outside 2xx throws without reading the body. Callers see the same
			// ConnectionException as for a network failure.
			if (codigo < 200 || codigo >= 300) {
				throw new ConnectionException("HTTP " + codigo + " " + uri);
			}

			List<String> lineas = new ArrayList<String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			try {
				String linea;
				while ((linea = br.readLine()) != null) {
					lineas.add(linea);
				}
			} finally {
				br.close();
			}
			// The time covers connecting, sending and reading the whole reply.
			tiempo = System.currentTimeMillis() - inicio;
			// Only the first trimmed line is compared. The lines are still returned, so the caller
			// also receives the KO reply. The screen is opened on the UI thread because this
			// method runs in the background.
			if (!lineas.isEmpty() && TOKEN_CADUCADO.equals(lineas.get(0).trim()) && context instanceof Activity) {
				final Activity act = (Activity) context;
				act.runOnUiThread(new Runnable() {
					public void run() {
						GlobalBean.openMaintenanceActivity(act, 0, MaintenanceActivity.MODOTOKEN, MaintenanceActivity.NORETURNCODE);
					}
				});
			}
			return lineas;
		} catch (IOException e) {
			// Failed requests also update the time, so getTiempo reports how long the failed
			// attempt took.
			tiempo = System.currentTimeMillis() - inicio;
			GlobalBean.d("ConnectionManager: " + uri + " " + e);
			throw new ConnectionException(e.toString());
		} catch (RuntimeException e) {
			// url mal formada, sin permiso...
			tiempo = System.currentTimeMillis() - inicio;
			throw new ConnectionException(e.toString());
		} finally {
			// The connection is released on every path, including the exception paths.
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * For example, ACTION=15 and PARTIDA="a b" encode as "ACTION=15&PARTIDA=a+b".
	 */
	private static String codifica(List<BasicNameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null)
			return "";
		for (BasicNameValuePair p : params) {
			// Null pairs and pairs with a null name are skipped. Because '&' is added only when
			// something has already been written, no stray separator appears.
			if (p == null || p.getName() == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(p.getName(), "UTF-8"));
			sb.append('=');
			// un valor null se envia vacio
			sb.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
