/*
 * Preference screen loaded from R.xml.preferences. On open, the language list is preselected from
 * the current resource locale. Picking a new language maps its label to a language code, applies
 * it through ConfiguracionManager, saves it, and relaunches the app's launch activity so the
 * change takes effect.
 */
package org.drademex.briscados2.ayuda;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConfiguracionManager;

public class ConfiguracionActivity  extends PreferenceActivity 
implements Preference.OnPreferenceChangeListener {

	/**
	 * The language ListPreference, kept in a field so onPreferenceChange can recognise it by
	 * identity.
	 */
	private ListPreference languageList;
	

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	         
	   super.onCreate(savedInstanceState);
	   addPreferencesFromResource(R.xml.preferences);
	 
	   PreferenceScreen prefSet = getPreferenceScreen();
	   GlobalBean.d(getBaseContext().getResources().getConfiguration().locale.getLanguage());

	   // The key "idiomaPref" must exist in preferences.xml as a ListPreference, or the cast or
	   // the listener call fails.
	   languageList = (ListPreference) prefSet.findPreference("idiomaPref");
	   languageList.setOnPreferenceChangeListener(this);

	   // Only es, en and it preselect an entry; any other locale leaves the list's stored value.
	   if(getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("es")){
		   languageList.setDefaultValue(getString(R.string.espanyol));
		   languageList.setValue(getString(R.string.espanyol));
	   }else if(getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("en")){
		   languageList.setDefaultValue(getString(R.string.ingles));
		   languageList.setValue(getString(R.string.ingles));
	   }else if(getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("it")){
		   languageList.setDefaultValue(getString(R.string.italiano));
		   languageList.setValue(getString(R.string.italiano));
	   }
	   
	 }
	 @Override
	 public boolean onPreferenceChange(Preference preference, Object newValue) {
	   boolean result = false;
	   // Only the language list is registered with this listener; returning false for anything
	   // else rejects that change.
	   if (preference == languageList) {
	     String idioma = (String)newValue;
	     // A value matching none of the three localized labels falls back to "es".
	     String languageToLoad  = "es";
	     ConfiguracionManager cm = new ConfiguracionManager(this);
	     // Entries are compared with the localized label strings, so the list's entry values must
	     // equal these string resources.
	     if(getString(R.string.espanyol).equals(idioma)){
	    	 languageToLoad  = "es";
	     }else if(getString(R.string.ingles).equals(idioma)){
	    	 languageToLoad  = "en";
	     }else if(getString(R.string.italiano).equals(idioma)){
		    	 languageToLoad  = "it";
		 }
    	
	     

	     // The language is applied to the context first, then persisted, then the app is
	     // relaunched.
	     ConfiguracionManager.aplicaIdioma(getBaseContext(), languageToLoad);
	     cm.setIdioma(languageToLoad);
	     this.refresh();
	     result = true;
	   }
	   return result;
	 }
	 
	 private void refresh(){
	   // Relaunch the app's launch activity so the new language is applied
	   Intent refresh = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
	   // CLEAR_TOP removes activities above the launch activity if it is already in the task.
	   refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   startActivity(refresh);
	 }
	 @Override
	 protected void onPause() {
	  super.onPause();
	  // Unregisters from GCMIntentService while paused.
	  GCMIntentService.other_activity = null;
	 }
	 
	 @Override
	 protected void onResume() {
	  super.onResume();
	  // Registers as the current target while resumed.
	  GCMIntentService.other_activity = this;
	 }
}
