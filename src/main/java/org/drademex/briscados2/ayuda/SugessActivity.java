/*
 * Suggestion form with a subject spinner filled from R.array.sugestion and a free-text field. The
 * send button builds an ACTION_SEND email intent addressed to the address in R.string.sugess_mail.
 * The subject is the selected item plus the app version, and the body is the typed text. The
 * intent is started for a result, and onActivityResult shows a success or failure message based on
 * the result code.
 */
package org.drademex.briscados2.ayuda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.drademex.briscados2.GCMIntentService;
import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.manager.MensajesManager;
import org.drademex.briscados2.util.manager.SoundManager;

public class SugessActivity extends Activity implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sugess);
		
		// The shared font is applied to the header and the two labels.
		Typeface font = GlobalBean.getFont();
		
		TextView txtCabecera = (TextView) findViewById(R.id.cabecerasugerencias);
		TextView txtSubject = (TextView) findViewById(R.id.sugess_subject);
		TextView txtContent = (TextView) findViewById(R.id.sugess_content);
		
		txtCabecera.setTypeface(font);
		txtSubject.setTypeface(font);
		txtContent.setTypeface(font);
		//Cargamos el Spineer
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sugestion, android.R.layout.simple_spinner_item);
		// The spinner uses the standard platform item and dropdown layouts.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner suggestionSpiner = (Spinner) findViewById(R.id.sugess_subject_spinner);
		suggestionSpiner.setAdapter(adapter);
		
		View sendButton = findViewById(R.id.sugess_send_button);
		sendButton.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MensajesManager msg = new MensajesManager(getBaseContext());
		// A result code of 0 shows the success text and any other code shows the failure text,
		// both with display argument 1.
		if(resultCode == 0){
			msg.showText(getString(R.string.text_message_ok),1);
		}else{
			msg.showText(getString(R.string.text_message_ko),1);
		}
	}

	@Override
	public void onClick(View v) {
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		switch (v.getId()) {
		case R.id.sugess_send_button:
			// Holds the exception message if building or starting the intent throws; the failure
			// message below appears only in that case.
			String error = "";
			
			try{
				String email = getResources().getString(R.string.sugess_mail);
				Spinner etSubject = (Spinner) findViewById(R.id.sugess_subject_spinner);
				EditText etContent = (EditText) findViewById(R.id.sugess_content_text);
				Intent itSend = new Intent(android.content.Intent.ACTION_SEND);
				// The MIME type is set to "plain/text", exactly as written.
				itSend.setType("plain/text");
				itSend.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
				// The subject joins the spinner item and the version with a space; for example,
				// item "Bug" and version "2.1" give "Bug 2.1".
				itSend.putExtra(android.content.Intent.EXTRA_SUBJECT, etSubject.getSelectedItem().toString()+" "+GlobalBean.getVersion());
				// The EditText's Editable is passed directly as the body text.
				itSend.putExtra(android.content.Intent.EXTRA_TEXT, etContent.getText());
				// Request code 0; the mail app's result comes back in onActivityResult.
				startActivityForResult(itSend, 0);
            } catch (Exception e){
                    // Any failure is caught here, so a click never crashes the form.
                    error = e.getMessage();
            }
			Context context = getApplicationContext();
  		  
    		// The failure text is shown with the exception info appended, using display argument
    		// 2.
    		if( !"".equals(error) ){
    			MensajesManager msg = new MensajesManager(context); 	    		    
    			msg.showText(getString(R.string.text_message_ko)+" INFO: " + error,2);
    		}
			break;
		}
		
	}
	@Override
	 protected void onPause() {
	  super.onPause();
	  // Unregisters from GCMIntentService on pause.
	  GCMIntentService.other_activity = null;
	 }
	 
	 @Override
	 protected void onResume() {
	  super.onResume();
	  // Registers as the current target on resume.
	  GCMIntentService.other_activity = this;
	 }
}
