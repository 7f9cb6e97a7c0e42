/*
 * Shows, sends and stores the chat with one other player, optionally tied to an online game id.
 * onCreate reads the game and recipient from the intent, falls back to GlobalBean's opponent,
 * restores a saved draft and loads the local history through ChatUtils into a ChatAdapter, marking
 * it read. It also starts a background task that clears pending server messages. A sent message
 * appears at once and is written to history only after the server accepts it. onResume and onPause
 * publish and withdraw this instance in GCMIntentService.chat_activity, and the Back key may load
 * an interstitial ad when there is no game.
 */
package org.drademex.briscados2.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.ConnectionException;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.paneles.AmigosAdapter;
import org.drademex.briscados2.util.paneles.VerAmigosTask;
import org.drademex.briscados2.util.thread.ErrorBean;
import org.drademex.briscados2.util.thread.ErrorHilo;
import org.apache.http.message.BasicNameValuePair;

public class ChatActivity extends Activity
{
	private EditText editText;
	/**
	 * Static so the unsent draft outlives this instance: onPause stores it, with the player it is
	 * for in textoPara, and onCreate restores it into the edit box of that player's chat only.
	 */
	public static String texto;
	private static int textoPara;
	private ListView listview;
	private ChatAdapter adapter;
	private Button sendButton, deleteButton;
	private String id_partida;
	/**
	 * Player on the other side of this chat. It is the key for local history rows, the TO of each
	 * sent message, the friend checked for the add-friend icon, and ID2 in the report email.
	 */
	private int idPara = 0;
	/**
	 * Intent extra key for the game id. A missing or empty value means a chat outside a game,
	 * which is the only case onKeyDown may show an ad in.
	 */
	public static final String PARTIDA = "org.drademex.briscados.chat.partida"; 
	/**
	 * Intent extra key carrying the recipient id as a string.
	 */
	public static final String PARA = "idOponente";

	/*
	 * Presentar los mensajes de la charla entre 2 jugadores
	 * */
	public void onCreate(Bundle savedInstanceState) 
	{                
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		// Obtenemos el id de la partida del chat
		id_partida = getIntent().getStringExtra(PARTIDA); 
		// A parsed value of -1 is taken below to mean no recipient was given, so the chat falls
		// back to the current opponent.
		idPara = StringUtil.parseInt(getIntent().getStringExtra(PARA));
		// solo en el caso de que no traigamos con quien hablar, entonces el oponente
		if(idPara == -1) {
			idPara = GlobalBean.getOponente().getId();
		}
		// Fuentes a utilizar
		Typeface font = GlobalBean.getFont();
		// Cabecera del chat
		TextView txtCabChat = (TextView) findViewById(R.id.chat_cabecera);
		// Icono para añadir como amigo
		ImageView imgAddAmigo = (ImageView) findViewById(R.id.btnaddfriend);		
		// The add-friend icon is offered only when idPara is not already in the friends list.
		if(!AmigosAdapter.isAmigo(getBaseContext(), idPara)) {
			imgAddAmigo.setVisibility(View.VISIBLE);
			imgAddAmigo.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the lift of the finger sends the request, once per tap.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						AnadirAmigoTask anadir = new AnadirAmigoTask();
						anadir.execute(Integer.toString(idPara));
					}
					return true;
				}
			});
		}  else {
			imgAddAmigo.setVisibility(View.GONE);
		}
		txtCabChat.setTypeface(font);
		// Lista de mensajes
		listview = (ListView) findViewById(R.id.chatListView);
		// Starts empty; addItems fills it from history at the end of onCreate.
		adapter = new ChatAdapter(getApplicationContext(), R.layout.chat_listitem);
		listview.setAdapter(adapter);
		// Caja de texto donde aparece lo que escribimos
		editText = (EditText)findViewById(R.id.chatEditText1);  // texto a enviar
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Places the row currently last on screen at the top of the list. Returning false
				// lets the EditText still handle the touch for focus and cursor.
				int last = listview.getLastVisiblePosition();
				listview.setSelectionFromTop(last, 0);
				listview.invalidate();
				return false;
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() 
		{       
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{      
				boolean ret = false;
				int last = listview.getLastVisiblePosition();
				listview.setSelectionFromTop(last, 0);
				listview.invalidate();
				// Only the Enter key-down sends, and only non-empty text. Enter is consumed even
				// when the box is empty, so no newline is typed, while every other key returns
				// false and types normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode ==  KeyEvent.KEYCODE_ENTER)) 
				{ 
					if(!editText.getText().toString().equals("")) // envio mensaje
						send(editText.getText().toString()); 
					ret = true;
				}
				return ret;
			}
		});    
		sendButton = (Button) findViewById(R.id.chat_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() 
		{                                 
			public void onClick(View v) 
			{                                       
				switch(v.getId()) 
				{                                               
					case R.id.chat_send_button:                                                                  
						if(!editText.getText().toString().equals("")) // envio mensaje
							send(editText.getText().toString());
						break;                                                           
					default:                                                               
						break;                                          
				}                                                
			}        
		});        
		deleteButton = (Button) findViewById(R.id.chat_delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() 
		{                                 
			public void onClick(View v) 
			{                                       
				switch(v.getId()) 
				{                                               
					case R.id.chat_delete_button:                                                                  
						// Removes every history row for idPara and swaps in a fresh empty adapter.
						// Because addItem and send read the field, later messages go to the new
						// adapter.
						ChatUtils.deleteChatHistoryDB(ChatActivity.this, idPara);
						adapter = new ChatAdapter(getApplicationContext(), R.layout.chat_listitem);
						listview.setAdapter(adapter);
						break;                                                           
					default:                                                               
						break;                                          
				}                                                
			}        
		});      
		Button denButton = (Button) findViewById(R.id.chat_denuncia_button);
		denButton.setOnClickListener(new View.OnClickListener() 
		{                                 
			public void onClick(View v) 
			{                                       
				switch(v.getId()) 
				{                                               
					case R.id.chat_denuncia_button:                                                  
						// "" stays the success marker. Any exception while building or starting
						// the email replaces it with the exception message, which is then shown to
						// the user.
						String error = "";
						try {
							String email = GlobalBean.getDenounceEmail();
							Intent itSend = new Intent(android.content.Intent.ACTION_SEND);
							itSend.setType("plain/text");
							itSend.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { 
									email });
							itSend.putExtra(android.content.Intent.EXTRA_SUBJECT, 
									getString(R.string.chat_denuncia_subject) + " " + 
											getString(R.string.app_name) + " " + 
											GlobalBean.getVersion());
							// The body identifies both players and the game, for example "ID1: 12
							// ID2: 34 P: 56".
							itSend.putExtra(android.content.Intent.EXTRA_TEXT, 
									"ID1: " + GlobalBean.getUsuario().getId() + 
									" ID2: " + idPara + " P: " + id_partida);
							startActivityForResult(itSend, 0);
						} catch (Exception e) {
							error = e.getMessage();
						}
						
						Context context = getApplicationContext();
						if(!"".equals(error)) {
							MensajesManager msg = new MensajesManager(context);
							msg.showText(getString(R.string.text_message_ko) + " INFO: " + error, 
									2);                                                            
						} 
						
						break;                                                           
					default:                                                               
						break;                                          
				}                                                
			}        
		});      
		// The static draft is restored only when it was saved for this same player, so a draft for
		// another chat is not shown here.
		if (textoPara == idPara)
			editText.setText(texto);
		// clean runs asynchronously, so it may finish after the history is marked read and loaded
		// below.
		clean();
		// Marco como leidos todos los mensajes de este jugador
		ChatUtils.markReadChatHistoryDB(this, idPara);
		addItems();
		editText.requestFocus();
	} 
	
	/**
	 * Shows a row and, unless it is CENTER, saves it as already read. LEFT is stored with left
	 * true and RIGHT with left false, so reloading maps it back to the same side; CENTER rows are
	 * only shown for this session.
	 */
	public void addItem(final int left, String txt) {
	    adapter.add(new ChatComment(left, txt));
	    boolean bLeft = false;
	    if(left == ChatComment.LEFT) bLeft = true;
	    if(left != ChatComment.CENTER) 
	    	ChatUtils.insertRecordChatHistoryDB(this, txt, bLeft, idPara, true);
		int last = listview.getLastVisiblePosition();
		listview.setSelectionFromTop(last, 0);
	}
	
	private void addItems() {
		// Copies each stored row into the adapter in query order; an empty history adds nothing.
		List<ChatComment> retrievedComments = ChatUtils.getsChatHistoryDB(this, idPara);
	    if(retrievedComments.size()>0) {
	    	for(ChatComment cc : retrievedComments) {
	    		adapter.add(new ChatComment(cc.left,cc.comment));	    			
	    	}	    	
	    }
	    // scroll hasta el final de los mensajes del chat
	    listview.setSelectionFromTop(retrievedComments.size(), 0);
	}
	
	/*
	 * enviar mensaje al chat
	 * */
	private void send(String txt)
	{
		// The text is shown as RIGHT before the server answers. It reaches history only in
		// EnviaMsjTask.onPostExecute, so a refused message is not there when the chat is reopened.
		adapter.add(new ChatComment(ChatComment.RIGHT, txt));
		EnviaMsjTask task = new EnviaMsjTask();
		task.execute(new String[] {txt});
		editText.setText("");
		// scroll hasta el final de los mensajes del chat
		int last = listview.getLastVisiblePosition();
		listview.setSelectionFromTop(last, 0);
	}

	/* 
	 * Limpia mis mensajes pendientes en el servidor.
	 * */
	public void clean() {
		LimpiaMsjTask task = new LimpiaMsjTask();
		task.execute(new String[] {""});
	}
	
	/*
	 * Enviar mensaje mediante hilo
	 * */
	private class EnviaMsjTask extends AsyncTask<String, Void, String[]> 
	{
		protected String[] doInBackground(String... cadenas) 
		{
			// result[0] is the reply from envia ("" when the connection fails); result[1] is the
			// text, saved as a sent message (left false) only if the server took it.
			String result = ChatUtils.envia(ChatActivity.this, cadenas[0], id_partida, idPara);
			String[] ret = new String[] {result, cadenas[0]};
			return ret;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// A send counts as accepted when the reply is non-empty and does not start with "KO".
			// For example "OK" stores the text with left false, while "" or "KO..." shows the
			// failure message instead.
			if (!"".equals(result[0]) && !result[0].startsWith("KO"))
				ChatUtils.insertRecordChatHistoryDB(ChatActivity.this, result[1], false, idPara, true);
			else
				new MensajesManager(getApplicationContext()).showText(getString(R.string.text_message_ko), 2);
		}
	}

	/*
	 * Limpiar mensajes recibidos, indicando que fueron recibidos en el cliente
	 * */
	private class LimpiaMsjTask extends AsyncTask<String, Void, String> 
	{
		/**
		 * The passed string is ignored; the request uses id_partida, and its result is not used
		 * afterwards.
		 */
		protected String doInBackground(String... cadenas) 
		{
			String resultado = "";
			GlobalBean.d("Limpia mis mensajes: " + id_partida);
			resultado = ChatUtils.limpia(ChatActivity.this, id_partida);
			return resultado;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Posts an ADDAMIGO request pairing the current user with the given id while a progress dialog
	 * is shown. doInBackground returns null if the connection fails.
	 */
	private class AnadirAmigoTask extends AsyncTask<String, String, String> {
		ProgressDialog pg;

		@Override
		protected void onPreExecute() {
			pg = new ProgressDialog(ChatActivity.this);
			pg.setMessage(getString(R.string.text_loading));
			pg.show();
		}

		@Override
		protected String doInBackground(String... param) {
			ConnectionManager cm = new ConnectionManager(ChatActivity.this);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "ADDAMIGO"));
			params.add(new BasicNameValuePair("id", "" + 
					GlobalBean.getUsuario().getId()));
			params.add(new BasicNameValuePair("idAmigo", param[0]));
			String ret = null;
			try {
				ret = cm.postData(GlobalBean.getUriAmigosServlet(), params);
			} catch (ConnectionException e) {}
			return ret;
		}

		protected void onPostExecute(String ret) {
			// Only a reply starting with "OK" counts. Success hides the icon and refreshes the
			// friends list; any other reply, null included, is toasted in debug builds or reported
			// through an ErrorHilo thread with the current stack trace.
			if (ret != null && ret.startsWith("OK")) {
				if (GlobalBean.isDebug())
					Toast.makeText(ChatActivity.this, "OK", Toast.LENGTH_LONG)
						.show();
				// ponemos el boton de añadir amigo no visible, pues ya no se va a necesitar
				ImageView imgAddAmigo = (ImageView) findViewById(R.id.btnaddfriend);		
				imgAddAmigo.setVisibility(View.GONE);
				
				if (GlobalBean.getUsuario() != null) {
					VerAmigosTask va = new VerAmigosTask(ChatActivity.this);
					va.execute(GlobalBean.getUsuario().getId() + "");
				}
			} else {
				if (GlobalBean.isDebug())
					Toast.makeText(ChatActivity.this, "ERROR " + ret,
							Toast.LENGTH_LONG).show();
				else {
					ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "ChatActivity",
							"ADDAMIGO", "RETORNO: " + ret, Arrays
									.toString(Thread.currentThread()
											.getStackTrace())));
					errMgr.start();
				}
			}
			// The dialog is dismissed on both the success and the failure path.
			if (pg != null)
				pg.dismiss();
		}
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		GlobalBean.d("onDestroy(): ChatActivity");
		// cierro la referencia de la ventana en la variable de clase, si aun es esta.
		if (GCMIntentService.chat_activity == this)
			GCMIntentService.chat_activity = null;
	}

	@Override
	protected void onPause() 
	{GlobalBean.d("onPause(): ChatActivity");
		// Saves the unsent draft with its recipient before leaving, so onCreate can restore it for
		// the same player.
		texto = editText.getText().toString();
		textoPara = idPara;
		super.onPause();
		GCMIntentService.chat_activity = null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		GlobalBean.d("onResume(): ChatActivity");
		// Registered only while in the foreground; onPause clears it again.
		GCMIntentService.chat_activity = this;
	}
		
	/**
	 * Android calls this only for configuration changes the activity is declared to handle itself;
	 * it just toasts the hardware keyboard state.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  if(newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO) {
	    Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
	  } else if(newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES) {
	    Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
	  }
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
				// publicidad solo fuera de partida y segun probabilidad
				if ((id_partida == null || "".equals(id_partida))
						&& StringUtil.getAlea(GlobalBean.getProbPubliChat()) == 1) {
	    			interstitial = new InterstitialAd(this);
	    			interstitial.setAdUnitId(GlobalBean.getAdMobIDInter());
	    			AdRequest adRequest =
	    					new AdRequest.Builder()
	    								.build();
	    			interstitial.setAdListener(new AdListener() {
	    				public void onAdLoaded() {
	    					GlobalBean.d( "Inter - Receive Ad");
	    					// Shown only after loading finishes, so it may appear after the Back
	    					// press has already been handled.
	    					interstitial.show();
	    				}
	    				public void onAdFailedToLoad(int  errorcode) {
	    					GlobalBean.d("Inter - failed to receive ad (" + errorcode + ")");
	    				}
	    			});
	    			interstitial.loadAd(adRequest);
	    		}
	    }
	    // Every key, Back included, still reaches the default handling, so the ad never blocks
	    // leaving the chat.
	    return super.onKeyDown(keyCode, event);
	}   

	/**
	 * Kept as a field so the listener can reach the loaded ad.
	 */
	protected InterstitialAd interstitial;
}
