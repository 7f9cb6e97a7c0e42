/*
 * Robolectric tests that deliver push messages, queued by the test server for a registration id,
 * through GCMIntentService and check where each one lands: the main lists and badges, a system
 * notification, a toast, or the open board and its overlay. Other tests send chat from the board,
 * from the friends menu and to an unrelated player, then check the local history and the server's
 * unread counter. principal signs in and delivers the pending GCM registration so the server knows
 * this phone. The helpers wrap GameServlet posts, and every activity opened through abre is
 * destroyed after its test.
 */
package org.drademex.briscados2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.drademex.briscados2.ayuda.AyudaActivity;
import org.drademex.briscados2.chat.ChatActivity;
import org.drademex.briscados2.chat.ChatUtils;
import org.drademex.briscados2.tablero.Partida;
import org.drademex.briscados2.tablero.TableroActivity;
import org.drademex.briscados2.tablero.TransparentActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.login.UsuarioBean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Push notices through the GCM stand-in to the screen that is open, and the chat with an opponent or a friend. */
@RunWith(RobolectricTestRunner.class)
public class AvisosYChatTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> abiertas = new ArrayList<ActivityController<?>>();

	@Before
	public void sinPantallas() {
		// These statics and ChatActivity.texto outlive each test's activities, so they are reset
		// before every test to keep one test's state out of the next.
		GCMIntentService.listar_activity = null;
		GCMIntentService.chat_activity = null;
		GCMIntentService.tablero_activity = null;
		GCMIntentService.other_activity = null;
		GCMIntentService.post_activity = null;
		ChatActivity.texto = "";
	}

	@After
	public void cierra() {
		// Destroyed newest first, so an activity opened over another goes before the one beneath
		// it.
		for (int i = abiertas.size() - 1; i >= 0; i--)
			abiertas.get(i).destroy();
		// The flag is static, so it is reset here for the next test.
		GlobalBean.setOpenMaintenanceActivity(false);
	}

	@Test
	public void chatDeUnAmigoConLaListaAbiertaRefrescaYMarcaNoLeidos() {
		String[] yo = cuenta("Ana"), bea = cuenta("Bea");
		Pruebas.post("AmigosServlet", "ACTION", "ADDAMIGO", "id", yo[1], "idAmigo", bea[1]);
		BriscadosActivity main = principal(yo);
		String regId = GCMRegistrar.getRegistrationId(app);
		ListView pendientes = main.findViewById(R.id.lista_movimientospendientes);
		invita(bea, yo);
		// Action 20 with TO and MSJ sends a chat line. An empty PARTIDA leaves it outside any
		// game.
		juego(bea, "20", "TO", yo[1], "MSJ", "hola", "PARTIDA", "");
		// Index 1, because the invitation's notice is queued first. The chat notice carries the
		// sender id and the text.
		assertEquals("CHAT|" + bea[1] + "|hola|0|1", avisos(regId).get(1));

		// Polled because the list refresh runs after the notice. Bea's invitation is expected as
		// the first pending row.
		assertTrue(Pruebas.espera(() -> "Bea".equals(fila(pendientes).get("NOMBRE"))));
		assertEquals(View.VISIBLE, main.badgeChat.getVisibility());
		assertEquals("1", main.badgeChat.getText().toString());
		ListView amigos = main.mPullRefreshListView.getRefreshableView();
		// Bea is expected at position 1, so the count must exceed one before getView(1) is read.
		assertTrue(Pruebas.espera(() -> amigos.getAdapter().getCount() > 1));
		TextView noLeidos = amigos.getAdapter().getView(1, null, amigos).findViewById(R.id.amigo_noleidos);
		assertEquals("+1", noLeidos.getText().toString());
	}

	@Test
	public void sinPantallaElAvisoEsUnaNotificacionYConOtraUnToast() {
		String[] yo = cuenta("Ana"), bea = cuenta("Bea");
		Pruebas.post("AmigosServlet", "ACTION", "ADDAMIGO", "id", yo[1], "idAmigo", bea[1]);
		principal(yo);
		String regId = GCMRegistrar.getRegistrationId(app);
		// Pausing and stopping the main screen leaves no screen in front, the case in which
		// notices are expected to become notifications.
		abiertas.get(0).pause().stop();
		// Coins are read before my invitation; after it expires they must be higher by
		// GlobalBean.getPreciopartidasin(). For example, 100 coins and a price of 10 gives 110.
		int coins = GlobalBean.getUsuario().getBilling().getCoins();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		invita(bea, yo);
		avisos(regId);
		// Notification id 1 is checked for game notices here; id 2 is checked for chat further
		// down.
		Notification n = shadowOf(nm).getNotification(1);
		assertTrue(shadowOf(n).getContentText().toString().startsWith("Bea "));
		assertEquals(BriscadosActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// my invitation to Bea expires: the coins it cost come back, the amount is the fourth field, not the type code
		Pruebas.servidor().caduca(Integer.parseInt(invita(yo, bea).split("\\|")[1]), 3);
		String devueltas = avisos(regId).get(1).split("\\|")[2];
		assertEquals(coins + GlobalBean.getPreciopartidasin(), GlobalBean.getUsuario().getBilling().getCoins());
		assertEquals(devueltas, shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		// Three chat lines outside any game. Notification id 2 must then carry number 3, and the
		// local unread count for Bea must also be 3.
		for (String m : new String[] {"hola", "que tal", "hola?"})
			juego(bea, "20", "TO", yo[1], "MSJ", m, "PARTIDA", "");
		avisos(regId);
		assertEquals(3, shadowOf(nm).getNotification(2).number);
		assertEquals(3, ChatUtils.getsNoReads(abiertas.get(0).get(), bea[1]));

		// AyudaActivity is put in front, a screen other than the main list or the board, where the
		// join notice is expected as a toast.
		abre(AyudaActivity.class, null);
		// Bea joins my open table
		String mesa = juego(yo, "9", "TIMEMOVE", "60", "PUNTUA", "true", "MIN", "0", "MAX", "3000", "ASISTIR", "AV",
				"BILLING_COMP", "false").split("\\|")[1];
		juego(bea, "37", "PARTIDA", mesa);
		avisos(regId);
		// Polled rather than read once, because the toast may come after avisos has returned.
		assertTrue(Pruebas.espera(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("Bea ")));
	}

	@Test
	public void conElTableroAbiertoLosAvisosLleganAlTableroYSuCapa() {
		String[] yo = cuenta("Ana"), bea = cuenta("Bea");
		String partida = partida(bea, yo);
		TableroActivity tablero = tablero(principal(yo), R.id.lista_movimientosrealizados);
		String regId = GCMRegistrar.getRegistrationId(app);

		// chat from the opponent: the board's badge
		juego(bea, "20", "TO", yo[1], "MSJ", "hola", "PARTIDA", partida);
		avisos(regId);
		assertTrue(Pruebas.espera(() -> "+1".equals(tablero.badge.getText().toString())));
		assertEquals(View.VISIBLE, tablero.badge.getVisibility());
		// Field 25 of the ACTION 6 reply is read as the server's unread count for this game; the
		// one chat line makes it 1.
		assertEquals("1", juego(yo, "6", "PARTIDA", partida).split("\\|")[25]);
		// the opponent leads a card: the board reloads with it in the centre
		String[] mano = juego(bea, "6", "PARTIDA", partida).split("\\|")[7].split("#");
		String[] carta = mano[0].split(" ");
		juego(bea, "17", "PARTIDA", partida, "PALO", carta[1], "NUM", carta[2]);
		avisos(regId);
		Partida p = tablero.getTableroview().getPartida();
		// carta_centro[1] is where the opponent's card is expected; it is polled because the board
		// reloads only after the notice arrives.
		assertTrue(Pruebas.espera(() -> p.carta_centro[1] != null));
		assertEquals(carta[1] + " " + carta[2], p.carta_centro[1].getPalo() + " " + p.carta_centro[1].getNumero());
		// a notice of another game is not for this board
		juego(bea, "3", "PARTIDA", partida(bea, yo));
		avisos(regId);
		Pruebas.deja(500);
		assertNull(shadowOf(tablero).getNextStartedActivity());
		// the opponent surrenders: the board reloads and shows its overlay, whose chat button opens the game's chat
		juego(bea, "3", "PARTIDA", partida);
		avisos(regId);
		// peek leaves the intent in place, so the next line can still take it with
		// getNextStartedActivity.
		assertTrue(Pruebas.espera(() -> shadowOf(tablero).peekNextStartedActivity() != null));
		TransparentActivity capa = abre(TransparentActivity.class, shadowOf(tablero).getNextStartedActivity());
		capa.findViewById(R.id.chat_button).performClick();
		ChatActivity chat = abre(ChatActivity.class, shadowOf(capa).getNextStartedActivity());
		// opening it clears the server's unread (ACTION 21) and shows the history
		assertTrue(Pruebas.espera(() -> "0".equals(juego(yo, "6", "PARTIDA", partida).split("\\|")[25])));
		// The single line Bea sent earlier is the only entry in the history.
		assertEquals(1, ((ListView) chat.findViewById(R.id.chatListView)).getAdapter().getCount());
	}

	@Test
	public void chatDesdeElTableroEnviaConElBotonYConIntro() {
		String[] yo = cuenta("Ana"), bea = cuenta("Bea");
		String partida = partida(yo, bea);
		TableroActivity tablero = tablero(principal(yo), R.id.lista_movimientospendientes);
		Dimension d = tablero.getTableroview().dim;
		// The touch goes at 87.63% of the width and at botones2Height; it must start ChatActivity
		// carrying this game's id.
		tablero.getTableroview().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				d.percentWidth(87.63f), d.botones2Height, 0));
		Intent abre = shadowOf(tablero).getNextStartedActivity();
		assertEquals(partida, abre.getStringExtra(ChatActivity.PARTIDA));
		ChatActivity chat = abre(ChatActivity.class, abre);
		EditText texto = chat.findViewById(R.id.chatEditText1);
		ListView lista = chat.findViewById(R.id.chatListView);

		texto.setText("hola");
		chat.findViewById(R.id.chat_send_button).performClick();
		texto.setText("que tal");
		texto.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// After two sends with text, one by button and one by Enter, an empty text is sent both
		// ways, and it must add nothing, which leaves two entries.
		texto.setText("");
		chat.findViewById(R.id.chat_send_button).performClick();
		texto.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(2, lista.getAdapter().getCount());
		// The local history for Bea's id is filled asynchronously, so it is polled. The server
		// then counts 2 unread for Bea.
		assertTrue(Pruebas.espera(() -> ChatUtils.getsChatHistoryDB(chat, Integer.parseInt(bea[1])).size() == 2));
		assertEquals("2", juego(bea, "6", "PARTIDA", partida).split("\\|")[25]);
	}

	@Test
	public void chatConUnAmigoDesdeElMenuDerecho() {
		String[] yo = cuenta("Ana"), bea = cuenta("Bea");
		Pruebas.post("AmigosServlet", "ACTION", "ADDAMIGO", "id", yo[1], "idAmigo", bea[1]);
		// Giving Bea a regid lets the server queue pushes for her phone; they are read back below.
		Pruebas.post("ParamServlet", "ACTION", "GCM", "id", bea[1], "regid", "movil-de-bea");
		BriscadosActivity main = principal(yo);
		ListView amigos = main.mPullRefreshListView.getRefreshableView();
		assertTrue(Pruebas.espera(() -> amigos.getAdapter().getCount() > 1));
		// Position 1 is Bea's row, as in the first test; clicking it opens her chat.
		amigos.performItemClick(amigos.getAdapter().getView(1, null, amigos), 1, 0);
		ChatActivity chat = abre(ChatActivity.class, shadowOf(main).getNextStartedActivity());
		EditText texto = chat.findViewById(R.id.chatEditText1);
		texto.setText("hola");
		chat.findViewById(R.id.chat_send_button).performClick();
		assertTrue(Pruebas.espera(() -> ChatUtils.getsChatHistoryDB(chat, Integer.parseInt(bea[1])).size() == 1));
		assertEquals("CHAT|" + yo[1] + "|hola|0|1", Pruebas.servidor().avisos("movil-de-bea").get(0));
		// The add-friend button is hidden for Bea, who was added as a friend above.
		assertEquals(View.GONE, chat.findViewById(R.id.btnaddfriend).getVisibility());
		// signed in on another phone: this session's next message is refused, told and not kept as sent
		Pruebas.post("CreateUserServlet", "ACTION", "LOGIN", "email", yo[5]);
		texto.setText("adios");
		chat.findViewById(R.id.chat_send_button).performClick();
		assertTrue(Pruebas.espera(() -> chat.getString(R.string.text_message_ko).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, ChatUtils.getsChatHistoryDB(chat, Integer.parseInt(bea[1])).size());
	}

	@Test
	public void chatConOtroJugadorBorraDenunciaAnadeAmigoYSoloElChatAbiertoNoFalla() {
		String[] yo = cuenta("Ana"), bea = cuenta("Bea"), carla = cuenta("Carla");
		// Carla gets a regid so the test can wait on her queued pushes as proof that the message
		// went out.
		Pruebas.post("ParamServlet", "ACTION", "GCM", "id", carla[1], "regid", "movil-de-carla");
		String partida = partida(bea, yo);
		BriscadosActivity main = principal(yo);
		String regId = GCMRegistrar.getRegistrationId(app);
		// With the main screen stopped, only the chat will be in front.
		abiertas.get(0).pause().stop();
		// another player is the current opponent; the chat is Carla's
		GlobalBean.setOponente(new UsuarioBean());
		Intent intent = new Intent(main, ChatActivity.class);
		intent.putExtra(ChatActivity.PARA, carla[1]);
		// An empty PARTIDA means this chat is tied to no game.
		intent.putExtra(ChatActivity.PARTIDA, "");
		ChatActivity chat = abre(ChatActivity.class, intent);
		EditText texto = chat.findViewById(R.id.chatEditText1);
		ListView lista = chat.findViewById(R.id.chatListView);
		texto.setText("hola");
		chat.findViewById(R.id.chat_send_button).performClick();
		assertTrue(Pruebas.espera(() -> !Pruebas.servidor().avisos("movil-de-carla").isEmpty()));
		assertEquals(1, lista.getAdapter().getCount());

		// game notices while only this chat is open: Bea's move and the clock's reminder, system notifications
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[] carta = juego(bea, "6", "PARTIDA", partida).split("\\|")[7].split("#")[0].split(" ");
		juego(bea, "17", "PARTIDA", partida, "PALO", carta[1], "NUM", carta[2]);
		avisos(regId);
		// Both game notices are read from notification id 1: first the move, then the reminder.
		assertTrue(shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString().startsWith("Bea "));
		Pruebas.servidor().recuerda(Integer.parseInt(partida));
		avisos(regId);
		assertTrue(shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString().endsWith(" Bea"));

		// Delete empties both the shown list and Carla's stored history.
		chat.findViewById(R.id.chat_delete_button).performClick();
		assertEquals(0, lista.getAdapter().getCount());
		assertTrue(ChatUtils.getsChatHistoryDB(chat, Integer.parseInt(carla[1])).isEmpty());

		chat.findViewById(R.id.chat_denuncia_button).performClick();
		Intent denuncia = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, denuncia.getAction());
		assertEquals(GlobalBean.getDenounceEmail(), denuncia.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The report text carries my id, Carla's id and nothing after P:, because this chat has no
		// game.
		assertEquals("ID1: " + yo[1] + " ID2: " + carla[1] + " P: ", denuncia.getStringExtra(Intent.EXTRA_TEXT));

		View anade = chat.findViewById(R.id.btnaddfriend);
		assertEquals(View.VISIBLE, anade.getVisibility());
		// Counted before the touch, so exactly one new dialog is expected from it.
		int dialogos = ShadowDialog.getShownDialogs().size();
		Pruebas.toca(anade, 1, 1);
		assertEquals(dialogos + 1, ShadowDialog.getShownDialogs().size());
		// Once the add completes the button hides, and Carla then heads my friends list as
		// returned by AmigosServlet.
		assertTrue(Pruebas.espera(() -> anade.getVisibility() == View.GONE));
		assertTrue(Pruebas.post("AmigosServlet", "ACTION", "GETAMIGOS", "id", yo[1]).startsWith(carla[1] + "|"));
	}

	// ---- ayudas

	private static String[] cuenta(String nombre) {
		return Pruebas.creaCuenta(nombre).split("\\|");
	}

	/** a GameServlet request as that player */
	private static String juego(String[] u, String accion, String... mas) {
		// The eight base strings form four name-value pairs, followed by the caller's pairs. For
		// example, juego(u, "6", "PARTIDA", "7") posts ACTION=6, ID=u[1], token=u[0], email=u[5]
		// and PARTIDA=7.
		String[] pares = new String[8 + mas.length];
		String[] base = {"ACTION", accion, "ID", u[1], "token", u[0], "email", u[5]};
		System.arraycopy(base, 0, pares, 0, 8);
		System.arraycopy(mas, 0, pares, 8, mas.length);
		return Pruebas.post("GameServlet", pares);
	}

	private static String invita(String[] u, String[] otro) {
		return juego(u, "4", "OPO", otro[1], "TIMEMOVE", "60", "PUNTUA", "true", "ASISTIR", "AV", "BILLING_COMP", "false");
	}

	/** crea invites acepta, who accepts: the game is on, crea to play; its id */
	private static String partida(String[] crea, String[] acepta) {
		// Field 1 of the invitation reply is the new game's id, which is then accepted with
		// PARTIDA and ACEPTA=true.
		String id = invita(crea, acepta).split("\\|")[1];
		juego(acepta, "5", "PARTIDA", id, "ACEPTA", "true");
		return id;
	}

	@SuppressWarnings("unchecked")
	private static java.util.Map<String, String> fila(ListView l) {
		// A missing or empty adapter yields an empty map, so the polling lambda reads a null
		// NOMBRE instead of throwing.
		return l.getAdapter() == null || l.getAdapter().isEmpty() ? new java.util.HashMap<String, String>()
				: (java.util.Map<String, String>) l.getAdapter().getItem(0);
	}

	/** the pushes the stand-in holds for that phone, each as GCM delivers it: the RECEIVE intent, routed by the stand-in on the service's worker thread */
	private static List<String> avisos(String regId) {
		// Returned as read, so a caller can pick a notice by its position.
		List<String> l = Pruebas.servidor().avisos(regId);
		for (String msg : l)
			entrega(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg));
		return l;
	}

	private static void entrega(Intent i) {
		// Each message gets a fresh service. The test waits until the service stops itself,
		// destroys it, then leaves 100 ms for any work it posted.
		ServiceController<GCMIntentService> c = Robolectric.buildService(GCMIntentService.class, i).create();
		c.startCommand(0, 1);
		assertTrue(Pruebas.espera(() -> shadowOf(c.get()).isStoppedBySelf()));
		c.destroy();
		Pruebas.deja(100);
	}

	private <T extends Activity> T abre(Class<T> clase, Intent intent) {
		// Kept so cierra destroys it after the test.
		ActivityController<T> c = Robolectric.buildActivity(clase, intent).setup();
		abiertas.add(c);
		return c.get();
	}

	/** logged in, the main screen with its lists; the GCM registration it starts is delivered and reaches the server */
	private BriscadosActivity principal(String[] yo) {
		Pruebas.guardaLogin(String.join("|", yo));
		BriscadosActivity main = abre(BriscadosActivity.class, null);
		// Activities started during setup are dropped, so later getNextStartedActivity calls see
		// only what the test triggers. Started services, the GCM registration among them, are
		// delivered one by one.
		shadowOf(app).clearNextStartedActivities();
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
			entrega(s);
		// registration: GCMRegistrar -> onRegistered -> ParamServlet ACTION=GCM
		assertTrue(Pruebas.espera(() -> GCMRegistrar.getRegistrationId(app).equals(Pruebas.servidor().getRegId(yo[5]))));
		ListView pendientes = main.findViewById(R.id.lista_movimientospendientes);
		// The pending list gets its adapter once the first load finishes; the tests need that
		// before they act.
		assertTrue(Pruebas.espera(() -> pendientes.getAdapter() != null));
		return main;
	}

	/** the first game of that list opens its board, which loads it from the server */
	private TableroActivity tablero(BriscadosActivity main, int lista) {
		ListView l = main.findViewById(lista);
		// Item 0 of the chosen list is clicked. The wait for a non-zero opponent id holds until
		// the board has loaded its game.
		assertTrue(Pruebas.espera(() -> l.getAdapter() != null && !l.getAdapter().isEmpty()));
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		TableroActivity t = abre(TableroActivity.class, shadowOf(main).getNextStartedActivity());
		assertTrue(Pruebas.espera(() -> GlobalBean.getOponente().getId() != 0));
		return t;
	}
}
