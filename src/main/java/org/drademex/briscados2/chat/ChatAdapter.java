package org.drademex.briscados2.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.drademex.briscados2.R;

/**
 * Mensajes de un chat. Cada fila se infla del layout recibido; su TextView comment lleva el texto,
 * a la izquierda los recibidos (LEFT), a la derecha los enviados (RIGHT) y centrados los avisos
 * (CENTER).
 */
public class ChatAdapter extends ArrayAdapter<ChatComment> {

	private int layout;
	private LayoutInflater inflater;

	public ChatAdapter(Context context, int layout) {
		// The layout id also goes to the base adapter, but rows are inflated here.
		super(context, layout);
		this.layout = layout;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View fila = convertView;
		if (fila == null) {
			// Inflated against the parent without attaching, so its layout params are kept.
			fila = inflater.inflate(layout, parent, false);
		}
		ChatComment cc = getItem(position);
		TextView texto = (TextView) fila.findViewById(R.id.comment);
		texto.setText(cc.comment);

		// Every branch sets gravity, background and colour, because a recycled row keeps the style
		// of the message it showed before.
		int gravedad;
		switch (cc.left) {
		case ChatComment.LEFT: // recibido
			gravedad = Gravity.LEFT;
			texto.setBackgroundColor(Color.rgb(255, 255, 255));
			texto.setTextColor(Color.BLACK);
			break;
		case ChatComment.RIGHT: // enviado
			gravedad = Gravity.RIGHT;
			texto.setBackgroundColor(Color.rgb(200, 240, 190));
			texto.setTextColor(Color.BLACK);
			break;
		default: // aviso del sistema
			gravedad = Gravity.CENTER_HORIZONTAL;
			texto.setBackgroundColor(Color.TRANSPARENT);
			texto.setTextColor(Color.GRAY);
			break;
		}
		// Gravity goes on the text, on the row when it is a LinearLayout, and on the text's params
		// when its parent is one. Each step is skipped for other layouts.
		texto.setGravity(gravedad | Gravity.CENTER_VERTICAL);
		if (fila instanceof LinearLayout) {
			((LinearLayout) fila).setGravity(gravedad);
		}
		if (texto.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) texto.getLayoutParams();
			lp.gravity = gravedad;
			texto.setLayoutParams(lp);
		}
		return fila;
	}
}
