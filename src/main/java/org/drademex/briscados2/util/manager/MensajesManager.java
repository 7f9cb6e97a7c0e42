/*
 * Shows toasts, confirmation dialogs and system notifications. The instance methods post their UI
 * work through enUi, so they can be called from background threads. The static notification
 * methods read the sound, vibration and light preferences and wrap the intent in a PendingIntent.
 * From Android 8 they post through a channel named after those preferences; earlier versions use
 * notification defaults instead. Game and chat notifications each use a fixed id, so a new one
 * replaces the previous one of its kind.
 */
package org.drademex.briscados2.util.manager;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Mensajes al usuario: toasts, dialogos de confirmacion y notificaciones de sistema.
 * El constructor solo guarda el contexto (se crea en inicializadores de campo, antes de onCreate).
 */
public class MensajesManager {

	/**
	 * Reused as the PendingIntent request code too, so game and chat intents never overwrite each
	 * other.
	 */
	private static final int ID_NOTIFICACION = 1;
	private static final int ID_NOTIFICACION_CHAT = 2;
	private static final String CANAL = "briscados2";

	private Context context;

	public MensajesManager(Context context) {
		this.context = context;
	}

	/**
	 * Toast; tipo es la duracion (Toast.LENGTH_SHORT, o largo para 1 y 2)
	 */
	public void showText(final String texto, final int tipo) {
		enUi(new Runnable() {
			public void run() {
				// Any tipo other than LENGTH_SHORT gives a long toast, not only 1 and 2.
				Toast.makeText(context, texto, tipo == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Toast con el icono del juego a la izquierda del texto
	 */
	@SuppressWarnings("deprecation")
	public void showImageText(final String texto, final int tipo) {
		enUi(new Runnable() {
			public void run() {
				LinearLayout caja = new LinearLayout(context);
				caja.setOrientation(LinearLayout.HORIZONTAL);
				caja.setGravity(Gravity.CENTER_VERTICAL);
				caja.setBackgroundColor(0xDD222222);
				caja.setPadding(16, 12, 16, 12);

				ImageView imagen = new ImageView(context);
				imagen.setImageResource(R.drawable.ic_launcher);
				caja.addView(imagen);

				TextView tv = new TextView(context);
				tv.setText(texto);
				tv.setTextColor(Color.WHITE);
				tv.setPadding(12, 0, 0, 0);
				caja.addView(tv);

				Toast toast = new Toast(context);
				toast.setView(caja);
				toast.setDuration(tipo == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * Dialogo si/no. Sin listener "no" solo queda el boton Aceptar.
	 */
	public void showConfirm(final String titulo, final String texto, final DialogInterface.OnClickListener si,
			final DialogInterface.OnClickListener no) {
		enUi(new Runnable() {
			public void run() {
				// Skips the dialog when the activity is closing, since a dialog needs a live
				// window to attach to.
				if (context instanceof Activity && ((Activity) context).isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(titulo);
				builder.setMessage(texto);
				builder.setIcon(R.drawable.ic_launcher);
				// si may be null; AlertDialog then just closes the dialog when the button is
				// pressed.
				if (no != null) {
					builder.setPositiveButton(context.getString(R.string.yes), si);
					builder.setNegativeButton(context.getString(R.string.No), no);
				} else {
					builder.setPositiveButton(context.getString(R.string.user_accept_label), si);
				}
				builder.show();
			}
		});
	}

	/**
	 * Quita las notificaciones del juego
	 */
	public static void quitarNotificacion(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app posted, game and chat alike.
		if (nm != null)
			nm.cancelAll();
	}

	/**
	 * Notificacion de sistema que abre el intent dado
	 */
	public static void mostrarNotificacion(Context context, String texto, String titulo, Intent intent) {
		notifica(context, ID_NOTIFICACION, texto, titulo, intent, 0);
	}

	/**
	 * Notificacion de chat con el numero de mensajes sin leer; abre la pantalla principal
	 */
	public static void mostrarChatNotificacion(Context context, String texto, String titulo, int sinLeer) {
		notifica(context, ID_NOTIFICACION_CHAT, texto, titulo, new Intent(context, BriscadosActivity.class), sinLeer);
	}

	@SuppressWarnings("deprecation")
	private static void notifica(Context context, int id, String texto, String titulo, Intent intent, int numero) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null)
				return;

			boolean sonido = ConfiguracionManager.getNotifSound(context);
			boolean vibra = ConfiguracionManager.getNotifVibra(context);
			boolean luces = ConfiguracionManager.getNotifLights(context);

			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			// FLAG_IMMUTABLE exists from API 23 and Android 12 requires a mutability flag;
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
			// request code.
			if (Build.VERSION.SDK_INT >= 23)
				flags |= PendingIntent.FLAG_IMMUTABLE;
			PendingIntent pi = PendingIntent.getActivity(context, id, intent, flags);

			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= 26) {
				// un canal por combinacion de preferencias: un canal no cambia una vez creado
				String canal = CANAL + "_" + (sonido ? 1 : 0) + (vibra ? 1 : 0) + (luces ? 1 : 0);
				if (nm.getNotificationChannel(canal) == null) {
					NotificationChannel nc = new NotificationChannel(canal, context.getString(R.string.notif_canal),
							NotificationManager.IMPORTANCE_DEFAULT);
					// A new channel plays the default notification sound, so only the silent case
					// needs setting.
					if (!sonido)
						nc.setSound(null, null);
					nc.enableVibration(vibra);
					nc.enableLights(luces);
					nm.createNotificationChannel(nc);
				}
				builder = new Notification.Builder(context, canal);
			} else {
				builder = new Notification.Builder(context);
				// Before API 26 the preferences become default bits; 0 gives a silent, still
				// notification.
				int defaults = 0;
				if (sonido)
					defaults |= Notification.DEFAULT_SOUND;
				if (vibra)
					defaults |= Notification.DEFAULT_VIBRATE;
				if (luces)
					defaults |= Notification.DEFAULT_LIGHTS;
				builder.setDefaults(defaults);
			}
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle(titulo);
			builder.setContentText(texto);
			builder.setTicker(texto);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setContentIntent(pi);
			// mostrarNotificacion passes 0, which leaves the count unset.
			if (numero > 0)
				builder.setNumber(numero);

			// A RuntimeException anywhere in building or posting is only logged, so callers never
			// see it.
			nm.notify(id, builder.build());
		} catch (RuntimeException e) {
			// sin permiso de notificaciones, etc.
			GlobalBean.d("MensajesManager.notifica: " + e);
		}
	}

	/**
	 * On the main thread the work runs at once, in order with the caller; from any other thread it
	 * is posted to the main looper and runs later.
	 */
	private static void enUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
