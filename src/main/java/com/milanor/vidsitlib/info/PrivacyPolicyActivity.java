/*
 * Shows the privacy policy: it sets the toolbar title, prepares the ad strip, then puts the
 * privacypolicy string into the TextViewEx. The strip appears only after an ad loads. It is hidden
 * when the show_ad resource is false, when loading fails, when the ad is opened or when its close
 * label is tapped.
 */
package com.milanor.vidsitlib.info;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milanor.vidsitlib.R;
import com.milanor.visditlib.views.TextViewEx;

public class PrivacyPolicyActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_privacy_policy);

		Toolbar toolbar = (Toolbar) findViewById(R.id.info_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.unified_heading_info_privacy));
		loadAdBanner();

		TextViewEx txtViewEx = (TextViewEx) findViewById(R.id.tvprivacy);
		// The ad request was already sent; the strip's visibility changes later through the
		// listener callbacks, not during onCreate.
		txtViewEx.setText(getString(R.string.privacypolicy), true);
	}

	/**
	 * Closes this screen and returns to the activity that started it, such as the info hub.
	 */
	public void Back(View v) {
		finish();
	}
	
private void loadAdBanner()
	{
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
