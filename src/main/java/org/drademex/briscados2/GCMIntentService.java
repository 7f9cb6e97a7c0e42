/*
 * Receives push messages from Google Cloud Messaging and turns each one into a stored chat record,
 * a live screen update, a toast or a system notification. Which of these happens depends on which
 * screen is currently held in the static activity fields. Each message is a pipe-separated string
 * under the "msg" extra. The first field picks chat or system notice, and for system notices the
 * second field is a numeric code handled by a switch. The registration callbacks pass the
 * registration id, or a prefixed error code, to the server through GCMManager.
 */
package org.drademex.briscados2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.Arrays;

import com.google.android.gcm.GCMBaseIntentService;

import org.drademex.briscados2.chat.ChatActivity;
import org.drademex.briscados2.chat.ChatUtils;
import org.drademex.briscados2.login.MenuLoginActivity;
import org.drademex.briscados2.login.UsuarioBean;
import org.drademex.briscados2.tablero.TableroActivity;
import org.drademex.briscados2.tablero.TransparentActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.manager.GCMManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.thread.ErrorBean;
import org.drademex.briscados2.util.thread.ErrorHilo;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Screen references that onMessage reads to route each message. A non-null field marks that
	 * screen as the target. The service never assigns these fields itself, so their null state is
	 * the only routing signal.
	 */
	public static MenuLoginActivity main_activity;
	public static BriscadosActivity listar_activity;
	public static ChatActivity chat_activity;
	public static TableroActivity tablero_activity;	
	public static Activity other_activity;
	/**
	 * Whenever a board notice for the open match arrives (codes 2, 3, 4, 7, 8, 10, 11, 12), this
	 * screen is finished so it does not stay over the refreshed board.
	 */
	public static TransparentActivity post_activity;
	

	
	/**
	 * The base class keeps this sender id string and uses it when it registers with GCM.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	
	/**
	 * Any NullPointerException from the base start handling is caught here and reported on a
	 * separate ErrorHilo thread. START_STICKY is returned in every case, so the system restarts
	 * the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			try{
				super.onStartCommand(intent, flags, startId);
			}
	        catch(NullPointerException e) {
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0","GCMIntentService","onStartCommand 3","super.onStartCommand(intent, flags, startId);",Arrays.toString(e.getStackTrace())));
				errMgr.start();
	        }

	    return START_STICKY;
	}


	/**
	 * The registration error goes to the server in place of a registration id. For example, error
	 * id X is sent as "ERROR_UNRECOVERABLE_X".
	 */
	@Override
	protected void onError(Context context, String errorId) {
		GlobalBean.d("GCMTest REGISTRATION: Error -> "+errorId);
		GCMManager.registraServer("ERROR_UNRECOVERABLE_"+errorId);
	}
	
	

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Expects the intent extras to hold a "msg" string; no default is applied if they do not.
		String msg = intent.getExtras().getString("msg");
		// The pipe is escaped because split takes a regex. For example, "CHAT|17|hola|x|3" gives
		// five fields, with the sender id at index 1 and the text at index 2. Trailing empty
		// fields are dropped by String.split.
		final String msg_split[] = msg.split("\\|");
		// Resources for notification texts are fetched once here. Toasts instead use the resources
		// of the screen they are shown on.
		Resources res = getResources();
		

		GlobalBean.d("GCMTest Mensaje: "+msg);
		
		
		// Only the type field is trimmed; later fields are compared and parsed as they arrive.
		if(msg_split[0].trim().equals("CHAT")) { //TIPO DE MENSAJE
			// This guard only ensures a second field. The branches below read index 2, and index 4
			// when no chat, board or list screen is open.
			if(msg_split.length>1) {
				if(chat_activity!=null) {
					// Screen changes are posted with runOnUiThread because onMessage runs on the
					// intent service's worker thread, not the UI thread.
					chat_activity.runOnUiThread(new Runnable() {
				        public void run() {
							// A message from the opponent whose chat is open is shown live and not
							// stored here. A message from anyone else is stored with the last flag
							// set to true.
							if(GlobalBean.getOponente().getId()==Integer.valueOf(msg_split[1])) {
								chat_activity.addItem(0,msg_split[2]);
								chat_activity.clean();
							}else{
								ChatUtils.insertRecordChatHistoryDB(context, msg_split[2], true, Integer.valueOf(msg_split[1]), true);
							}
				        }
					});

				}else if (tablero_activity!=null) {
					// With the board open, every chat message is stored. The board's unread
					// counter is raised only when the sender is the current opponent.
					tablero_activity.runOnUiThread(new Runnable() {
				        public void run() {
							ChatUtils.insertRecordChatHistoryDB(context, msg_split[2], true, Integer.valueOf(msg_split[1]), false);
							if(GlobalBean.getOponente().getId()==Integer.valueOf(msg_split[1]))
								tablero_activity.getTableroview().plusNewChatMsj(); //+1 mensaje en el contador
				        }
					});
				}else if (listar_activity!=null) {
					// With the list open, the message is stored, then both the game list and the
					// friends list are refreshed so the chat icons update.
					listar_activity.runOnUiThread(new Runnable() {
				        public void run() {
							ChatUtils.insertRecordChatHistoryDB(context, msg_split[2], true, Integer.valueOf(msg_split[1]), false);
							listar_activity.refrescaLista(true);
							listar_activity.refrescaListaAmigos(); //ICONOS CHAT
				        }
					});
				}else {
					// With no chat, board or list screen open, the message is stored directly on
					// this worker thread. After that, either a toast or a notification announces
					// it.
					ChatUtils.insertRecordChatHistoryDB(context, msg_split[2], true, Integer.valueOf(msg_split[1]), false);
					
					if(other_activity!=null) {
						other_activity.runOnUiThread(new Runnable() {
					        public void run() {
								// The toast text joins the chat label, the fifth field and the
								// unread-messages label, using other_activity's own resources.
								Toast toast1= Toast.makeText(other_activity, other_activity.getResources().getString(R.string.chat_label)+": "+msg_split[4]+" "+other_activity.getResources().getString(R.string.mm_mensajessinleer), Toast.LENGTH_SHORT); 
	                            toast1.show();
					        }
						});
					}else{
						// The fifth field must parse as an integer here; Integer.valueOf throws on
						// any other text.
						MensajesManager.mostrarChatNotificacion(context, msg_split[2],res.getString(R.string.app_name)+" "+res.getString(R.string.chat_label),Integer.valueOf(msg_split[4]));
					}					
				}
			}
			
		}else if(msg_split[0].trim().equals("AS")) { //TIPO DE MENSAJE (AVISO SISTEMA)
			// System notices: field 1 carries a numeric code. cadena collects the text to show.
			// notificationIntent opens BriscadosActivity when a notification is tapped.
			Intent notificationIntent;
			String cadena="";

			
			// Integer.valueOf throws NumberFormatException if field 1 is not numeric. Codes
			// without a case fall to default. The order of the cases inside the switch does not
			// matter.
			switch(Integer.valueOf(msg_split[1])) { 
				// Codes 0, 1, 5 and 6 are dropped while a chat or board screen is open. Otherwise
				// the list is refreshed if it is open. If not, the text goes to a toast on
				// other_activity, and when that is null too, to a notification.
				case 0: 
					//JUEGO INICIADO
					if(chat_activity==null && tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						//ESTA DE OTRA ACTIVITY
						}else if(other_activity!=null) {
							other_activity.runOnUiThread(new Runnable() {
						        public void run() {
						    		Toast toast1= Toast.makeText(other_activity, msg_split[2]+" "+other_activity.getResources().getString(R.string.notify_initgame), Toast.LENGTH_SHORT); 
		                            toast1.show();
						        }
							});

						}else{
							//LO AVISO CON UNA NOTIFICACION
							 notificationIntent = new Intent(context, BriscadosActivity.class);
							 MensajesManager.mostrarNotificacion(context, msg_split[2]+" "+res.getString(R.string.notify_initgame), res.getString(R.string.app_name),notificationIntent);
						}				
					}
				// Game started: the text is field 2 followed by the notify_initgame string.
				break;
				
				// Field 2 equal to "true" selects the accept wording, and any other value selects
				// the reject wording. Field 3 is prefixed to either one.
				case 1:
					//ENVIAR AVISO PARTIDAS (ACEPTO O RECHAZO)
					if(chat_activity==null && tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(msg_split[2].equals("true"))
								cadena = msg_split[3]+" "+res.getString(R.string.notify_acceptgame);	
							else
								cadena = msg_split[3]+" "+res.getString(R.string.notify_rechazagame);	

							if(other_activity!=null) {
								// The copy is final because cadena is reassigned and so cannot be
								// captured by the anonymous Runnable.
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
					 			MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}
						}	
					}
				break;

				// Field 3 equal to "true" selects the first wording, with field 4 appended. The
				// text is built before routing, even when the list screen will only be refreshed.
				case 2:
					//PARTIDA CADUCADA
					if(msg_split[3].equals("true"))
						cadena = res.getString(R.string.notify_expiregame)+" "+msg_split[4];	
					else
						cadena = res.getString(R.string.notify_a)+" "+msg_split[4]+res.getString(R.string.notify_expiregame_other);	
				
					// Board-related codes check only the board. With no board open, they use the
					// same list, toast and notification route as the earlier codes.
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}						

					}else if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
						// Reached only when the open board shows the match whose id is field 2.
						// For any other match, the notice is ignored. The expiry text is added to
						// an open chat with item type 2.
						if(chat_activity!=null) {
							final String cadena_dentro = cadena;
							chat_activity.runOnUiThread(new Runnable() {
						        public void run() {
									 chat_activity.addItem(2,cadena_dentro);
						        }
							});												

						}
						
						if(post_activity!=null) {
					    	post_activity.finish();						
						}
						tablero_activity.getTableroview().refrescaPartida();
					}
						

				break;
				

				
				// Opponent moved: the text is field 3 plus notify_gameby and a trailing space.
				// This same format is also used by codes 10, 11 and 12.
				case 3:
					//EL RIVAL HA MOVIDO CARTA
					cadena = msg_split[3]+" "+res.getString(R.string.notify_gameby)+" ";
					
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}						

					}else try{
						
						
						// The try covers this comparison and the posting below. Exceptions thrown
						// later inside the posted Runnable run on the UI thread and are not caught
						// by this block.
						if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
							if(chat_activity!=null) {
								final String cadena_dentro = cadena;
								chat_activity.runOnUiThread(new Runnable() {
							        public void run() {
										 chat_activity.addItem(2,cadena_dentro);
							        }
								});											

							}
							
							if(post_activity!=null) {
						    	post_activity.finish();						
							}
							
							
							
							tablero_activity.runOnUiThread(new Runnable() {
						        public void run() {
						        	
						        	// The static field is checked again because it can be cleared
						        	// between posting and running. The card index comes from field
						        	// 4 parsed as an integer.
						        	if(tablero_activity!=null)
						        		tablero_activity.getTableroview().getPartida().mueveCarta(Integer.valueOf(msg_split[4]), 1);
						        }
							});
						}

							
					}catch(Exception ex) {
							// The report carries the match id and the built text, so the failing
							// message can be identified.
							ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0","GCMIntentService","case 3",msg_split[2]+" "+cadena,Arrays.toString(ex.getStackTrace())));
			    			errMgr.start();
					}					
				break;

				// Opponent surrendered: the text starts with "!", then field 3 and the
				// notify_seharendido string, with no space before that string.
				case 4:
					//EL RIVAL SE HA RENDIDO
					cadena = "!"+msg_split[3]+res.getString(R.string.notify_seharendido);
					
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}					

					}else{
						
						// For the open match, the chat gets the notice, the post screen closes and
						// the board processes the play on the UI thread.
						if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
							if(chat_activity!=null) {
								final String cadena_dentro = cadena;
								chat_activity.runOnUiThread(new Runnable() {
							        public void run() {
										 chat_activity.addItem(2,cadena_dentro);
							        }
								});	
							}
							
							if(post_activity!=null) {
						    	post_activity.finish();						
							}

							tablero_activity.runOnUiThread(new Runnable() {
						        public void run() {
						        	tablero_activity.getTableroview().recibeJugada();
						        }
							});						
						}						
					}
				break;

				// Field 2 equal to "true" selects the notify_a wording; any other value selects
				// the notify_tehacaducado wording. Field 3 is inserted in both.
				case 5:
					//INVITACION CADUCADA
					if(chat_activity==null && tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(msg_split[2].equals("true"))
								cadena = res.getString(R.string.notify_a)+" "+msg_split[3]+" "+res.getString(R.string.notify_lehacaducado);	
							else
								cadena = res.getString(R.string.notify_tehacaducado)+" "+msg_split[3]+" "+res.getString(R.string.notify_noaceptado);
							
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}
					}
				break;
				
				// Player joined: the text is field 2 followed by notify_apuntado. It is built only
				// when no list screen is open.
				case 6:
					//JUGADOR APUNTADO
					if(chat_activity==null && tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							cadena = msg_split[2]+" "+res.getString(R.string.notify_apuntado);	
							
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{								
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);					
							}	
						}
					}
				break;
				
				// Game finished: when the open board shows this match, the chat screen is closed
				// instead of being given a line.
				case 7:
					//PARTIDA FINALIZADA
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							// The finish text is notify_finalizo followed by field 3.
							cadena = res.getString(R.string.notify_finalizo)+" "+msg_split[3];	
							
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});
								
							}else{							
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);					
							}	
						}						

					}else if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
						
						if(chat_activity!=null) {
							chat_activity.finish();
						}
						
						if(post_activity!=null) {
					    	post_activity.finish();						
						}

						tablero_activity.runOnUiThread(new Runnable() {
					        public void run() {
				        	tablero_activity.getTableroview().recibeJugada();
					        }
						});	
					}
				break;

				// Suspended for not playing: field 3 equal to "true" selects the
				// notify_sehasuspendido wording around field 4. Any other value gives field 4
				// followed by notify_nohahecho.
				case 8:
					//PARTIDA SUSPENDIDA POR NO JUGAR
					if(msg_split[3].equals("true"))
						cadena = res.getString(R.string.notify_sehasuspendido)+" "+msg_split[4]+" "+res.getString(R.string.notify_alnohacer);	
					else
						cadena = msg_split[4]+" "+res.getString(R.string.notify_nohahecho);	
				
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}						

					}else if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
						if(chat_activity!=null) {
							final String cadena_dentro = cadena;
							chat_activity.runOnUiThread(new Runnable() {
						        public void run() {
									 chat_activity.addItem(2,cadena_dentro);
						        }
							});												

						}
						
						if(post_activity!=null) {
					    	post_activity.finish();						
						}
						tablero_activity.getTableroview().refrescaPartida();
					}
				break;

				// Time reminder: with a board open, the board is refreshed whatever match it
				// shows, because field 2 is not compared here.
				case 9:
					//RECORDATORIO DE TIEMPO
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							GlobalBean.setDim(new Dimension(0, 0, res));
							// Field 3 is trimmed and parsed with Integer.parseInt, which throws on
							// non-numeric text. The text ends with field 2.
							cadena = res.getString(R.string.notify_enn)+" "+GlobalBean.formateaHoras(Integer.parseInt(msg_split[3].trim()))+" "+res.getString(R.string.notify_en15min)+" "+msg_split[2];
							
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		// This is the only case that uses LENGTH_LONG, so the
							    		// reminder stays on screen longer than the other toasts.
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_LONG); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}
					}else{
						tablero_activity.getTableroview().refrescaPartida();
					}
				break;

				// New opponent play: on the open match, the board handles it through recibeJugada.
				// The board field is checked again inside the Runnable.
				case 10:
					//NUEVA JUGADA DEL RIVAL
					cadena = msg_split[3]+" "+res.getString(R.string.notify_gameby)+" ";
					
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}

					}else if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
						if(chat_activity!=null) {
							final String cadena_dentro = cadena;
							chat_activity.runOnUiThread(new Runnable() {
						        public void run() {
									 chat_activity.addItem(2,cadena_dentro);
						        }
							});												

						}
						
						if(post_activity!=null) {
					    	post_activity.finish();						
						}

						tablero_activity.runOnUiThread(new Runnable() {
					        public void run() {
					        	if(tablero_activity!=null)
					        		tablero_activity.getTableroview().recibeJugada();
					        }
						});	          
					}	
					break;
					
				// Opponent swapped a card: intercambia is given 1 and the card value from field 4,
				// parsed as an integer.
				case 12:
					//EL RIVAL INTERCAMBIA CARTA
					cadena = msg_split[3]+" "+res.getString(R.string.notify_gameby)+" ";
					
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}

					}else if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
						if(chat_activity!=null) {
							final String cadena_dentro = cadena;
							chat_activity.runOnUiThread(new Runnable() {
						        public void run() {
									 chat_activity.addItem(2,cadena_dentro);
						        }
							});												

						}
						
						if(post_activity!=null) {
					    	post_activity.finish();						
						}

						tablero_activity.runOnUiThread(new Runnable() {
					        public void run() {
					        	if(tablero_activity!=null)
					        		tablero_activity.getTableroview().getPartida().intercambia(1, Integer.valueOf(msg_split[4]));
					        }
						});	          
					}	
					break;
					
				// Opponent conquers: conquista is given 1 on the open board. It runs only if the
				// board field is still set when the Runnable executes.
				case 11:
					//EL RIVAL CONQUISTA
					cadena = msg_split[3]+" "+res.getString(R.string.notify_gameby)+" ";
					
					if(tablero_activity==null) {
						if(listar_activity!=null) {
							listar_activity.runOnUiThread(new Runnable() {
						        public void run() {
									listar_activity.refrescaLista(true);
						        }
							});
						}else{
							if(other_activity!=null) {
								final String cadena_dentro = cadena;
								other_activity.runOnUiThread(new Runnable() {
							        public void run() {
							    		Toast toast1= Toast.makeText(other_activity, cadena_dentro, Toast.LENGTH_SHORT); 
			                            toast1.show();
							        }
								});									
							}else{
								notificationIntent = new Intent(context, BriscadosActivity.class);
								MensajesManager.mostrarNotificacion(context, cadena, res.getString(R.string.app_name),notificationIntent);
							}	
						}

					}else if(tablero_activity.getTableroview().getId_partida().equals(msg_split[2])){
						if(chat_activity!=null) {
							final String cadena_dentro = cadena;
							chat_activity.runOnUiThread(new Runnable() {
						        public void run() {
									 chat_activity.addItem(2,cadena_dentro);
						        }
							});												

						}
						
						if(post_activity!=null) {
					    	post_activity.finish();						
						}

						tablero_activity.runOnUiThread(new Runnable() {
					        public void run() {
					        	if(tablero_activity!=null)
					        		tablero_activity.getTableroview().getPartida().conquista(1);
					        }
						});	          
					}	
					break;
					
            // Coins received. This case ignores the chat, board and other screens, and announces
            // only through a list-screen toast or a notification.
            case 13: {
                //MONEDAS RECIBIDAS: AS|13|texto|cantidad
                UsuarioBean usu = GlobalBean.getUsuario();
                // When no user is loaded or the amount is not above zero, nothing changes and
                // nothing is shown. For example, 50 coins and a message "AS|13|texto|20" leave the
                // user with 70.
                int cuanto = StringUtil.parseInt(msg_split[3]);
                if (usu != null && cuanto > 0) {
                    usu.getBilling().setCoins(usu.getBilling().getCoins() + cuanto);
                    if(listar_activity!=null) {
                        listar_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(listar_activity, msg_split[2], Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    }
                    else{
                        notificationIntent = new Intent(context, BriscadosActivity.class);
                        MensajesManager.mostrarNotificacion(context, msg_split[2], res.getString(R.string.app_name),notificationIntent);
                    }
                }
                }
                break;
                
				
				
				
				// Unknown codes show field 2 as a plain notification, whatever screen is open.
				default:
					notificationIntent = new Intent(context, BriscadosActivity.class);
					MensajesManager.mostrarNotificacion(context, msg_split[2], res.getString(R.string.app_name),notificationIntent);
				break;
			}

		}

	}

	/**
	 * Polls once a second for a loaded user, for at most seg rounds. For example, seg 10 waits
	 * about ten seconds. The regId is sent to the server afterwards, whether or not a user has
	 * appeared.
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		int seg = GlobalBean.getSegundosEsperaGCM();
		int c = 0;
		
		int tiempo=1000;
    	
    	//Espera hasta que haya usuario, como mucho seg segundos
    	while(GlobalBean.getUsuario()==null && c<seg) {
    		try {
				// An interrupted sleep is only printed; the loop goes on and still counts that
				// round.
				Thread.sleep(tiempo);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		c++;
    	}		
		
		GCMManager.registraServer(regId);
		
		GlobalBean.d("GCMTest REGISTRATION: Registrado OK."+regId);
	}

	/**
	 * The error is reported with an ERROR_RECOVERABLE_ prefix. The base class's answer on whether
	 * to retry is then returned unchanged.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		GlobalBean.d("Received recoverable error: "+errorId);
		GCMManager.registraServer("ERROR_RECOVERABLE_"+errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onUnregistered(Context context, String regId)
	{
		// Expects a logged-in user, because the user id is sent to the server together with the
		// registration id being removed.
		GCMManager.desregistraServer(regId, Integer.toString(GlobalBean.getUsuario().getId()));

		GlobalBean.d("GCMTest REGISTRATION: Desregistrado OK.");
		
	}			

}
