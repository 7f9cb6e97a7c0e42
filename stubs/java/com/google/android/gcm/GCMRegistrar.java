package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stand-in for the GCM client library (gcm.jar, com.google.android.gcm): GCMRegistrar, the app's
 * side of push registration. No Google service is asked. register() makes a registration id, keeps
 * it in this library's SharedPreferences and hands it to the app's <package>.GCMIntentService with
 * the intent com.google.android.c2dm.intent.REGISTRATION (extra registration_id), as the GCM
 * service would. A push is the
 * intent com.google.android.c2dm.intent.RECEIVE (text in the extra "msg") sent to that service,
 * directly or through GCMBroadcastReceiver.
 */
public final class GCMRegistrar {

	static final String ACCION_REGISTRO = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACCION_MENSAJE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_ID_REGISTRO = "registration_id";
	static final String EXTRA_DESREGISTRADO = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_TIPO_MENSAJE = "message_type";
	static final String ERROR_SERVICIO_NO_DISPONIBLE = "SERVICE_NOT_AVAILABLE";
	static final String PERMISO_ENVIO = "com.google.android.c2dm.permission.SEND";
	static final String SERVICIO = ".GCMIntentService";

	private static final String PREFERENCIAS = "com.google.android.gcm";
	private static final String CLAVE_ID = "regId";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on a device too old for GCM (below API 8). */
	public static void checkDevice(Context context) {
		// Only the API level is checked; the real check also needs the Google Services Framework
		// installed.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException when the manifest lacks the permission <package>.permission.C2D_MESSAGE
	 * or a receiver guarded by com.google.android.c2dm.permission.SEND.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String paquete = context.getPackageName();
		String permiso = paquete + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permiso, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permiso);
		}
		PackageInfo info;
		try {
			info = pm.getPackageInfo(paquete, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + paquete);
		}
		if (info.receivers != null) {
			for (ActivityInfo receptor : info.receivers) {
				if (PERMISO_ENVIO.equals(receptor.permission)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISO_ENVIO);
	}

	/** Registers (keeping the id already made, if any) and delivers the id to GCMIntentService.onRegistered. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String id = getRegistrationId(context);
		if (id.length() == 0) {
			id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
			guardaId(context, id);
		}
		Intent intent = new Intent(ACCION_REGISTRO);
		intent.putExtra(EXTRA_ID_REGISTRO, id);
		entrega(context, intent);
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		// Unlike the real library, an app update does not clear the id.
		return preferencias(context).getString(CLAVE_ID, "");
	}

	/** The real library drops its retry receiver here; this one never registers any, so nothing is held. */
	public static void onDestroy(Context context) {
	}

	static void guardaId(Context context, String id) {
		preferencias(context).edit().putString(CLAVE_ID, id).commit();
	}

	/** Forgets the id; returns the id it had. */
	static String borraId(Context context) {
		String anterior = getRegistrationId(context);
		preferencias(context).edit().remove(CLAVE_ID).commit();
		return anterior;
	}

	/** Starts the app's <package>.GCMIntentService with a copy of the intent. */
	static void entrega(Context context, Intent intent) {
		Intent alServicio = new Intent(intent);
		alServicio.setClassName(context, context.getPackageName() + SERVICIO);
		// No wake lock is held, unlike the real library.
		context.startService(alServicio);
	}

	private static SharedPreferences preferencias(Context context) {
		return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
	}
}
