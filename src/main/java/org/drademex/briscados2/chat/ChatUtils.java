package org.drademex.briscados2.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.paneles.AmigoItem;
import org.drademex.briscados2.util.paneles.AmigosAdapter;
import org.apache.http.message.BasicNameValuePair;

public class ChatUtils {

	/*
	 * Identificador (ID)
	 * */
	private static int ID;

	/*
	 * devuelve identificador (ID)
	 * */
	public static int getID() {
		return ID;
	}

	/*
	 * Establece identificador (ID)
	 * */
	public static void setID(int iD) {
		ID = iD;
	}

	/*
	 * Enviar mensaje al chat
	 * */
	public static String envia(Activity activity, String msj, String partida, int para) 
	{
		// Stays empty when the connection fails, so callers get "" rather than null.
		String ret = new String();
		ConnectionManager cm = new ConnectionManager(activity);
		BasicNameValuePair p_action = new BasicNameValuePair("ACTION", "20"); // mensajes de chat
		BasicNameValuePair p_from = new BasicNameValuePair("FROM", Integer.toString(GlobalBean.getUsuario().getId()));			
		// The recipient is the chat's own player (idPara of ChatActivity), opponent or friend.
		BasicNameValuePair p_to = new BasicNameValuePair("TO", Integer.toString(para));			
		BasicNameValuePair p_msj = new BasicNameValuePair("MSJ", msj);	 // mensaje
		BasicNameValuePair p_partida = new BasicNameValuePair("PARTIDA", partida);	 // identificador de partida de juego online	
		List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
		nameValuePairList.add(p_action);
		nameValuePairList.add(p_from);
		nameValuePairList.add(p_to);
		nameValuePairList.add(p_msj);
		nameValuePairList.add(p_partida);
		nameValuePairList.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		nameValuePairList.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		try {
			ret = cm.postData(GlobalBean.getUriGameServlet(), nameValuePairList);
		} catch (ConnectionException ce) {}
		return ret;
	}

	/*
	 * Limpia mensajes pendientes de recoger (no borra los mensajes en el historial del sistema)
	 * */
	public static String limpia(Activity activity, String partida) 
	{
		// Like envia, a connection failure returns "" rather than throwing.
		String ret = new String();
		ConnectionManager cm = new ConnectionManager(activity);
		BasicNameValuePair p_action = new BasicNameValuePair("ACTION", "21"); // limpia mensajes
		BasicNameValuePair p_from = new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId()));			
		BasicNameValuePair p_partida = new BasicNameValuePair("PARTIDA", partida);	 // identificador de partida de juego online
		List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
		nameValuePairList.add(p_action);
		nameValuePairList.add(p_from);
		nameValuePairList.add(p_partida);
		nameValuePairList.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		nameValuePairList.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		try {
			ret = cm.postData(GlobalBean.getUriGameServlet(), nameValuePairList);
			GlobalBean.d("ChatUtils.limpia: " + ret);
		} catch (ConnectionException ce) {}
		return ret;
	}

	/*
	 * Comprobar si existe la base de datos y sino crearla
	 * */
	public static void startChatHistoryDB(Activity activity) 
	{
		ChatHistoryData chd = new ChatHistoryData(activity);
		SQLiteDatabase db = chd.getReadableDatabase();
		// Queried only to force creation or upgrade of the database.
		Cursor cursor = db.query("history", null, null, null, null,
				null, null);
		GlobalBean.d("startChatHistory(): " + Integer.toString(cursor.getCount()));
		cursor.close();
		db.close();		
	}	

	/*
	 * Insertar mensaje de texto en la base de datos
	 * @param record texto
	 * @param left texto de la derecha o izquierda
	 * @param id_jugador identificador del jugador
	 * @param read leido; los mensajes de quien no es amigo se guardan como leidos
	 */
	public static void insertRecordChatHistoryDB(Context ctx, String record, 
			boolean left, int id_jugador, boolean read) 
	{
		ChatHistoryData chd = new ChatHistoryData(ctx);
		SQLiteDatabase db = chd.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("RECORD", record);
		values.put("LEFT", left);
		values.put("ID_JUGADOR", id_jugador);
		// FECHA holds a fixed text, not a real date, so it cannot be used to order or filter
		// messages.
		values.put("FECHA", "hoy mismo");
		// Unread messages from non-friends are stored as read, so they never count in getsNoReads;
		// read messages stay read.
		values.put("READ", (!read && !AmigosAdapter.isAmigo(ctx, id_jugador) ? true : read));
		db.insertOrThrow("history", null, values);
		db.close();
	}

	/*
	 * Presentar historial de un chat.
	 * @param id_jugador identificador del jugador de la charla
	 * @return lista de mensajes chat
	 */
	public static List<ChatComment> getsChatHistoryDB(Activity activity, 
			int id_jugador) 
	{
		List<ChatComment> retrievedComments = new ArrayList<ChatComment>();
		ChatHistoryData chd = new ChatHistoryData(activity);
		final String [] FROM = {"RECORD", "LEFT", "FECHA"};
		SQLiteDatabase db = chd.getReadableDatabase();
		Cursor cursor = db.query("history", FROM, "ID_JUGADOR" + 
				" = " + Integer.toString(id_jugador), null, null,
				null, null);
		while(cursor.moveToNext()) {
			int gravity;
			// LEFT is stored as 1 or 0; 1 means received and is shown on the left, anything else
			// on the right. Rows come back in SQLite's default order.
			if (cursor.getInt(1) == 1)
				gravity = ChatComment.LEFT;
			else
				gravity = ChatComment.RIGHT;
			// creamos el valor y lo introducimos en la lista
			retrievedComments.add(new ChatComment(gravity, cursor.getString(0)));
		}
		cursor.close();
		db.close();
		return retrievedComments;
	}

	/*
	 * Marcar como leidos los mensajes de una charla. 
	 * Me da igual cuales sean.
	 * @param id_jugador identificador del jugador de la charla
	 * @return lista vacia
	 */
	public static List<ChatComment> markReadChatHistoryDB(Activity activity, 
			int id_jugador) 
	{
		List<ChatComment> retrievedComments = new ArrayList<ChatComment>();
		ChatHistoryData chd = new ChatHistoryData(activity);
		SQLiteDatabase db = chd.getReadableDatabase();
		// A write through a readable handle works here because SQLiteOpenHelper normally returns a
		// writable database from getReadableDatabase. The returned list is always empty.
		db.execSQL("UPDATE HISTORY SET READ=1 WHERE ID_JUGADOR=" + id_jugador);
		db.close();
		return retrievedComments;
	}
	
	/*
	 * Borrar un conjunto de mensajes de una charla. 
	 * Se  borra todo el contenido
	 * @param id_jugador identificador del jugador de la charla
	 */
	public static int deleteChatHistoryDB(Activity activity, int id_jugador) {
		ChatHistoryData chd = new ChatHistoryData(activity);
		SQLiteDatabase db = chd.getReadableDatabase();
		// Returns the number of rows deleted; 0 when the player had no history.
		int ret = db.delete("history", "ID_JUGADOR" + 
				" = " + Integer.toString(id_jugador), null);
		db.close();		
		return(ret);
	}

	/*
	 * Presentar los amigos que tienen un historial
	 * @return lista de amigos que se han comunicado
	 */
	public static List<AmigoItem> getsChatAmigos(Activity activity) {
		List<AmigoItem> amigosChat = new ArrayList<AmigoItem>();
		ChatHistoryData chd = new ChatHistoryData(activity);
		
		SQLiteDatabase db = chd.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT DISTINCT ID_JUGADOR FROM HISTORY", null);
		while(cursor.moveToNext()) {
			// Players who are no longer friends are skipped. This assumes ID_JUGADOR holds digit
			// text that Integer.valueOf can parse.
			if(AmigosAdapter.isAmigo(activity, Integer.valueOf(cursor.getString(0)))) {
				amigosChat.add(AmigosAdapter.getListAmigos().get(cursor.getString(0)));
			}
		}
		cursor.close();
		db.close();		
		return amigosChat;
	}
	
	/*
	 * Devuelve el numero de mensajes no leidos. 
	 * @return numero de mensajes pendientes de leer
	 */
	public static int getsNoReads(Activity activity, String id) {
		int ret = 0;
		ChatHistoryData chd = new ChatHistoryData(activity);
		SQLiteDatabase db = chd.getReadableDatabase();
		Cursor cursor = null;
		// Si es nulo, entonces se devolvera el valor de todos los pendientes
		// Si tiene valor, simplemente las de ese
		if(id != null)
			cursor = db.rawQuery("SELECT COUNT(*) FROM HISTORY " + 
					"WHERE READ = 0 AND ID_JUGADOR=" + id, null);
		else
			cursor = db.rawQuery("SELECT COUNT(*) FROM HISTORY WHERE READ = 0", null);
		while(cursor.moveToNext()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		db.close();		
		return ret;
	}
}
