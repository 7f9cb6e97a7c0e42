/*
 * Turns a list of offline games, each a map of string fields such as "ID_PARTIDA", "PAIS",
 * "IDFACEBOOK", "PUNTUA" and "ASISTIR", into list rows, and handles taps on those rows. A row
 * whose ID_PARTIDA is "EMPTY" is drawn as a placeholder; any other row has its ID_PARTIDA parsed
 * as a difficulty number, which sets the points shown and the label in the title. onItemClick
 * makes the same test on the same list. For the placeholder it closes the host activity with
 * result code 1. For a game it opens TableroOfflineActivity with that difficulty, mode 1 and the
 * ASISTIR value.
 */
package org.drademex.briscados2.tablerooffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.login.PartidasAbiertasActivity;
import org.drademex.briscados2.util.FacebookUtil;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.listview.ImageLoader;
import org.drademex.briscados2.util.manager.FlagManager;

public class PartidasOfflineAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Activity activity;
	/**
	 * The caller's list itself, not a copy, so positions given by the list view index it directly
	 * in getView and onItemClick.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Inflater of the activity that built this adapter.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Built once from the application context and used to load opponent pictures from a URL into
	 * row images.
	 */
	public ImageLoader imageLoader;	
	/**
	 * Supplies the Resources used for every string and flag lookup in the rows.
	 */
	public Dimension dim;
	
    public PartidasOfflineAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension dim) {
        activity = a;
        data=d;
        // Fetched once here and reused each time getView needs a new row.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        this.dim = dim;
    }

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, as onItemClick looks rows up by position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous row's texts, visibility and picture, so both
        // branches below must set every field again.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_movimientospendientes_row, null);

        TextView nombre_jugador = (TextView)vi.findViewById(R.id.title); // nombre de jugador
        TextView informacion = (TextView)vi.findViewById(R.id.artist); // movimiento a realizar
        TextView jugada = (TextView)vi.findViewById(R.id.movimientosrestantes); // Movimientos restantes
        TextView puntos = (TextView)vi.findViewById(R.id.puntos); // Puntos
        TextView restante = (TextView)vi.findViewById(R.id.restante); // Nums restantes
        TextView tiempomovimiento = (TextView)vi.findViewById(R.id.tiempomovimiento); // tiempoMovimiento
        ImageView imagen=(ImageView)vi.findViewById(R.id.list_image); // thumb image
        ImageView bandera=(ImageView)vi.findViewById(R.id.imagenflag); // flag image  
        
        // Hidden by default and shown again only in the game branch, so a recycled game row cannot
        // leave it visible on a placeholder.
        tiempomovimiento.setVisibility(View.INVISIBLE);
        HashMap<String, String> partida = new HashMap<String, String>();
        partida = data.get(position);                

        // trim() lets "EMPTY" with spaces count as a placeholder; any other value must parse as an
        // integer in the else branch, which shows "+/- " with 10 * (id + 1) points, e.g. id 0
        // gives 10 and id 2 gives 30.
        if (partida.get("ID_PARTIDA").trim().equals("EMPTY")) {
        	// si estamos en el caso de no haber partida
        	nombre_jugador.setText(dim.getRes().getString(R.string.paa_nohay));
        	informacion.setText(dim.getRes().getString(R.string.paa_presshere));
        	restante.setText("");   
            jugada.setText("");
 			puntos.setText("");
 			// The flag is hidden here and shown again in the other branch; the picture goes back
 			// to the bundled drawable.
 			bandera.setVisibility(View.INVISIBLE);
 			imagen.setImageResource(R.drawable.oponente);
        } else {
        	// si estamos en el caso de haber una partida
        	Integer idPartida = Integer.valueOf(partida.get("ID_PARTIDA"));

	        // Ponemos los puntos en juego segun la dificultad
	        puntos.setText(dim.getRes().getString(R.string.text_points)
	        			   + " " + "+/- "
	        			   + (10 * (idPartida + 1)));
	        
	        // Ponemos la bandera
	        bandera.setVisibility(View.VISIBLE);
	        // FlagManager maps the PAIS code to a drawable id, which is decoded to a bitmap here.
	        bandera.setImageBitmap(BitmapFactory.decodeResource(dim.getRes(), FlagManager.getFlag(partida.get("PAIS"))));
	        		    
	        // Ponemos la imagen del oponente (si hay)	        
	        String idFa = partida.get("IDFACEBOOK");
	        // A missing or "0" Facebook id means no remote picture; the bundled image also
	        // replaces any remote picture a recycled row still shows.
	        if(idFa != null && !"0".equals(idFa))  {
	        	// Builds the profile picture URL in the "square" size.
	        	String urlImagen = FacebookUtil.getUrlById(idFa, "square");
	        	imageLoader.DisplayImage(urlImagen, imagen);
	        } else {
	        	imagen.setImageResource(R.drawable.oponente);
	        }
        
        	// Debug log of the TIME, NOMBRE and APELLIDO1 fields of this game.
        	GlobalBean.d("Error en: " + partida.get("TIME") + " " + partida.get("NOMBRE") + partida.get("APELLIDO1"));
        	// Only the exact string "true" in PUNTUA gives "(P)"; any other value gives "(NP)".
        	String puntua = " (P)";
        	if (!(partida.get("PUNTUA")).equals("true")) {
        		puntua = " (NP)";
        	}         		
        	// ASISTIR is shown as it is, in parentheses, at the end of the move-time text.
        	String asistir = " ("+partida.get("ASISTIR")+")";
            
        	// Replaced by the new-game title plus ": " when that lookup works; the switch then
        	// appends the difficulty label.
        	String puntos_oponente = "0";
        	try {
        		puntos_oponente = GlobalBean.getDim().getRes().getString(R.string.new_game_title) + ": ";    
	        } catch (Exception ex) {
	            GlobalBean.d("Error obteniendo puntos del oponente, " + ex.getMessage());
	        }
	        // Ids 0, 1 and 2 append the easy, medium or hard label; other ids keep only the title.
	        // If a label lookup throws, the whole text becomes the points for that level ("10",
	        // "20", "30"), the same numbers as 10 * (id + 1).
	        switch (idPartida.intValue()) {
	        case 0:
	            try {
	            	puntos_oponente += (GlobalBean.getDim().getRes().getString(R.string.easy_label));     	
	            } catch (Exception ex) {
	                GlobalBean.d("Error obteniendo puntos del oponente, " + ex.getMessage());
	                puntos_oponente = "10";
	            }  
	        	break;
	        case 1:
	            try {
	            	puntos_oponente += (GlobalBean.getDim().getRes().getString(R.string.medium_label));     	
	            } catch (Exception ex) {
	                GlobalBean.d("Error obteniendo puntos del oponente, " + ex.getMessage());
	                puntos_oponente = "20";
	            }  
	        	break;
	        case 2:
	            try {
	            	puntos_oponente += (GlobalBean.getDim().getRes().getString(R.string.hard_label));     	
	            } catch (Exception ex) {
	                GlobalBean.d("Error obteniendo puntos del oponente, " + ex.getMessage());
	                puntos_oponente = "30";
	            }  
	        	break;
	        default: 
	    	}

	        // The top text view shows the game title and difficulty, not a player name.
	        nombre_jugador.setText(puntos_oponente);

            // Same tap hint as the placeholder row, since both are opened by a tap.
            informacion.setText(dim.getRes().getString(R.string.paa_presshere));

            jugada.setText("");

            restante.setText("");  

            // tiempo movimiento
            tiempomovimiento.setVisibility(View.VISIBLE);
            
			// The time of the move is always "N/A" here, so the line reads e.g. "TM: N/A (P)
			// (true)".
			tiempomovimiento.setTextColor(Color.RED);                
			tiempomovimiento.setText("TM: " + "N/A" + puntua + asistir);
        }
            
        return vi;
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the map stored in data at this position.
		HashMap<String, String> item = (HashMap<String, String>)getItem(position);
		
		// Same test as getView; the placeholder sends result 1 back to whoever started the host
		// activity, then closes it.
		if (item.get("ID_PARTIDA").trim().equals("EMPTY")) {
			// si estamos en el caso de no haber partida
            Intent intent = new Intent();

            ((PartidasAbiertasActivity)activity).setResult(1, intent);         
            ((PartidasAbiertasActivity)activity).finish();			
		} else {
			// si estamos en el caso de haber una partida			
	        Integer diff = Integer.valueOf(item.get("ID_PARTIDA"));
	        // The difficulty goes as an Integer extra; mode 1 is below 5, so inicializaPartida in
	        // TableroOfflineActivity sets a single round.
	        Intent intent = new Intent( ((PartidasOfflineActivity) activity), TableroOfflineActivity.class);
	        // Pasamos la dificultad y el modo 1
	        intent.putExtra(TableroOfflineActivity.KEY_DIFFICULTY, diff);
	        // ASISTIR is passed as the raw String from the map.
	        intent.putExtra(TableroOfflineActivity.KEY_MODE, 1);
	        // Pasamos a ver si asiste o no
	        intent.putExtra(TableroOfflineActivity.KEY_ASISTIR, item.get("ASISTIR"));

	        ((PartidasOfflineActivity)activity).startActivity(intent);	        			
		}		
	}
}
