package org.drademex.briscados2.util.paneles;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.R;
import org.drademex.briscados2.ayuda.AyudaActivity;
import org.drademex.briscados2.buzon.MensajesActivity;
import org.drademex.briscados2.login.RankingActivity;
import org.drademex.briscados2.login.UpdateUserActivity;
import org.drademex.briscados2.tablerooffline.PartidasOfflineActivity;
import org.drademex.briscados2.tienda.TiendaActivity;
import org.drademex.briscados2.util.GlobalBean;

/**
 * Menú izquierdo: las pantallas a las que no se llega con un botón de la principal, o que
 * conviene tener a mano. Pulsar una opción la abre y cierra el menú.
 */
public class IzquierdaListFragment extends ListFragment {

	// Mismo código que usa la pantalla principal para el buzón: al volver repinta los coins
	private static final int BUZON = 100;

	/**
	 * Runs parallel to the adapter's texts: row i opens destinos[i]. Both are rebuilt together in
	 * cargaMenu.
	 */
	private List<Class<?>> destinos = new ArrayList<Class<?>>();

	@Override
	public void onResume() {
		super.onResume();
		// La tienda depende del BILLING del servidor, que puede llegar después de crear el menú
		cargaMenu();
	}

	public void cargaMenu() {
		List<String> textos = new ArrayList<String>();
		// Rebuilt from scratch on each onResume, so the shop entry comes and goes with billing and
		// indices stay in step with the texts.
		destinos = new ArrayList<Class<?>>();

		anade(textos, R.string.pan_menu_perfil, UpdateUserActivity.class);
		anade(textos, R.string.pan_menu_buzon, MensajesActivity.class);
		if (GlobalBean.getUsuario() != null && GlobalBean.getUsuario().getBilling().isBilling()) {
			anade(textos, R.string.pan_menu_tienda, TiendaActivity.class);
		}
		anade(textos, R.string.pan_menu_ranking, RankingActivity.class);
		anade(textos, R.string.pan_menu_offline, PartidasOfflineActivity.class);
		anade(textos, R.string.pan_menu_ayuda, AyudaActivity.class);

		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_izquierda_row, textos));
	}

	/**
	 * Adds text and destination together. New entries must go through here, or clicks open the
	 * wrong screen.
	 */
	private void anade(List<String> textos, int texto, Class<?> destino) {
		textos.add(getString(texto));
		destinos.add(destino);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentActivity act = getActivity();
		// Guards against a detached fragment and positions outside the menu.
		if (act == null || position < 0 || position >= destinos.size()) {
			return;
		}
		Class<?> destino = destinos.get(position);
		Intent intent = new Intent(act, destino);
		if (destino == MensajesActivity.class) {
			// Started from the activity, not the fragment, so the result with BUZON reaches the
			// activity's onActivityResult.
			act.startActivityForResult(intent, BUZON);
		} else {
			act.startActivity(intent);
		}
		// Closes the menu after launching the screen.
		if (act instanceof SlidingFragmentActivity) {
			((SlidingFragmentActivity) act).showContent();
		}
	}
}
