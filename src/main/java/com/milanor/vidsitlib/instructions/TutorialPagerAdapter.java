/*
 * Provides the tutorial pages to a ViewPager. The position of each entry in a fixed array of
 * layout ids decides its page order. For each requested position it creates a
 * TutorialPageLoaderFragment with that layout id passed as an argument.
 */
package com.milanor.vidsitlib.instructions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.milanor.vidsitconfig.recordkaraoke.R;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds pages 0 to 3 in order. The length of this array is the page count, which has to match
     * the four dots and the last-page threshold in TutorialFragment.
     */
    private final int[] LAYOUT = {
            R.layout.config_tutorial1,
            R.layout.config_tutorial2,
            R.layout.config_tutorial3,
            R.layout.config_tutorial4
    };

    public TutorialPagerAdapter(final FragmentManager fm,
                                        final Context context) {
        super(fm);
    }

    /**
     * Always returns a new fragment. FragmentStatePagerAdapter calls this whenever a page has to
     * be created again. Positions come from 0 to getCount()-1, so LAYOUT[position] stays in range.
     */
    @Override
    public Fragment getItem(final int position) {
        final TutorialPageLoaderFragment tutorialPageLoaderFragment = new TutorialPageLoaderFragment();
        final Bundle args = new Bundle();
        // The key "layout" must be the same as the one TutorialPageLoaderFragment reads.
        args.putInt("layout", LAYOUT[position]);
        tutorialPageLoaderFragment.setArguments(args);
        return  tutorialPageLoaderFragment;
    }

    @Override
    public final int getCount() {
        return LAYOUT.length;
    }
}
