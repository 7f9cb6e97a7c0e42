package org.drademex.briscados2.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos local con el historial de los chats. Una fila por mensaje: RECORD el texto,
 * LEFT 1 si es recibido, ID_JUGADOR el otro jugador, FECHA y READ 1 si ya se leyó.
 */
public class ChatHistoryData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "chathistory.db";
	/**
	 * Raising this runs onUpgrade, which drops the table and all stored history.
	 */
	private static final int DATABASE_VERSION = 1;

	public ChatHistoryData(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// LEFT and READ hold 0 or 1; _id grows on its own.
		db.execSQL("CREATE TABLE history ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "RECORD TEXT, "
				+ "LEFT INTEGER, "
				+ "ID_JUGADOR INTEGER, "
				+ "FECHA TEXT, "
				+ "READ INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS history");
		onCreate(db);
	}
}
