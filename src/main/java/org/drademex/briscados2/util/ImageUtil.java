/*
 * Static bitmap helpers that share no state. The rounding methods paint the source through a
 * rounded black mask into a new ARGB bitmap, and any Drawable is first turned into a Bitmap for
 * that. cropBitmap scales so the image covers the target, then cuts out the centre. The download
 * method follows redirects by hand for a bounded number of hops and decodes the body, returning
 * null on any failure.
 */
package org.drademex.briscados2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utilidades de imagenes.
 */
public class ImageUtil {

	/**
	 * The loop runs i = 0..5, so there are at most six requests: the first one plus five
	 * redirects. A sixth 3xx ends the loop and returns null.
	 */
	private static final int MAX_REDIRECCIONES = 5;
	/**
	 * Milliseconds, set separately as the connect timeout and the read timeout on every hop.
	 */
	private static final int TIMEOUT = 10000;

	private ImageUtil() {
	}

	/**
	 * Copia con las esquinas redondeadas (radio en px); con borde, un marco fino blanco.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radio, boolean borde) {
		if (bitmap == null) return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The output is a new transparent bitmap, so the input bitmap is never drawn on.
		Bitmap salida = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(salida);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		RectF rectF = new RectF(rect);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		// Only the alpha of this black shape matters, because it works as the mask for the next
		// draw.
		canvas.drawRoundRect(rectF, radio, radio, paint);
		// SRC_IN keeps source pixels only where the destination already has alpha, so the bitmap
		// shows only inside the rounded shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		if (borde) {
			Paint marco = new Paint();
			marco.setAntiAlias(true);
			marco.setStyle(Paint.Style.STROKE);
			marco.setStrokeWidth(2);
			marco.setColor(Color.WHITE);
			// The rect is inset by half the 2 px stroke so the stroke stays inside the bitmap.
			// With w = 100 the rect spans 1..99 and the stroke covers 0..2 and 98..100.
			RectF dentro = new RectF(1, 1, w - 1, h - 1);
			canvas.drawRoundRect(dentro, radio, radio, marco);
		}
		return salida;
	}

	/**
	 * Igual que la de Bitmap, partiendo de un Drawable de cualquier tipo.
	 */
	public static Bitmap getRoundedCornerBitmap(Drawable drawable, int radio, boolean borde) {
		// A null drawable gives a null bitmap from toBitmap, so this also returns null.
		return getRoundedCornerBitmap(toBitmap(drawable), radio, borde);
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) return null;
		// The drawable's own bitmap is returned as is; the rounding draws into a separate bitmap.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size report 0 or less, so they fall back to a 1x1 bitmap.
		if (w <= 0) w = 1;
		if (h <= 0) h = 1;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// This changes the bounds of the caller's drawable as a side effect.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bmp;
	}

	/**
	 * Recorta por el centro a ancho x alto (escalando antes para cubrirlo).
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int ancho, int alto) {
		// Invalid input returns the same bitmap object, not a copy.
		if (bitmap == null || ancho <= 0 || alto <= 0) return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w <= 0 || h <= 0) return bitmap;

		// The larger ratio makes both sides cover the target. For 200x100 into 50x50 the ratios
		// are 0.25 and 0.5, so the scale is 0.5, giving 100x50, then x = 25 and y = 0.
		float escala = Math.max((float) ancho / w, (float) alto / h);
		// Math.max stops rounding from landing one pixel below the target, which would make the
		// crop run past the scaled bitmap.
		int sw = Math.max(ancho, Math.round(w * escala));
		int sh = Math.max(alto, Math.round(h * escala));
		Bitmap escalado = (sw == w && sh == h) ? bitmap : Bitmap.createScaledBitmap(bitmap, sw, sh, true);

		// An odd leftover rounds down, so the crop sits one pixel nearer the left or top edge.
		int x = (sw - ancho) / 2;
		int y = (sh - alto) / 2;
		return Bitmap.createBitmap(escalado, x, y, ancho, alto);
	}

	/**
	 * Descarga una imagen (sigue redirecciones, tambien de http a https). null si falla.
	 * Bloquea: solo desde un hilo de fondo.
	 */
	public static Bitmap getImageBitmapFromFacebook(String url) {
		if (url == null || "".equals(url)) return null;
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			String dir = url;
			for (int i = 0; i <= MAX_REDIRECCIONES; i++) {
				con = (HttpURLConnection) new URL(dir).openConnection();
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				// Redirects are followed by hand because HttpURLConnection does not follow them
				// between http and https.
				con.setInstanceFollowRedirects(false);
				int cod = con.getResponseCode();
				// Every 3xx, including 304, is treated as a redirect.
				if (cod >= 300 && cod < 400) {
					String destino = con.getHeaderField("Location");
					con.disconnect();
					// Set to null so that finally does not disconnect it a second time.
					con = null;
					if (destino == null) return null;
					// A relative Location such as "/img.jpg" is resolved against the current
					// address.
					dir = new URL(new URL(dir), destino).toString();
					continue;
				}
				// Any status other than 200, including other 2xx codes, gives null.
				if (cod != HttpURLConnection.HTTP_OK) return null;
				is = con.getInputStream();
				// decodeStream returns null for data it cannot decode. The stream is closed in
				// finally after decoding.
				return BitmapFactory.decodeStream(is);
			}
			return null;
		} catch (Exception e) {
			GlobalBean.d("Imagen no descargada: " + url + " " + e.getMessage());
			return null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
			if (con != null) con.disconnect();
		}
	}
}
