/*
 * Reads and writes the app's persistent settings through Android SharedPreferences. Most values
 * live in the private file named by SHARED_PREFS_FILE, and every setter uses commit(), so it
 * blocks until the write finishes. The sound, vibration, lights, sorting, drawing, music and help
 * options are read instead from the default SharedPreferences, and no method here writes to that
 * store. Instances keep the Context given at construction, while the static helpers take one per
 * call; aplicaIdioma also changes the process-wide default Locale and the GlobalBean locale.
 */
package org.drademex.briscados2.util.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Locale;

import org.drademex.briscados2.util.GlobalBean;

public class ConfiguracionManager {

	  

	 /**
	  * Renaming this file makes every value stored so far unreadable, as all getters then fall
	  * back to their defaults.
	  */
	 private final  String SHARED_PREFS_FILE = "HMPrefs";

	 private static final boolean OPT_AYUDA_DEF = true;
	 /**
	  * Despite the OPT_ prefix, this, OPT_ORDENAR and OPT_ROBAR are used as keys; the boolean OPT_
	  * constants are the defaults.
	  */
	 private static final String OPT_VERSION = "version";
	 private static final boolean OPT_MUSIC_DEF = true;
	 private static final boolean OPT_NOTIF_SOUND  = true;
	 private static final boolean OPT_NOTIF_VIBRA  = true;
	 private static final boolean OPT_NOTIF_LIGHTS  = true;
	 private static final String OPT_ORDENAR  = "ordenar";
	 private static final boolean OPT_ORDENAR_DEF  = true;
	 private static final String OPT_ROBAR  = "robar";
	 private static final boolean OPT_ROBAR_DEF  = true;

	 private final  String KEY_NICK = "nick";
	 private final  String KEY_PASSWORD = "password";
	 private static final String KEY_AYUDA = "ayuda";
	 private static final String KEY_MUSIC = "music";
	 private static final String KEY_NOTIF_SOUND = "notif_sound";
	 private static final String KEY_NOTIF_VIBRA = "notif_vibrator";
	 private static final String KEY_NOTIF_LIGHTS = "notif_lights";
	 private static final String KEY_HELP = "help";
	 private static final String KEY_DATOSLOGIN = "datoslogin";
	 private static final String KEY_LOGADO = "logado";
	 private static final String KEY_FIRST = "first";
	 private static final String KEY_IDIOMA = "idioma";
	 private static final String KEY_EVALUA = "evalua101";
	 private static final String KEY_COMPARTIDO = "compartido";
	 private static final String KEY_RECORDAR = "recordar";
	 private static final String KEY_MENSAJE= "mensaje";
	 private static final String KEY_AVISOACTUALIZA= "avisoactualiza";
		private static final String KEY_INVITACION = "invitacion";
	 
	 private Context mContext;
	 
	

	public ConfiguracionManager(Context context) {
		mContext = context;
		
	}
	
	/**
	 * Obtiene el objeto SharedPreferences
	 */
	private SharedPreferences getSettings() {
		// Android returns the same cached SharedPreferences for a given name, so writes from one
		// ConfiguracionManager are seen by others.
		return mContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
	}
	
	private SharedPreferences getSystemSettings() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	

	/**
	 * Devuelve true si el paquete de la aplicación se encuentra instalada en el sistema
	 */
	public static boolean isAppInstaled(Activity act, String nomPackage) {
		PackageManager manejadorPaquetes = act.getPackageManager(); 
		
		Boolean resultado=Boolean.FALSE; 
		try {
		
		// getInstallerPackageName throws for a package that is not installed, which the catch
		// turns into false; an installed app with no recorded installer returns null and still
		// counts as installed.
		manejadorPaquetes.getInstallerPackageName(nomPackage);
		resultado=Boolean.TRUE;
		}catch (Exception e){
			resultado=Boolean.FALSE;
		}
		return resultado;
	}
	
	public static boolean getNotifSound(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context)
				.getBoolean(KEY_NOTIF_SOUND, OPT_NOTIF_SOUND);
	}
	public static boolean getNotifVibra(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context)
				.getBoolean(KEY_NOTIF_VIBRA, OPT_NOTIF_VIBRA);
	}
	public static boolean getNotifLights(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context)
				.getBoolean(KEY_NOTIF_LIGHTS, OPT_NOTIF_LIGHTS);
	}
	
	public static boolean getOrdenar(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context)
				.getBoolean(OPT_ORDENAR, OPT_ORDENAR_DEF);
	}
	public static boolean getRobar(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context)
				.getBoolean(OPT_ROBAR, OPT_ROBAR_DEF);
	}
	public String getRecordar() {
		// Returns null until setRecordar has stored a value.
		return   getSettings().getString(KEY_RECORDAR,null );
	}
	public void setRecordar(String recordar) {
	    SharedPreferences.Editor editor = getSettings().edit();
	    editor.putString(KEY_RECORDAR, recordar);
	    editor.commit();
	}
	

	public boolean esMensajeRepetido(String msg){
		// msg must not be null; with nothing stored yet the comparison is false, so the first
		// message always counts as new.
		return msg.equals(getSettings().getString(KEY_MENSAJE, null));
	}
	
	public void setMensaje(String msg){
		 SharedPreferences.Editor editor = getSettings().edit();
		    editor.putString( KEY_MENSAJE,msg);
		    editor.commit();
	}

	public boolean esNuevaVersion(String ver){
		GlobalBean.d("Nueva version: "+ver+", antigua: "+getSettings().getString(OPT_VERSION, null) );
		// On a first run nothing is stored, so any non-null ver is new, and it stays new until
		// setNuevaVersion stores that same string.
		return !ver.equals(getSettings().getString(OPT_VERSION, null) );
	}
	
	public void setNuevaVersion(String ver){
		 SharedPreferences.Editor editor = getSettings().edit();
		    editor.putString( OPT_VERSION,ver);
		    editor.commit();
	}
	
	public void invitar() {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString( KEY_INVITACION,"y");// si ha invitado
		editor.commit();
	}

	public boolean haInvitado() {
		// Defaults to "n", so this is false until invitar has run.
		return "y".equals(getSettings().getString( KEY_INVITACION,"n"));
	}

	public boolean getAvisadoActualiza(){
		
		return getSettings().getBoolean(KEY_AVISOACTUALIZA,false ); 	
		
	}

	public void setAvisadoActualiza(boolean aviso){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putBoolean( KEY_AVISOACTUALIZA,aviso); 
		editor.commit();
		
	}
	
	
	
	/**
	 * Increments rather than sets: it reads the current count and writes it back plus one, so a
	 * stored 2 becomes 3; the int overload below overwrites instead.
	 */
	public void setEvaluado()   {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt( KEY_EVALUA,getEvaluado()+1);
		editor.commit();
	}
	
	/**
	 * Same read-and-increment pattern as setEvaluado, starting from 0 when nothing is stored.
	 */
	public void plusHelp()   {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt( KEY_HELP,getHelp()+1);
		editor.commit();
	}
	public  int getHelp( ) {
	     return getSettings().getInt(KEY_HELP,0);
	}
	public boolean getLogado() {
		return getSettings().getBoolean(KEY_LOGADO, false);
	}
	public void setLogado(boolean logado) {
	    SharedPreferences.Editor editor = getSettings().edit();
	    editor.putBoolean(KEY_LOGADO, logado);
	    editor.commit();
	}
	public boolean getFirst() {
		// Defaults to true, so it reports a first run until setFirst(false) is stored.
		return getSettings().getBoolean(KEY_FIRST, true);
	}
	public void setFirst(boolean first) {
	    SharedPreferences.Editor editor = getSettings().edit();
	    editor.putBoolean(KEY_FIRST, first);
	    editor.commit();
	}
	
	public void setIdioma(String idioma) {
	    SharedPreferences.Editor editor = getSettings().edit();
	    editor.putString(KEY_IDIOMA, idioma);
	    editor.commit();
	}
	public String getIdioma() {
	     // With no saved choice it falls back to the language of the current resource
	     // configuration, e.g. "es" on a device set to Spanish.
	     return getSettings().getString(KEY_IDIOMA, mContext.getResources().getConfiguration().locale.getLanguage());
	}
	/**
	 * Aplica el idioma ("es", "en", "it"...) a los recursos del contexto y lo guarda como el global,
	 * en mayusculas ("en" queda "EN"). Solo las pantallas creadas despues lo muestran.
	 */
	public static void aplicaIdioma(Context context, String idioma) {
		// Nothing is written to preferences here; setIdioma stores the choice separately so
		// getIdioma can return it later.
		Locale locale = new Locale(idioma);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		GlobalBean.setLocale(idioma.toUpperCase());
	}
	public void setDatosLogin(String datoslogin) {
	    SharedPreferences.Editor editor = getSettings().edit();
	    editor.putString(KEY_DATOSLOGIN, datoslogin);
	    editor.commit();
	}
	public String getDatosLogin() {
	     // Defaults to an empty string, while getNick and getPassword return null when nothing is
	     // stored.
	     return getSettings().getString(KEY_DATOSLOGIN, "");
	}
	
	/**
	 * Overwrites the counter kept by setEvaluado(); passing 0, for example, resets it.
	 */
	public void setEvaluado(int value)   {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt( KEY_EVALUA,value);
		editor.commit();
	}
	
	public  int getEvaluado( ) {
	     return getSettings().getInt(KEY_EVALUA,0);
	}

	public static boolean getMusic(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context)
				.getBoolean(KEY_MUSIC, OPT_MUSIC_DEF);
	}
	
	public boolean getAyuda( ) {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean( KEY_AYUDA, OPT_AYUDA_DEF);
	}
	
	public  void setNick(String nick) {
	    SharedPreferences.Editor editor = getSettings().edit();
	    editor.putString(KEY_NICK, nick);
	    editor.commit();
	}
	
	public String getNick() {
	     return getSettings().getString(KEY_NICK,null);
	}
	
	public String getPassword() {
	     return getSettings().getString(KEY_PASSWORD,null);
	}
	
	public void setPassword(String password) {
	    SharedPreferences.Editor editor = getSettings().edit();
	    editor.putString(KEY_PASSWORD, password);
	    editor.commit();
	}
	public static String getAndroidID(ContentResolver con){
	
		// Reads ANDROID_ID from Settings.Secure through the given ContentResolver.
		return android.provider.Settings.Secure.getString(con,
                Settings.Secure.ANDROID_ID); 
	}

	
	/**
	 * Indica si ha compartido el juego con el boton compartir
	 */
	public boolean haCompartido(){
		// The flag is stored as the string "SI" or "NO" and defaults to "NO", so this is false
		// until setCompartido(true).
		return "SI".equals(getSettings().getString(KEY_COMPARTIDO , "NO"));
	}
	/**
	 * Guarda si ha compartido o no el juego con el boton compartir
	 */
	public void setCompartido(boolean b    ) {
	    SharedPreferences.Editor editor = getSettings().edit();
	  if (b){
		  editor.putString(KEY_COMPARTIDO,"SI");
	  }else{
		  editor.putString(KEY_COMPARTIDO,"NO");
	  }
	    editor.commit();
	}


	
}
