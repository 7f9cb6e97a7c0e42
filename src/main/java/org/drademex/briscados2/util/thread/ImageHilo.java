package org.drademex.briscados2.util.thread;

import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ImageUtil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

/**
 * Descarga una foto de perfil (id de facebook o fichero de perfil) y la manda al handler
 * con MensajeHilo(19, bitmap). Sin foto manda la imagen por defecto, nunca null.
 */
public class ImageHilo extends Thread {

	public static final int ACCION = 19;

	private Handler handler;
	private String urlBase;
	private String id;
	private String tipo;

	/**
	 * urlBase: plantilla con XXXXXX (id) y TTTTTT (tipo: square, large...)
	 */
	public ImageHilo(Handler handler, String urlBase, String id, String tipo) {
		this.handler = handler;
		this.urlBase = urlBase;
		this.id = id;
		this.tipo = tipo;
	}

	@Override
	public void run() {
		Bitmap bmp = null;
		try {
			// Null, blank and "0" ids skip the download. "0" is the no-photo marker AmigoItem
			// stores.
			if (id != null && !"".equals(id.trim()) && !"0".equals(id.trim())) {
				String url;
				// con punto es un fichero de las imagenes de perfil
				if (id.contains(".")) {
					url = GlobalBean.getUrlImagenesPerfil() + "/m/" + id;
				} else {
					// A null tipo defaults to square.
					url = urlBase.replaceAll("XXXXXX", id).replaceAll("TTTTTT", tipo == null ? "square" : tipo);
				}
				Bitmap descargada = ImageUtil.getImageBitmapFromFacebook(url);
				if (descargada != null) {
					// If rounding returns null, the image is used unrounded.
					bmp = ImageUtil.getRoundedCornerBitmap(descargada, 8, true);
					if (bmp == null)
						bmp = descargada;
				}
			}
		} catch (Throwable e) {
			GlobalBean.d("ImageHilo: " + e);
			bmp = null;
		}
		if (bmp == null)
			bmp = getPorDefecto();

		Message m = new Message();
		m.obj = new MensajeHilo(ACCION, bmp);
		handler.sendMessage(m);
	}

	/**
	 * no_user_image, o un cuadrado gris si no hay recursos a mano
	 */
	private Bitmap getPorDefecto() {
		Bitmap bmp = null;
		try {
			Resources res = null;
			// Resources come from GlobalBean.getDim() first, then the current activity. Either may
			// be missing on this thread.
			if (GlobalBean.getDim() != null)
				res = GlobalBean.getDim().getRes();
			if (res == null && GlobalBean.activity != null)
				res = GlobalBean.activity.getResources();
			if (res != null) {
				Bitmap b = BitmapFactory.decodeResource(res, R.drawable.no_user_image);
				if (b != null) {
					bmp = ImageUtil.getRoundedCornerBitmap(b, 8, true);
					if (bmp == null)
						bmp = b;
				}
			}
		} catch (Throwable e) {
			bmp = null;
		}
		if (bmp == null) {
			// Last resort is a 64x64 light grey square, so the handler never receives null.
			bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.LTGRAY);
		}
		return bmp;
	}
}
