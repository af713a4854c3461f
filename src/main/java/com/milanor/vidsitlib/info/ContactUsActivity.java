/*
 * Shows the contact screen: it sets the toolbar title, shows the info_email address and prepares
 * the same ad strip as the other info screens. SendEmailContactUs builds an ACTION_SEND intent of
 * type "message/rfc822" with that address and the info_subject string as subject, then lets the
 * user pick an app from a chooser.
 */
package com.milanor.vidsitlib.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milanor.vidsitlib.R;

public class ContactUsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_contact_us);

		Toolbar toolbar = (Toolbar) findViewById(R.id.info_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.unified_heading_info_contactus));

		((TextView) findViewById(R.id.textView2)).setText(getString(R.string.info_email));
		loadAdBanner();
	}

	public void Back(View v) {
		finish();
	}

	public void SendEmailContactUs(View v) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		// EXTRA_EMAIL takes a String array, so the single address is wrapped in a one-element
		// array.
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.info_email) });
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_subject));

		try {
			// An ActivityNotFoundException from the chooser is caught and ignored, so the tap then
			// has no visible effect.
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		}
	}
	
private void loadAdBanner()
{
	// The strip is shown only after onAdLoaded fires. It is hidden on open, on failure or on a
	// close tap, and at once when show_ad is false.
	if(getResources().getBoolean(R.bool.show_ad))
	{
AdView adView =(AdView)findViewById(R.id.adView);
AdRequest adRequest= new AdRequest.Builder().build(); 

TextView closeAdView=(TextView)findViewById(R.id.closeAdView);
	closeAdView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			findViewById(R.id.adBar).setVisibility(View.GONE);
		}
	});
	
adView.setAdListener(new AdListener() {

public void onAdLoaded(){
findViewById(R.id.adBar).setVisibility(View.VISIBLE);
} 

public void onAdOpened(){
findViewById(R.id.adBar).setVisibility(View.GONE);
}

public void onAdFailedToLoad(int errorCode){
findViewById(R.id.adBar).setVisibility(View.GONE);
}

});

adView.loadAd(adRequest);
	}
	else
	{
		findViewById(R.id.adBar).setVisibility(View.GONE);
	}
	
}
}
