/*
 * Shows the report-a-problem screen: it sets the title, shows the report_email address and
 * prepares the ad strip. SendEmailReport builds an ACTION_SEND intent of type "message/rfc822" to
 * that same address, with the report_subject string as subject, and offers it through a chooser.
 * The ad strip is shown only after an ad loads. It is hidden when show_ad is false, when loading
 * fails, when the ad is opened or when its close label is tapped.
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

public class ReportProblemsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_report_problems);

		Toolbar toolbar = (Toolbar) findViewById(R.id.info_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(
				getString(R.string.unified_heading_info_reportproblems));
		((TextView) findViewById(R.id.textView2))
				.setText(getString(R.string.report_email));
		loadAdBanner();

	}

	public void Back(View v) {
		finish();
	}

	public void SendEmailReport(View v) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.report_email) });
		i.putExtra(
				Intent.EXTRA_SUBJECT,
				getString(R.string.report_subject));

		try {
			// An ActivityNotFoundException here is caught with no message, so when no app can
			// handle the chooser the tap does nothing visible.
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		}

	}
	
private void loadAdBanner()
{
	if(getResources().getBoolean(R.bool.show_ad))
	{
// loadAd below runs asynchronously; the listener set before it decides the strip's visibility once
// the request finishes.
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
