/*
 * Shows the opponent's large profile picture and saves it as a PNG. onCreate starts an ImageHilo
 * thread with the picture URI and the opponent's profile id. The handler receives the bitmap on
 * the UI thread, shows it and stores it in dim.facebookImage_me. The save button writes what the
 * ImageView currently draws to the external storage root under the opponent's name. Failures are
 * sent to ErrorHilo and, when writing fails, a toast tells the user.
 */
package org.drademex.briscados2.tablero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.drademex.briscados2.Dimension;
import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.thread.ErrorBean;
import org.drademex.briscados2.util.thread.ErrorHilo;
import org.drademex.briscados2.util.thread.ImageHilo;
import org.drademex.briscados2.util.thread.MensajeHilo;

public class TransparentImageActivity extends Activity implements View.OnClickListener {

	ProgressDialog pg;
	Bitmap bmp;
	MensajesManager msg;
	ImageView userpicture;
	private Dimension dim;

	/**
	 * Only ImageHilo.ACCION is handled. That message carries the downloaded bitmap.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;
			mh.getHtml();
			switch (mh.getAccion()) {
			case ImageHilo.ACCION:
				dim.facebookImage_me = mh.getBitmap();
				userpicture.setImageBitmap(mh.getBitmap());
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transparentimage_activity);

		dim = new Dimension(0, 0, this.getResources());
		userpicture = (ImageView) this.findViewById(R.id.img_grande);

		ImageHilo ih = new ImageHilo(handler, GlobalBean.getUriFacebookImage(), GlobalBean.getOponente().getIdPerfil(), "large");
		ih.start();

		Button btnSave = (Button) this.findViewById(R.id.image_sabe_button);
		btnSave.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.image_sabe_button):
			this.saveImageToSD();
			break;
		}
	}

	private void saveImageToSD() {
		// The view's drawing cache is saved, so the file holds the picture as displayed rather
		// than the downloaded bitmap.
		userpicture.buildDrawingCache();
		Bitmap bitmap = userpicture.getDrawingCache();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The data is encoded as PNG, as the file name says.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		File carpeta = Environment.getExternalStorageDirectory();
		// The opponent's name goes straight into the path, so isInsideFolder checks the path
		// before any file is created.
		String ubicacion = carpeta + File.separator + GlobalBean.getOponente().getNombre() + ".png";
		File file = new File(ubicacion);
		FileOutputStream fos = null;

		// A rejected path is reported together with the path itself. Nothing is written and no
		// toast is shown.
		if (!isInsideFolder(carpeta, file)) {
			ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "TransparentImageActivity", "saveImageToSD", "IllegalArgumentException", ubicacion));
			errMgr.start();
			return;
		}

		try {
			// A failure here is reported but the save continues, because opening a
			// FileOutputStream can still create the file.
			file.createNewFile();
		} catch (IOException e) {
			ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "TransparentImageActivity", "saveImageToSD", "IOException", Arrays.toString(e.getStackTrace())));
			errMgr.start();

		}

		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "TransparentImageActivity", "saveImageToSD", "FileNotFoundException", Arrays.toString(e.getStackTrace())));
			errMgr.start();
		}

		// Writing the bitmap to the output stream
		try {
			// If opening failed, fos is null, and the resulting NullPointerException is caught
			// below, reported and told to the user.
			fos.write(byteArray);
			fos.close();
			Toast.makeText(this, getString(R.string.msg_image_guardada) + ubicacion, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "TransparentImageActivity", "saveImageToSD", "IOException", Arrays.toString(e.getStackTrace())));
			errMgr.start();
			Toast.makeText(this, getString(R.string.msg_image_no_guardada), Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "TransparentImageActivity", "saveImageToSD", "NullPointerException", Arrays.toString(e.getStackTrace())));
			errMgr.start();
			Toast.makeText(this, getString(R.string.msg_image_no_guardada), Toast.LENGTH_SHORT).show();
		} finally {
			// The stream is closed again in case write threw before the close above. Closing an
			// already closed FileOutputStream has no effect.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Canonical paths resolve "..", and the appended separator stops a sibling folder that shares
	 * the prefix. For example, with base /sdcard, the name "../x" resolves to /x and fails, and
	 * /sdcardx/a fails against "/sdcard/". An IOException counts as outside.
	 */
	private boolean isInsideFolder(File carpeta, File file) {
		try {
			String base = carpeta.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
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
	protected void onDestroy() {
		super.onDestroy();
		GCMIntentService.post_activity = null;
	}

}
