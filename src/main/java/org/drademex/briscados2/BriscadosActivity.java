/*
 * Runs the main game-list screen. onCreate rebuilds the saved user from the stored login string,
 * registers for push messages, starts the splash and loads server parameters, while
 * RefrescaListaTask fetches the player's games and sorts them into pending, waiting and finished
 * lists. Taps start quick games, deletions, menus and other screens, and each server call runs in
 * an AsyncTask that posts through a ConnectionManager and updates the views in onPostExecute.
 * State is shared through static GlobalBean fields (user, coins, parameters, prices) and
 * SplashActivity flags: the parameter or complements task sets parametros, RefrescaListaTask sets
 * refrescado, and whichever finishes with the other flag already true sets SplashActivity.result
 * to -1. Facebook listeners feed friend ids and invitations into further tasks, and two Handlers
 * carry updates from worker threads back to the views.
 */
package org.drademex.briscados2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.drademex.briscados2.buzon.MensajesActivity;
import org.drademex.briscados2.chat.ChatUtils;
import org.drademex.briscados2.login.BuscarAmigosActivity;
import org.drademex.briscados2.login.CrearPartidaActivity;
import org.drademex.briscados2.login.CrearPartidaOfflineActivity;
import org.drademex.briscados2.login.MenuLoginActivity;
import org.drademex.briscados2.login.PartidasAbiertasActivity;
import org.drademex.briscados2.login.RankingActivity;
import org.drademex.briscados2.login.UpdateUserActivity;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.popup.TransparentPanel;
import org.drademex.briscados2.pulltorefresh.PullToRefreshListFragment;
import org.drademex.briscados2.tablero.TableroActivity;
import org.drademex.briscados2.tienda.ComplementoBean;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ImageUtil;
import org.drademex.briscados2.util.OutlineTextView;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.listview.BadgeView;
import org.drademex.briscados2.util.listview.LazyAdapter;
import org.drademex.briscados2.util.listview.MovimientosPendientesAdapter;
import org.drademex.briscados2.util.listview.Utility;
import org.drademex.briscados2.util.manager.AdManager;
import org.drademex.briscados2.util.manager.CategoriaManager;
import org.drademex.briscados2.util.manager.ConfiguracionManager;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.FlagManager;
import org.drademex.briscados2.util.manager.GCMManager;
import org.drademex.briscados2.util.manager.HelpManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.ParametrosManager;
import org.drademex.briscados2.util.manager.SoundManager;
import org.drademex.briscados2.util.paneles.BaseActivity;
import org.drademex.briscados2.util.paneles.EligeFacebookActivity;
import org.drademex.briscados2.util.paneles.IzquierdaListFragment;
import org.drademex.briscados2.util.paneles.VerAmigosTask;
import org.drademex.briscados2.util.thread.ErrorBean;
import org.drademex.briscados2.util.thread.ErrorHilo;
import org.drademex.briscados2.util.thread.ImageHilo;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.drademex.briscados2.util.thread.RecargaThread;
import org.drademex.briscados2.util.thread.crearPartidaTask;
import org.apache.http.message.BasicNameValuePair;

public class BriscadosActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>
{
	public BriscadosActivity()
	{
		super(R.string.app_name);
	}

	/**
	 * Prefix for the debug lines logged by onInviteListener.
	 */
	private String TAG = "Briscados";
	/**
	 * Built in onCreate, where it checks connectivity; CargaParametrosTask posts through this
	 * instance, while the other tasks build their own ConnectionManager.
	 */
	ConnectionManager cm;
	ProgressBar progressbar;
	ListView movimientosPendientes;
	ListView movimientosRealizados;
	ListView partidasTerminadas;
	/**
	 * Created while the activity object is constructed, so it already exists when onCreate reads
	 * the language from it; it reads and writes the login string and the first-run, version,
	 * evaluation, server-message and update-notice flags used below.
	 */
	ConfiguracionManager conf = new ConfiguracionManager(this);
	public IzquierdaListFragment menuIzquierda;
	/**
	 * Screen size and resources, made in onCreate and shared through GlobalBean; its
	 * facebookImage_me field keeps the profile picture that the handler stores and
	 * onWindowFocusChanged draws again.
	 */
	private Dimension dim;
	ImageView userpicture;
	/**
	 * Progress dialog of the activity: enviaCreaPartidaTask shows it, and the handler's case 26,
	 * CargaParametrosTask and CargaComplementosTask dismiss it; tasks that declare their own pg
	 * field use that one instead.
	 */
	ProgressDialog pg;
	/**
	 * Never assigned in this class, so every call that passes it sends 0.
	 */
	int requestCode;
	/**
	 * badge sits on the mailbox button and shows the server's MSGS count; badgeChat sits on the
	 * right-menu button and shows the unread chat count.
	 */
	BadgeView badge;
	BadgeView badgeChat;

	private PullToRefreshListFragment mPullRefreshListFragment;
	/**
	 * Friend list taken from the pull-to-refresh fragment in onCreate; pulling it runs onRefresh,
	 * which reloads the list through VerAmigosTask.
	 */
	public PullToRefreshListView mPullRefreshListView;
	/**
	 * Pulling it calls refrescaLista; RefrescaListaTask.onPostExecute calls onRefreshComplete to
	 * end the pull, with or without a reply.
	 */
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;

	SimpleFacebook mSimpleFacebook;

	public static boolean fromMenuLogin = false;

	public Animation animShow, animHide;

	private SoundManager soundManager;

	/**
	 * Recharge countdown thread, created once by cargaRelojRecarga and reporting to
	 * handlerRecarga.
	 */
	RecargaThread rec = null;

	/**
	 * The activity as a Context, for anonymous listeners where this would be the listener.
	 */
	Context cont = this;


	/**
	 * False until the end of the first onResume, and set false again by a 123 result with
	 * parameters loaded; while false, onResume skips its refresh block and onWindowFocusChanged
	 * does nothing at all.
	 */
	boolean puederefrescar = false;

	/**
	 * Set in onCreate, which already calls refrescaLista; the first onResume that reaches the
	 * refresh block clears it instead of loading the list a second time.
	 */
	boolean fromSplash = false;


	/**
	 * When focus returns with the side menu closed, at most one prompt is shown, chosen by a chain
	 * of StringUtil.getAlea draws with server-sent probabilities: with a Facebook session, ask
	 * friends for coins, open the mailbox in NOJUEGA mode, invite friends, or open the mailbox
	 * when messages wait; without one, offer to connect. The coin prompts also need coins below
	 * half of getLimiteganaoffline by integer division: with a limit of 1000, a balance of 499
	 * qualifies and 500 does not.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (puederefrescar)
		{
			if (!getSlidingMenu().isMenuShowing())
			{
				if (hasFocus)
				{
					// Each branch is tried only when the earlier draws did not return 1, so the
					// order of the branches sets the priority between prompts.
					if (mSimpleFacebook != null && mSimpleFacebook.isLogin())
					{
						if ( StringUtil.getAlea(GlobalBean.getProbPedir()) == 1
							 && GlobalBean.getUsuario() != null && GlobalBean.getUsuario().getBilling().getCoins() < GlobalBean.getLimiteganaoffline()/2)
						{
							MensajesManager msg = new MensajesManager(BriscadosActivity.this);
		          	    	DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener () {
		          	    		public void onClick(DialogInterface dialoginterface, int i)
		          	    		{
		          	    			// The session is fetched again when the button is tapped; the
		          	    			// text's XXX marker is replaced by
		          	    			// GlobalBean.getCoinsMensaje(), and the dialog's outcome goes
		          	    			// to onCompletePedirListener, which sends the chosen friend
		          	    			// ids to the server.
		          	    			mSimpleFacebook = SimpleFacebook.getInstance(BriscadosActivity.this);
		          	    			mSimpleFacebook.sendRequestDialog("", BriscadosActivity.this.getString(R.string.dame_coins).replaceAll("XXX", ""+GlobalBean.getCoinsMensaje()), onCompletePedirListener);
		          	    		}
		          	    	};
		          	    	DialogInterface.OnClickListener no = new DialogInterface.OnClickListener () {
		          	    		public void onClick(DialogInterface dialoginterface, int i)
		          	    		{

		          	    		}
		          	    	};
		          	    	msg.showConfirm(getString(R.string.amigos_pidele_10_coins), getString(R.string.amigos_quieres_pedirle), yes, no);
						}
						else if ( StringUtil.getAlea(GlobalBean.getProbNoJuega()) == 1  )
						{
							// The NOJUEGA extra opens the mailbox in that mode; like the mailbox
							// buttons it uses request code 100, though onActivityResult acts only
							// on the result code.
							Intent intent = new Intent(this, MensajesActivity.class);
					    	intent.putExtra("NOJUEGA", "Y");
					    	startActivityForResult(intent, 100);
						}
						else if ( StringUtil.getAlea(GlobalBean.getProbInvitados()) == 1
								  && GlobalBean.getUsuario() != null && GlobalBean.getUsuario().getBilling().getCoins() < GlobalBean.getLimiteganaoffline()/2)
						{
							MensajesManager msg = new MensajesManager(BriscadosActivity.this);
		          	    	DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener () {
		          	    		public void onClick(DialogInterface dialoginterface, int i)
		          	    		{
		          	    			mSimpleFacebook = SimpleFacebook.getInstance(BriscadosActivity.this);
			          	    		// The invite outcome goes to onInviteListener, which credits
			          	    		// coins through InvitaAmigosTask on success and reloads the
			          	    		// friend list otherwise.
			          	    		mSimpleFacebook.invite(getString(R.string.amigos_juega_conmigo), onInviteListener);
		          	    		}
		          	    	};
		          	    	DialogInterface.OnClickListener no = new DialogInterface.OnClickListener () {
		          	    		public void onClick(DialogInterface dialoginterface, int i)
		          	    		{
		          	    		}
		          	    	};
		          	    	msg.showConfirm(getString(R.string.invita_a_tus_amigos), getString(R.string.amigos_quieres_invitar_detalle), yes, no);
						}
						else if ( StringUtil.getAlea(GlobalBean.getProbBuzon()) == 1 && GlobalBean.getMensajes() > 0 )
						{
							Intent intentCT = new Intent(BriscadosActivity.this, MensajesActivity.class);
			            	startActivityForResult(intentCT, 100);
						}
					}
					else
					{
						if ( StringUtil.getAlea(GlobalBean.getProbInvitados()) == 1)
						{
							MensajesManager msg = new MensajesManager(BriscadosActivity.this);
		          	    	DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener () {
		          	    		public void onClick(DialogInterface dialoginterface, int i)
		          	    		{
		          	    			// Accepting opens EligeFacebookActivity through cont, since
		          	    			// inside the listener this refers to the listener object.
		          	    			Intent intent = new Intent(cont, EligeFacebookActivity.class);
		    	      			cont.startActivity(intent);
		          	    		}
		          	    	};
		          	    	DialogInterface.OnClickListener no = new DialogInterface.OnClickListener () {
		          	    		public void onClick(DialogInterface dialoginterface, int i)
		          	    		{

		          	    		}
		          	    	};
		          	    	msg.showConfirm(getString(R.string.amigos_conectate_a_facebook), getString(R.string.amigos_quieres_conectarte), yes, no);
						}
					}
				}
			}
			// Runs on every focus change while puederefrescar is set, even with the side menu
			// open, drawing the bitmap the handler last stored in dim.
			userpicture.setImageBitmap( dim.facebookImage_me );
		}
	}

	/**
	 * Builds the screen for a stored login, or hands off to the login menu and finishes when there
	 * is none. The order matters: the language is applied before super.onCreate and
	 * setContentView, dim and the sound manager go into GlobalBean before later code reads them,
	 * and badgeChat is created before the first actualizaChatNoReads call, which uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The language chosen in ConfiguracionActivity (none: the phone's), applied before any screen is built
		ConfiguracionManager.aplicaIdioma(getBaseContext(), conf.getIdioma());
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);

		GlobalBean.activity = this;

		MensajesManager.quitarNotificacion(this);
		mSimpleFacebook = SimpleFacebook.getInstance(this);

		fromSplash = true;

		setContentView(R.layout.listarpartidas);

		Display display = getWindowManager().getDefaultDisplay();
		dim = new Dimension(display.getWidth(), display.getHeight(), getResources());
		GlobalBean.setDim(dim);

		soundManager = new SoundManager();

		soundManager.initSounds(this);

		// Each clip is registered under a SoundManager key; MOVIMIENTO reuses the perder clip.
		soundManager.addSound(soundManager.PULSABOTON, R.raw.pulsaboton);
		soundManager.addSound(soundManager.GANAR, R.raw.gana);
		soundManager.addSound(soundManager.PERDER, R.raw.perder);
		soundManager.addSound(soundManager.INICIO, R.raw.inicio);
		soundManager.addSound(soundManager.MOVIMIENTO, R.raw.perder);
		soundManager.addSound(soundManager.FIN, R.raw.fin);
		soundManager.addSound(soundManager.PULSABOTONERA, R.raw.pulsabotonera);
		soundManager.addSound(soundManager.MOVER_CARTA, R.raw.mover_carta);
		soundManager.addSound(soundManager.ROBAR, R.raw.robar2_cartas);

		GlobalBean.setSoundManager(soundManager);

		// With debug off, the error paths in this class report through ErrorHilo instead of
		// showing toasts.
		GlobalBean.setDebug(false);

		ChatUtils.startChatHistoryDB(this);

		cm = new ConnectionManager(this);

		try
		{
			// The version name and code feed the parameter request, the complements request
			// (minver), the MIN_VER and APP_VER checks and the new-version popup; if the lookup
			// fails only the trace is printed and both stay unset.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			GlobalBean.setVersion(packageInfo.versionName);
			GlobalBean.setVersionCode(packageInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}

		String strDatosLogin = conf.getDatosLogin();

		// The login string is used only with the logged flag set and when it is neither null,
		// empty nor the literal text null.
		if ( conf.getLogado()
				&& strDatosLogin != null
				&& ! "null".equals(strDatosLogin)
				&&  ! "".equals(strDatosLogin) )
		{
			// split takes a regular expression, where a bare | matches the empty string and would
			// cut between every character, hence the escape.
			String [] arrDatosLogin = (strDatosLogin).split( "\\|"); // No sirve el char '|' !!!
			UsuarioBean usu;
			// Exactly 16 fields uses the name list without partauto: the user gets partauto y, and
			// the string rebuilt by usu.getDatosLogin() replaces the stored one, so the next start
			// reads the newer layout. id, puntos and puntosoffline must be numeric here, as
			// Integer.parseInt throws on anything else.
			if ( arrDatosLogin.length == 16)
			{
				String params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|puntos|puntosoffline|idfacebook|ID_PERFIL";
				ParametrosManager parMgr = new ParametrosManager( params, strDatosLogin);
				int id = Integer.parseInt(parMgr.get("id"));
				int puntos = Integer.parseInt(parMgr.get("puntos"));
				int puntosOffline = Integer.parseInt(parMgr.get("puntosoffline"));
				usu = new UsuarioBean( id,
									   parMgr.get("nombre"),
									   parMgr.get("ap1"),
									   parMgr.get("ap2"),
									   parMgr.get("email"),
									   parMgr.get("pass"),
									   parMgr.get("pais"),
									   parMgr.get("codpais"),
									   parMgr.get("comaut"),
									   parMgr.get("ciudad"),
									   parMgr.get("pueblo"),
									   parMgr.get("cp"),
									   GlobalBean.getAplicacion(),
									   parMgr.get("token"),
									   puntos,
									   puntosOffline,
									   parMgr.get("idfacebook"),
									   "y",
									   parMgr.get("ID_PERFIL"));
				conf.setDatosLogin(usu.getDatosLogin());
			}
			else
			{
				// Any other field count uses the 18-name list that includes partauto.
				String params = "token|id|nombre|ap1|ap2|email|pass|pais|codpais|comaut|ciudad|pueblo|cp|partauto|puntos|puntosoffline|idfacebook|ID_PERFIL";
				// The stored login data holds the token and password, so only its size is logged
				GlobalBean.d("Datos Login: " + arrDatosLogin.length);
				// With 17 fields the last one is appended again, giving 18 values for the 18
				// names: a string a|b|…|q becomes a|b|…|q|q.
				if ( arrDatosLogin.length == 17)
				{
					strDatosLogin += "|" +  arrDatosLogin[16];
				}
				ParametrosManager parMgr = new ParametrosManager( params, strDatosLogin);
				int id = Integer.parseInt(parMgr.get("id"));
				int puntos = Integer.parseInt(parMgr.get("puntos"));
				// Only puntosoffline has a fallback: an unparsable value becomes 1000, while a bad
				// id or puntos still throws.
				int puntosOffline = 1000;
				try
				{
					puntosOffline = Integer.parseInt(parMgr.get("puntosoffline"));
				}
				catch (NumberFormatException e)
				{
					puntosOffline = 1000;
				}
				usu = new UsuarioBean( id,
									   parMgr.get("nombre"),
									   parMgr.get("ap1"),
									   parMgr.get("ap2"),
									   parMgr.get("email"),
									   parMgr.get("pass"),
									   parMgr.get("pais"),
									   parMgr.get("codpais"),
									   parMgr.get("comaut"),
									   parMgr.get("ciudad"),
									   parMgr.get("pueblo"),
									   parMgr.get("cp"),
									   GlobalBean.getAplicacion(),
									   parMgr.get("token"),
									   puntos,
									   puntosOffline,
									   parMgr.get("idfacebook"),
									   parMgr.get("partauto"),
									   parMgr.get("ID_PERFIL"));
			}
			GlobalBean.setUsuario(usu);


			try
			{
				// The GCM checks and registration sit in try blocks, so a device or manifest
				// without push support only logs a line and the screen still loads.
				GCMIntentService.listar_activity = this;
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
			}
			catch (Exception e1)
			{
				GlobalBean.d("No se puede hacer el Registro");
			}

			try
			{
				GCMManager gcm = new GCMManager();
				gcm.setActivity(this);
				gcm.registrarGCM();
			}
			catch (Exception e1)
			{
				GlobalBean.d("No se puede hacer el Registro");
			}

			// Parameters load only with a connection; otherwise the maintenance screen opens in
			// no-internet mode with return code 1, which onActivityResult treats like RESULT_OK
			// and uses to retry the load.
			if (cm.verificaConexion(this))
			{
				CargaParametrosTask task = new CargaParametrosTask();
				task.execute("");
			}
			else
			{
				GlobalBean.openMaintenanceActivity(this, requestCode, MaintenanceActivity.MODONOINTERNET, 1);
			}

			// On the first launch a crearPartidaTask starts with these fixed arguments; the flag
			// is cleared right after, so later onCreate calls skip it.
			if (conf.getFirst())
			{
				crearPartidaTask task = new crearPartidaTask(this);
				task.execute("", "60", "true", "500", "20000", "AV");
			}
			conf.setFirst(false);
		}
		else
		{
			// Logged-out path: the stored login is wiped, the login menu is started and this
			// activity finishes. fromMenuLogin keeps this instance from opening the splash; the
			// login menu sets it again, so the next instance created after login skips it too.
			GlobalBean.setUsuario(new UsuarioBean());
			conf.setLogado(false);
			conf.setDatosLogin("");
			Intent intent = new Intent(this, MenuLoginActivity.class);
			startActivityForResult(intent, requestCode);
			fromMenuLogin = true;
			finish();
		}
		GlobalBean.d("fromMenuLogin" + fromMenuLogin);
		// Outside the post-login path the splash is started for a result, and its result codes
		// drive onActivityResult. Coming from the login menu, the flag is reset and, when logged
		// in, the evaluation check runs at once.
		if (! fromMenuLogin)
		{
			Intent intentS = new Intent(this, SplashActivity.class);
			startActivityForResult(intentS, requestCode);
		}
		else
		{
			fromMenuLogin = false;
			if ( conf.getLogado() )
			{
				revisaEvaluado();
			}
		}

		progressbar = (ProgressBar)this.findViewById(R.id.progressbar);
		progressbar.setOnClickListener(this);

		Typeface font = Typeface.createFromAsset(getAssets(), "Bauhaus93.TTF");
		GlobalBean.setFont(font);

		TextView letraCrear = (TextView)this.findViewById(R.id.letracrearpartida);

		TextView letraRanking = (TextView)this.findViewById(R.id.letraranking);

		TextView letraAyuda = (TextView)this.findViewById(R.id.letraayuda);

		TextView letraBuscarAmigos = (TextView)this.findViewById(R.id.letraamigos);

		TextView letraOffline = (TextView)this.findViewById(R.id.letraoffline);

		pg = new ProgressDialog(this);

		TextView txtCabecera = (TextView)this.findViewById(R.id.cabeceralistarpartidas);
		TextView txtTienda = (TextView)this.findViewById(R.id.txtshop);
		TextView txtRapida = (TextView)this.findViewById(R.id.txtshop_abiertas);
		TextView txtRapidaCoin = (TextView)this.findViewById(R.id.txt_rapidacoin);
		TextView txtBuzon = (TextView)this.findViewById(R.id.txtbuzon);
		ImageView imgAct = (ImageView)this.findViewById(R.id.btnrefrescar);

		ImageView imgIzq = (ImageView)this.findViewById(R.id.btnmenuizq);
		ImageView imgDer = (ImageView)this.findViewById(R.id.btnmenuder);

		ImageView imgBorrar = (ImageView)this.findViewById(R.id.btnborrar);

		ImageView imgRapida = (ImageView)this.findViewById(R.id.btnrapida);
		ImageView imgRapidaCoin = (ImageView)this.findViewById(R.id.btnrapidacoin);
		ImageView imgTienda = (ImageView)this.findViewById(R.id.btnshop);
		ImageView imgBuzon = (ImageView)this.findViewById(R.id.btnbuzon);

		

		// The mailbox badge starts empty; RefrescaListaTask sets its count from the MSGS line.
		badge = new BadgeView(this, imgBuzon);
		badge.setText("");
		badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		badge.setBadgeMargin(1, 1);

		badgeChat = new BadgeView(this, imgDer);
		badgeChat.setBadgePosition(BadgeView.POSITION_BOTTOM_LEFT);
		badgeChat.setBadgeMargin(0, 0);
		
		// Calls show or hide on badgeChat, so it must follow its creation just above.
		actualizaChatNoReads();

		// Users without publicity lose the ad layout; actualizaPubli repeats this check on every
		// resume and after complements load.
		if ( GlobalBean.getUsuario() != null
			 && GlobalBean.getUsuario().getBilling().isPubli() == false )
		{
			LinearLayout layone = (LinearLayout)this.findViewById(R.id.internLayout2);
			layone.setVisibility(View.GONE);
		}

		GlobalBean.getUsuario().getPuntos();

		ImageView imgFoto = (ImageView) this.findViewById(R.id.imagenusu);
		// Rounds the corners of the image the layout sets, with radius 8, until the downloaded
		// picture replaces it.
		Bitmap bp = ImageUtil.getRoundedCornerBitmap(imgFoto.getDrawable(), 8, true);
		imgFoto.setImageBitmap(bp);

		txtCabecera.setTypeface(font);
		letraCrear.setTypeface(font);
		letraRanking.setTypeface(font);
		letraOffline.setTypeface(font);
     letraBuscarAmigos.setTypeface(font);
		letraRanking.setTypeface(font);
		letraCrear.setOnClickListener(this);
		letraOffline.setOnClickListener(this);
  	letraBuscarAmigos.setOnClickListener(this);
		letraRanking.setOnClickListener(this);
		imgRapida.setOnClickListener(this);
		imgRapidaCoin.setOnClickListener(this);
		txtRapida.setOnClickListener(this);
		txtRapidaCoin.setOnClickListener(this);

		imgAct.setOnClickListener(this);
		imgDer.setOnClickListener(this);
		imgIzq.setOnClickListener(this);

		imgBorrar.setOnClickListener(this);

		imgRapida.setOnClickListener(this);
		imgTienda.setOnClickListener(this);
		txtTienda.setOnClickListener(this);

		imgBuzon.setOnClickListener(this);
		txtBuzon.setOnClickListener(this);

		movimientosPendientes = (ListView)this.findViewById(R.id.lista_movimientospendientes);
		movimientosRealizados = (ListView)this.findViewById(R.id.lista_movimientosrealizados);
		partidasTerminadas = (ListView)this.findViewById(R.id.lista_partidasterminadas);

		TextView txtNombreUsu = (TextView)this.findViewById(R.id.nomusuario);
		TextView txtPuntosUsu = (TextView)this.findViewById(R.id.punusuario);
		TextView txtCoinsUsu = (TextView)this.findViewById(R.id.coinusuario);
		userpicture = (ImageView)this.findViewById(R.id.imagenusu);
		ImageView flagpicture = (ImageView)this.findViewById(R.id.imagenflag);

		UsuarioBean usu = GlobalBean.getUsuario();

		// The points line shows the label, the online points and the offline points in the form
		// (Off:N).
		txtPuntosUsu.setText(getString(R.string.text_points) + " " + GlobalBean.getUsuario().getPuntos() + " " + "(Off:" + GlobalBean.getUsuario().getPuntosOffline() + ")");
		txtCoinsUsu.setText(getString(R.string.text_coins) + " " + GlobalBean.getUsuario().getBilling().getCoins());
		// A linked Facebook id (non-null and not 0) shows only the first name; otherwise the first
		// name and both surnames are shown.
		if ((usu.getIdFacebook() != null && ! "0".equals(usu.getIdFacebook())))
		{
			txtNombreUsu.setText("" + usu.getNombre());
		}
		else
		{
			txtNombreUsu.setText(usu.getNombre() + " " + usu.getApellido1() + " " + usu.getApellido2());
		}
		// An empty country code also removes the flag's background drawable.
		flagpicture.setImageResource(FlagManager.getFlag(usu.getCodPais()));
		if ("".equals(usu.getCodPais()))
			flagpicture.setBackgroundDrawable(null);

		// The picture is fetched by ID_PERFIL when it is not 0, otherwise by the Facebook id;
		// ImageHilo posts the bitmap back to handler under ImageHilo.ACCION.
		if (! "0".equals(GlobalBean.getUsuario().getIdPerfil()) )
		{
			ImageHilo ih = new ImageHilo(handler, GlobalBean.getUriFacebookImage(), GlobalBean.getUsuario().getIdPerfil(), "square");
			ih.start();
		}
		else
		{
			ImageHilo ih = new ImageHilo(handler, GlobalBean.getUriFacebookImage(), GlobalBean.getUsuario().getIdFacebook(), "square");
			ih.start();
		}

		GlobalBean.d("ATENCION: " + this.getResources().getString(R.string.screen));

		// Set for both login paths; onPause and onStop clear it and onResume sets it again, so the
		// field points here only while the activity is in the foreground.
		GCMIntentService.listar_activity = this;

		// First list load; because of fromSplash, onResume skips one refresh afterwards.
		if ( conf.getLogado() )
		{
			this.refrescaLista(false);
		}

		if ( (usu.getIdFacebook() != null && ! "0".equals(usu.getIdFacebook())) )
		{
			txtNombreUsu.setText("" + usu.getNombre());
		}
		else
		{
			txtNombreUsu.setText(usu.getNombre() + " " + usu.getApellido1() + " " + usu.getApellido2());
		}

		ImageView imgCat = (ImageView)this.findViewById(R.id.icono_categoria);
		TextView cat = (TextView)this.findViewById(R.id.buscar_categoria);
		// Both the category icon and its name come from the player's points through
		// CategoriaManager.
		imgCat.setImageResource(CategoriaManager.getCodigoCategoria(usu.getPuntos()));
		cat.setText(getString(CategoriaManager.getNombreCategoria(usu.getPuntos())));

		// The left sliding menu holds IzquierdaListFragment and the right one the menu_frame_two
		// layout; onClick opens one side at a time.
		setBehindContentView(R.layout.content_frame);
		// left and right menus
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);

	        menuIzquierda = new IzquierdaListFragment();
	        getSupportFragmentManager()
	                .beginTransaction()
	                .replace(R.id.content_frame, menuIzquierda)
	                .commit();

		// secondary menu
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);

		getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);


		// The friend list is the PullToRefreshListFragment found by id, with this activity as its
		// refresh listener.
		mPullRefreshListFragment = (PullToRefreshListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_ptr_list);
		mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();
		mPullRefreshListView.setOnRefreshListener(this);

		final ListView listView = mPullRefreshListView.getRefreshableView();


		mPullRefreshListFragment.setListShown(true);


		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
		{
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				refrescaLista(false);
			}
		});

		mScrollView = mPullRefreshScrollView.getRefreshableView();


		// With a Facebook session the friends are fetched and synced with the server;
		// refrescaListaAmigos below loads the server's list either way, and any exception from the
		// request is reported without stopping onCreate.
		if (mSimpleFacebook != null && mSimpleFacebook.isLogin())
		{
      try
			{
				mSimpleFacebook.getFriends(onFriendsRequestListener);
			}
			catch (Exception e1)
			{
				if (GlobalBean.isDebug()) Toast.makeText(this, "ERROR: " + e1.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				else
				{
					ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "juegaconmigo", "RETORNO: else", Arrays.toString(e1.getStackTrace())));
					errMgr.start();
				}
			}
		}

		refrescaListaAmigos();



		// The what's-new popup shows once per version: the new version is stored before the popup
		// is opened.
		if ( conf.esNuevaVersion(GlobalBean.getVersion()) )
		{
			conf.setNuevaVersion(GlobalBean.getVersion());
			final TransparentPanel popup = (TransparentPanel) findViewById(R.id.popup_window);
    	popup.setVisibility(View.VISIBLE);

    	initPopup();
		}
		else
		{
			final TransparentPanel popup = (TransparentPanel) findViewById(R.id.popup_window);
			popup.setVisibility(View.GONE);
		}

	}

	/**
	 * Pulling the friend list reloads it for the current user through VerAmigosTask; with no user
	 * nothing happens.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		if (GlobalBean.getUsuario() != null)
		{
			VerAmigosTask va = new VerAmigosTask(BriscadosActivity.this);
			va.execute(""+GlobalBean.getUsuario().getId());
		}
	}

	/**
	 * Redraws coins and the picture from the values already held, then starts RefrescaListaTask
	 * for the server's lists; vibra adds a vibration first. Each call starts its own
	 * RefrescaListaTask and ImageHilo.
	 */
	public void refrescaLista(boolean vibra)
	{

		if (vibra)
		{
			GlobalBean.vibra(getWindow().getDecorView());
		}

		TextView txtCoinsUsu = (TextView)this.findViewById(R.id.coinusuario);
		txtCoinsUsu.setText(getString(R.string.text_coins) + " " + GlobalBean.getUsuario().getBilling().getCoins());

		if (! "0".equals(GlobalBean.getUsuario().getIdPerfil()) )
		{
			ImageHilo ih = new ImageHilo(handler, GlobalBean.getUriFacebookImage(), GlobalBean.getUsuario().getIdPerfil(), "square");
			ih.start();
		}
		else
		{
			ImageHilo ih = new ImageHilo(handler, GlobalBean.getUriFacebookImage(), GlobalBean.getUsuario().getIdFacebook(), "square");
			ih.start();
		}

		RefrescaListaTask task = new RefrescaListaTask();
		task.execute("");

		actualizaChatNoReads();

	}

	/**
	 * Same request as onRefresh, for calls from onCreate and the Facebook listeners.
	 */
	public void refrescaListaAmigos()
	{
			if (GlobalBean.getUsuario() != null)
			{
				VerAmigosTask va = new VerAmigosTask(BriscadosActivity.this);
				va.execute(""+GlobalBean.getUsuario().getId());
			}
	}

	/**
	 * Passes the game id and its billing-complement value to TableroActivity as extras.
	 */
	public void openTablero(String id_partida, String billing_comp)
	{
		Intent intent = new Intent(this, TableroActivity.class);
		intent.putExtra("org.drademex.briscados.tablero.id_partida", id_partida);
		intent.putExtra("org.drademex.briscados.tablero.billing_comp", billing_comp);
		startActivity(intent);
	}


	public void openCrearPartida()
	{
		Intent intentC = new Intent(this, PartidasAbiertasActivity.class);
		startActivity(intentC);
	}

	/**
	 * Shares the invitation text plus the MARKET_URL_NO_ADS parameter as plain text;
	 * getParamServer() is read directly, so the parameters must already be loaded.
	 */
	private void compartir()
	{
		  final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		  shareIntent.setType("text/plain");
		  shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.text_invitar_facebook) + " " + GlobalBean.getParamServer().get("MARKET_URL_NO_ADS"));
		  startActivity(Intent.createChooser(shareIntent, getString(R.string.compartir)));
	}


	/**
	 * Every tap first plays the button sound, then dispatches on the view id; an icon and its
	 * label often share a branch body, so those pairs behave the same.
	 */
	public void onClick(View v)
	{
		soundManager.playSound(soundManager.PULSABOTON);

		switch (v.getId())
		{
			case R.id.btnmenuizq:
					// The mode is narrowed so toggle opens only this side, then set back so both
					// swipe directions work again.
					getSlidingMenu().setMode(SlidingMenu.LEFT);
					getSlidingMenu().toggle();
					getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
				break;
			case R.id.btnrefrescar:
				refrescaLista(false);
				break;
			case R.id.btnmenuder:
					getSlidingMenu().setMode(SlidingMenu.RIGHT);
					getSlidingMenu().toggle();
					getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
				break;
		
			case R.id.letracrearpartida:
					Intent intentC = new Intent(this, CrearPartidaActivity.class);
					startActivity(intentC);
				break;
			case R.id.letraoffline:
					Intent intent6 = new Intent(this, CrearPartidaOfflineActivity.class);
					startActivity(intent6);
				break;
			case R.id.letraamigos:
					Intent intent7 = new Intent(this, BuscarAmigosActivity.class);
					startActivity(intent7);
				break;
			case R.id.letraranking:
				Intent intentR = new Intent(this, RankingActivity.class);
				startActivity(intentR);
				break;
			// Quick games are refused while numPartidasRapidas, counted by RefrescaListaTask, is
			// above 0. Otherwise seven arguments take the ACTION 9 path of enviaCreaPartidaTask:
			// 30-second moves, scoring on, MIN 1000 and a MAX from the points. With 1234 points,
			// 1234 / 100 = 12 and (12 + 10) * 100 = 2200.
			case R.id.btnrapida:
				{
					if (GlobalBean.numPartidasRapidas <= 0)
					{
						int punTop = GlobalBean.getUsuario().getPuntos() / 100;
						punTop = (punTop + 10) * 100;
						enviaCreaPartidaTask task = new enviaCreaPartidaTask();
						task.execute("", Integer.toString(30), Boolean.toString(true), "1000", punTop+"", "AV", "false");
					}
					else
					{
						String partidasrapidas = getString(R.string.limite_partidasrapidas);
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setMessage(partidasrapidas);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					}
				}
				break;
			// Same as btnrapida, from its label.
			case R.id.txtshop_abiertas:
				{
					if (GlobalBean.numPartidasRapidas <= 0)
					{
						int punTop = GlobalBean.getUsuario().getPuntos() / 100;
						punTop = (punTop + 10) * 100;
						enviaCreaPartidaTask task = new enviaCreaPartidaTask();
						task.execute("", Integer.toString(30), Boolean.toString(true), "1000", punTop+"", "AV", "false");
					}
					else
					{
						String partidasrapidas = getString(R.string.limite_partidasrapidas);
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setMessage(partidasrapidas);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					}
				}
				break;
			// Coin variant: the last argument true sends BILLING_COMP true, so onPostExecute
			// charges getPreciopartidacon instead of getPreciopartidasin.
			case R.id.btnrapidacoin:
				{
					if (GlobalBean.numPartidasRapidas <= 0)
					{
						int punTop = GlobalBean.getUsuario().getPuntos() / 100;
						punTop = (punTop + 10) * 100;
						enviaCreaPartidaTask task = new enviaCreaPartidaTask();
						task.execute("", Integer.toString(30), Boolean.toString(true), "1000", punTop+"", "AV", "true");
					}
					else
					{
						String partidasrapidas = getString(R.string.limite_partidasrapidas);
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setMessage(partidasrapidas);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					}
				}
				break;
			// Same as btnrapidacoin, from its label.
			case R.id.txt_rapidacoin:
				{
					if (GlobalBean.numPartidasRapidas <= 0)
					{
						int punTop = GlobalBean.getUsuario().getPuntos() / 100;
						punTop = (punTop + 10) * 100;
						enviaCreaPartidaTask task = new enviaCreaPartidaTask();
						task.execute("", Integer.toString(30), Boolean.toString(true), "1000", punTop+"", "AV", "true");
					}
					else
					{
						String partidasrapidas = getString(R.string.limite_partidasrapidas);
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setMessage(partidasrapidas);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					}
				}
				break;
			case R.id.btnshop:
				{
					Intent intentCT = new Intent(this, TiendaActivity.class);
	                startActivity(intentCT);
				}
				break;
			case R.id.txtshop:
				{
					Intent intentCT = new Intent(this, TiendaActivity.class);
	                startActivity(intentCT);
				}
				break;
			// Opened for a result, as from the focus prompt; onActivityResult reacts to the result
			// code, and 100 redraws the coins.
			case R.id.btnbuzon:
				{
					Intent intentCT = new Intent(this, MensajesActivity.class);
	            startActivityForResult(intentCT, 100);
				}
				break;
			case R.id.txtbuzon:
				{
					Intent intentCT = new Intent(this, MensajesActivity.class);
	            startActivityForResult(intentCT, 100);
				}
				break;
			// Deleting asks first; only the yes button sends ACTION 10, and an OK reply refreshes
			// the list.
			case R.id.btnborrar:
				{
					MensajesManager msg = new MensajesManager(this);
      	    	DialogInterface.OnClickListener si = new DialogInterface.OnClickListener () {
      	    		public void onClick(DialogInterface dialog, int which)
      	    		{
      	    			enviaBorrarPartidasTask task = new enviaBorrarPartidasTask();
      	    			task.execute("");
      	    		}
      	    	};
      	    	DialogInterface.OnClickListener no = new DialogInterface.OnClickListener () {
      	    		public void onClick(DialogInterface dialoginterface, int i)
      	    		{

      	    		}
      	    	};
      	    	msg.showConfirm(getString(R.string.delete_label), getString(R.string.delete_question), si, no);
				}
				break;
		}

	}

	/**
	 * Puts the splash handshake back to result 123 and veces 0 and releases GCM before the
	 * activity goes.
	 */
	protected void onDestroy()
	{
		SplashActivity.result = 123;
		SplashActivity.veces = 0;
		GCMRegistrar.onDestroy(getApplicationContext());
		super.onDestroy();
	}

	protected void onStop() {
		super.onStop();
		GCMIntentService.listar_activity = null;
	}

	/**
	 * Clears the static reference to this activity when it leaves the foreground; onResume sets it
	 * again.
	 */
	protected void onPause() {
		super.onPause();
		GCMIntentService.listar_activity = null;
	}


	/**
	 * Starts the recharge countdown when none is running and the coins are at least 0 and below
	 * getLimiteRecarga. The first wait lines up with the server clock: with 3700 server seconds
	 * and a 3600-second period, 3700 % 3600 = 100, so the thread starts at 3500. The period must
	 * not be 0, as the modulo would throw ArithmeticException.
	 */
	private void cargaRelojRecarga()
	{
		if ( (rec == null) || (! rec.isRunning() ) )
		{
			if ( GlobalBean.getUsuario() != null
					&& GlobalBean.getUsuario().getBilling().getCoins() < GlobalBean.getLimiteRecarga()
					&& GlobalBean.getUsuario().getBilling().getCoins() >= 0)
			{
				int ser = GlobalBean.getSegundosDeHoraServidor();
				int tiempo = GlobalBean.getSegundosEnRecarga();
				int modu = ser % tiempo;
				// A thread that exists but has stopped is not started again; it is asked to show
				// its clock instead.
				if (rec == null)
				{
					rec = new RecargaThread(handlerRecarga, GlobalBean.getSegundosEnRecarga()-modu, GlobalBean.getCoinsRecarga());
					rec.start();
				}
				else
				{
					rec.muestraReloj();
				}
			}
		}
	}

	/**
	 * Runs on every return to the screen. The block under puederefrescar is skipped on the first
	 * resume and after a 123 result; it checks the countdown, may show an ad, refreshes the list
	 * (except once after onCreate) and redraws name, flag, category and coins from GlobalBean.
	 */
	protected void onResume() {
		super.onResume();

		actualizaPubli();

		// also after the splash's result 123, which skips the block below
		GCMIntentService.listar_activity = this;

		if ( puederefrescar )
		{
			cargaRelojRecarga();

			// Ads are offered only while the publipago layout is on screen; if reading the
			// parameter map throws NullPointerException, probPubli stays 1.
			LinearLayout vista = (LinearLayout)this.findViewById(R.id.publipago);
			boolean esvisible = vista != null && vista.isShown();

			if (esvisible)
			{
				HashMap<String, String> hsh = GlobalBean.getParamServer();
				int probPubli = 1;
				try
				{
					probPubli = StringUtil.parseInt(hsh.get("PROB_PUBLI_PPAL"));
				}
				catch (NullPointerException e)
				{
				}

				if ( StringUtil.getAlea(probPubli) == 1 )
				{

					// Any failure building or showing the ad is ignored, so the rest of the resume
					// still runs.
					try
					{
						AdManager ad = new AdManager(this, hsh.get("TIPO_PUBLI"));
						ad.showAdsIfPossible();
					}
					catch(Exception e)
					{

					}

				}
			}

			if ( conf.getLogado() )
			{
				if (fromSplash)
				{
					fromSplash = false;
				}
				else
				{
					this.refrescaLista(false);
				}
			}


			TextView txtNombreUsu = (TextView)this.findViewById(R.id.nomusuario);

			UsuarioBean usu = GlobalBean.getUsuario();

			if ( (usu.getIdFacebook() != null && ! "0".equals(usu.getIdFacebook())) )
			{
				txtNombreUsu.setText("" + usu.getNombre());
			}
			else
			{
				txtNombreUsu.setText(usu.getNombre() + " " + usu.getApellido1() + " " + usu.getApellido2());
			}

			ImageView imgCat = (ImageView)this.findViewById(R.id.icono_categoria);
			ImageView flagpicture = (ImageView)this.findViewById(R.id.imagenflag);
			flagpicture.setImageResource(FlagManager.getFlag(usu.getCodPais()));

			TextView cat = (TextView)this.findViewById(R.id.buscar_categoria);
			imgCat.setImageResource(CategoriaManager.getCodigoCategoria(usu.getPuntos()));
			cat.setText(getString(CategoriaManager.getNombreCategoria(usu.getPuntos())));

			// Coins are redrawn only with billing on; with billing off CargaParametrosTask hides
			// that view.
			if (usu.getBilling().isBilling())
			{
				TextView coins = (TextView)this.findViewById(R.id.coinusuario);
				coins.setText(getString(R.string.text_coins) + " " + usu.getBilling().getCoins());
			}
		}

		actualizaChatNoReads();

		// Set last, so the first onResume skips the block above and later ones run it.
		puederefrescar = true;
	}

	/**
	 * Shows the unread chat count from ChatUtils on the right-menu badge, or hides the badge when
	 * the count is 0 or less.
	 */
	void actualizaChatNoReads() 
	{
		int chatnoreads = ChatUtils.getsNoReads(this, null);
		
		if (chatnoreads > 0) 
		{
			badgeChat.setText(Integer.toString(chatnoreads));
			badgeChat.show();
		}
		else
		{
			badgeChat.hide();
		}
	}

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    finish();
	}

	/**
	 * onRestart is not called on first creation, so the HelpManager screen shows on each return
	 * from the background only.
	 */
	public void onRestart()
	{
	    super.onRestart();
	    HelpManager hm = new HelpManager(this);
	    hm.show();
	}


	/**
	 * Acts on the result code alone, whatever the request code: 10 finishes; 100 redraws the
	 * coins; 123, once parameters are loaded, runs the evaluation check and makes the next
	 * onResume skip its block; RESULT_OK or 1 loads parameters if missing, runs the evaluation
	 * check and refreshes the list if no refresh has finished.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		GlobalBean.d("onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

    // Every result reaches SimpleFacebook first, so its login and dialog flows complete whatever
    // the code.
    mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);

		if ( resultCode == 10 )
		{
		    finish();
		}
		else if (resultCode == 100)
		{
			TextView txtCoins = (TextView)this.findViewById(R.id.coinusuario);
			txtCoins.setText(getString(R.string.text_coins) + " " + GlobalBean.getUsuario().getBilling().getCoins());
		}
		else if (resultCode == 123)
		{
			if (SplashActivity.parametros)
			{
				if ( conf.getLogado() )
		    	{
		    		revisaEvaluado();
		    	}

				// puederefrescar goes back to true at the end of the next onResume.
				puederefrescar = false;
			}
		}
		else if ( resultCode == RESULT_OK || resultCode == 1 ) // 1: a good retry after starting with no connection
		{
			// Parameters reload only when no task has set SplashActivity.parametros yet.
			if (! SplashActivity.parametros)
			{
				CargaParametrosTask task = new CargaParametrosTask();
				task.execute("");
			}

			if ( conf.getLogado() )
			{
	    		revisaEvaluado();
	    	}

			// refrescado stays false until a RefrescaListaTask finishes, so the list loads here
			// only if none has.
			if (! SplashActivity.refrescado)
			{
				this.refrescaLista(false);
			}

		}

	}

	/**
	 * Handles the dialog asking friends for coins: cancel and other errors are logged through
	 * ErrorHilo, a reply without a request id is logged too, and a reply with one sends the
	 * selected ids, joined with a comma after each, to EnviaMensajeTask with the tag
	 * tag_pedir_coins.
	 */
	WebDialog.OnCompleteListener onCompletePedirListener = new WebDialog.OnCompleteListener()
	{
	    public void onComplete(Bundle values, FacebookException error)
	    {
		if (error != null)
		{
	            if (error instanceof FacebookOperationCanceledException)
	            {
	              ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "PEDIRCOINS", "RETORNO: FacebookOperationCanceledException", Arrays.toString(Thread.currentThread().getStackTrace())));
	   						errMgr.start();
	            }
	            else
	            {
	              ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "PEDIRCOINS", "RETORNO: else", Arrays.toString(Thread.currentThread().getStackTrace())));
	   						errMgr.start();
	            }
	        }
	        else
	        {
	            final String requestId = values.getString("request");
	            if (requestId != null)
	            {
	               List lista = fetchInvitedFriends(values);
	               Iterator itLista = lista.iterator();
	               String friendId;
	               String friends = "";
	               while (itLista.hasNext())
	               {
	                   friendId = (String)itLista.next();
	                   friends += friendId + ",";
	               }

	       				EnviaMensajeTask env = new EnviaMensajeTask();
	       				env.execute("" + GlobalBean.getUsuario().getId(), friends, "tag_pedir_coins");
	            }
	            else
	            {
	              ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "LOGINACTIVITY", "PEDIRCOINS", "RETORNO: otros", Arrays.toString(Thread.currentThread().getStackTrace())));
	   						errMgr.start();
	            }
	        }
	    }
	};

	/**
	 * Reads size minus 1 keys named to[0], to[1] and so on, one key being the request id. With
	 * request, to[0] and to[1], size is 3 and both ids are returned; a bundle with only request
	 * gives an empty list. Keys that are missing are skipped rather than added as null.
	 */
	private static List<String> fetchInvitedFriends(Bundle values)
	{
		  List<String> friends = new ArrayList<String>();
		  int size = values.size();
		  int numOfFriends = size - 1;
		  if (numOfFriends > 0)
		  {
		      for (int i = 0; i < numOfFriends; i++)
		      {
		          String key = String.format("to[%d]", i);
		          String friendId = values.getString(key);
		          if (friendId != null)
		          {
		              friends.add(friendId);
		          }
		      }
		      return friends;
		  }
		  else
		  {
		      return friends;
		  }
	}


	/**
	 * On success the number of invited friends goes to InvitaAmigosTask for coins; failure,
	 * exception and cancel reload the friend list, and failure is also reported, by toast in debug
	 * and through ErrorHilo otherwise.
	 */
	SimpleFacebook.OnInviteListener onInviteListener = new SimpleFacebook.OnInviteListener()
	{

		@Override
		public void onFail(String reason)
		{
			refrescaListaAmigos();
			GlobalBean.d(TAG + " " + reason);

			if (GlobalBean.isDebug()) Toast.makeText(BriscadosActivity.this, "Error: " + reason, 2).show();
			else
			{
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "onInviteListener", "RETORNO: FAIL", Arrays.toString(Thread.currentThread().getStackTrace())));
	      errMgr.start();
			}
		}

		@Override
		public void onException(Throwable throwable)
		{
			refrescaListaAmigos();
			GlobalBean.d(TAG + " " + "Bad thing happened");
		}

		@Override
		public void onComplete(List<String> invitedFriends, String requestId)
		{
			InvitaAmigosTask invita = new InvitaAmigosTask();
			invita.execute( "" + invitedFriends.size() );
		}

		@Override
		public void onCancel()
		{
			refrescaListaAmigos();
			GlobalBean.d(TAG + " " + "Canceled the dialog");
		}
	};

	/**
	 * On success the friends' ids are sent to SincronizaAmigosTask, which reloads the list on an
	 * OK reply; on failure or exception the error is reported and the list is reloaded straight
	 * away.
	 */
	SimpleFacebook.OnFriendsRequestListener onFriendsRequestListener = new SimpleFacebook.OnFriendsRequestListener()
  {
		@Override
		public void onFail(String reason)
		{

			if (GlobalBean.isDebug()) Toast.makeText(BriscadosActivity.this, "Error: " + reason, 2).show();
			else
			{
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "onFriendsRequestListener", "RETORNO: fail", Arrays.toString(Thread.currentThread().getStackTrace())));
	      errMgr.start();
			}

			if (GlobalBean.getUsuario() != null)
			{
				VerAmigosTask va = new VerAmigosTask(BriscadosActivity.this);
				va.execute(""+GlobalBean.getUsuario().getId());
			}
		}

		@Override
		public void onException(Throwable throwable)
		{

			if (GlobalBean.isDebug()) Toast.makeText(BriscadosActivity.this, "Error: " + Arrays.toString(throwable.getStackTrace()), 2).show();
			else
			{
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "onFriendsRequestListener", "RETORNO: exception", Arrays.toString(Thread.currentThread().getStackTrace())));
	      errMgr.start();
	    }

			if (GlobalBean.getUsuario() != null)
			{
				VerAmigosTask va = new VerAmigosTask(BriscadosActivity.this);
				va.execute(""+GlobalBean.getUsuario().getId());
			}
	  }
		@Override
		public void onThinking()
		{
		}
		@Override
		public void onComplete(List<Profile> friends)
		{
		    StringBuffer sbIds = new StringBuffer();

		    // Every id is followed by a comma, the last included: ids 11 and 22 give 11,22, as the
		    // string sent.
		    for(Profile p:friends)
		        sbIds.append(p.getId()+",");

		        if (GlobalBean.getUsuario() != null)
		        {
		        	SincronizaAmigosTask sinc = new SincronizaAmigosTask();
		        	sinc.execute(sbIds.toString());
		        }
    }
	};

	/**
	 * Created on the main thread along with the activity, so RecargaThread's messages are handled
	 * there: OCULTAR and MOSTRAR hide or show the countdown text and the clock, and TEXTO sets the
	 * countdown text.
	 */
	Handler handlerRecarga = new Handler()
  {
      @Override
      public void handleMessage(Message men)
      {
          super.handleMessage(men);
          MensajeHilo mh = (MensajeHilo)men.obj;
          TextView txtTiempo;
          TextView view;
          ImageView clock;
					txtTiempo = (TextView)findViewById(R.id.tiemposumacoins);
					view = (TextView)findViewById(R.id.coinusuario);
					clock = (ImageView)findViewById(R.id.imgclock);

          switch (mh.getAccion())
          {
              case RecargaThread.OCULTAR:
              {
                  txtTiempo.setVisibility(View.GONE);
                  clock.setVisibility(View.GONE);
                  break;
              }
              case RecargaThread.MOSTRAR:
              {
                  txtTiempo.setVisibility(View.VISIBLE);
                  clock.setVisibility(View.VISIBLE);
                  break;
              }
              case RecargaThread.TEXTO:
              {
						  	txtTiempo.setText(mh.getHtml());
		  						break;
              }
          }
      }
  };

  /**
   * Main-thread receiver for worker messages: action 2 from RefrescaListaTask redraws the points,
   * ImageHilo.ACCION stores and shows the profile picture, and 26 dismisses pg, saves the login
   * string on an OK reply and shows asa_vinculado, or asa_yavinculado otherwise. Any other action
   * is ignored.
   */
  Handler handler = new Handler()
  {
      @Override
      public void handleMessage(Message men)
      {
          super.handleMessage(men);
          MensajeHilo mh = (MensajeHilo)men.obj;
          String ver = mh.getHtml();

          switch (mh.getAccion())
          {
            	case 2:
              {
                TextView txtPuntosUsu = (TextView)findViewById(R.id.punusuario);

  							if (txtPuntosUsu != null && GlobalBean.getUsuario() != null)
  							{
  								txtPuntosUsu.setText(getString(R.string.text_points) + GlobalBean.getUsuario().getPuntos() + " " + "(Off:" + GlobalBean.getUsuario().getPuntosOffline() + ")");
  							}


                break;
              }
              case ImageHilo.ACCION:
              {

            	  // Kept in dim so onWindowFocusChanged can draw the same bitmap later.
            	  dim.facebookImage_me = mh.getBitmap();
            	  userpicture.setImageBitmap(dim.facebookImage_me);
                  break;
              }
              case 26:
              {
                GlobalBean.d("VINCULARUSER" + ver);
                MensajesManager msg = new MensajesManager(BriscadosActivity.this);

    						if (pg != null)
    						{
    							pg.dismiss();
    						}

                if (ver != null && ver.startsWith("OK"))
                {

                  GlobalBean.d("ISSESSIONVALID" + ver);

                	// A local ConfiguracionManager hides the field here; the login string is
                	// rebuilt from the current user.
                	ConfiguracionManager conf = new ConfiguracionManager(BriscadosActivity.this);
              		UsuarioBean usu = GlobalBean.getUsuario();
              		conf.setDatosLogin(usu.getDatosLogin());

									msg.showText(dim.getRes().getString(R.string.asa_vinculado), Toast.LENGTH_LONG);
                }
                else
                {
    							msg.showText(dim.getRes().getString(R.string.asa_yavinculado), Toast.LENGTH_LONG);
                }

            	  break;
              }
              default:
              {
                break;
              }
          }
      }
  };


	/**
	 * Reports how many friends were invited (ACTION INVITAAMIGOS). A reply OK|n credits n coins
	 * locally only if the new balance stays below getLimiteganaoffline: with 400 coins, n of 50
	 * and a limit of 1000, 450 is below and is credited; at 980 coins it would reach 1030 and
	 * nothing is added. An OK reply must carry the second field. A failed connection shows ERROR:
	 * null.
	 */
	private class InvitaAmigosTask extends AsyncTask<String, String, String>
	{
		ProgressDialog pg;

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected String doInBackground(String... param)
		{
			ConnectionManager cm = new ConnectionManager(BriscadosActivity.this);

			String ret;

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "INVITAAMIGOS"));
			params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
			params.add(new BasicNameValuePair("num", param[0]));

			try
			{
				ret = cm.postData(GlobalBean.getUriAmigosServlet(), params);
			}
			catch (ConnectionException e)
			{
				ret = null;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String ret)
		{
			if (ret != null && ret.startsWith("OK"))
			{
				String [] arrRet = ret.split("\\|");
				int cuanto = StringUtil.parseInt( arrRet[1] );
				if ( GlobalBean.getUsuario().getBilling().getCoins() + cuanto < GlobalBean.getLimiteganaoffline() )
				{
					GlobalBean.getUsuario().getBilling().incrementaCoins(cuanto);
					BriscadosActivity.this.refrescaLista(false);
				}
			}
			else
			{
				Toast.makeText(BriscadosActivity.this, "ERROR: " + ret, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends the comma-joined Facebook ids (ACTION ADDAMIGOSFACEBOOK) through postDataPost; an OK
	 * reply reloads the friend list, and any other reply or a failed connection is reported.
	 */
	private class SincronizaAmigosTask extends AsyncTask<String, String, String>
	{
		ProgressDialog pg;

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected String doInBackground(String... param)
		{
			ConnectionManager cm = new ConnectionManager(BriscadosActivity.this);

			String ret;

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "ADDAMIGOSFACEBOOK"));
			params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
			params.add(new BasicNameValuePair("idsfacebook", param[0]));

			try
			{
				ret = cm.postDataPost(GlobalBean.getUriAmigosServlet(), params);
			}
			catch (ConnectionException e)
			{
				ret = null;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String ret)
		{
			if (ret != null && ret.startsWith("OK"))
			{
				if (GlobalBean.isDebug()) Toast.makeText(BriscadosActivity.this, "SINCRONIZADO!!", Toast.LENGTH_LONG).show();
				if (GlobalBean.getUsuario() != null)
				{
					VerAmigosTask va = new VerAmigosTask(BriscadosActivity.this);
					va.execute(""+GlobalBean.getUsuario().getId());
				}
			}
			else
			{
				if (GlobalBean.isDebug()) Toast.makeText(BriscadosActivity.this, "ERROR SINCRONIZANDO!! " + ret, Toast.LENGTH_LONG).show();
				else
				{
					ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "SINCRONIZAR", "RETORNO: else " + ret, Arrays.toString(Thread.currentThread().getStackTrace())));
		      errMgr.start();
				}
			}

			if (pg != null)
			{
				pg.dismiss();
			}
		}
	}

	/**
	 * Sends ENVIAMENSAJE with the user id, the friends' ids and a tag, in that argument order,
	 * behind its own progress dialog; a failed connection leaves ret null, which is logged like a
	 * non-OK reply.
	 */
	private class EnviaMensajeTask extends AsyncTask<String, String, String>
	{
		ProgressDialog pg;

		@Override
		protected void onPreExecute()
		{
			pg = new ProgressDialog(BriscadosActivity.this);
			pg.setMessage("Cargando...");
			pg.show();
		}

		@Override
		protected String doInBackground(String... param)
		{
			ConnectionManager cm = new ConnectionManager(BriscadosActivity.this);

			String ret = null;
			String id = param[0];
			String idsFacebook = param[1];
			String tag = param[2];

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "ENVIAMENSAJE"));
			params.add(new BasicNameValuePair("id", id));
			params.add(new BasicNameValuePair("idfacebook", idsFacebook));
			params.add(new BasicNameValuePair("tag", tag));

			try
			{
				ret = cm.postDataPost(GlobalBean.getUriMensajesServlet(), params);
			} catch (ConnectionException e)
			{
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String ret)
		{
			if (ret != null && ret.startsWith("OK"))
			{

			}
			else
			{
        ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "ENVIAMENSAJE", "RETORNO: else", Arrays.toString(Thread.currentThread().getStackTrace())));
		               errMgr.start();
			}

			if (pg != null)
			{
				pg.dismiss();
			}
		}
	}

	/**
	 * Loads the shop items (GETCOMPLEMENTOS) once billing is on. An OK reply is OK|balance|item|…;
	 * the balance replaces the coin count, each item with $ has seven fields
	 * id$tag$img$tipo$precio$minVer$activo and goes to complements when tipo is c or to
	 * characteristics otherwise, and each item without $ is passed to adquiereComplemento.
	 * Whatever the reply, parametros is then set and the countdown checked.
	 */
	private class CargaComplementosTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... datos)
		{
			// With no user the result is the empty string, which splits to one empty field, so
			// onPostExecute shows an error toast.
			if (GlobalBean.getUsuario() == null) return "";

			ConnectionManager cm = new ConnectionManager(BriscadosActivity.this);

			String ret = "";

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

			params.add(new BasicNameValuePair("ACTION", "GETCOMPLEMENTOS"));

			params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			params.add(new BasicNameValuePair("minver", GlobalBean.getVersionCode()+""));

			GlobalBean.d("Get complementos ");

			try
			{
				ret = cm.postData(GlobalBean.getUriTiendaServlet(), params);
			}
			catch (ConnectionException e)
			{
				pg.dismiss();
				ret = "";
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String resultados)
		{
			if (resultados != null)
			{
				String[] ret = resultados.split("\\|");

				GlobalBean.d("El servidor devuelve:" + ret[0]);
				if (ret[0].trim().equals("OK"))
				{
					//Borro todos los complementos y caracteristicas actuales
					GlobalBean.getUsuario().getBilling().setComplementos(new ArrayList<ComplementoBean>());
					// Emptying both lists first keeps a second load from adding the same items
					// twice.
					GlobalBean.getUsuario().getBilling().setCaracteristicas(new ArrayList<ComplementoBean>());

					int iSaldo = StringUtil.parseInt( ret[1].trim() );
					GlobalBean.getUsuario().getBilling().setCoins(iSaldo);
					TextView txtCoins = (TextView)BriscadosActivity.this.findViewById(R.id.coinusuario);
					txtCoins.setText(getString(R.string.text_coins) + " " + GlobalBean.getUsuario().getBilling().getCoins());
					//Leo los complementos y las caracteristicas
					for (int i=2; i<ret.length; i++)
					{
						if (ret[i].contains("$"))
						{
							String [] camp = ret[i].split("\\$");
							int id = StringUtil.parseInt(camp[0]);
							String tag = camp[1];
							String img = camp[2];
							String tipo = camp[3];
							int precio = StringUtil.parseInt(camp[4]);
							int minVer = StringUtil.parseInt(camp[5]);
							String activo = camp[6];
							ComplementoBean comp = new ComplementoBean(id, tag, img, tipo, precio, minVer, activo);
							if ("c".equals(tipo))
							{
								GlobalBean.getUsuario().getBilling().addComplemento(comp);
							}
							else
							{
								GlobalBean.getUsuario().getBilling().addCaracteristica(comp);
							}
						}
						else
						{
							GlobalBean.getUsuario().getBilling().adquiereComplemento(ret[i], false);
						}
					}
					actualizaPubli();
				}
				else
				{
					Toast.makeText(BriscadosActivity.this, "ERROR: " + ret[0], Toast.LENGTH_LONG).show();
				}
			}
			// Runs after any reply; if the list refresh already finished, this completes the
			// splash handshake.
			SplashActivity.parametros = true;
			if (SplashActivity.refrescado)
			{
				SplashActivity.result = -1;
				SplashActivity.veces = 0;
			}

			cargaRelojRecarga();

		}
	}

	/**
	 * Fetches the server parameters (ACTION GET, with email, version and Android id when a user
	 * exists). The reply's first line is the status, then a line of names and a line of values. OK
	 * stores them in GlobalBean, applies recharge settings, a timed server message, ad odds, game
	 * prices and prompt probabilities, then checks maintenance, minimum version and billing; KO1
	 * and KO2 end in dialogs that finish the activity, any other status or an empty reply opens
	 * maintenance, and a failed connection does nothing.
	 */
	private class CargaParametrosTask extends AsyncTask<String, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(String... cadenas)
		{
			List<String> res = new ArrayList<String>();

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

			params.add(new BasicNameValuePair("ACTION", "GET"));
			if (GlobalBean.getUsuario() != null)
			{
				params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
				params.add(new BasicNameValuePair("version", GlobalBean.getVersion()) );
				params.add(new BasicNameValuePair("androidid", ConfiguracionManager.getAndroidID(BriscadosActivity.this.getContentResolver()) ));
			}

			GlobalBean.d("url: " + GlobalBean.getUriParamServlet());
			try
			{
				res = cm.postDataList(GlobalBean.getUriParamServlet(), params);
			}
			catch (ConnectionException e)
			{
				res = null;
				if (pg != null)
				{
					if (pg.isShowing())
					{
						pg.dismiss();
					}
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(List<String> result)
		{
			if (result != null)
			{
				if ( ! result.isEmpty() )
				{
					if ( result.get(0).equals("OK") )
					{
						DialogInterface.OnClickListener yes;

						// result.get(1) holds the parameter names and result.get(2) their values.
						ParametrosManager parMgr = new ParametrosManager( result.get(1), result.get(2));

						GlobalBean.setParamServer(parMgr.getDato());

						HashMap<String, String> hsh = GlobalBean.getParamServer();

						String txtRecarga = hsh.get("RECARGA_HSLC");

						// RECARGA_HSLC is four $-separated numbers, given in order to
						// setSegundosDeHoraServidor, setSegundosEnRecarga, setLimiteRecarga and
						// setCoinsRecarga. All four are parsed before any setter runs, so a short
						// list or a throwing parse leaves all four as they were.
						if (txtRecarga != null)
						{
							String [] arrTxtRecarga = txtRecarga.split("\\$");
							try
							{
								int hora = StringUtil.parseInt(arrTxtRecarga[0]);
								int segundosRecarga = StringUtil.parseInt(arrTxtRecarga[1]);
								int limiteRecarga = StringUtil.parseInt(arrTxtRecarga[2]);
								int coinsRecarga = StringUtil.parseInt(arrTxtRecarga[3]);
								GlobalBean.setSegundosDeHoraServidor(hora);
								GlobalBean.setSegundosEnRecarga(segundosRecarga);
								GlobalBean.setLimiteRecarga(limiteRecarga);
								GlobalBean.setCoinsRecarga(coinsRecarga);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}

						String msgCompleto = hsh.get("MSG_SERVIDOR");

						// MSG_SERVIDOR is start$end$text with times in the pattern dd/MM/yyyy
						// k:m:s. It is stored through setMensaje before the times are checked, so
						// a message outside its window is recorded too; the text appears only when
						// now lies strictly between the two times, and a parse failure prints the
						// trace and shows nothing.
						if ( msgCompleto != null
							 && ! "".equals(msgCompleto)
							 && ! conf.esMensajeRepetido(msgCompleto) )
						{
							conf.setMensaje(msgCompleto);

							try
							{
								MensajesManager msg = new MensajesManager(BriscadosActivity.this);
								String [] arrMsgCompleto = msgCompleto.split("\\$");
								System.out.println("antes: " + arrMsgCompleto[0]);
								SimpleDateFormat sdfA=new SimpleDateFormat("dd/MM/yyyy k:m:s");
								long antes = sdfA.parse(arrMsgCompleto[0]).getTime();
								long despues = sdfA.parse(arrMsgCompleto[1]).getTime();
								long ahora = new Date().getTime();
								String msgServidor = arrMsgCompleto[2];
								yes = new DialogInterface.OnClickListener () {
								  public void onClick(DialogInterface dialoginterface, int i)
								  {

								  }
								};
								if ( antes < ahora && ahora < despues )
								{
									msg.showConfirm("Atención!", msgServidor, yes, null);
								}
								else
								{
									System.out.println("MSG no " + msgCompleto);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}

						// Same ad draw as in onResume, here as soon as the parameters arrive.
						int probPubli = 1;
						try
						{
							probPubli = StringUtil.parseInt(hsh.get("PROB_PUBLI_PPAL"));
						}
						catch (NullPointerException e)
						{
						}

						if ( StringUtil.getAlea(probPubli) == 1 )
						{

							try
							{
								AdManager ad = new AdManager(BriscadosActivity.this, hsh.get("TIPO_PUBLI"));
								ad.showAdsIfPossible();
							}
							catch(Exception e)
							{

							}

						}

						// COINS_X_PARTIDAS_CS has the form AxB: 5x3 sets the price with
						// complements to 5 and without to 3; any other shape leaves both prices
						// unchanged.
						String costePartidas = hsh.get("COINS_X_PARTIDAS_CS");

						if (costePartidas != null)
						{
							String [] arrCoste = costePartidas.split("x");
							if (arrCoste.length == 2)
							{
								GlobalBean.setPrecioPartidaCon(Integer.parseInt(arrCoste[0]));
								GlobalBean.setPrecioPartidaSin(Integer.parseInt(arrCoste[1]));
							}
						}

						// Each prompt probability is replaced only when its parameter is present;
						// otherwise the earlier GlobalBean value stays.
						String pNojuega = hsh.get("PROB_FACE_NOJUEGA");
						if (pNojuega != null)
						{
							GlobalBean.setProbNoJuega(StringUtil.parseInt(pNojuega));
						}

						String pPedir = hsh.get("PROB_PEDIR_COINS");
						if (pPedir != null)
						{
							GlobalBean.setProbPedir(StringUtil.parseInt(pPedir));
						}
						
						String pPubliChat = hsh.get("PROB_PUBLI_CHAT");
						if (pPubliChat != null)
						{
							GlobalBean.setProbPubliChat(StringUtil.parseInt(pPubliChat));
						}
						
						String pBuzon = hsh.get("PROB_FACE_BUZON");
						if (pBuzon != null)
						{
							GlobalBean.setProbBuzon(StringUtil.parseInt(pBuzon));
						}

						String pInvitados = hsh.get("PROB_FACE_INVITADOS");
						if (pInvitados != null)
						{
							GlobalBean.setProbInvitados(StringUtil.parseInt(pInvitados));
						}

						AdManager.setUriMarketPago((String) GlobalBean.getParamServer().get("MARKET_URL_NO_ADS"));

						GlobalBean.d("Parámetros: " + result.get(2));

						// The checks run in order and the first match wins: maintenance, then
						// MIN_VER above the installed versionCode, then billing.
						if ( GlobalBean.getParamServer().get("MAINTENANCE").equals("YES") )
						{
							GlobalBean.openMaintenanceActivity(BriscadosActivity.this, requestCode, MaintenanceActivity.MODOMANTENIMIENTO, MaintenanceActivity.NORETURNCODE);
						}
						else if ( Integer.valueOf( GlobalBean.getParamServer().get("MIN_VER") ) > GlobalBean.getVersionCode() )
						{
							GlobalBean.openMaintenanceActivity(BriscadosActivity.this, requestCode, MaintenanceActivity.MODOVERSION, MaintenanceActivity.NORETURNCODE);
						}
						else if ( ! "SI".equals( parMgr.get("BILLING") ) )
						{
							ImageView imgShop = (ImageView)BriscadosActivity.this.findViewById(R.id.btnshop);
							ImageView imgCoin = (ImageView)BriscadosActivity.this.findViewById(R.id.imgcoin);
							TextView txtShop = (TextView)BriscadosActivity.this.findViewById(R.id.txtshop);
							TextView txtCoins = (TextView)BriscadosActivity.this.findViewById(R.id.coinusuario);
							imgShop.setVisibility(View.GONE);
							imgCoin.setVisibility(View.GONE);
							txtShop.setVisibility(View.GONE);
							txtCoins.setVisibility(View.GONE);
							GlobalBean.getUsuario().getBilling().setBilling(false);

							SplashActivity.parametros = true;
							if (SplashActivity.refrescado)
							{
								SplashActivity.result = -1;
								SplashActivity.veces = 0;
							}
						}
						else
						{
							if (GlobalBean.getUsuario() != null)
							{
								GlobalBean.getUsuario().getBilling().setBilling(true);
								// With billing on, the left menu reloads only when its fragment is
								// added, and CargaComplementosTask sets parametros when it ends.
								if (menuIzquierda.isAdded()) menuIzquierda.cargaMenu();
								//cargar complementos
								CargaComplementosTask comTask = new CargaComplementosTask();
								comTask.execute("");
							}
							else
							{
								SplashActivity.parametros = true;
								if (SplashActivity.refrescado)
								{
									SplashActivity.result = -1;
									SplashActivity.veces = 0;
								}
							}
						}
					}
					else if ( result.get(0).startsWith("KO1") )
					{
						// KO1 and KO2 still set parametros, so the splash handshake can finish
						// before their dialogs appear.
						SplashActivity.parametros = true;
						if (SplashActivity.refrescado)
						{
							SplashActivity.result = -1;
							SplashActivity.veces = 0;
						}

						MensajesManager msg = new MensajesManager(BriscadosActivity.this);
	          	    	DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener () {
	          	    		public void onClick(DialogInterface dialoginterface, int i)
	          	    		{
	          	    			BriscadosActivity.this.finish();
	          	    		}
	          	    	};
	          	    	msg.showConfirm(getString(R.string.usuario_duplicado), getString(R.string.usuario_ya_hay_usuario), yes, null);
					}
					else if ( result.get(0).startsWith("KO2") )
					{
						SplashActivity.parametros = true;
						if (SplashActivity.refrescado)
						{
							SplashActivity.result = -1;
							SplashActivity.veces = 0;
						}

						DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
						{	public void onClick(DialogInterface dialoginterface, int i)
							{
								BriscadosActivity.this.finish();
							}
						};

						// The KO2 dialog cannot be cancelled and its key listener consumes every
						// key, back included, so only the yes button, which finishes the activity,
						// closes it.
						new AlertDialog.Builder(cont)
								.setTitle(getString(R.string.acceso_prohibido))
								.setMessage(getString(R.string.msg_este_dispositivo))
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes, yes)
								.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
											return true;
										}
									})
								.show();
					}
					else
					{
						GlobalBean.openMaintenanceActivity(BriscadosActivity.this, requestCode, MaintenanceActivity.MODOMANTENIMIENTO, MaintenanceActivity.NORETURNCODE);
					}
				}
				else
				{
					GlobalBean.openMaintenanceActivity(BriscadosActivity.this, requestCode, MaintenanceActivity.MODOMANTENIMIENTO, MaintenanceActivity.NORETURNCODE);
				}
			}
		}
	}

	/**
	 * Loads the player's lists with ACTION 2. The reply's first line is OK|points|offline points
	 * with an optional server time; if it is not OK the task returns an empty list. Later lines
	 * are LOGRO rows, one MSGS row and game rows, sorted into pending (MP), others' moves (MR) and
	 * finished (T). onPostExecute draws them, rotates the achievement shown, counts quick games
	 * and always ends the refresh spinner.
	 */
	private class RefrescaListaTask extends AsyncTask<String, Integer, ArrayList<ArrayList<HashMap<String, String>>>>
	{
		@Override
		protected void onPreExecute()
		{
				// The spinner takes the refresh button's place until onPostExecute swaps them
				// back.
				progressbar.setVisibility(View.VISIBLE);
				((ImageView)BriscadosActivity.this.findViewById(R.id.btnrefrescar)).setVisibility(View.INVISIBLE);
		}

		@Override
		protected ArrayList<ArrayList<HashMap<String, String>>> doInBackground(String... urls)
		{
			boolean itsok = false;
			ArrayList<ArrayList<HashMap<String, String>>> list;
			// With no user the task returns an empty list, which onPostExecute treats as a
			// finished refresh without touching the lists.
			if (GlobalBean.getUsuario() != null)
			{
				ConnectionManager cm = new ConnectionManager(BriscadosActivity.this);
				list = new ArrayList<ArrayList<HashMap<String, String>>>();
				ArrayList<HashMap<String, String>> partidasMP = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> partidasMR = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> partidasT = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> logros = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> mensajes = new ArrayList<HashMap<String, String>>();

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

				params.add(new BasicNameValuePair("ACTION", "2"));
				params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
				params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
                params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

				HashMap<String, String > dato;

				try
				{
					List<String> ls = cm.postDataList(GlobalBean.getUriGameServlet(), params);

					int i = 0;

					for ( Iterator<String> it = ls.iterator(); it.hasNext(); )
					{
						String str = it.next();

						if (i == 0)
						{
							String [] fisrtline_results = str.split("\\|");
							if (fisrtline_results[0].equals("OK"))
							{
								itsok = true;
								if (fisrtline_results != null
									 && fisrtline_results.length > 0
									 && GlobalBean.getUsuario() != null)
								{
									// Points change on the worker thread; the views change only
									// through the handler message 2 sent just after.
									GlobalBean.getUsuario().setPuntos(Integer.valueOf(fisrtline_results[1]));
									GlobalBean.getUsuario().setPuntosOffline(Integer.valueOf(fisrtline_results[2]));
									// The server time is optional: only a fourth field updates it.
									if (fisrtline_results.length > 3)
									{
										GlobalBean.setSegundosDeHoraServidor(Integer.valueOf(fisrtline_results[3]));
									}
									Message msg = new Message();
			                        MensajeHilo mh = new MensajeHilo(2, "");
			                        msg.obj = mh;
			                        handler.sendMessage(msg);
								}
							}
						}
						else if (itsok)
						{
							// LOGRO rows carry ID, LOGRO, PERFIL, NOMBRE and PUNTOS after the tag;
							// continue skips the line counter, which is only compared with 0 and
							// is already past it.
							if (str.startsWith("LOGRO"))
							{
								String [] resultados = str.split("\\|");

								dato = new HashMap<String, String>();

								dato.put("ID", resultados[1]);
								dato.put("LOGRO", resultados[2]);
								dato.put("PERFIL", resultados[3]);
								dato.put("NOMBRE", resultados[4]);
								dato.put("PUNTOS", resultados[5]);

								logros.add(dato);

								continue;
							}
							else if (str.startsWith("MSGS"))
							{
								String [] resultados = str.split("\\|");

								dato = new HashMap<String, String>();

								dato.put("MSGS", resultados[1]);

								mensajes.add(dato);

								GlobalBean.setMensajes( StringUtil.parseInt(resultados[1]) );

								continue;
							}
                            else
							{
								// A game row is read by index up to 22, so it needs at least 23
								// fields; blank lines are skipped.
								if (str.trim().length() != 0)
	                            {
									dato = new HashMap<String, String>();
									String [] resultados = str.split("\\|");
									dato.put("ID_PARTIDA", resultados[0]);
									dato.put("IS_TURNO", resultados[1]);
									dato.put("JUGADA", resultados[2]);
									dato.put("LAST_UPDATE", resultados[3]);
									dato.put("ESTADO", resultados[4]);
									dato.put("NOMBRE", resultados[5]);
									dato.put("APELLIDO1", resultados[6]);
									dato.put("APELLIDO2", resultados[7]);
									dato.put("PAIS", resultados[8]);
									dato.put("PUNTOS", resultados[9]);
									dato.put("TIME", resultados[10]);
									dato.put("PUNTOS_USU", resultados[11]);
									dato.put("PUNTOS_OPO", resultados[12]);
									dato.put("NOREADMSJ", resultados[14]);
		              				dato.put("TIEMPOMOVIMIENTO", resultados[15]);
		              				dato.put("PUNTUA", resultados[16]);
		              				dato.put("MIN", resultados[17]);
		              				dato.put("MAX", resultados[18]);
		              				dato.put("PUNTOS_OBT", resultados[19]);
		              				dato.put("ASISTIR", resultados[20]);
		              				dato.put("BILLING_COMP", resultados[21]);
		              				dato.put("ID_PERFIL", resultados[22]);
									GlobalBean.d("Puntos" + resultados[11] + " " + resultados[12]);

									if (resultados.length > 12)
									{
										dato.put("IDFACEBOOK", resultados[13]);

									}
									else
									{
										dato.put("IDFACEBOOK", "");
									}
									// Rows sort by ESTADO and IS_TURNO: ESTADO 2 goes to MP when
									// IS_TURNO is true, ESTADO 1 goes to MP when it is not, ESTADO
									// 7 always goes to MR, and any other state goes to T. So a row
									// with ESTADO 1 and IS_TURNO false lands in the pending list.
									if (resultados[4].equals("2"))
									{
										if (resultados[1].equals("true"))
										{
											partidasMP.add(dato);
										}
										else
										{
											partidasMR.add(dato);
										}
									}
									else if (resultados[4].equals("1"))
		              {
		                if (! resultados[1].equals("true"))
		      					{
		      						partidasMP.add(dato);
		      					}
		                else
		                {
		                  partidasMR.add(dato);
		                }
	                }
		              else if (resultados[4].equals("7"))
	                {
	      					 partidasMR.add(dato);
	      					}
									else
									{
										partidasT.add(dato);
									}
	                }
							}
						}

						i++;
					}

					// With no pending games, two marker rows with ID_PARTIDA EMPTY and EMPTY2 are
					// added for MovimientosPendientesAdapter.
					if (partidasMP.isEmpty())
      	    		{
      	    			GlobalBean.d("EMPTY");
      	    			dato = new HashMap<String, String>();
      	    			dato.put("ID_PARTIDA", "EMPTY");
      	    			dato.put("IS_TURNO", "true");
      	    			HashMap<String, String> dato2 = new HashMap<String, String>();
      	    			dato2.put("ID_PARTIDA", "EMPTY2");
      	    			dato2.put("IS_TURNO", "true");
      	    			partidasMP.add(dato);
      	    			partidasMP.add(dato2);
      	    		}

					// The five lists are added only on an OK reply and in this order, which
					// onPostExecute reads back by index 0 to 4.
					if ( itsok )
					{
						list.add(logros);
						list.add(mensajes);
						list.add(partidasMP);
						list.add(partidasMR);
						list.add(partidasT);
					}
				}
				catch (ConnectionException e)
				{
					// A connection failure returns null. onPostExecute then leaves the lists and
					// splash flags untouched but still ends the refresh (spinner, button, pull).
					list = null;
				}
			}
			else
			{
				list = new ArrayList<ArrayList<HashMap<String, String>>>();
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<ArrayList<HashMap<String, String>>> result)
		{
			if (result != null)
			{
        		OutlineTextView movimientosotros = (OutlineTextView)BriscadosActivity.this.findViewById(R.id.movimientosotros);
				OutlineTextView partidasterminadas = (OutlineTextView)BriscadosActivity.this.findViewById(R.id.partidasterminadas);

				TextView txtLogro1 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_usuariologro1);
				TextView txtLogro2 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_usuariologro2);
				TextView txtLogro3 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_usuariologro3);
				TextView txtLogro4 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_usuariologro4);

				TextView txtRestoLogro1 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_restousuariologro1);
				TextView txtRestoLogro2 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_restousuariologro2);
				TextView txtRestoLogro3 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_restousuariologro3);
				TextView txtRestoLogro4 = (TextView)BriscadosActivity.this.findViewById(R.id.txt_restousuariologro4);

        		ImageView borrarpartidas = (ImageView)BriscadosActivity.this.findViewById(R.id.btnborrar);

	            LinearLayout layLogro1, layLogro2, layLogro3, layLogro4;

				// An empty result (no user or a non-OK reply) skips drawing; the splash flags and
				// the quick-game count below still run.
				if (!result.isEmpty())
	            {
					ArrayList<HashMap<String, String>> logros = result.get(0);
					ArrayList<HashMap<String, String>> mensajes = result.get(1);
					ArrayList<HashMap<String, String>> partidasMP = result.get(2);
					ArrayList<HashMap<String, String>> partidasMR = result.get(3);
					ArrayList<HashMap<String, String>> partidasT = result.get(4);
					int i;

					ImageView imgBuzon = (ImageView)BriscadosActivity.this.findViewById(R.id.btnbuzon);
					TextView txtBuzon = (TextView)BriscadosActivity.this.findViewById(R.id.txtbuzon);
					// No MSGS row, or a count of 0, hides the mailbox button, its label and the
					// badge.
					if (mensajes != null && mensajes.size() > 0 )
					{
						HashMap hsh = mensajes.get(0);
						String msgs = (String)hsh.get("MSGS");
						if ( "0".equals(msgs) )
						{
							badge.hide();
							imgBuzon.setVisibility(View.GONE);
							txtBuzon.setVisibility(View.GONE);
						}
						else
						{
							badge.setText(msgs);
							badge.show();
							imgBuzon.setVisibility(View.VISIBLE);
							txtBuzon.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						badge.hide();
						imgBuzon.setVisibility(View.GONE);
						txtBuzon.setVisibility(View.GONE);
					}

					// One achievement is shown per refresh, in rotation. The index wraps to 0
					// after the last one (or past a list that got shorter), and only indices 0 to
					// 3 have a layout, so a fifth or later achievement shows nothing.
					i = GlobalBean.getCarruselLogros();
					if (i >= logros.size())
						i = 0;
                    if (i < logros.size())
                    {
						HashMap hsh = logros.get(i);
						if (i == 0)
						{
							txtLogro1.setText("" + hsh.get("NOMBRE").toString().trim());

							txtRestoLogro1.setText(" " + BriscadosActivity.this.getString(R.string.logro1).replaceAll("XX", (String)hsh.get("PUNTOS")));

							layLogro1 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal1);

              layLogro2 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal2);

              layLogro3 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal3);

              layLogro4 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal4);

              layLogro1.setVisibility(View.VISIBLE);

              layLogro2.setVisibility(View.GONE);

              layLogro3.setVisibility(View.GONE);

              layLogro4.setVisibility(View.GONE);
						}
						else if (i == 1)
						{
              txtLogro2.setText("" + hsh.get("NOMBRE").toString().trim());

              txtRestoLogro2.setText(" " + BriscadosActivity.this.getString(R.string.logro2).replaceAll("XX", (String)hsh.get("PUNTOS")));

              layLogro1 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal1);

              layLogro2 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal2);

              layLogro3 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal3);

              layLogro4 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal4);

              layLogro1.setVisibility(View.GONE);

              layLogro2.setVisibility(View.VISIBLE);

              layLogro3.setVisibility(View.GONE);

              layLogro4.setVisibility(View.GONE);
						}
						else if (i == 2)
						{
              txtLogro3.setText("" + hsh.get("NOMBRE").toString().trim());

              txtRestoLogro3.setText(" " + BriscadosActivity.this.getString(R.string.logro3).replaceAll("XX", (String)hsh.get("PUNTOS")));

              layLogro1 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal1);

              layLogro2 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal2);

              layLogro3 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal3);

              layLogro4 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal4);

              layLogro1.setVisibility(View.GONE);

              layLogro2.setVisibility(View.GONE);

              layLogro3.setVisibility(View.VISIBLE);

              layLogro4.setVisibility(View.GONE);
						}
						else if (i == 3)
						{
              txtLogro4.setText("" + hsh.get("NOMBRE").toString().trim());

              txtRestoLogro4.setText(" " + BriscadosActivity.this.getString(R.string.logro4).replaceAll("XX", (String)hsh.get("PUNTOS")));

              layLogro1 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal1);

              layLogro2 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal2);

              layLogro3 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal3);

              layLogro4 = (LinearLayout)BriscadosActivity.this.findViewById(R.id.layout_medal4);

              layLogro1.setVisibility(View.GONE);

              layLogro2.setVisibility(View.GONE);

              layLogro3.setVisibility(View.GONE);

              layLogro4.setVisibility(View.VISIBLE);
						}
						if (i >= logros.size() - 1)
						{
							GlobalBean.setCarruselLogros(0);
						}
						else
						{
							GlobalBean.incrementaLogros();
						}

					}

	            	// New adapters are built on every refresh, each also handling its list's
	            	// clicks; each list's height is then set from its rows with
	            	// Utility.setListViewHeightBasedOnChildren.
	            	MovimientosPendientesAdapter adapterMP = new MovimientosPendientesAdapter(BriscadosActivity.this, partidasMP, dim);
	              	LazyAdapter adapterMR = new LazyAdapter(BriscadosActivity.this, partidasMR, dim);
					LazyAdapter adapterT = new LazyAdapter(BriscadosActivity.this, partidasT, dim);
					movimientosPendientes.setAdapter(adapterMP);
					movimientosPendientes.setOnItemClickListener(adapterMP);
					movimientosPendientes.setDivider(null);
					Utility.setListViewHeightBasedOnChildren(movimientosPendientes);
					movimientosRealizados.setAdapter(adapterMR);
					movimientosRealizados.setOnItemClickListener(adapterMR);
					movimientosRealizados.setDivider(null);
					Utility.setListViewHeightBasedOnChildren(movimientosRealizados);
					partidasTerminadas.setAdapter(adapterT);
					partidasTerminadas.setOnItemClickListener(adapterT);
					partidasTerminadas.setDivider(null);
					Utility.setListViewHeightBasedOnChildren(partidasTerminadas);
					// A section heading hides when its list is empty; the delete button follows
					// the finished list, so it only appears when there is something to delete.
					if (adapterMR.getCount() == 0)
					{
						movimientosotros.setVisibility(View.INVISIBLE);
					}
					else
					{
						movimientosotros.setVisibility(View.VISIBLE);
					}
					if (adapterT.getCount() == 0)
					{
						partidasterminadas.setVisibility(View.INVISIBLE);
            			borrarpartidas.setVisibility(View.INVISIBLE);
                    }
					else
					{
						partidasterminadas.setVisibility(View.VISIBLE);
            			borrarpartidas.setVisibility(View.VISIBLE);
					}
	            }

				// refrescado is set even for an empty result; if parameters already loaded, this
				// completes the splash handshake.
				SplashActivity.refrescado = true;
				if (SplashActivity.parametros)
				{
					SplashActivity.result = -1;
					SplashActivity.veces = 0;
				}

        		// Counts quick games among MR rows: ESTADO 7 with a move time of 120 or less after
        		// GlobalBean.formateaHoraSegundos. Any count above 0 blocks the quick-game buttons
        		// in onClick. When this refresh drew nothing, the adapter kept from the previous
        		// one is counted.
        		if (movimientosRealizados.getAdapter() != null)
                {
                	GlobalBean.numPartidasRapidas = 0;
                    ListAdapter adapter = movimientosRealizados.getAdapter();
                    for (int i=0; i<adapter.getCount(); i++)
                    {
                        if ( Integer.valueOf(((HashMap<String, String>)adapter.getItem(i)).get("ESTADO")) == 7
                    		 && GlobalBean.formateaHoraSegundos(((HashMap<String, String>)adapter.getItem(i)).get("TIEMPOMOVIMIENTO")) <= 120 )
						{
							GlobalBean.numPartidasRapidas = GlobalBean.numPartidasRapidas + 1;
						}
                    }
                }
			}

			// with a reply or without one (no connection), the refresh ends
			progressbar.setVisibility(View.INVISIBLE);
			ImageView imgAct = (ImageView)BriscadosActivity.this.findViewById(R.id.btnrefrescar);
			imgAct.setVisibility(View.VISIBLE);

			mPullRefreshScrollView.onRefreshComplete();

			// The countdown is checked after every refresh, with or without a reply.
			cargaRelojRecarga();
		}
	}

	/**
	 * Creates a game. Five or fewer arguments (OPO, TIMEMOVE, PUNTUA, ASISTIR, BILLING_COMP) use
	 * ACTION 4; more (a first one only logged, TIMEMOVE, PUNTUA, MIN, MAX, ASISTIR, BILLING_COMP)
	 * use ACTION 9. OK charges the local coins, KO|NOT_SALDO offers the shop, MAX_PAR_X_USU offers
	 * the shop after finishing this screen, anything else is reported, and the list is refreshed
	 * in every case.
	 */
	private class enviaCreaPartidaTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Set from BILLING_COMP in doInBackground and read in onPostExecute to pick the price.
		 */
		boolean esConComplementos = false;

		@Override
		protected void onPreExecute()
		{
			// Uses the activity's pg; any exception from show is ignored and the request still
			// goes out.
			pg.setMessage( BriscadosActivity.this.getString(R.string.text_creating_game) );
			try
			{
			   pg.show();
			}
			catch(Exception e)
			{

			}
		}

		@Override
		protected String doInBackground(String... datos)
		{
			ConnectionManager cm = new ConnectionManager(BriscadosActivity.this);

			String ret = "";

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

			String complementos;

			// The argument count picks the format: creaPartidaAleatoria passes 5 and the
			// quick-game buttons pass 7.
			if (datos.length <= 5)
			{
				complementos = datos[4];
				params.add(new BasicNameValuePair("ACTION", "4"));
				params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
				params.add(new BasicNameValuePair("OPO", datos[0]));
				params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
				params.add(new BasicNameValuePair("PUNTUA", datos[2]));
				params.add(new BasicNameValuePair("ASISTIR", datos[3]));
				params.add(new BasicNameValuePair("BILLING_COMP", complementos));
			}
			else
            {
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

			esConComplementos = "true".equals(complementos);

			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

			// showAds tells the server whether AdManager is showing ads.
			if (AdManager.isShowingAds())
			{
				params.add(new BasicNameValuePair("showAds", "YES"));
			}
			else
			{
				params.add(new BasicNameValuePair("showAds", "NO"));
			}

			GlobalBean.d("Solicitud de creacion de partida: " + datos[0]);

			try
			{
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			}
			catch (ConnectionException e)
			{
				pg.dismiss();
				ret = null;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String resultados)
		{
			if (resultados != null)
			{
					String[] ret = resultados.split("\\|");

    			GlobalBean.d("El servidro devuelve:" + ret[0]);

    			pg.dismiss();

    			if (ret[0].trim().equals("OK"))
    			{
    				String creapartida_exito = BriscadosActivity.this.getString(R.string.creapartida_exito);
    				// The charge is applied locally after the server's OK: a coin game with
    				// getPreciopartidacon 5 takes 5 coins. A price of 0 or less deducts nothing
    				// but is still shown in the message, and with billing off no price is
    				// mentioned.
    				if (esConComplementos && GlobalBean.getUsuario().getBilling().isBilling())
    				{
    					if (GlobalBean.getPreciopartidacon() > 0)
    					{
    						GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidacon());
    					}
    					creapartida_exito += "\n\n" + BriscadosActivity.this.getString(R.string.bil_coste) + " " + GlobalBean.getPreciopartidacon() + " " + BriscadosActivity.this.getString(R.string.bil_coin) + "s";
    				}
    				else if (GlobalBean.getUsuario().getBilling().isBilling())
    				{
    					if (GlobalBean.getPreciopartidasin() > 0)
    					{
    						GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPreciopartidasin());
    					}
    					creapartida_exito += "\n\n" + BriscadosActivity.this.getString(R.string.bil_coste) + " " + GlobalBean.getPreciopartidasin() + " " + BriscadosActivity.this.getString(R.string.bil_coin);
    				}
    				AlertDialog alertDialog = new AlertDialog.Builder(BriscadosActivity.this).create();
    				alertDialog.setMessage(creapartida_exito);
    				alertDialog.setButton("OK", new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				});
    				alertDialog.show();
    			}
    			else if (ret[0].trim().equals("KO") && ret.length > 1 && ret[1].trim().equals("NOT_SALDO"))
    			{
    				AlertDialog alertDialog = new AlertDialog.Builder(BriscadosActivity.this).create();
    				alertDialog.setTitle(BriscadosActivity.this.getString(R.string.app_name));
    				alertDialog.setMessage(BriscadosActivity.this.getString(R.string.bil_not_coin));
    				alertDialog.setButton2(BriscadosActivity.this.getString(R.string.tienda), new DialogInterface.OnClickListener()
    				{
    		        	public void onClick(DialogInterface dialog, int which) {
    		        	      Intent intent = new Intent(BriscadosActivity.this, TiendaActivity.class);
    		        	      BriscadosActivity.this.startActivity(intent);
    		        	}
    		        });
    				alertDialog.setIcon(R.drawable.shop);
    				alertDialog.show();
    			}
    			else if (ret[0].trim().equals("MAX_PAR_X_USU"))
    			{
    				AlertDialog alertDialog = new AlertDialog.Builder(BriscadosActivity.this).create();
    				alertDialog.setTitle(BriscadosActivity.this.getString(R.string.app_name));
    				alertDialog.setMessage(BriscadosActivity.this.getString(R.string.creapartida_limite));
    				alertDialog.setButton(BriscadosActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener()
    				{
    		        	public void onClick(DialogInterface dialog, int which)
    		        	{
    		        	    BriscadosActivity.this.finish();
    	                		BriscadosActivity.this.finish();
    		        		Intent intent = new Intent(BriscadosActivity.this, TiendaActivity.class);
    		        	      BriscadosActivity.this.startActivity(intent);
    		        	}
    		        });
    				alertDialog.setButton2(BriscadosActivity.this.getString(R.string.No), new DialogInterface.OnClickListener()
    				{
    		        	public void onClick(DialogInterface dialog, int which)
    		        	{

    		        	}
    		        });
    				alertDialog.setIcon(R.drawable.ic_launcher);
    				alertDialog.show();
    			}
    			else
    			{
    				if (GlobalBean.isDebug()) Toast.makeText(BriscadosActivity.this, "ERROR: " + ret[0], Toast.LENGTH_LONG).show();
    				else
    				{
    					ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "BRISCADOSACTIVITY", "enviaTask", "RETORNO: else", Arrays.toString(Thread.currentThread().getStackTrace())));
    		      	errMgr.start();
    				}
    			}
			}
			// Runs after every outcome, a failed connection included, so the list shows the
			// current games.
			BriscadosActivity.this.refrescaLista(false);
		}
	}

  /**
   * Sends ACTION 10 with the user's credentials after the confirm in onClick; OK refreshes the
   * list and any other reply shows in a toast. A failed connection dismisses the dialog in the
   * background and returns the empty string, which is not OK, so the toast reads ERROR: with
   * nothing after.
   */
  private class enviaBorrarPartidasTask extends AsyncTask<String, Integer, String>
  {
      ProgressDialog pg;

      @Override
      protected void onPreExecute()
      {
        GlobalBean.d("enviaBorrarPartidasTask Lanza onPreExecute");
        pg = new ProgressDialog(BriscadosActivity.this);
        pg.setMessage( BriscadosActivity.this.getString(R.string.text_loading) );
        pg.show();
      }

      @Override
      protected String doInBackground(String... response)
      {
          GlobalBean.d("enviaBorrarPartidasTask Lanza doInBackground");
          ConnectionManager cm = new ConnectionManager(BriscadosActivity.this);

          String ret = new String();

          List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
          params.add(new BasicNameValuePair("ACTION", "10"));
          params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
          params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
          params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));

          try
          {
              ret = cm.postData(GlobalBean.getUriGameServlet(), params);
          }
          catch (ConnectionException e)
          {
              pg.dismiss();
          }
          return ret;
      }

      @Override
      protected void onPostExecute(String ret)
      {
          if (ret != null)
          {
              GlobalBean.d("enviaBorrarPartidasTask Lanza onPostExecute:" + ret);
              String[] resultados = ret.split("\\|");

              if (resultados[0].trim().equals("OK"))
              {
                  BriscadosActivity.this.refrescaLista(false);
              }
              else
              {
	              Toast.makeText(BriscadosActivity.this.getBaseContext(), "ERROR: " + ret, Toast.LENGTH_LONG).show();
              }
              pg.dismiss();
          }
      }
  }

  /**
   * Wires the new-version popup: the label shows the installed version, and hiding plays
   * popup_hide, disables the button so a second tap does nothing, and sets the panel GONE.
   */
  private void initPopup()
  {
		final TransparentPanel popup = (TransparentPanel) findViewById(R.id.popup_window);
		animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);

		final Button hideButton = (Button) findViewById(R.id.hide_popup_button);
		hideButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				popup.startAnimation(animHide);
				hideButton.setEnabled(false);
				popup.setVisibility(View.GONE);
			}
		});

		TextView locationName = (TextView) findViewById(R.id.location_name);
		TextView locationDescription = (TextView) findViewById(R.id.location_description);

		locationName.setText("Version: " + GlobalBean.getVersion());
		locationDescription.setText(getString(R.string.new_version));
  }

  /**
   * Shows at most one of three prompts, and only with parameters loaded. With evaluado at 0 and
   * the profile screen not yet seen, it asks to complete the profile; above the server's EVALUA it
   * asks for a store rating, and either answer stores -999999999; otherwise it calls setEvaluado()
   * and, if APP_VER differs from the installed version, offers the update. EVALUA must parse as an
   * integer.
   */
  private void revisaEvaluado()
  {
  	MensajesManager msg = new MensajesManager(this);
    if ( GlobalBean.getParamServer() != null && ! GlobalBean.isVistoModificarUsuario() && conf.getEvaluado() == 0)
    {
      conf.setEvaluado();
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle(getString(R.string.completaPerfil));
      alertDialog.setMessage(getString(R.string.configura_el_modo));
      alertDialog.setButton2(getString(R.string.user_accept_label), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Intent intent = new Intent(BriscadosActivity.this, UpdateUserActivity.class);
          BriscadosActivity.this.startActivity(intent);
        }
      });
      alertDialog.setIcon(R.drawable.ic_launcher);
      alertDialog.show();
    }
	  else if ( GlobalBean.getParamServer() != null && conf.getEvaluado() > Integer.valueOf(GlobalBean.getParamServer().get("EVALUA")) )
	  {
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle(getString(R.string.whatthink));
	    alertDialog.setMessage(getString(R.string.evalua));
	    alertDialog.setButton(getString(R.string.gusta), new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface dialog, int which)
	      {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_INTERNA")));
	        startActivity(intent);
	        conf.setEvaluado(-999999999);
	      }
	    });
	    alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface dialog, int which)
	      {
	        conf.setEvaluado(-999999999);
	      }
	    });
	    alertDialog.setIcon(R.drawable.ic_launcher);
	    alertDialog.show();
	  }
	  else if ( GlobalBean.getParamServer() != null )
	  {
	    conf.setEvaluado();
	    GlobalBean.d("APP_VER:" + GlobalBean.getParamServer().get("APP_VER") );
	    GlobalBean.d("VERSION:" + GlobalBean.getVersion() );
	    if ( ! GlobalBean.getParamServer().get("APP_VER").equals(GlobalBean.getVersion()) )
	    {
	      // avisadoActualiza stops the update prompt repeating for the same version gap; it is
	      // cleared once APP_VER matches, so the next new version prompts again.
	      if (! conf.getAvisadoActualiza())
	      {
	        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle(getString(R.string.app_name));
	        alertDialog.setMessage(getString(R.string.update_now));
	        alertDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener()
	        {
	          public void onClick(DialogInterface dialog, int which)
	          {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_INTERNA")));
	            BriscadosActivity.this.startActivity(intent);
	          }
	        });
	        alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener()
	        {
	          public void onClick(DialogInterface dialog, int which)
	          {

	          }
	        });
	        alertDialog.setIcon(R.drawable.ic_launcher);
	        alertDialog.show();
	        conf.setAvisadoActualiza(true);
	      }
	    }
	    else
	    {
	      conf.setAvisadoActualiza(false);
	    }
	  }
  }

  /**
   * Removes the ad layout when the user has no publicity; nothing here makes it visible again.
   */
  private void actualizaPubli() 
  {
		if ( GlobalBean.getUsuario() != null
			 && GlobalBean.getUsuario().getBilling().isPubli() == false )
		{
			LinearLayout layone = (LinearLayout)this.findViewById(R.id.internLayout2);
			layone.setVisibility(View.GONE);
		}
		
	}

/**
 * Mirrors a successful creation: refunds getPreciopartidacon or getPreciopartidasin to the local
 * coins under the same billing conditions and shows the amount with bil_ingreso. esConComplementos
 * must match how the game was created, or the other price is refunded.
 */
public void partidaEliminadaExito(boolean esConComplementos)
  {
	  String creapartida_exito = getString(R.string.eliminapartida_exito);
	  if (esConComplementos && GlobalBean.getUsuario().getBilling().isBilling())
	  {
	    if (GlobalBean.getPreciopartidacon() > 0)
	    {
	      GlobalBean.getUsuario().getBilling().incrementaCoins(GlobalBean.getPreciopartidacon());
	    }
	    creapartida_exito += "\n\n" + getString(R.string.bil_ingreso)
	                          + " " + GlobalBean.getPreciopartidacon()
	                          + " " + getString(R.string.bil_coin) + "s";
	  }
	  else if (GlobalBean.getUsuario().getBilling().isBilling())
	  {
	    if (GlobalBean.getPreciopartidasin() > 0)
	    {
	      GlobalBean.getUsuario().getBilling().incrementaCoins(GlobalBean.getPreciopartidasin());
	    }
	    creapartida_exito += "\n\n" + getString(R.string.bil_ingreso)
	                          + " " + GlobalBean.getPreciopartidasin()
	                          + " " + getString(R.string.bil_coin);
	  }
	  AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	  alertDialog.setMessage(creapartida_exito);
	  alertDialog.setButton("OK", new DialogInterface.OnClickListener()
	  {
	    public void onClick(DialogInterface dialog, int which)
	    {
	    }
	  });
	  alertDialog.show();
  }

  /**
   * Five arguments take the ACTION 4 path: OPO ALEATORIO, 30-second moves, scoring on, ASISTIR AV
   * and BILLING_COMP true, so the complements price is charged on success.
   */
  public void creaPartidaAleatoria()
  {
    enviaCreaPartidaTask task = new enviaCreaPartidaTask();
    task.execute("ALEATORIO", Integer.toString(30), Boolean.toString(true), "AV", "true");
  }
}
