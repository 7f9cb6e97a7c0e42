/*
 * Lets the user set up a card game on a server, either as an open table limited by minimum and
 * maximum rating spinners or as a direct challenge to one opponent held in GlobalBean. onCreate
 * builds the form and, when the MODE extra is nonzero, starts in opponent mode; onClick sends taps
 * to the search screens, to clearing, to game creation or to adding a friend. onActivityResult
 * reads the opponent those screens leave in GlobalBean, and the shared flag hayBuscaName then
 * decides which request crearPartida sends. enviaCreaPartidaTask picks the server action from how
 * many arguments it gets, then answers the server's reply with dialogs and coin deductions.
 */
package org.drademex.briscados2.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.AdManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.HelpManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.SoundManager;
import org.drademex.briscados2.util.paneles.AmigosAdapter;
import org.drademex.briscados2.util.paneles.VerAmigosTask;
import org.drademex.briscados2.util.thread.ErrorBean;
import org.drademex.briscados2.util.thread.ErrorHilo;
import org.apache.http.message.BasicNameValuePair;

public class CrearPartidaActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Intent extra key read in onCreate: any nonzero int opens the screen in opponent mode, which
	 * calls GlobalBean.getOponente() at once, so the caller must set the opponent first.
	 */
	final static public String MODE="org.drademex.briscados2.CrearPartidaActivity.mode";
	/**
	 * Seconds allowed per move, written only by the time spinner's listener: positions 0 to 3 map
	 * to 30, 60, 120 and 43200; any other position leaves the old value.
	 */
	int tiempoMovimiento;
	
    /**
     * Passed to every startActivityForResult call; onActivityResult ignores it and tells outcomes
     * apart by resultCode alone.
     */
    int requestCode;
    /**
     * Success text for the final dialog; crearPartida picks the open-table or challenge wording
     * before each request, and onPostExecute may append the coin cost to it.
     */
    String creapartida_exito;
    /**
     * Shared progress dialog: enviaCreaPartidaTask shows it in onPreExecute and dismisses it once
     * a reply arrives; AnadirAmigoTask uses its own dialog instead.
     */
    ProgressDialog pg;
    TextView restoCreateGame;
    /**
     * True while an opponent is chosen; set by onCreate in MODE and by onActivityResult on
     * RESULT_OK, cleared by limpiarDatos; crearPartida sends a challenge instead of an open table
     * when it is set.
     */
    boolean hayBuscaName;
    MensajesManager msg = new MensajesManager(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crearpartida);
		
		Typeface font = GlobalBean.getFont();
		
		TextView txtCabCrearPartida = (TextView) findViewById(R.id.cabeceracrearpartida);
		TextView txtMin = (TextView) findViewById(R.id.game_min_rating_label);
		TextView txtMax = (TextView) findViewById(R.id.game_max_rating_label);
		TextView txtTime = (TextView) findViewById(R.id.game_time_per_move_label);
		TextView txtRated = (TextView) findViewById(R.id.game_rated_check);
		TextView txtBillingComplements = (TextView) findViewById(R.id.game_billing_compl);
		TextView txtAssist = (TextView) findViewById(R.id.game_assist_check);
		
		TextView letraCreateGame=(TextView) findViewById(R.id.game_letra_crearpartida);
		TextView letraAnadirAmigo=(TextView) findViewById(R.id.game_letra_anadiramigo);
		restoCreateGame=(TextView) findViewById(R.id.game_resto_crearpartida);
		TextView restoAnadirAmigo=(TextView) findViewById(R.id.game_resto_anadiramigo);
		
		TextView letraLimpiar=(TextView) findViewById(R.id.game_letra_limpiardatos);
		TextView restoLimpiar=(TextView) findViewById(R.id.game_resto_limpiardatos);
		
		TextView txtNombre=(TextView) findViewById(R.id.game_name);
		TextView letraBuscarOpo=(TextView) findViewById(R.id.letrabuscarusuarios);
		TextView letraOpoReci=(TextView) findViewById(R.id.letraoponentesrecientes);
		
		TextView letraUsuariosOnline = (TextView) findViewById(R.id.usuariosonline);
		TextView letraPartidasAbiertas = (TextView) findViewById(R.id.letrapartidasabiertas);
		
		TextView txtRegla=(TextView) findViewById(R.id.game_regla_label);
		
		letraUsuariosOnline.setOnClickListener(this);
		letraBuscarOpo.setOnClickListener(this);
        letraCreateGame.setOnClickListener(this);
        restoCreateGame.setOnClickListener(this);
        
        letraLimpiar.setOnClickListener(this);
        restoLimpiar.setOnClickListener(this);
        
        letraOpoReci.setOnClickListener(this);
        letraPartidasAbiertas.setOnClickListener(this);
        letraAnadirAmigo.setOnClickListener(this);
        restoAnadirAmigo.setOnClickListener(this);
        
        letraUsuariosOnline.setTypeface(font);
        txtCabCrearPartida.setTypeface(font);
        txtMin.setTypeface(font);
        txtMax.setTypeface(font);
        txtTime.setTypeface(font);
        txtRated.setTypeface(font);
        txtBillingComplements.setTypeface(font);
        txtAssist.setTypeface(font);
        txtNombre.setTypeface(font);
        txtRegla.setTypeface(font);
        
        letraCreateGame.setTypeface(font);
        restoCreateGame.setTypeface(font);
        letraBuscarOpo.setTypeface(font);
        letraOpoReci.setTypeface(font);
        
        letraLimpiar.setTypeface(font);
        restoLimpiar.setTypeface(font);
        
        letraPartidasAbiertas.setTypeface(font);
        txtNombre.setTypeface(font);
        letraAnadirAmigo.setTypeface(font);
        restoAnadirAmigo.setTypeface(font);
        
        // The add-friend row starts hidden and is shown only after an opponent is chosen who is
        // not already a friend.
        letraAnadirAmigo.setVisibility(View.GONE);
        restoAnadirAmigo.setVisibility(View.GONE);
        
        // The create button starts with the open-table wording; choosing an opponent swaps in the
        // challenge wording, and limpiarDatos restores this one.
        restoCreateGame.setText(getString(R.string.game_resto_crearmesa));
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.puntos, android.R.layout.simple_spinner_item);
		
		ArrayAdapter<CharSequence> adapterTiempo = ArrayAdapter.createFromResource(
				this, R.array.tiempo, android.R.layout.simple_spinner_item);
		
		ArrayAdapter<CharSequence> adapterRegla = ArrayAdapter.createFromResource(
				this, R.array.regla, android.R.layout.simple_spinner_item);
		
		// The same adapter backs both rating spinners, so this single drop-down layout call covers
		// min and max.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner minSpiner = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner maxSpiner = (Spinner) findViewById(R.id.game_max_rating_spinner);
		Spinner timeSpiner = (Spinner) findViewById(R.id.game_time_per_move_spinner);
		Spinner reglaSpiner = (Spinner) findViewById(R.id.game_regla_spinner);
		
		minSpiner.setAdapter(adapter);
		maxSpiner.setAdapter(adapter);
		timeSpiner.setAdapter(adapterTiempo);
		reglaSpiner.setAdapter(adapterRegla);
		
		// Defaults: time index 0 (30 seconds), min index 1, and max at the first rating at least
		// 500 above the user's own points, found by buscaPuntos.
		timeSpiner.setSelection(0);
		minSpiner.setSelection(1);
		maxSpiner.setSelection(buscaPuntos(adapter, 500));
		reglaSpiner.setSelection(0);
		
		EditText edNombre = (EditText) findViewById(R.id.buscar_name_edit);
		// The opponent name field and its label stay hidden in open-table mode.
		edNombre.setVisibility(View.GONE);
		txtNombre.setVisibility(View.GONE);
		
		timeSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				switch(pos){
				case 0:
					tiempoMovimiento = 30;
					break;
				case 1:
					tiempoMovimiento = 60;
					break;
				case 2:
					tiempoMovimiento = 120;
					break;
				case 3:
					// 12 * 60 * 60 = 43200 seconds, the value that also skips the fast-game limit
					// in crearPartida, since only values up to 120 count as fast.
					tiempoMovimiento = 12 * 60 * 60; // 12 horas
					break;
				}
				
			}
			public void onNothingSelected(AdapterView<?> parent) {
			
			} 
			});
		pg = new ProgressDialog(this);
		pg.setMessage(getString(R.string.text_creating_game));
		hayBuscaName=false;
		creapartida_exito = getString(R.string.creapartida_exito);
		
		int mode = getIntent().getIntExtra(MODE, 0);
		// Opponent mode shows the opponent's name, hides the rating range (it applies only to open
		// tables) and sets hayBuscaName so crearPartida sends a challenge.
		if (mode != 0){
			TextView labelBuscaName = (TextView) findViewById(R.id.game_name);
			EditText txtBuscaName = (EditText) findViewById(R.id.buscar_name_edit);
			TextView labelMin = (TextView) findViewById(R.id.game_min_rating_label);
			TextView labelMax = (TextView) findViewById(R.id.game_max_rating_label);
			Spinner spMin = (Spinner) findViewById(R.id.game_min_rating_spinner);
			Spinner spMax = (Spinner) findViewById(R.id.game_max_rating_spinner);

			
			txtBuscaName.setText(GlobalBean.getOponente().getNombre() + " " + GlobalBean.getOponente().getApellido1());
			
			hayBuscaName = true;
			txtBuscaName.setVisibility(View.VISIBLE);
			labelBuscaName.setVisibility(View.VISIBLE);
			labelMin.setVisibility(View.GONE);
			labelMax.setVisibility(View.GONE);
			spMin.setVisibility(View.GONE);
			spMax.setVisibility(View.GONE);
			restoCreateGame.setText(getString(R.string.game_resto_crearpartida));
			
			// Offer adding a friend only when the chosen opponent is not already in the friends
			// list.
			if (!AmigosAdapter.isAmigo(this, GlobalBean.getOponente().getId())) {
				letraAnadirAmigo.setVisibility(View.VISIBLE);
				restoAnadirAmigo.setVisibility(View.VISIBLE);
			}
		}
		
		
		//Ayudas
		HelpManager hm = new HelpManager(this);
		hm.show();
	}


	@Override
	public void onClick(View v) {
		// The click sound plays for every registered view before the switch, even one with no
		// matching case.
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		
		switch(v.getId()){
		
		//Buscar rivales
		// Esta activity devuelve el oponente seleccionado
		case R.id.letrabuscarusuarios:
			Intent intent1 = new Intent(this, BuscarOponenteActivity.class);
			// Each search screen is expected to store the chosen opponent in GlobalBean before
			// returning RESULT_OK, since onActivityResult reads it from there.
			startActivityForResult(intent1, requestCode);
			break;
			
		case R.id.letraoponentesrecientes:
			Intent intent2 = new Intent(this, BuscarOponenteRecientesActivity.class);
			startActivityForResult(intent2, requestCode);
			break;
			
		case R.id.letrapartidasabiertas:
			Intent intent3 = new Intent(this, PartidasAbiertasActivity.class);
			startActivityForResult(intent3, requestCode);
			break;
			
		case R.id.usuariosonline:
			Intent intent4 = new Intent(this, BuscarUsuariosOnlineActivity.class);
			startActivityForResult(intent4, requestCode);
			break;
			
		case R.id.game_letra_limpiardatos:
		case R.id.game_resto_limpiardatos:
			limpiarDatos();
			break;
		
		case R.id.game_letra_crearpartida:
		case R.id.game_resto_crearpartida:
			crearPartida();
			break;
		
		case R.id.game_letra_anadiramigo:
		case R.id.game_resto_anadiramigo:
			anadirAmigo();
			break;
		}		
	}
	
	/**
	 * RESULT_OK switches to opponent mode exactly as onCreate does for MODE; resultCode 1 clears
	 * the form; any other code, including RESULT_CANCELED (0) from a back press, also finishes
	 * this activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalBean.d("onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		TextView labelBuscaName = (TextView) findViewById(R.id.game_name);
		EditText txtBuscaName = (EditText) findViewById(R.id.buscar_name_edit);
		TextView labelMin = (TextView) findViewById(R.id.game_min_rating_label);
		TextView labelMax = (TextView) findViewById(R.id.game_max_rating_label);
		Spinner spMin = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner spMax = (Spinner) findViewById(R.id.game_max_rating_spinner);
		
		if (resultCode == RESULT_OK) {
			txtBuscaName.setText(GlobalBean.getOponente().getNombre() + " " + GlobalBean.getOponente().getApellido1());
			
			hayBuscaName = true;
			txtBuscaName.setVisibility(View.VISIBLE);
			labelBuscaName.setVisibility(View.VISIBLE);
			labelMin.setVisibility(View.GONE);
			labelMax.setVisibility(View.GONE);
			spMin.setVisibility(View.GONE);
			spMax.setVisibility(View.GONE);
			restoCreateGame.setText(getString(R.string.game_resto_crearpartida));
			
			if (!AmigosAdapter.isAmigo(this, GlobalBean.getOponente().getId())) {
				TextView letraAnadirAmigo=(TextView) findViewById(R.id.game_letra_anadiramigo);
				TextView restoAnadirAmigo=(TextView) findViewById(R.id.game_resto_anadiramigo);
				letraAnadirAmigo.setVisibility(View.VISIBLE);
				restoAnadirAmigo.setVisibility(View.VISIBLE);
			}
			
		} else
			if (resultCode == 1) {
				//Limpiar
				limpiarDatos();
			
			} else
				finish();

	}	
	
	/**
	 * Returns the form to open-table mode: clears the name, sets hayBuscaName to false, sets the
	 * GlobalBean opponent to null, shows the rating spinners again, hides the add-friend row and
	 * resets min and max to their onCreate defaults.
	 */
	private void limpiarDatos() {
		TextView labelBuscaName = (TextView) findViewById(R.id.game_name);
		EditText txtBuscaName = (EditText) findViewById(R.id.buscar_name_edit);
		TextView labelMin = (TextView) findViewById(R.id.game_min_rating_label);
		TextView labelMax = (TextView) findViewById(R.id.game_max_rating_label);
		Spinner spMin = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner spMax = (Spinner) findViewById(R.id.game_max_rating_spinner);
		TextView letraAnadirAmigo=(TextView) findViewById(R.id.game_letra_anadiramigo);
		TextView restoAnadirAmigo=(TextView) findViewById(R.id.game_resto_anadiramigo);
				
		txtBuscaName.setText("");
		hayBuscaName = false;
		GlobalBean.setOponente(null);
		txtBuscaName.setVisibility(View.GONE);
		labelBuscaName.setVisibility(View.GONE);
		labelMin.setVisibility(View.VISIBLE);
		labelMax.setVisibility(View.VISIBLE);
		spMin.setVisibility(View.VISIBLE);
		spMax.setVisibility(View.VISIBLE);
		
		letraAnadirAmigo.setVisibility(View.GONE);
		restoAnadirAmigo.setVisibility(View.GONE);
				
		// A fresh adapter over the same array is built only so buscaPuntos can find the default
		// max index, matching what onCreate selects.
		spMin.setSelection(1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.puntos, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spMax.setSelection(buscaPuntos(adapter, 500));
				
		restoCreateGame.setText(getString(R.string.game_resto_crearmesa));	
	}
	
	/**
	 * Turns the rule spinner's item id into the code sent to the server: 0 gives "NA", 1 gives
	 * "AV", and any other id gives "AS". ArrayAdapter item ids equal positions, so this follows
	 * the spinner order.
	 */
	private String getCodigoPartida(long codigo){
		String cod;
			
		if (codigo==0)
			cod="NA";
		else
			if (codigo==1)
				cod = "AV";
			else 
				cod = "AS";
		
		return cod;
		
	}

	
	
	
	/**
	 * Checks the form and sends one of two requests. Open table needs both indices above 0, no
	 * opponent, and min below max. Challenge needs only hayBuscaName. Otherwise, min index 2 with
	 * max 0 trips min >= max and shows the minimum toast, while min 0 with max 3 falls through to
	 * the fill-in toast.
	 */
	public void crearPartida(){
		
		Spinner spMin = (Spinner) findViewById(R.id.game_min_rating_spinner);
		Spinner spMax = (Spinner) findViewById(R.id.game_max_rating_spinner);
		Spinner spRegla = (Spinner) findViewById(R.id.game_regla_spinner);
		CheckBox cbGameRated = (CheckBox) findViewById(R.id.game_rated_check);
		CheckBox cbGameBillingCompl = (CheckBox) findViewById(R.id.game_billing_compl);

		
		if (spMin.getSelectedItemId() > 0 && spMax.getSelectedItemId()>0 && !hayBuscaName && spMin.getSelectedItemId() < spMax.getSelectedItemId()){ 
			
			// Fast games (120 seconds or less) are refused while GlobalBean.numPartidasRapidas is
			// above 0; this check is made only for open tables, not for challenges.
			if (tiempoMovimiento <= 120 && GlobalBean.numPartidasRapidas > 0){
				String partidasrapidas = getString(R.string.limite_partidasrapidas);
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(partidasrapidas);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			  	    public void onClick(DialogInterface dialog, int which) {
			  	    }});
				alertDialog.show();
			} else {
			
				creapartida_exito = getString(R.string.creamesa_exito);
			
				enviaCreaPartidaTask task = new enviaCreaPartidaTask();
			
				// Seven arguments with an empty first slot send the open-table request (ACTION 9)
				// in the task; min and max go as the spinners' shown text, not their indices.
				task.execute("", Integer.toString(tiempoMovimiento),
							Boolean.toString(cbGameRated.isChecked()),
							spMin.getSelectedItem().toString(),
							spMax.getSelectedItem().toString(),
							getCodigoPartida(spRegla.getSelectedItemId()),
							Boolean.toString(cbGameBillingCompl.isChecked()));
			
				GlobalBean.d("Opcion 1 " +  spMin.getSelectedItemId()+  " " + spMax.getSelectedItemId() + spMin.getSelectedItem());
			}
		
		} else 
			if (hayBuscaName){
				creapartida_exito = getString(R.string.creapartida_exito);
				
				enviaCreaPartidaTask task = new enviaCreaPartidaTask();
				// Five arguments send the challenge request (ACTION 4): opponent id, seconds,
				// rated flag, rule code and the add-ons flag, in the order doInBackground reads
				// them.
				task.execute(Integer.toString(GlobalBean.getOponente().getId()),
						Integer.toString(tiempoMovimiento),
						Boolean.toString(cbGameRated.isChecked()),
						getCodigoPartida(spRegla.getSelectedItemId()),
						Boolean.toString(cbGameBillingCompl.isChecked())
						);
			
			} else 
				if (spMin.getSelectedItemId() >= spMax.getSelectedItemId()){
					Toast.makeText(this, getString(R.string.creapartida_minimo),
						Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.creapartida_rellena),
						Toast.LENGTH_SHORT).show();
				}
		
	}
	
	/**
	 * Uses the GlobalBean opponent; the add-friend row that calls this is visible only after an
	 * opponent has been set.
	 */
	private void anadirAmigo() {
		AnadirAmigoTask anadir = new AnadirAmigoTask();
		anadir.execute(Integer.toString(GlobalBean.getOponente().getId()));
	}
	
	

	
	/**
	 * Returns the index of the first numeric entry that is at least puntos + plus, skipping "---"
	 * entries. For example, 1200 points plus 500 selects the first entry of 1700 or more. If the
	 * sum is 3000 or more, it returns the last index; if no entry qualifies, it returns 0.
	 */
	private int buscaPuntos(ArrayAdapter<CharSequence> adapter, int plus){
		int puntos=GlobalBean.getUsuario().getPuntos();
		int aux, ret=0;
		
		if ((puntos+plus) >= 3000)
			ret = adapter.getCount()-1;
		else{
		
			for (int i=0; i<adapter.getCount(); i++){
				if (!adapter.getItem(i).toString().equals("---")){
					// Any entry other than "---" must parse as an integer, or Integer.valueOf
					// throws NumberFormatException.
					aux = Integer.valueOf(adapter.getItem(i).toString());
			
					if (aux >= (puntos+plus)){
						ret = i;
						break;
					}
				}
			
			}
		}
		
		return ret;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//Avisamos al service GCM de que he salido de esta actividad
		GCMIntentService.other_activity = null;
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		//Avisamos de que he entrado en esta actividad (la activity actual)
		GCMIntentService.other_activity = this;
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		//Ayudas
		HelpManager hm = new HelpManager(this);
		// Help is shown again whenever the activity comes back from being stopped, not only when
		// it is first created.
		hm.show();
		
	}
	
	
	
	/**
	 * Posts ADDAMIGO with the user's id and the friend's id; a ConnectionException leaves the
	 * result null, which onPostExecute treats as a failure.
	 */
	private class AnadirAmigoTask extends AsyncTask<String, String, String>{
		
		ProgressDialog pg;
		
		// Se ejecuta antes de doInBackground pero tambien en el thread principal
		// en el que se ejecutan todos los metodos menos doInBackground
		@Override
		protected void onPreExecute() {
			pg = new ProgressDialog(CrearPartidaActivity.this);
			pg.setMessage("Cargando...");
			pg.show();
		}
		
		@Override
		protected String doInBackground(String... param) {
			ConnectionManager cm=new ConnectionManager(CrearPartidaActivity.this);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String ret=null;
			
			params.add(new BasicNameValuePair("ACTION", "ADDAMIGO"));
			params.add(new BasicNameValuePair("id", "" + GlobalBean.getUsuario().getId()));
			params.add(new BasicNameValuePair("idAmigo", param[0]));
			
			
			try {
				ret = cm.postData(GlobalBean.getUriAmigosServlet(), params);
			} catch (ConnectionException e) {
			}
				
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(String ret){
			
			// Any reply starting with "OK" counts as success: the add-friend row is hidden and the
			// friends list is reloaded through VerAmigosTask.
			if (ret != null && ret.startsWith("OK")){
				if (GlobalBean.isDebug())
					Toast.makeText(CrearPartidaActivity.this, "OK", Toast.LENGTH_LONG).show();
								
				TextView letraAnadirAmigo=(TextView) findViewById(R.id.game_letra_anadiramigo);
				TextView restoAnadirAmigo=(TextView) findViewById(R.id.game_resto_anadiramigo);
				
				letraAnadirAmigo.setVisibility(View.GONE);
				restoAnadirAmigo.setVisibility(View.GONE);
				
				if(GlobalBean.getUsuario() != null) {
					VerAmigosTask va = new VerAmigosTask(GlobalBean.activity);
					va.execute(GlobalBean.getUsuario().getId() + "");
				}
				
			}else
				if (GlobalBean.isDebug())
					Toast.makeText(CrearPartidaActivity.this, "ERROR " + ret, Toast.LENGTH_LONG).show();
				else {
					// Outside debug mode, failures are reported in the background through
					// ErrorHilo, with the server reply and the current stack trace.
					ErrorHilo errMgr = new ErrorHilo(
								new ErrorBean("0", "ESTADISTICASACTIVITY","ADDAMIGO", 
										"RETORNO: " + ret, Arrays.toString(Thread.currentThread().getStackTrace()) ));
						
						errMgr.start();
				}
			
			// The dialog is dismissed after both success and failure.
			if (pg != null)
				pg.dismiss();
		
		}
		
	}
	
	
	/**
	 * Sends the create request; doInBackground chooses the request type from the argument count
	 * that crearPartida passes (5 or 7).
	 */
	private class enviaCreaPartidaTask extends AsyncTask<String, Integer, String>{
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground on the main thread; it picks which price to charge.
		 */
		boolean esConComplementos = false;
		
		@Override
		protected void onPreExecute() {
			pg.show();
		}

		@Override
		protected String doInBackground(String... datos) {
			ConnectionManager cm=new ConnectionManager(CrearPartidaActivity.this);
			String ret=null;
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String complementos;
			
			// Five or fewer arguments is the challenge form, where datos[3] is the rule code sent
			// as ASISTIR; seven is the open-table form, where datos[0] is unused and datos[5] is
			// the rule code.
			if (datos.length <= 5){
				//CreaPartida
				complementos = datos[4];
				
				params.add(new BasicNameValuePair("ACTION", "4"));
				params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
				params.add(new BasicNameValuePair("OPO", datos[0]));
				params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
				params.add(new BasicNameValuePair("PUNTUA", datos[2]));
				params.add(new BasicNameValuePair("ASISTIR", datos[3]));
				params.add(new BasicNameValuePair("BILLING_COMP", complementos));
				
			} else {
				//CreaPartidaAbierta
				complementos = datos[6];
				
				params.add(new BasicNameValuePair("ACTION", "9"));
				params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
				params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
				params.add(new BasicNameValuePair("PUNTUA", datos[2]));
				params.add(new BasicNameValuePair("MIN", datos[3]));
				params.add(new BasicNameValuePair("MAX", datos[4]));
				params.add(new BasicNameValuePair("ASISTIR", datos[5]));
				params.add(new BasicNameValuePair("BILLING_COMP", complementos));
				
				
			}
			
			// Boolean.toString in crearPartida yields exactly "true" or "false", so an exact match
			// is enough.
			if ("true".equals(complementos))
				esConComplementos = true;
			else
				esConComplementos = false;
			
			// Both request forms carry the user's token and email for the server.
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			
			if (AdManager.isShowingAds()){
				params.add(new BasicNameValuePair("showAds", "YES"));
			} else {
				params.add(new BasicNameValuePair("showAds", "NO"));
			}

			// Logs datos[0], which is the opponent id for challenges and empty for open tables.
			GlobalBean.d("Solicitud de creacion de partida: " + datos[0]);
			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
				
			} catch (ConnectionException e) {
				pg.dismiss();
			}
			
			return ret;
		}
		
		/**
		 * Handles only a non-null reply; when resultados is null, this method does nothing.
		 */
		protected void onPostExecute(String resultados){
			if (resultados != null){
			
				// The pipe is escaped because split takes a regex, where a bare | means
				// alternation; "KO|NOT_SALDO" gives ["KO", "NOT_SALDO"].
				String[] ret = resultados.split("\\|");
				
				GlobalBean.d("El servidro devuelve:" + ret[0]);
				
				pg.dismiss();
			
				if (ret[0].trim().equals("OK")){
					
					
					//Decrementamos el saldo que corresponda
					if (esConComplementos && GlobalBean.getUsuario().getBilling().isBilling()){
						if (GlobalBean.getPreciopartidacon() > 0)
							GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidacon());
						
						creapartida_exito += "\n\n" + getString(R.string.bil_coste) + " " + GlobalBean.getPreciopartidacon() + " " + getString(R.string.bil_coin) + "s";
						
					}else
						if (GlobalBean.getUsuario().getBilling().isBilling()){
							if (GlobalBean.getPreciopartidasin() > 0)
								GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidasin());
							
							creapartida_exito += "\n\n" + getString(R.string.bil_coste) + " " + GlobalBean.getPreciopartidasin() + " " + getString(R.string.bil_coin);
						}
					
					
					AlertDialog alertDialog;
							
					alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
					alertDialog.setMessage(creapartida_exito);
					// Accepting the success dialog closes this screen.
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	//Salir
					    	CrearPartidaActivity.this.finish();
					    }});
					
					alertDialog.show();
					
					
				
				} else
					if (ret[0].trim().equals("MAX_PAR_X_USU")){
						
						AlertDialog alertDialog;
						alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
						alertDialog.setTitle(getString(R.string.app_name));
						alertDialog.setMessage(getString(R.string.creapartida_limite));
						alertDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CrearPartidaActivity.this.finish();
								CrearPartidaActivity.this.finish();
								
								Intent intent = new Intent(CrearPartidaActivity.this, TiendaActivity.class);
								startActivity(intent);
								
								
							}
						});
						
						alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CrearPartidaActivity.this.finish();
							}
						});
						
						alertDialog.setIcon(R.drawable.ic_launcher);
						
						alertDialog.show();
						
					} else 
						if (ret[0].trim().equals("MAX_PAR_RENDIDAS")){
							
							AlertDialog alertDialog;
							alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
							alertDialog.setTitle(getString(R.string.app_name));
							alertDialog.setMessage(getString(R.string.creapartida_limite_rendidas));
							alertDialog.setButton2(getString(R.string.user_accept_label), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {	}
							});
							
							alertDialog.setIcon(R.drawable.ic_launcher);
							
							alertDialog.show();
							
						} else
							if (ret[0].trim().equals("KO") && ret.length > 1 && ret[1].trim().equals("NOT_SALDO")){
								AlertDialog alertDialog;
								
								alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
								alertDialog.setTitle(getString(R.string.app_name));
								alertDialog.setMessage(getString(R.string.bil_not_coin));
								alertDialog.setButton2(getString(R.string.tienda), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										CrearPartidaActivity.this.finish();
										CrearPartidaActivity.this.finish();
										
										Intent intent = new Intent(CrearPartidaActivity.this, TiendaActivity.class);
										startActivity(intent);
									}
								});
								
								alertDialog.setIcon(R.drawable.shop);
								alertDialog.show();

							} else	
								if (GlobalBean.isDebug())
									Toast.makeText(CrearPartidaActivity.this, "ERROR " + Arrays.toString(ret), Toast.LENGTH_LONG).show();
								else {
									ErrorHilo errMgr = new ErrorHilo(
											new ErrorBean("0", "CREARPARTIDAACTIVITY","CREARPARTIDA", 
													"RETORNO: " + Arrays.toString(ret), Arrays.toString(Thread.currentThread().getStackTrace()) ));
								
									errMgr.start();
								}
			}
			
		}
		
	}
	
	
}
