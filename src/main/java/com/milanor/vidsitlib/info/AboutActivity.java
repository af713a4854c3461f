/*
 * Shows the about screen: after the toolbar title is set, the optional ad strip is prepared, then
 * the about text resource goes into the TextViewEx and a version line is appended. The ad strip
 * (adBar) becomes visible only once an ad has loaded. It is hidden when a load fails, when the ad
 * is opened or when the close label is tapped, and straight away when ads are turned off.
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

public class AboutActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.info_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(
				getString(R.string.unified_heading_info_aboutus));

		loadAdBanner();

		TextViewEx txtViewEx = (TextViewEx) findViewById(R.id.tvAbout);
		txtViewEx.setText(getString(R.string.about), true);
		// Appended after setText so the version follows the about text after a blank line, as
		// "Version: " plus the VersionName string.
		txtViewEx.append("\n\nVersion: "
				+ getResources().getString(R.string.VersionName));
	}

	public void Back(View v) {
		finish();
	}
	
	private void loadAdBanner() {
		// The show_ad boolean resource picks the branch; when it is false no ad request is made at
		// all.
		if (getResources().getBoolean(R.bool.show_ad)) {
			AdView adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();

			TextView closeAdView = (TextView) findViewById(R.id.closeAdView);
			closeAdView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.adBar).setVisibility(View.GONE);
				}
			});

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					findViewById(R.id.adBar).setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdOpened() {
					findViewById(R.id.adBar).setVisibility(View.GONE);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					findViewById(R.id.adBar).setVisibility(View.GONE);
				}
			});

			adView.loadAd(adRequest);
		} else {
			findViewById(R.id.adBar).setVisibility(View.GONE);
		}
	}
}
