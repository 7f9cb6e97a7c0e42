/*
 * Shows a transparent notice whose text, button labels, listeners, image and chat visibility all
 * come from the ParametrosActivityBean in GlobalBean, so that bean must be stored before this
 * activity starts. When the bean has a bitmap, the notice becomes a share screen that posts the
 * picture through SimpleFacebook. Without one, it shows a win, lose or clock icon, or no image.
 * The chat button opens ChatActivity for the game id in the PARTIDA extra, and the badge shows the
 * NEWCHATMSJ count. While resumed, the instance sits in GCMIntentService.post_activity.
 */
package org.drademex.briscados2.tablero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Photo;

import java.util.Collection;
import java.util.HashMap;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.chat.ChatActivity;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ParametrosActivityBean;
import org.drademex.briscados2.util.StringUtil;
import org.drademex.briscados2.util.listview.BadgeView;
import org.drademex.briscados2.util.manager.AdManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.SoundManager;
import org.drademex.briscados2.util.thread.MensajeHilo;

public class TransparentActivity extends Activity implements View.OnClickListener {

	public static final String PARTIDA = "org.drademex.briscados.tablero.TApartida";
	public static final String NEWCHATMSJ = "org.drademex.briscados.tablero.TAnewChatMsj";

	ParametrosActivityBean par;
	ProgressDialog pg;
	String id_partida;
	BadgeView badge;
	int newChatMsj;
	Bitmap bmp;
	MensajesManager msg;
	SoundManager soundManager;

	/**
	 * The Handler is bound to the thread that builds the activity. Every message's obj must be a
	 * MensajeHilo, or the cast fails. Only action 25 is handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;
			switch (mh.getAccion()) {
				//RESPUESTA A PUBLICACIÓN EN FACEBOOK
			case 25:
				if (pg != null)
					pg.dismiss();
				if ("true".equals(mh.getHtml())) {
					msg.showText(getString(R.string.ta_compartido), Toast.LENGTH_LONG);
				} else {
					msg.showText(getString(R.string.ta_compartido), Toast.LENGTH_LONG);
				}
				break;
			}
		}
	};

	/**
	 * These are the callbacks for publish. Success dismisses any progress dialog and confirms the
	 * share. Failure shows the reason after "ERROR ". Exceptions and the thinking state are
	 * ignored.
	 */
	SimpleFacebook.OnPublishListener onPublishListener = new SimpleFacebook.OnPublishListener() {

		@Override
		public void onException(Throwable throwable) {
		}

		@Override
		public void onFail(String reason) {
            msg.showText("ERROR " + reason, Toast.LENGTH_LONG);
		}

        @Override
        public void onThinking() {
        }

        @Override
        public void onComplete(String response) {
            if (pg != null)
                pg.dismiss();
            msg.showText(getString(R.string.ta_compartido), Toast.LENGTH_LONG);
        }
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transparent_activity);

		msg = new MensajesManager(this);
		soundManager = GlobalBean.getSoundManager();

		id_partida = getIntent().getStringExtra(PARTIDA);
		newChatMsj = getIntent().getIntExtra(NEWCHATMSJ, 0);
		ImageView imPart = (ImageView) this.findViewById(R.id.imagenpartida);
		TextView texto = (TextView) this.findViewById(R.id.game_juegas);
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.publipago);
		Button btCompartir = (Button) this.findViewById(R.id.game_share_button);
		Button btAceptar = (Button) this.findViewById(R.id.chat_send_button);
		Button btCancelar = (Button) this.findViewById(R.id.chat_cancel_button);
		ImageButton btChat = (ImageButton) this.findViewById(R.id.chat_button);

		par = GlobalBean.getParametrosActivity();
		texto.setText(par.getTexto());
		btAceptar.setText(par.getTextoAceptar());
		btCancelar.setText(par.getTextoCancelar());

		badge = new BadgeView(this, btChat);

		// bmp is kept here so that onClick can wrap it in a Photo. The share button is hidden only
		// when an instance exists and isn't logged in; a null instance leaves it visible.
		if (par.getBitmap() != null) {//Si es un mensaje para publicar en facebook, en vez de un comunicado jugada
			bmp = par.getBitmap();
			imPart.setImageBitmap(par.getBitmap());
			btCompartir.setOnClickListener(this);
			SimpleFacebook sm = SimpleFacebook.getInstance();
			if (sm != null && !sm.isLogin()) {//Si no estamos logados en facebook
				btCompartir.setVisibility(View.GONE);
			}
		} else {
			// The flags are checked in order, so a bean with both isMuestraGana and
			// isMuestraPierde shows the trophy.
			if (par.isMuestraGana())
				imPart.setImageResource(R.drawable.trofeoorochico);
			else if (par.isMuestraPierde())
				imPart.setImageResource(R.drawable.pierdechico);
			else if (par.isMuestraReloj())
				imPart.setImageResource(R.drawable.reloj);
			else
				imPart.setVisibility(View.GONE);
			btCompartir.setVisibility(View.GONE);
		}

		// A missing listener hides its button. Outside share mode the back key doesn't close the
		// notice either.
		if (par.getOnAceptar() != null) {
			btAceptar.setOnClickListener(par.getOnAceptar());
		} else {
			btAceptar.setVisibility(View.GONE);
		}
		if (par.getOnCancel() != null) {
			btCancelar.setOnClickListener(par.getOnCancel());
		} else {
			btCancelar.setVisibility(View.GONE);
		}

		int probPubli = 1;
        HashMap<String, String> hsh = GlobalBean.getParamServer();
        // A null map keeps the default of 1. Otherwise the PROB_PUBLI_TRANS value, passed through
        // getAlea, decides whether a banner is requested.
        if (hsh != null) {
            probPubli = StringUtil.parseInt(hsh.get("PROB_PUBLI_TRANS"));
        }

        if (StringUtil.getAlea(probPubli) == 1) {
            AdManager anuncioPubli = new AdManager(this, "ADMOB");
            anuncioPubli.showAdsIfPossible();
        }

		if (!par.isMuestraChat())
			btChat.setVisibility(View.GONE);
		btChat.setOnClickListener(this);

		setBadgeText(newChatMsj);
	}

	/**
	 * Returns true when contains finds each element of subset in superset. An empty subset yields
	 * true. For example, ["a"] against ["a","b"] gives true, while ["c"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.game_share_button):
			// The photo is published only with a logged-in instance, but the button sound plays
			// either way.
			SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance();
			if (mSimpleFacebook != null && mSimpleFacebook.isLogin()) {
				Photo photo = new Photo(bmp);
	            photo.addDescription(par.getTextoCompartir());
	            photo.addPlace("110619208966868");

	            mSimpleFacebook.publish(photo, onPublishListener);
			}
			soundManager.playSound(SoundManager.PULSABOTONERA);
			break;
		case (R.id.chat_button):
			// The count is zeroed before chat opens, so the badge stays hidden afterwards.
			newChatMsj = 0;
			setBadgeText(newChatMsj);
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("org.drademex.briscados.chat.partida", id_partida);
			startActivity(intent);
			break;
		}
	}

	/**
	 * The same "+n" badge as the board's, but shown without animation. A count of 0 or less hides
	 * it.
	 */
	public void setBadgeText(int num) {
		badge.setText("+" + Integer.toString(num));
		badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		if (num <= 0)
			badge.hide();
		else
			badge.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is always consumed, but it closes the screen only in share mode.
		case KeyEvent.KEYCODE_BACK: {
			if (par.getBitmap() != null)
				this.finish();
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.post_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both ad containers are hidden when the loaded user's billing reports isPubli false.
		GCMIntentService.post_activity = TransparentActivity.this;

        if (GlobalBean.getUsuario() != null && !GlobalBean.getUsuario().getBilling().isPubli()) {
            LinearLayout layone = (LinearLayout) findViewById(R.id.internLayout2);
            layone.setVisibility(View.GONE);
            LinearLayout laydos = (LinearLayout) findViewById(R.id.publipago);
            laydos.setVisibility(View.GONE);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GCMIntentService.post_activity = null;
	}

}
