/*
 * Binds a list of pending card games, each a map of string fields, to rows of a list, and handles
 * taps on those rows. getView picks one of three row kinds from ID_PARTIDA: the "EMPTY" and
 * "EMPTY2" placeholders, which lead to a random match or to creating a game, and player rows,
 * whose texts depend on the ESTADO state code and on IS_TURNO. onItemClick either calls the host
 * activity directly or opens a popup menu, and the menu actions run background tasks that post to
 * the game servlet, then refresh the list or open the board. The host activity must be a
 * BriscadosActivity, since every navigation casts to it. The esConComplementos field carries the
 * clicked game's complements flag from onItemClick to the result handler of enviaRespuestaTask.
 */
package org.drademex.briscados2.util.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drademex.briscados2.BriscadosActivity;
import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.R;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.FacebookUtil;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ImageUtil;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.CategoriaManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.FlagManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as both the adapter and the item click listener of the list, so row data and click
 * routing read the same list.
 */
public class MovimientosPendientesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Activity activity;
    /**
     * The caller's list itself, not a copy, so changes the caller makes to it are what getCount
     * and getView read. Each map must carry ID_PARTIDA, because getItemViewType, getView and
     * onItemClick all trim it without a null check.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    /**
     * Loads remote profile pictures into row images, for both the profile server and Facebook
     * addresses.
     */
    public ImageLoader imageLoader; 
	private Resources res;
	/**
	 * Supplies the Resources used to decode country flags in player rows.
	 */
	public Dimension dim;
	/**
	 * Written by getView for each player row it binds and by onItemClick for the tapped row.
	 * enviaRespuestaTask reads it to pick the game price and to pass the complements flag when it
	 * opens the board.
	 */
	boolean esConComplementos=false;


    /**
     * Fetches the inflater and resources once so that getView does not look them up for every row.
     * The image loader gets the application context rather than the activity.
     */
    public MovimientosPendientesAdapter(Activity a, ArrayList<HashMap<String, String>> d, Dimension idim) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        dim = idim;
        res = this.activity.getResources();
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    // Las filas hueco (EMPTY, EMPTY2) no se reciclan para filas de jugador, ni al reves
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Any trimmed id starting with "EMPTY" is type 1. For example " EMPTY2 " gives 1 and "1234"
     * gives 0, so both placeholder kinds share recycled views.
     */
    public int getItemViewType(int position) {
        return data.get(position).get("ID_PARTIDA").trim().startsWith("EMPTY") ? 1 : 0;
    }
    
    /**
     * Reuses the recycled view when the list passes one. Every branch below resets the fields it
     * uses, because a recycled row still holds the previous row's texts and visibility.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_movimientospendientes_row, null);

        TextView nombre_jugador = (TextView)vi.findViewById(R.id.title); // nombre del jugador
        TextView informacion = (TextView)vi.findViewById(R.id.artist); // información
        TextView jugada = (TextView)vi.findViewById(R.id.movimientosrestantes); // jugada
        TextView puntos = (TextView)vi.findViewById(R.id.puntos); // puntuación
        TextView restante = (TextView)vi.findViewById(R.id.restante); // tiempo restante
        TextView tiempomovimiento = (TextView)vi.findViewById(R.id.tiempomovimiento); // tiempo por movimiento
        ImageView imagen=(ImageView)vi.findViewById(R.id.list_image); // thumb image
        ImageView bandera=(ImageView)vi.findViewById(R.id.imagenflag); // bandera
        ImageView imgCat=(ImageView)vi.findViewById(R.id.icono_categoria); // icono categoria
        TextView cat = (TextView)vi.findViewById(R.id.buscar_categoria); //nombre categoria
        ImageView imCompl=(ImageView)vi.findViewById(R.id.bil_partida_complemento); // complementos partida
        
        // Hidden first so a recycled row does not keep a stale move-time line. Each handled ESTADO
        // case makes it visible again.
        tiempomovimiento.setVisibility(View.INVISIBLE);

        HashMap<String, String> jugador = new HashMap<String, String>();
        jugador = data.get(position);
        
    	// The complements icon needs both the row's "true" flag and billing enabled for the
    	// current user. The "true".equals form also copes with a missing BILLING_COMP, and the
    	// placeholder branches hide the icon again.
    	if ("true".equals(jugador.get("BILLING_COMP"))
    			&& GlobalBean.getUsuario().getBilling().isBilling()) {
    		imCompl.setVisibility(View.VISIBLE);
    	} else {
    		imCompl.setVisibility(View.INVISIBLE);
    	}

        // Random-opponent placeholder: a fixed bold label and the bundled image, with every player
        // field blanked.
        if (jugador.get("ID_PARTIDA").trim().equals("EMPTY")) {
        	imCompl.setVisibility(View.INVISIBLE);
        	
	        // Añadimos datos
	        nombre_jugador.setText("");
	        informacion.setText(res.getString(R.string.oponente_aleatorio));
	        // The densest screens get the smaller dimension resource for the label, and every
	        // other density gets texto10.
	        if (GlobalBean.getDim().getDensidad() == Dimension.XXHDPI) {
	        	informacion.setTextSize(res.getDimension(R.dimen.texto6));
	        } else {
	        	informacion.setTextSize(res.getDimension(R.dimen.texto10));
	        }
	        informacion.setTypeface(Typeface.DEFAULT_BOLD);
        	// Decoded from resources on each bind, then given rounded corners with radius 8 before
        	// it is shown.
        	Bitmap bitmap = BitmapFactory.decodeResource(res,R.drawable.aleatorio);
        	Bitmap bmapOval = ImageUtil.getRoundedCornerBitmap(bitmap, 8, true);
			imagen.setImageBitmap(bmapOval);
	        restante.setText("");
	        jugada.setText("");
	        puntos.setText("");
	        bandera.setVisibility(View.INVISIBLE);
	        imgCat.setVisibility(View.INVISIBLE);
	        // Placeholder rows have their own view type, so this padding never reaches a player row.
	        RelativeLayout listaitem = (RelativeLayout)vi.findViewById(R.id.listaitem);
	        listaitem.setPadding(0, 0, 0, 0);
        } else if (jugador.get("ID_PARTIDA").trim().equals("EMPTY2")) {
        	imCompl.setVisibility(View.INVISIBLE);
        	
	        // Añadimos datos
	        nombre_jugador.setText("");
	        informacion.setText(res.getString(R.string.partidas_abiertas));
	        if (GlobalBean.getDim().getDensidad() == Dimension.XXHDPI) {
	        	informacion.setTextSize(res.getDimension(R.dimen.texto6));
	        } else {
	        	informacion.setTextSize(res.getDimension(R.dimen.texto10));
	        }
	        informacion.setTypeface(Typeface.DEFAULT_BOLD);
        	Bitmap bitmap = BitmapFactory.decodeResource(res,R.drawable.com_facebook_profile_default_icon);
        	Bitmap bmapOval = ImageUtil.getRoundedCornerBitmap(bitmap, 8, true);
			imagen.setImageBitmap(bmapOval);
	        restante.setText("");
	        jugada.setText("");
	        puntos.setText("");
	        bandera.setVisibility(View.INVISIBLE);
	        imgCat.setVisibility(View.INVISIBLE);
	        RelativeLayout listaitem = (RelativeLayout)vi.findViewById(R.id.listaitem);
	        listaitem.setPadding(0, 0, 0, 0);
        } else {
        	// Both times arrive colon-separated and are split into parts before formatting. For
        	// example "01:20:05" becomes ["01","20","05"].
        	String tiempoLastUpdate = GlobalBean.formateaHora(jugador.get("LAST_UPDATE").split("\\:"));
        	String tiempoRestante = GlobalBean.formateaHora(jugador.get("TIME").split("\\:"));
        	
        	// Unlike the check above, this calls equals on the value itself, so a player row must
        	// carry BILLING_COMP.
        	if (jugador.get("BILLING_COMP").equals("true")) {
        		esConComplementos = true;
        	} else {
        		esConComplementos = false;
        	}
        	
	        // PUNTOS must be a decimal integer, or valueOf throws NumberFormatException. The same
	        // number picks both the category icon and the category name.
	        int ipuntos = Integer.valueOf(jugador.get("PUNTOS"));
	        imgCat.setImageResource(CategoriaManager.getCodigoCategoria(ipuntos));
	        cat.setText(activity.getString(CategoriaManager.getNombreCategoria(ipuntos)));
	        restante.setText(res.getString(R.string.la_quedan)+" "+tiempoRestante);
	        // Añadimos datos
	        nombre_jugador.setText(StringUtil.recorta(jugador.get("NOMBRE")+" "+jugador.get("APELLIDO1")+" "+jugador.get("APELLIDO2")));
	        puntos.setText(res.getString(R.string.text_points)+" "+jugador.get("PUNTOS"));
	        // bandera
	        String strPais = jugador.get("PAIS");
	        // Only an empty, non-null country string hides the flag. Any other value goes to
	        // FlagManager.getFlag for a drawable id.
	        if (strPais!=null && "".equals(strPais)) {
	        	bandera.setVisibility(View.GONE);
	        } else {
	        	bandera.setImageBitmap(BitmapFactory.decodeResource(dim.getRes(), FlagManager.getFlag(strPais)));
	        }
	        // Imagen
	        // Sincronizamos la imagen
	        String id_perfil = jugador.get("ID_PERFIL");
	        String id_facebook = jugador.get("IDFACEBOOK");
	        // The value "0" means no id. A profile-server picture at "<base>/p/<id>" wins over a
	        // Facebook square picture, and with neither the bundled no-user image is shown.
	        if (!"0".equals(id_perfil)) {
	        	String idIm =	GlobalBean.getUrlImagenesPerfil() +"/p/" + id_perfil;
	        	imageLoader.DisplayImage(idIm, imagen);
	        } else if (!"0".equals(id_facebook)) {
	        	imageLoader.DisplayImage(FacebookUtil.getUrlById(id_facebook, "square"), imagen);
	        } else {
	        	imagen.setImageResource(R.drawable.no_user_image);
	        }
			// Suffix for the move-time line: "(P)" when PUNTUA is "true", and "(NP)" for any other
			// value.
			String puntua = " (P)";
			if(!jugador.get("PUNTUA").equals("true")){
				puntua = " (NP)";
			}
			String asistir = "";
	        // ESTADO must be numeric. Codes 1, 2, 5, 3, 0, 8 and 7 are handled, and any other code
	        // leaves informacion and jugada as the recycled view had them and the move-time line
	        // hidden.
	        switch (Integer.valueOf(jugador.get("ESTADO")))
	        {
	        case 1: // esperando oponente
	        	// IS_TURNO must be present in every handled state, since equals is called on it
	        	// directly.
	        	if (jugador.get("IS_TURNO").equals("true")) {
	        		informacion.setText(res.getString(R.string.la_esperandosu));
	        		jugada.setText(res.getString(R.string.la_esperandoque));
	        	} else {
	        		informacion.setText(res.getString(R.string.la_esperandotu));
	        		jugada.setText(res.getString(R.string.la_presshere));
	        	}
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				// Shows the per-move time limit formatted from TIEMPOMOVIMIENTO, followed by the
				// scoring suffix.
				tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(jugador.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua+asistir);
	        	break;
	        case 2: // partida activa
	        	if (jugador.get("IS_TURNO").equals("true")) {
	        		// JUGADA "1" gets the first-move texts. Any later move shows the time since
	        		// LAST_UPDATE and the move number, so JUGADA "4" reads la_jugada followed by "
	        		// 4".
	        		if (jugador.get("JUGADA").equals("1")) {
	        			informacion.setText(res.getString(R.string.la_eljuego));
		        		jugada.setText(res.getString(R.string.la_hazla));

	        		} else {
		        		informacion.setText(res.getString(R.string.la_jugox)+" "+res.getString(R.string.la_puntos_hace)+" "+tiempoLastUpdate+" "+res.getString(R.string.la_hace));
		        		jugada.setText(res.getString(R.string.la_jugada)+" "+jugador.get("JUGADA"));
	        		}
	        	} else {
	        		if (jugador.get("JUGADA").equals("1")) {
	        			informacion.setText(res.getString(R.string.la_eljuego));
	        			jugada.setText(res.getString(R.string.la_esperandoque));
	        		} else {
		        		informacion.setText(res.getString(R.string.la_jugastex)+" "+res.getString(R.string.la_puntos_hace)+" "+tiempoLastUpdate+" "+res.getString(R.string.la_hace));
		        		jugada.setText(res.getString(R.string.la_jugada)+" "+jugador.get("JUGADA"));
	        		}
	        	}
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				tiempomovimiento.setText(puntua+asistir);
	        	break;
	        case 5: // abandonada
	        	if (jugador.get("IS_TURNO").equals("true")) {
		        	informacion.setText(res.getString(R.string.la_finalizada));
		        	jugada.setText(res.getString(R.string.la_tehasrendido));
		        	restante.setText("");
	        	} else {
		        	informacion.setText(res.getString(R.string.la_finalizada));
		        	jugada.setText(res.getString(R.string.la_tuoponenteseharendido));
		        	restante.setText("");
	        	}
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				tiempomovimiento.setText(puntua+asistir);
				// Finished states show the rating with the points gained in parentheses. For
				// example PUNTOS "1200" and PUNTOS_OBT "15" give the points label, then "1200
				// (15)".
				puntos.setText(res.getString(R.string.text_points)+" "+jugador.get("PUNTOS")+" ("+jugador.get("PUNTOS_OBT")+")");
				break;
	        case 3: // tiempo expirado
	        	if (jugador.get("IS_TURNO").equals("true")) {
	        		informacion.setText(res.getString(R.string.la_tehaexpirado));
	        		jugada.setText(res.getString(R.string.la_losentimos));
	        		restante.setText(res.getString(R.string.la_expired));
	        	} else {
            		informacion.setText(res.getString(R.string.la_lehaexpirado));
            		jugada.setText(res.getString(R.string.la_enhorabuena));
            		restante.setText(res.getString(R.string.la_expired));
	        	}
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(jugador.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua+asistir);
            	puntos.setText(res.getString(R.string.text_points)+" "+jugador.get("PUNTOS")+" ("+jugador.get("PUNTOS_OBT")+")");
	        	break;
	        case 0: // finalizada
	        	GlobalBean.d(res.getString(R.string.text_points)+" "+jugador.get("PUNTOS_USU")+" "+jugador.get("PUNTOS_OPO"));
	        	// Compares the two scores numerically. For example 70 against 50 gives
	        	// la_enhorabuena, 50 against 70 gives la_losentimos, and 60 against 60 gives
	        	// la_empate.
	        	if (Integer.valueOf(jugador.get("PUNTOS_USU"))>Integer.valueOf(jugador.get("PUNTOS_OPO"))) {
            		informacion.setText(res.getString(R.string.la_finalizada));
            		jugada.setText(res.getString(R.string.la_enhorabuena));
            		restante.setText("");
	        	} else if (Integer.valueOf(jugador.get("PUNTOS_USU"))<Integer.valueOf(jugador.get("PUNTOS_OPO"))) {
            		informacion.setText(res.getString(R.string.la_finalizada));
            		jugada.setText(res.getString(R.string.la_losentimos));
            		restante.setText("");
	        	} else {
            		informacion.setText(res.getString(R.string.la_finalizada));
            		jugada.setText(res.getString(R.string.la_empate));
            		restante.setText("");
	        	}
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				tiempomovimiento.setText(puntua+asistir);
				puntos.setText(res.getString(R.string.text_points)+" "+jugador.get("PUNTOS")+" ("+jugador.get("PUNTOS_OBT")+")");

	        	break;
	        case 8: // suspendida
	        	if (jugador.get("IS_TURNO").equals("true")) {
	        		informacion.setText(res.getString(R.string.la_sehasuspendido));
	        		jugada.setText(res.getString(R.string.la_nohasrealizado));
	        		restante.setText(res.getString(R.string.la_suspendida));
	        	} else {
	        		informacion.setText(res.getString(R.string.la_sehasuspendido));
	        		jugada.setText(res.getString(R.string.la_tuoponentenoha));
	        		restante.setText(res.getString(R.string.la_suspendida));
	        	}
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(jugador.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua+asistir);
	        	break;

	        // An open proposal replaces the name with a fixed label. The points text set first is
	        // overwritten just below by the MIN-MAX range, so MIN "1000" and MAX "1500" show
	        // "1000-1500".
	        case 7: // propuesta de partida
	        	nombre_jugador.setText(res.getString(R.string.la_partidaabierta));
	        	puntos.setText(res.getString(R.string.text_points)+" "+jugador.get("PUNTOS"));
	        	String idFa = jugador.get("IDFACEBOOK");
		        // Loads the Facebook picture again only for a non-null id other than "0".
		        // Otherwise the picture chosen above stays.
		        if(idFa!=null && !"0".equals(idFa)) {
		        	imageLoader.DisplayImage(FacebookUtil.getUrlById(idFa, "square"), imagen);
		        }
        		informacion.setText(res.getString(R.string.la_esperandojugador));
        		puntos.setText(res.getString(R.string.text_points)+" "+jugador.get("MIN")+"-"+jugador.get("MAX"));
        		jugada.setText("");
    	        bandera.setVisibility(View.INVISIBLE);
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(jugador.get("TIEMPOMOVIMIENTO").split("\\:"))+puntua+asistir);
			break;
	        default:;
	        }
	
	        // Mensajes no leidos
	        int noread= Integer.valueOf(jugador.get("NOREADMSJ"));
	        // A recycled row shows its points again and hides its badge, kept in the row's tag
	        puntos.setVisibility(View.VISIBLE);
	        RelativeLayout listaitem = (RelativeLayout)vi.findViewById(R.id.listaitem);
	        // The badge lives in the row container's tag, so it survives recycling and is not
	        // attached a second time.
	        BadgeView badge = (BadgeView) listaitem.getTag();
	        if (badge != null)
	        	badge.hide();
	        if(noread>0){
	        	// The badge takes the place of the points text
	        	puntos.setVisibility(View.INVISIBLE);
		        // One badge per row, attached the first time
		        if (badge == null) {
		        	badge = new BadgeView(activity, listaitem);
		        	listaitem.setTag(badge);
		        }
		        // The count shows with a plus sign, so 3 unread messages read "+3".
		        badge.setText("+"+noread);
		        badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		        badge.setBadgeMargin(4,4);
		
				// The badge slides in from 70 pixels to the left over one second and bounces at
				// the end.
				TranslateAnimation anim = new TranslateAnimation(-70, 0, 0, 0);
		        anim.setInterpolator(new BounceInterpolator());
		        anim.setDuration(1000);
		
				badge.toggle(anim, null);
	        }
        }
        return vi;
    }

    /*
     * Click en la lista
     */
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Placeholder rows go straight to the activity. Any other row first publishes its player
		// as the global opponent, then picks a menu or the board from ESTADO and IS_TURNO.
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		if (item.get("ID_PARTIDA").trim().equals("EMPTY")) {
			((BriscadosActivity)activity).creaPartidaAleatoria();
		} else if (item.get("ID_PARTIDA").trim().equals("EMPTY2")) {
			((BriscadosActivity)activity).openCrearPartida();
		} else {
			// Builds the opponent from the row's name, country, points, Facebook id and profile
			// id, with id 0. PUNTOS must parse as an integer here too.
			UsuarioBean oponente = new UsuarioBean(0, item.get("NOMBRE"), item.get("APELLIDO1"),
					item.get("APELLIDO2"), null, "",
					item.get("PAIS"), "", "",
					"", "",	"", "ANGRYSTICKS", null,
					Integer.valueOf(item.get("PUNTOS")), 0, item.get("IDFACEBOOK"),
					"", item.get("ID_PERFIL"));
	
			// Stored globally before any menu or board opens, so the next screen can read who the
			// opponent is.
			GlobalBean.setOponente(oponente);
			
			// Lo activamos o desactivamos
			esConComplementos = "true".equals(item.get("BILLING_COMP"));
			
			// ESTADO 7, or 1 on the user's own turn, offers only deletion. ESTADO 1 when it is not
			// the user's turn offers accept or reject. Every other state opens the board and
			// passes BILLING_COMP as a string.
			if(Integer.valueOf(item.get("ESTADO")) == 7){
				NewQuickAction2(position, v, item.get("ID_PARTIDA"));
			} else if(Integer.valueOf(item.get("ESTADO")) == 1 && !item.get("IS_TURNO").equals("true")){
				NewQuickAction(position, v, item.get("ID_PARTIDA"));
			} else if(Integer.valueOf(item.get("ESTADO")) == 1 && item.get("IS_TURNO").equals("true")){
				NewQuickAction2(position, v, item.get("ID_PARTIDA"));
			} else {
				((BriscadosActivity)activity).openTablero(item.get("ID_PARTIDA"), item.get("BILLING_COMP"));
			}
		}
	}

	/**
	 * MENU EMERGENTE PARTIDAS PENDIENTES
	 */
	private void NewQuickAction(int position, View v, final String id_partida){

		// Action id 1 accepts and id 2 rejects. The click handler tests only for id 1, so any
		// other id counts as a rejection.
		ActionItem acceptItem 	= new ActionItem(1, res.getString(R.string.user_accept_label), activity.getResources().getDrawable(R.drawable.menu_ok));
		ActionItem rejectItem 		= new ActionItem(2, res.getString(R.string.la_rechazar), activity.getResources().getDrawable(R.drawable.menu_cancel));
		final QuickAction mQuickAction 	= new QuickAction(activity);

		mQuickAction.addActionItem(acceptItem);
		mQuickAction.addActionItem(rejectItem);
		
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				source.getActionItem(pos);
				
				//here we can filter which action item was clicked with pos or actionId parameter
				if (actionId == 1) {
					enviaRespuestaTask task = new enviaRespuestaTask();
					// The acceptance flag goes first and the game id second. enviaRespuestaTask
					// reads them in that order as response[0] and response[1].
					task.execute("true", id_partida);
				} else {
					enviaRespuestaTask task = new enviaRespuestaTask();
					task.execute("false", id_partida);
				}
			}
		});
		
		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			public void onDismiss() {
			}
		});
		
		mQuickAction.show(v);
	}
	
	/**
	 * MENU EMERGENTE ELIMINAR PARTIDA
	 */
	private void NewQuickAction2(int position, View v, final String id_partida){

		// A single action with id 1, and only that id starts the deletion task.
		ActionItem deleteItem 		= new ActionItem(1, res.getString(R.string.la_eliminar), activity.getResources().getDrawable(R.drawable.menu_cancel));
		final QuickAction mQuickAction 	= new QuickAction(activity);

		mQuickAction.addActionItem(deleteItem);
		
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				source.getActionItem(pos);
				
				//here we can filter which action item was clicked with pos or actionId parameter
				if (actionId == 1) {
					eliminarPartidaTask task = new eliminarPartidaTask();
					task.execute(id_partida);
				}
			}
		});
		
		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			public void onDismiss() {
			}
		});
		
		mQuickAction.show(v);
	}
	
	/**
	 * ********************************************************************************
	 * LANZAMOS TAREA ASINCRONA 
	 * ********************************************************************************
	 * */
	private class eliminarPartidaTask extends AsyncTask<String, Integer, String>
	{
		ProgressDialog pg = null;
		
	    @Override
	    protected void onPreExecute() 
	    {
	    	GlobalBean.d(" eliminarPartidaTask Lanza onPreExecute");
			// Created and shown on the UI thread before the background work starts, and dismissed
			// in onPostExecute.
			pg = new ProgressDialog(activity);
			pg.setMessage(res.getString(R.string.text_loading));
			pg.show();
	    }

	    @Override
	    protected String doInBackground(String... response) 
	    {
	    	GlobalBean.d("eliminarPartidaTask Lanza doInBackground");
	    	ConnectionManager cm = new ConnectionManager(activity);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "15"));
			// response[0] is the game id passed by NewQuickAction2. The user's id, token and email
			// go with it as credentials.
			params.add(new BasicNameValuePair("PARTIDA", response[0]));
			params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
	
			// Stays empty when the connection fails, so onPostExecute sees a reply other than OK.
			String ret = new String();
			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
	    	} catch (ConnectionException e) {
				pg.dismiss();
			}
	
	        return ret;
	    }
	
		@Override
		protected void onPostExecute(String ret) {
			if(ret != null){
				GlobalBean.d("eliminarPartidaTask Lanza onPostExecute:"+ret);
				// Only the first pipe-separated field is checked. For example "OK|x" gives "OK",
				// and an empty reply gives "".
				String[] resultados = ret.split("\\|");
		        String resp = resultados[0];
		        // Both branches refresh the list the same way; a reply other than OK (none without a
		        // connection) is also told to the user.
		        if(!resp.trim().equals("OK")) {
					Toast.makeText(activity, res.getString(R.string.text_server_ko), Toast.LENGTH_SHORT).show();
					((BriscadosActivity)activity).refrescaLista(false);
				} else {
					((BriscadosActivity)activity).refrescaLista(false);
				}
		        pg.dismiss();
			}			
		}
	}
	
	
	/**
	 * ********************************************************************************
	 * LANZAMOS TAREA ASINCRONA 
	 * ********************************************************************************
	 * */
	private class enviaRespuestaTask extends AsyncTask<String, Integer, String>
	{
		ProgressDialog pg = null;
		
	    @Override
	    protected void onPreExecute() 
	    {
	    	GlobalBean.d(" enviaRespuestaTask Lanza onPreExecute");
			pg = new ProgressDialog(activity);
			pg.setMessage(res.getString(R.string.text_loading));
			pg.show();
	    }

	    @Override
	    protected String doInBackground(String... response) 
	    {
	    	GlobalBean.d("enviaRespuestaTask Lanza doInBackground");
	    	ConnectionManager cm = new ConnectionManager(activity);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "5"));
			// PARTIDA takes response[1] and ACEPTA takes response[0], matching the order set in
			// NewQuickAction.
			params.add(new BasicNameValuePair("PARTIDA", response[1]));
			params.add(new BasicNameValuePair("ACEPTA", response[0]));
			params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			GlobalBean.d("Responses:"+response[1]);
			GlobalBean.d("Responses:"+response[0]);
			
			String ret = new String();
			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
	    	} catch (ConnectionException e) {
				pg.dismiss();
			}
	
	        // Appends the acceptance flag and the game id after the reply so onPostExecute can
	        // read them. For example "OK", "true" and "42" give "OK|true|42", and a failed
	        // connection gives "|true|42", whose first field is empty.
	        return ret+"|"+response[0]+"|"+response[1];
	    }
	
		@Override
		protected void onPostExecute(String ret) {
			if (ret != null) {
				GlobalBean.d("enviaRespuestaTask Lanza onPostExecute:" + ret);
				// A reply with pipes of its own shifts the appended fields. For example
				// "KO|NOT_SALDO" becomes ["KO","NOT_SALDO","true","42"], which is why the shop
				// check reads resultados[1] as the server's second field.
				String[] resultados = ret.split("\\|");
				String resp = resultados[0];
				if (!resp.trim().equals("OK")) {
					// Sin saldo: ofrecemos ir a la tienda
					if (resp.trim().equals("KO") && resultados[1].trim().equals("NOT_SALDO")) {
						// Offers a single button that opens the shop activity. The list is still
						// refreshed after the dialog is shown.
						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						alertDialog.setTitle(res.getString(R.string.app_name));
						alertDialog.setMessage(res.getString(R.string.bil_not_coin));
						alertDialog.setButton2(res.getString(R.string.tienda), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(activity, TiendaActivity.class);
								activity.startActivity(intent);
							}
						});
						alertDialog.setIcon(R.drawable.shop);
						alertDialog.show();
					} else {
						// any other reply, or none without a connection
						Toast.makeText(activity, res.getString(R.string.text_server_ko), Toast.LENGTH_SHORT).show();
					}
					((BriscadosActivity)activity).refrescaLista(false);
				} else {
					// With a bare "OK" reply, resultados[1] is the acceptance flag and
					// resultados[2] is the game id. An acceptance charges the complements price or
					// the plain price, only when billing is enabled, then opens the board with the
					// flag as "true" or "false".
					if (resultados[1].trim().equals("true")) {
						if(esConComplementos && GlobalBean.getUsuario().getBilling().isBilling()){
							GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidacon());
						} else if (GlobalBean.getUsuario().getBilling().isBilling()) {
							GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidasin());
						}
		    			GlobalBean.d("enviaRespuestaTask RESPUESTA SI:");
	 					((BriscadosActivity)activity).openTablero(resultados[2],esConComplementos + "");
					} else {
						((BriscadosActivity)activity).refrescaLista(false);
					}
				}
				// Dismissed only when onPostExecute receives a non-null result.
				pg.dismiss();
			}
		}
	}
}
