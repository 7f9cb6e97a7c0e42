/*
 * Shows a Google Mobile Ads banner, plus an optional clickable promo view, inside the calling
 * activity's layout. The constructor picks the mode. With type "ADMOB" it builds a smart-banner
 * AdView for the ad unit id from GlobalBean. Any other type sets muestraModFox, and no AdView is
 * created. showAdsIfPossible then loads the ad and adds it to internLayout2, so it needs the
 * activity's content view already set, and destroy releases the AdView; the static fields are
 * shared by every instance.
 */
package org.drademex.briscados2.util.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.drademex.briscados2.R;
import org.drademex.briscados2.util.GlobalBean;

public class AdManager implements View.OnClickListener{

	/**
	 * True when no AdView exists, which makes showAdsIfPossible skip the whole banner block.
	 */
	private boolean muestraModFox = true;

	 private static boolean showAds = true;

	private static String adId = GlobalBean.getAdMobID();
	private static String testDevice = "C3D7B872E1A9272B218AA1C01A43C6C5";

	private static String uriMarketPago = "market://details?id=com.example.paidgame";
	private static String uriMarketTute = "NO";

	private Activity activity;

	private AdView adViewAdmob;

	public AdManager(Activity activity, String txtTipo){

		this.activity = activity;


		// Comparing from the literal means a null txtTipo falls into the else branch instead of
		// throwing.
		if ("ADMOB".equals(txtTipo)){
			muestraModFox=false;
			adViewAdmob  = new AdView(activity);
			adViewAdmob.setAdUnitId(adId);
			  adViewAdmob.setAdSize(AdSize.SMART_BANNER);
		}else{
			muestraModFox=true;
		}

	}

	public static String getAdId() {
		return adId;
	}


	public static String getTestDevice() {
		return testDevice;
	}




	public static boolean isShowingAds() {
		return showAds;
	}


	public static String getUriMarketTute() {
		return uriMarketTute;
	}


	public static void setUriMarketPago(String uriMarketPago) {
		AdManager.uriMarketPago = uriMarketPago;
	}



	public void showAdsIfPossible(){

		if(showAds){

			final LinearLayout layout = ( LinearLayout ) activity.findViewById(R.id.internLayout2);

			if(!muestraModFox){//Si muestra Admob

				AdRequest adRequest = new AdRequest.Builder().build();

				adViewAdmob.loadAd(adRequest);

				final LinearLayout vista =  (LinearLayout) activity.findViewById(R.id.publipago);
				// The promo view starts hidden and is shown again only when uriMarketTute is
				// neither "NO" nor empty.
				vista.setVisibility(View.GONE);
				
				GlobalBean.d(uriMarketTute);
				
				if (!uriMarketTute.equals("NO")  && !uriMarketTute.equals("")){
					GlobalBean.d("Entro por que es distinto");
					vista .setVisibility(View.VISIBLE);
					vista.setOnClickListener(this);
					// Once the banner loads, the promo view is removed from the layout so the ad
					// takes its place; a failed load leaves the promo visible.
					adViewAdmob.setAdListener(new AdListener() {
						   @Override
						    public void onAdLoaded() {
						      Log.d("AdListener", "Received succesfully");
							   if (vista != null)
							   layout.removeView(vista );

						    }
						   @Override
						public void onAdFailedToLoad(int errorcode){

						   }
						    });
				}


				// A view can have only one parent, so this method must run once per AdManager; a
				// second call would add an already attached AdView.
				layout.addView(adViewAdmob);	
				layout.setVisibility(View.VISIBLE );
				layout.setFocusable(true); 
			}

		}
	}

	public void showAdsIfPossibleTransparent(){

		if(showAds){

			if (!uriMarketTute.equals("NO") && !uriMarketTute.equals("")){
				LinearLayout vista =  (LinearLayout) activity.findViewById(R.id.publipago);
				vista.setVisibility(View.VISIBLE);

				vista.setOnClickListener(this);
			}
		}
	}

	/**
	 * Managers built without "ADMOB" have no AdView, hence the null check.
	 */
	public void destroy(){
		if (adViewAdmob != null)
			adViewAdmob.destroy();
	}


	@Override
	public void onClick(View v) {
		// Only the publipago view reacts: it opens uriMarketTute with ACTION_VIEW, the same view
		// the two show methods register this listener on.
		switch (v.getId()) {

		case R.id.publipago:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriMarketTute));
			activity.startActivity(browserIntent);
			break;

		default:
			break;
		}

	}
	public void adClicked() {

		GlobalBean.d("Ad: cli");

	}
}
