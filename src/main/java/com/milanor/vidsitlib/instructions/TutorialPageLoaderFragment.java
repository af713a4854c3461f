/*
 * Builds one tutorial page by inflating the layout resource id that it receives in its arguments.
 */
package com.milanor.vidsitlib.instructions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialPageLoaderFragment extends Fragment {
    private View mRootView;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The arguments must contain an int stored under "layout", as TutorialPagerAdapter.getItem
        // sets it. If the fragment has no arguments, this code fails on a null Bundle.
        final Bundle args = getArguments();
        final int layout = args.getInt("layout");
        mRootView = inflater.inflate(layout, container, false);
        return mRootView;
    }
}
