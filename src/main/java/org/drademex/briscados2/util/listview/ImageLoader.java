package org.drademex.briscados2.util.listview;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.drademex.briscados2.R;
import org.drademex.briscados2.util.FacebookUtil;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ImageUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Carga imagenes de listas en segundo plano (estilo LazyList): cache en memoria, imagen por
 * defecto mientras carga o si falla, y la fila reciclada no recibe una imagen vieja.
 */
public class ImageLoader {

	private static final int IMAGEN_DEFECTO = R.drawable.no_user_image;
	private static final int MAX_CACHE = 60;

	// cache LRU por url (null = la descarga fallo)
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MAX_CACHE;
		}
	});
	// ultima url pedida por cada ImageView
	private final Map<ImageView, String> vistas = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService ejecutor;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// At most three downloads run at once; the rest wait in the queue.
		ejecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoader");
				// Daemon threads do not keep the process from exiting.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** Foto de perfil, si no la de Facebook, si no la de por defecto ("0": sin id) */
	public void muestraFoto(String idPerfil, String idFacebook, ImageView imagen) {
		if (!"0".equals(idPerfil)) {
			DisplayImage(GlobalBean.getUrlImagenesPerfil() + "/p/" + idPerfil, imagen);
		} else if (!"0".equals(idFacebook)) {
			DisplayImage(FacebookUtil.getUrlById(idFacebook, "square"), imagen);
		} else {
			imagen.setImageResource(IMAGEN_DEFECTO);
		}
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		if (imageView == null)
			return;
		if (url == null || "".equals(url)) {
			vistas.remove(imageView);
			imageView.setImageResource(IMAGEN_DEFECTO);
			return;
		}
		// Recorded first so a download still pending for this view's previous url is ignored.
		vistas.put(imageView, url);
		// containsKey tells a failed download (cached null) from one never tried, so failures are
		// not retried until evicted.
		if (cache.containsKey(url)) {
			Bitmap bmp = cache.get(url);
			if (bmp != null)
				imageView.setImageBitmap(bmp);
			else
				imageView.setImageResource(IMAGEN_DEFECTO);
			return;
		}
		// Placeholder while loading, so a recycled view does not keep the previous row's image.
		imageView.setImageResource(IMAGEN_DEFECTO);
		ejecutor.submit(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					bmp = ImageUtil.getImageBitmapFromFacebook(url);
				} catch (Throwable e) {
					GlobalBean.d("ImageLoader: " + url + " " + e);
				}
				// Failures are cached as null too.
				cache.put(url, bmp);
				final Bitmap resultado = bmp;
				// The view is only touched on the main thread.
				handler.post(new Runnable() {
					public void run() {
						// la vista ya muestra otra fila
						if (!url.equals(vistas.get(imageView)))
							return;
						if (resultado != null)
							imageView.setImageBitmap(resultado);
						else
							imageView.setImageResource(IMAGEN_DEFECTO);
					}
				});
			}
		});
	}
}
