package com.sromku.simple.fb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.Profile;

/**
 * Stand-in for Simple Facebook (sromku, 1.2.x API, listeners as inner interfaces) over the Facebook
 * SDK: the sign-in service, with no network. One instance per application; it starts signed out.
 * login() makes a local profile for this device. The friends are the ones it holds: none unless
 * anadeAmigo (stand-in only, for tests) adds some. invite, the request dialog and publish answer
 * their listeners from what they were given, as if the user had sent the dialog; with nobody to
 * send to, the dialog counts as cancelled. Signed out, every call fails. Answers come on the main
 * thread, after the call returns, as the real dialogs' do.
 */
public class SimpleFacebook {

	private static SimpleFacebook mInstance;
	private static long peticiones;

	private Application aplicacion;
	private Activity actividad;
	private Profile perfil;
	private final List<Profile> amigos = new ArrayList<Profile>();
	private final Handler principal = new Handler(Looper.getMainLooper());

	private SimpleFacebook() {
	}

	/** The instance of this application (a new application, as in a new process, starts signed out). */
	public static SimpleFacebook getInstance(Activity activity) {
		Application app = activity.getApplication();
		if (mInstance == null || (app != null && app != mInstance.aplicacion)) {
			mInstance = new SimpleFacebook();
			mInstance.aplicacion = app;
		}
		mInstance.actividad = activity;
		return mInstance;
	}

	/** The instance made by getInstance(Activity), or null before that. */
	public static SimpleFacebook getInstance() {
		return mInstance;
	}

	public boolean isLogin() {
		return perfil != null;
	}

	/** Signs in with this device's local profile. */
	public void login(final OnLoginListener onLoginListener) {
		principal.post(new Runnable() {
			public void run() {
				if (perfil == null) {
					onLoginListener.onThinking();
					perfil = perfilLocal();
				}
				onLoginListener.onLogin();
			}
		});
	}

	public void getFriends(final OnFriendsRequestListener onFriendsRequestListener) {
		if (!isLogin()) {
			falla(onFriendsRequestListener);
			return;
		}
		final List<Profile> lista = new ArrayList<Profile>(amigos);
		principal.post(new Runnable() {
			public void run() {
				onFriendsRequestListener.onThinking();
				onFriendsRequestListener.onComplete(lista);
			}
		});
	}

	/** Invites every friend held; with none the dialog is cancelled. */
	public void invite(String message, final OnInviteListener onInviteListener) {
		if (!isLogin()) {
			falla(onInviteListener);
			return;
		}
		if (message == null || message.length() == 0) {
			falla(onInviteListener, "The message of the invitation is empty");
			return;
		}
		final List<String> invitados = new ArrayList<String>();
		for (Profile p : amigos) {
			invitados.add(p.getId());
		}
		final String peticion = nuevoId();
		principal.post(new Runnable() {
			public void run() {
				if (invitados.isEmpty()) {
					onInviteListener.onCancel();
				} else {
					onInviteListener.onComplete(invitados, peticion);
				}
			}
		});
	}

	/**
	 * The request dialog, sent to the comma-separated ids in to, or to every friend held when to is
	 * empty. Values: "request" (the request id) and "to[0]".."to[n-1]".
	 */
	public void sendRequestDialog(String to, String message, final WebDialog.OnCompleteListener onCompleteListener) {
		final FacebookException error;
		final Bundle valores = new Bundle();
		List<String> destinos = new ArrayList<String>();
		if (to != null && to.trim().length() > 0) {
			for (String id : to.split(",")) {
				if (id.trim().length() > 0) {
					destinos.add(id.trim());
				}
			}
		} else {
			for (Profile p : amigos) {
				destinos.add(p.getId());
			}
		}
		if (!isLogin()) {
			error = new FacebookException("You are not logged in");
		} else if (message == null || message.length() == 0) {
			error = new FacebookException("The message of the request is empty");
		} else if (destinos.isEmpty()) {
			error = new FacebookOperationCanceledException("Nobody to send the request to");
		} else {
			error = null;
			valores.putString("request", nuevoId());
			for (int i = 0; i < destinos.size(); i++) {
				valores.putString("to[" + i + "]", destinos.get(i));
			}
		}
		principal.post(new Runnable() {
			public void run() {
				onCompleteListener.onComplete(error == null ? valores : null, error);
			}
		});
	}

	/** Publishes the photo on the signed-in profile; the answer is the new post's id. */
	public void publish(Photo photo, final OnPublishListener onPublishListener) {
		if (!isLogin()) {
			falla(onPublishListener);
			return;
		}
		if (photo == null || photo.getBitmap() == null) {
			falla(onPublishListener, "There is no photo to publish");
			return;
		}
		final String id = perfil.getId() + "_" + nuevoId();
		principal.post(new Runnable() {
			public void run() {
				onPublishListener.onThinking();
				onPublishListener.onComplete(id);
			}
		});
	}

	/** No Facebook screen is ever opened here, so no result is Facebook's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// This always returns false. Simple Facebook instead passes the result to the active
		// Facebook session and returns that session's answer.
		return false;
	}

	/** Stand-in only: adds a friend to the list this service holds (tests call it). */
	public void anadeAmigo(Profile amigo) {
		amigos.add(amigo);
	}

	private void falla(OnErrorListener oyente) {
		falla(oyente, "You are not logged in");
	}

	private void falla(final OnErrorListener oyente, final String motivo) {
		principal.post(new Runnable() {
			public void run() {
				oyente.onFail(motivo);
			}
		});
	}

	/** The same profile each time on one device: id from ANDROID_ID. */
	private Profile perfilLocal() {
		String base = null;
		if (actividad != null) {
			base = Settings.Secure.getString(actividad.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (base == null) {
				base = actividad.getPackageName();
			}
		}
		if (base == null) {
			base = "simplefacebook";
		}
		long n = base.hashCode() & 0x7fffffffL;
		return new Profile("1000" + String.format(Locale.US, "%010d", n), "Jugador " + (n % 10000));
	}

	private static synchronized String nuevoId() {
		peticiones++;
		return Long.toString(System.currentTimeMillis()) + peticiones;
	}

	public interface OnErrorListener {
		void onException(Throwable throwable);

		void onFail(String reason);
	}

	public interface OnActionListener extends OnErrorListener {
		void onThinking();
	}

	public interface OnLoginListener extends OnActionListener {
		void onLogin();

		void onNotAcceptingPermissions();
	}

	public interface OnFriendsRequestListener extends OnActionListener {
		void onComplete(List<Profile> friends);
	}

	public interface OnPublishListener extends OnActionListener {
		void onComplete(String id);
	}

	public interface OnInviteListener extends OnErrorListener {
		void onComplete(List<String> invitedFriends, String requestId);

		void onCancel();
	}
}
