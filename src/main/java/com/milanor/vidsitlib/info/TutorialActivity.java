/*
 * Hosts TutorialFragment: each onResume puts a new instance with empty arguments into the
 * R.id.fragment container, replacing any earlier one, and runs the transaction at once.
 */
package com.milanor.vidsitlib.info;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.instructions.TutorialFragment;

public class TutorialActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_simplefragment_noad);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// An IllegalStateException from the transaction is swallowed, leaving whatever fragment
		// was shown before.
		try{
			TutorialFragment fragment=new TutorialFragment();
			Bundle args=new Bundle();
			
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "TutorialFragment").commit();

			getSupportFragmentManager().executePendingTransactions();  

		}
		catch(IllegalStateException ise){}
		
	}


}
