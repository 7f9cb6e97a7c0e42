package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library (gcm.jar, com.google.android.gcm): the receiver the manifest
 * declares. It forwards the RECEIVE and REGISTRATION intents it gets to the app's
 * <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String accion = intent.getAction();
		// Drops other actions, unlike the real receiver.
		if (GCMRegistrar.ACCION_MENSAJE.equals(accion) || GCMRegistrar.ACCION_REGISTRO.equals(accion)) {
			GCMRegistrar.entrega(context, intent);
		}
	}
}
