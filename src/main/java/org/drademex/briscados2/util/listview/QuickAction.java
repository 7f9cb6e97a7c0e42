package org.drademex.briscados2.util.listview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.R;

/**
 * Menú emergente con una lista vertical de ActionItem bajo la vista pulsada. Al elegir una opción
 * se avisa al listener y se cierra.
 */
public class QuickAction {

	/**
	 * pos es la posición de la opción en el menú; actionId el identificador que se le dio.
	 */
	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private LayoutInflater inflater;
	private PopupWindow window;
	private LinearLayout lista;
	private List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private PopupWindow.OnDismissListener dismissListener;

	public QuickAction(Context context) {
		// The inflater is kept because addActionItem inflates each row after construction.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View raiz = inflater.inflate(R.layout.quickaction_popup, null);
		lista = (LinearLayout) raiz.findViewById(R.id.qa_lista);

		window = new PopupWindow(context);
		window.setContentView(raiz);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Con fondo y foco, un toque fuera o la tecla atrás cierran el menú
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// This listener is registered once. It forwards to whatever setOnDismissListener stored
		// later, so the two calls can come in either order.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
		// pos is the index in items when the item was added, so it matches getActionItem(pos).
		final int pos = items.size() - 1;
		final int actionId = item.getActionId();

		View fila = inflater.inflate(R.layout.quickaction_item, lista, false);
		ImageView icono = (ImageView) fila.findViewById(R.id.qa_icono);
		TextView titulo = (TextView) fila.findViewById(R.id.qa_titulo);
		// A null icon hides the image view, so the title is not shifted by an empty slot.
		if (item.getIcon() != null) {
			icono.setImageDrawable(item.getIcon());
		} else {
			icono.setVisibility(View.GONE);
		}
		titulo.setText(item.getTitle());

		fila.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, actionId);
				}
				// The menu closes after every choice, even when no listener is set.
				dismiss();
			}
		});
		lista.addView(fila);
	}

	public ActionItem getActionItem(int pos) {
		return items.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Muestra el menú pegado bajo la vista (encima si abajo no cabe).
	 */
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
