/*
 * Plays short sound effects through a SoundPool. initSounds must run first: it creates the pool
 * and keeps the application context. addSound loads a raw resource and maps the caller's key, one
 * of the constants, to the pool's sample id. playSound looks up that id, checks the music
 * preference and plays at the current music-stream level.
 */
package org.drademex.briscados2.util.manager;

import java.util.HashMap;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Efectos de sonido (SoundPool). Solo suena si la opcion "music" esta activa.
 */
public class SoundManager {

	public static final int PULSABOTON = 1;
	public static final int GANAR = 2;
	public static final int PERDER = 3;
	public static final int INICIO = 4;
	public static final int MOVIMIENTO = 5;
	public static final int FIN = 6;
	public static final int PULSABOTONERA = 7;
	public static final int MOVER_CARTA = 8;
	public static final int ROBAR = 9;

	private SoundPool soundPool;
	private HashMap<Integer, Integer> sonidos = new HashMap<Integer, Integer>();
	private AudioManager audioManager;
	private Context context;

	public SoundManager() {
	}

	@SuppressWarnings("deprecation")
	public void initSounds(Context context) {
		// el de la aplicacion: el gestor global vive mas que la actividad
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// At most four effects play at the same time.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int clave, int idRaw) {
		if (soundPool == null)
			return;
		// SoundPool loads in the background, so a key played right after being added may stay
		// silent until loading ends.
		sonidos.put(clave, soundPool.load(context, idRaw, 1));
	}

	/**
	 * Las claves no cargadas se ignoran
	 */
	public void playSound(int clave) {
		if (soundPool == null || context == null)
			return;
		Integer id = sonidos.get(clave);
		if (id == null)
			return;
		if (!ConfiguracionManager.getMusic(context))
			return;
		float volumen = 1f;
		if (audioManager != null) {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (max > 0)
				volumen = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
		}
		// Priority 1, no loop, normal playback speed.
		soundPool.play(id, volumen, volumen, 1, 0, 1f);
	}
}
