package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for appcompat-v7's ActionBarActivity (not served by a registry): a support-v4
 * FragmentActivity whose support action bar is the platform action bar, set from a Toolbar.
 */
public class ActionBarActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        // This uses the platform setActionBar, which needs API 21; appcompat's version works on
        // earlier releases.
        setActionBar(toolbar);
        supportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }
}
