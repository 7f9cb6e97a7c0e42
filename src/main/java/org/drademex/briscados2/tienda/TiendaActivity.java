/*
 * Shows the coin balance and the visible store catalogue from the user's BillingBean, and buys
 * permanent add-ons through the server. A row tap goes through pideCompra, which turns away
 * pay-per-use features, items already owned and taps while a purchase is pending, then asks for
 * confirmation. compra records tagComprando and starts HiloHtml, and its reply reaches the
 * handler. On success the handler marks the item bought, syncs the balance, sets a result for the
 * caller and redraws through muestraCatalogo, which refills the list the adapter displays.
 */
package org.drademex.briscados2.tienda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.ConnectionManager;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.thread.HiloHtml;
import org.drademex.briscados2.util.thread.MensajeHilo;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tienda: saldo y catalogo de getBilling() (cargado por CargaComplementosTask). Los complementos
 * se compran con coins (COMPRACOMPLEMENTO); las caracteristicas se pagan al usarlas en la partida.
 * No hay compra con dinero real.
 */
public class TiendaActivity extends Activity {

	/**
	 * Action code passed to HiloHtml and read back from MensajeHilo; the handler reacts only to
	 * replies carrying it.
	 */
	private static final int ACCION_COMPRA = 44;

	TextView txtCoins;
	TextView txtVacia;
	ListView lista_tienda;
	/**
	 * CatalogoAdapter is built on this exact instance, so muestraCatalogo must refill it in place
	 * rather than assign a new list, or the adapter would keep showing the old one.
	 */
	ArrayList<ComplementoBean> catalogo = new ArrayList<ComplementoBean>();
	CatalogoAdapter adapter;
	/** tag que se esta comprando */
	String tagComprando;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;
			String ver = mh.getHtml();
			GlobalBean.d("COMPRACOMPLEMENTO: " + ver);

			switch (mh.getAccion()) {

				// OK|saldo ; KO|NOT_SALDO
				case ACCION_COMPRA:
					String[] ret = ver.split("\\|");
					MensajesManager msg = new MensajesManager(TiendaActivity.this);
					// An OK that arrives while tagComprando is null does not count as a purchase;
					// it falls through to the generic error message with the raw reply appended.
					if (ret[0].trim().equals("OK") && tagComprando != null) {
						BillingBean bil = GlobalBean.getUsuario().getBilling();
						// primero se marca (descuenta el precio) y luego manda el saldo del servidor
						bil.adquiereComplemento(tagComprando, true);
						// A bare "OK" keeps the balance that adquiereComplemento computed locally,
						// and so does an unparsable balance, which is only logged.
						if (ret.length > 1) {
							try {
								bil.setCoins(Integer.parseInt(ret[1].trim()));
							} catch (NumberFormatException e) {
								GlobalBean.d("Tienda: saldo no valido " + ret[1]);
							}
						}
						// Result code 100 tells the activity that opened the store that something
						// was bought.
						setResult(100, new Intent());
						msg.showText(getString(R.string.tie_comprado), 1);
						muestraCatalogo();
					} else if (ret[0].trim().equals("KO") && ret.length > 1 && ret[1].trim().equals("NOT_SALDO")) {
						AlertDialog alertDialog = new AlertDialog.Builder(TiendaActivity.this).create();
						alertDialog.setTitle(getString(R.string.app_name));
						alertDialog.setMessage(getString(R.string.bil_not_coin));
						alertDialog.setButton2(getString(R.string.user_accept_label), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.setIcon(R.drawable.shop);
						alertDialog.show();
					} else {
						msg.showText(getString(R.string.tie_ko) + " INFO: " + ver, 2);
					}
					// Cleared on every outcome, because pideCompra ignores all taps while it is
					// set.
					tagComprando = null;
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tienda);

		Typeface font = GlobalBean.getFont();
		TextView txtCabecera = (TextView) findViewById(R.id.cabeceratienda);
		txtCabecera.setTypeface(font);
		txtCoins = (TextView) findViewById(R.id.tienda_coins);
		txtVacia = (TextView) findViewById(R.id.tienda_vacia);
		lista_tienda = (ListView) findViewById(R.id.lista_tienda);

		adapter = new CatalogoAdapter(this);
		lista_tienda.setAdapter(adapter);
		lista_tienda.setOnItemClickListener(adapter);

		// Fills the screen from the BillingBean already in memory; no request is made here.
		muestraCatalogo();
	}

	/**
	 * Saldo y catalogo visible: minVer <= version instalada y activo.
	 */
	private void muestraCatalogo() {
		BillingBean bil = GlobalBean.getUsuario().getBilling();
		txtCoins.setText(getString(R.string.text_coins) + " " + bil.getCoins());

		// Complements are added first and characteristics after, each in catalogue order.
		catalogo.clear();
		for (ComplementoBean comp : bil.getComplementos()) {
			if (visible(comp))
				catalogo.add(comp);
		}
		for (ComplementoBean comp : bil.getCaracteristicas()) {
			if (visible(comp))
				catalogo.add(comp);
		}
		adapter.notifyDataSetChanged();
		// The empty-store label shows only when no item passes visible, for example when every
		// item's minVer is above the installed versionCode.
		txtVacia.setVisibility(catalogo.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private boolean visible(ComplementoBean comp) {
		// Example: minVer 30 hides the item on versionCode 29 and shows it on 30 or later.
		if (comp.getMinVer() > GlobalBean.getVersionCode())
			return false;
		// formato de activo no fijado: solo se quitan los que dicen claramente que no
		String activo = comp.getActivo() == null ? "" : comp.getActivo().trim();
		// A null or blank activo counts as active, and so does any value not listed here, such as
		// "S" or "1".
		return !("N".equalsIgnoreCase(activo) || "NO".equalsIgnoreCase(activo)
				|| "0".equals(activo) || "false".equalsIgnoreCase(activo));
	}

	private boolean esComplemento(ComplementoBean comp) {
		// Only the exact lowercase tipo "c" is a permanent add-on; anything else, null included,
		// is treated as pay-per-use.
		return "c".equals(comp.getTipo());
	}

	/**
	 * Nombre a mostrar segun el tag
	 */
	private String nombre(ComplementoBean comp) {
		String tag = comp.getTag() == null ? "" : comp.getTag();
		// Known tags map to localized names; an unknown tag is shown as it is, and a null tag as
		// an empty string.
		if ("SIN_PUBLI".equals(tag))
			return getString(R.string.tie_sin_publi);
		if ("ROBOT".equals(tag))
			return getString(R.string.tie_robot);
		if (BillingBean.VerOponente.equals(tag))
			return getString(R.string.bil_msg_imagen_grande);
		if (BillingBean.VolverCarta.equals(tag))
			return getString(R.string.bil_msg_volver_carta);
		if (BillingBean.VolverCartaCentro.equals(tag))
			return getString(R.string.bil_msg_volver_carta_centro);
		return tag;
	}

	private void pideCompra(final ComplementoBean comp) {
		MensajesManager msg = new MensajesManager(this);
		if (!esComplemento(comp)) {
			msg.showText(getString(R.string.tie_en_partida), 1);
			return;
		}
		if (comp.isAdquirido()) {
			msg.showText(getString(R.string.tie_adquirido), 1);
			return;
		}
		// A purchase still waiting for the server makes further taps do nothing, so this screen
		// never has two requests in flight.
		if (tagComprando != null)
			return;

		DialogInterface.OnClickListener si = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				compra(comp);
			}
		};
		DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		// XX in the template becomes the display name and YY the price.
		String texto = getString(R.string.tie_confirma).replace("XX", nombre(comp)).replace("YY", "" + comp.getPrecio());
		msg.showConfirm(getString(R.string.tie_confirma_titulo), texto, si, no);
	}

	private void compra(ComplementoBean comp) {
		// Set before the request starts so the handler knows which tag the reply belongs to.
		tagComprando = comp.getTag();
		ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.tie_comprando));
		// The tag travels as tagComp on top of the user parameters from ConnectionManager.
		List<BasicNameValuePair> params = ConnectionManager.paramsUsuario("COMPRACOMPLEMENTO", "id");
		params.add(new BasicNameValuePair("tagComp", comp.getTag()));
		HiloHtml hh = new HiloHtml(pg, this, handler, GlobalBean.getUriTiendaServlet(), params, ACCION_COMPRA);
		hh.start();
	}

	private class CatalogoAdapter extends ArrayAdapter<ComplementoBean> implements AdapterView.OnItemClickListener {

		CatalogoAdapter(Activity a) {
			super(a, R.layout.row_tienda, catalogo);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null)
				vi = LayoutInflater.from(getContext()).inflate(R.layout.row_tienda, null);

			TextView txtNombre = (TextView) vi.findViewById(R.id.tie_nombre);
			TextView txtTipo = (TextView) vi.findViewById(R.id.tie_tipo);
			TextView txtPrecio = (TextView) vi.findViewById(R.id.tie_precio);
			TextView txtEstado = (TextView) vi.findViewById(R.id.tie_estado);

			ComplementoBean comp = getItem(position);
			txtNombre.setText(nombre(comp));
			// Plural suffix: a price of 1 stays singular, while 0 or 2 get an "s" after the
			// bil_coin label.
			txtPrecio.setText(comp.getPrecio() + " " + getString(R.string.bil_coin) + (comp.getPrecio() != 1 ? "s" : ""));
			if (esComplemento(comp)) {
				txtTipo.setText(getString(R.string.tie_complemento));
				txtEstado.setText(getString(comp.isAdquirido() ? R.string.tie_adquirido : R.string.tie_comprar));
			} else {
				txtTipo.setText(getString(R.string.tie_caracteristica));
				txtEstado.setText(getString(R.string.tie_en_partida));
			}
			return vi;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GlobalBean.pulsaBoton();
			pideCompra(getItem(position));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
	}
}
