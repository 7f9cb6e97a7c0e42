package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library (gcm.jar, com.google.android.gcm): the base of the app's
 * GCMIntentService. An IntentService that routes, on its worker thread, the intent
 * com.google.android.c2dm.intent.RECEIVE to onMessage (the push text is the extra "msg") and
 * com.google.android.c2dm.intent.REGISTRATION to onRegistered (extra registration_id, which it
 * stores), onUnregistered (extra unregistered) or, for the extra error, onRecoverableError
 * (SERVICE_NOT_AVAILABLE; registration is tried again when it answers true) or onError.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private final String[] remitentes;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + nombre(senderIds));
		remitentes = senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/** A transient error; answering true asks for another registration attempt. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String accion = intent.getAction();
		if (GCMRegistrar.ACCION_REGISTRO.equals(accion)) {
			registro(context, intent);
		} else if (GCMRegistrar.ACCION_MENSAJE.equals(accion)) {
			// a message_type marks a notice from GCM itself (deleted_messages), not a push
			if (intent.getStringExtra(GCMRegistrar.EXTRA_TIPO_MENSAJE) == null) {
				// deleted_messages notices are dropped; the real class passes them to
				// onDeletedMessages.
				onMessage(context, intent);
			}
		}
	}

	private void registro(Context context, Intent intent) {
		String id = intent.getStringExtra(GCMRegistrar.EXTRA_ID_REGISTRO);
		String desregistrado = intent.getStringExtra(GCMRegistrar.EXTRA_DESREGISTRADO);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		if (id != null) {
			GCMRegistrar.guardaId(context, id);
			onRegistered(context, id);
		} else if (desregistrado != null) {
			onUnregistered(context, GCMRegistrar.borraId(context));
		} else if (GCMRegistrar.ERROR_SERVICIO_NO_DISPONIBLE.equals(error)) {
			if (onRecoverableError(context, error) && remitentes != null && remitentes.length > 0) {
				// Tries again at once; the real library waits a growing backoff set with an alarm.
				GCMRegistrar.register(context, remitentes);
			}
		} else if (error != null) {
			onError(context, error);
		}
	}

	private static String nombre(String[] senderIds) {
		StringBuilder sb = new StringBuilder();
		if (senderIds != null) {
			for (String s : senderIds) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}
}
