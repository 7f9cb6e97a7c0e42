/*
 * Lets the player set up a game against the device. A level spinner and a rule spinner are filled
 * from string arrays, and the create buttons read their positions and open TableroOfflineActivity
 * with the difficulty, a mode of 1 and a rule code. The clear buttons put both spinners back on
 * their first entries. A result returned to this screen either relabels the create button, clears
 * the form or closes the screen, and HelpManager is shown when the screen is created.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.drademex.briscados2.R;
import org.drademex.briscados2.tablerooffline.TableroOfflineActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.HelpManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.SoundManager;

public class CrearPartidaOfflineActivity extends Activity implements
		View.OnClickListener {

	int requestCode;
	
	MensajesManager msg = new MensajesManager(this);

	String creapartida_exito;
	
	boolean hayBuscaName;
	
	// Ventana de progreso
	ProgressDialog pg;
	
	TextView restoCreateGame;
	
	int tiempoMovimiento;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crearpartidaoffline);

		// Cargamos GlobalBean
		Typeface font = GlobalBean.getFont();

		// ************************************* //
		// Recuperamos todos los objetos visuales //
		// ************************************* //

		TextView txtCabCrearPartida = (TextView) findViewById(R.id.cabeceracrearpartida);

		TextView txtRated = (TextView) findViewById(R.id.game_rated_check);

		TextView txtLevel = (TextView) findViewById(R.id.game_level_label);

		TextView letraCreateGame = (TextView) findViewById(R.id.game_letra_crearpartida);

		restoCreateGame = (TextView) findViewById(R.id.game_resto_crearpartida);
		
		TextView letraLimpiar = (TextView) findViewById(R.id.game_letra_limpiardatos);

		TextView restoLimpiar = (TextView) findViewById(R.id.game_resto_limpiardatos);

		TextView txtRegla = (TextView) findViewById(R.id.game_regla_label);

		// The leading letter and the rest of each button's label are separate views, and both
		// carry the same listener so a tap on either does the same thing.
		letraCreateGame.setOnClickListener(this);
		restoCreateGame.setOnClickListener(this);
		letraLimpiar.setOnClickListener(this);
		restoLimpiar.setOnClickListener(this);

		// Asignamos Fonts

		txtCabCrearPartida.setTypeface(font);

		txtLevel.setTypeface(font);
		txtRated.setTypeface(font);
		txtRegla.setTypeface(font);

		letraCreateGame.setTypeface(font);
		restoCreateGame.setTypeface(font);
		letraLimpiar.setTypeface(font);
		restoLimpiar.setTypeface(font);
		
		// ************************************************************ //
		// Código para TextView restoTextView de creación de partida
		restoCreateGame.setText(getString(R.string.game_resto_crearmesa));

		// Creamos objetos para recuperar el valor de los Spinners
		ArrayAdapter<CharSequence> adapterLevel = ArrayAdapter
				.createFromResource(this, R.array.level,
						android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterTime = ArrayAdapter
				.createFromResource(this, R.array.tiempo,
						android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterRegla = ArrayAdapter
				.createFromResource(this, R.array.regla,
						android.R.layout.simple_spinner_item);
		
		Spinner levelSpiner = (Spinner) findViewById(R.id.game_level_spinner);

		Spinner reglaSpiner = (Spinner) findViewById(R.id.game_regla_spinner);
		
		levelSpiner.setAdapter(adapterLevel);
		
		reglaSpiner.setAdapter(adapterRegla);
		
		// Default choices are the third entry of the level array and the second of the rule array,
		// which crearPartida turns into difficulty 2 and rule code AV.
		levelSpiner.setSelection(2);

		reglaSpiner.setSelection(1);
		
		
		// Prepared here with its message, but not shown by this method.
		pg = new ProgressDialog(this);
		pg.setMessage(getString(R.string.text_creating_game));

		hayBuscaName = false;
		
		// Recuperamos mensajes
		creapartida_exito = getString(R.string.creapartida_exito);

		// Mostramos help si es preciso
		HelpManager help = new HelpManager(this);
		help.show();
	}

	@Override
	public void onClick(View v) {

		// The click sound is optional: with no global SoundManager the click still proceeds
		// silently.
		if (GlobalBean.getSoundManager() != null)
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);

		switch (v.getId()) {

		case R.id.game_letra_limpiardatos:
			limpiarDatos();
			break;
		case R.id.game_resto_limpiardatos:
			limpiarDatos();
			break;
		case R.id.game_letra_crearpartida:
			crearPartida();
			break;
		case R.id.game_resto_crearpartida:
			crearPartida();
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		GlobalBean.d("onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		TextView nameButton = (TextView) findViewById(R.id.game_name);
		
		EditText buscName = (EditText) findViewById(R.id.buscar_name_edit);
		
		TextView min_rating_label = (TextView) findViewById(R.id.game_min_rating_label);
		TextView max_rating_label = (TextView) findViewById(R.id.game_max_rating_label);
		
		
		Spinner minRatingSpinner = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner maxRatingSpinner = (Spinner) findViewById(R.id.game_max_rating_spinner);
		
		
		// RESULT_OK is -1, so the custom code 1 is a separate case that clears the form; any other
		// code, including RESULT_CANCELED (0), closes this screen.
		if (resultCode == Activity.RESULT_OK) {
			
			// Switches the create button's label from the create-table text set in onCreate to the
			// create-game text.
			restoCreateGame.setText(getString(R.string.game_resto_crearpartida));

		} else if (resultCode == 1) {
			limpiarDatos();
		} else {
			finish();
		}

	}

	/**
	 * Rebuilding the adapters resets each spinner. Selection then goes to position 0 in both, not
	 * to the 2 and 1 used by onCreate, so a cleared form starts at the first level and the NA
	 * rule.
	 */
	private void limpiarDatos() {
		// Dejamos todo como estaba al principio
		// Creamos objetos para recuperar el valor de los Spinners
		ArrayAdapter<CharSequence> adapterLevel = ArrayAdapter
				.createFromResource(this, R.array.level,
						android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterTime = ArrayAdapter
				.createFromResource(this, R.array.tiempo,
						android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterRegla = ArrayAdapter
				.createFromResource(this, R.array.regla,
						android.R.layout.simple_spinner_item);
				
		Spinner levelSpiner = (Spinner) findViewById(R.id.game_level_spinner);
		Spinner timeSpiner = (Spinner) findViewById(R.id.game_time_per_move_spinner);
		Spinner reglaSpiner = (Spinner) findViewById(R.id.game_regla_spinner);
		levelSpiner.setAdapter(adapterLevel);
		
		reglaSpiner.setAdapter(adapterRegla);
	
		
		levelSpiner.setSelection(0);
		reglaSpiner.setSelection(0);

		
	
	}

	/**
	 * Maps a code the same way crearPartida maps the rule position: 0 to NA, 1 to AV, and any
	 * other value, negative ones included, to AS.
	 */
	private String getCodigoPartida(long codigo) {
		String ret = "";
		
		if (codigo == 0) {
			ret = "NA";
		} else if (codigo == 1) {
			ret = "AV";
		} else {
			ret = "AS";
		}

		return ret;
	}

	/**
	 * Reads the spinners at the moment of the tap and starts the board screen; this screen stays
	 * on the back stack because it neither finishes nor waits for a result.
	 */
	public void crearPartida() {

		String asistir = "";

		Spinner spLevel = (Spinner) findViewById(R.id.game_level_spinner);

		Spinner spRegla = (Spinner) findViewById(R.id.game_regla_spinner);

		CheckBox chekRated = (CheckBox) findViewById(R.id.game_rated_check);

		// Recuperamos el valor de los Spinners
		if (spRegla.getSelectedItemId() == 0) {
			// ArrayAdapter item ids are positions, so rule positions 0, 1 and anything else give
			// NA, AV and AS.
			asistir = "NA";
		} else if (spRegla.getSelectedItemId() == 1) {
			asistir = "AV";
		} else {
			asistir = "AS";
		}
		// The level position is passed as is, e.g. the default third entry gives difficulty 2.
		int dificultad = (int) spLevel.getSelectedItemId();
		
		Intent intent = new Intent(this, TableroOfflineActivity.class);
		intent.putExtra("org.drademex.briscados2.difficulty", dificultad);
		intent.putExtra("org.drademex.briscados2.mode", 1);
		intent.putExtra("oorg.drademex.briscados2.asistir", asistir);
		startActivity(intent);
		
		
		

	}

		

}
