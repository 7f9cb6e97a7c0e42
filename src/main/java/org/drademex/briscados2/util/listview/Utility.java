/*
 * Makes a ListView as tall as all of its rows so it can sit inside a scrolling parent without
 * scrolling itself. Each row is built fresh from the adapter and measured at the list's width; the
 * heights are summed, dividers and vertical padding are added, and the total is written into the
 * list's layout params.
 */
package org.drademex.briscados2.util.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Para listas dentro de un ScrollView: alto de la lista = suma de sus filas.
 */
public class Utility {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;

		// sin maquetar todavia (la primera carga), el ancho de la pantalla
		int ancho = View.MeasureSpec.makeMeasureSpec(listView.getWidth() > 0 ? listView.getWidth()
				: listView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
		// UNSPECIFIED lets each row report its natural height with no limit.
		int alto = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		int total = 0;
		int n = adapter.getCount();
		for (int i = 0; i < n; i++) {
			View fila = adapter.getView(i, null, listView);
			if (fila == null)
				continue;
			if (fila.getLayoutParams() == null)
				fila.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			fila.measure(ancho, alto);
			total += fila.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		// Dividers only go between rows, hence n - 1, and Math.max keeps an empty list at zero;
		// e.g. three 50px rows, 2px dividers and 8px padding top and bottom give 150 + 4 + 16 =
		// 170.
		params.height = total + listView.getDividerHeight() * Math.max(0, n - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
