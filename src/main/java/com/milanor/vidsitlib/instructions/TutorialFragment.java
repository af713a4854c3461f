/*
 * Shows a four-page swipeable tutorial inside a fragment, with four dot indicators, a swipe hint
 * and a close button laid over a ViewPager. onCreateView inflates the layout, looks up the views,
 * attaches a TutorialPagerAdapter and the page-change listener, then calls refresh to put
 * everything on the first page. After that, each page change runs onPageSelected, which fills the
 * dot for the new page and swaps the swipe hint for the close button on the last page. Pressing
 * close finishes the hosting activity.
 */
package com.milanor.vidsitlib.instructions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.milanor.vidsitconfig.recordkaraoke.R;

public class TutorialFragment extends Fragment {
    private ViewPager mViewPager;
    private View mRootView;
    private TutorialPagerAdapter mTutorialPagerAdapter;
    /**
     * The four dots stand for pages 0 to 3 in order, so their number has to match the adapter's
     * page count of four.
     */
    private ImageView mDot1;
    private ImageView mDot2;
    private ImageView mDot3;
    private ImageView mDot4;
    private View mSwipeText;
    private Button mButtonClose;

    public TutorialFragment() {
    }

    /**
     * Keeps the indicator views in step with the pager. Only onPageSelected does anything; the
     * scroll callbacks are left empty.
     */
    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int page, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int page) {

            // Index 3 is the last of the four pages, so the close button is shown only there and
            // the swipe hint on pages 0 to 2. Changing the number of pages means changing this
            // threshold too.
            if (page < 3) {
                mSwipeText.setVisibility(View.VISIBLE);
                mButtonClose.setVisibility(View.GONE);
            } else {
                mSwipeText.setVisibility(View.GONE);
                mButtonClose.setVisibility(View.VISIBLE);
            }

            // Fills exactly one dot and empties the other three. For example, swiping from page 0
            // to page 2 runs case 2, which fills mDot3 and empties mDot1, mDot2 and mDot4.
            switch (page) {
                case 1:
                    mDot2.setImageResource(R.drawable.dot_filled);
                    mDot1.setImageResource(R.drawable.dot_empty);
                    mDot3.setImageResource(R.drawable.dot_empty);
                    mDot4.setImageResource(R.drawable.dot_empty);
                    break;
                case 2:
                    mDot3.setImageResource(R.drawable.dot_filled);
                    mDot2.setImageResource(R.drawable.dot_empty);
                    mDot1.setImageResource(R.drawable.dot_empty);
                    mDot4.setImageResource(R.drawable.dot_empty);
                    break;
                case 3:
                    mDot4.setImageResource(R.drawable.dot_filled);
                    mDot3.setImageResource(R.drawable.dot_empty);
                    mDot2.setImageResource(R.drawable.dot_empty);
                    mDot1.setImageResource(R.drawable.dot_empty);
                    break;
                // Handles page 0, and also any index outside 1 to 3, by filling the first dot.
                default:
                    mDot1.setImageResource(R.drawable.dot_filled);
                    mDot2.setImageResource(R.drawable.dot_empty);
                    mDot3.setImageResource(R.drawable.dot_empty);
                    mDot4.setImageResource(R.drawable.dot_empty);
                    break;

            }
        }
    };

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        getArguments();

        // The view is inflated with attachToRoot false because the fragment framework adds the
        // returned view to the container itself.
        mRootView = inflater.inflate(R.layout.activity_instructions_new, container, false);
        mViewPager = (ViewPager) mRootView.findViewById(R.id.pager);

        mDot1 = (ImageView)mRootView.findViewById(R.id.tutorial_dot1);
        mDot2 = (ImageView)mRootView.findViewById(R.id.tutorial_dot2);
        mDot3 = (ImageView)mRootView.findViewById(R.id.tutorial_dot3);
        mDot4 = (ImageView)mRootView.findViewById(R.id.tutorial_dot4);
        mSwipeText = mRootView.findViewById(R.id.tutorial_swipe);
        mButtonClose = (Button)mRootView.findViewById(R.id.tutorial_close);
        // Closing the tutorial ends the whole hosting activity, not just this fragment.
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // The adapter supplies the four page fragments. It is given the fragment manager returned
        // by getFragmentManager.
        mTutorialPagerAdapter = new TutorialPagerAdapter(getFragmentManager(), getActivity());
        mViewPager.setAdapter(mTutorialPagerAdapter);

        // The listener is registered before refresh, so the indicators react to page changes from
        // then on.
        mViewPager.setOnPageChangeListener(onPageChangeListener);
        refresh();
        return mRootView;
    }

    /**
     * Moves to page 0 and sets the hint, the button and all four dots directly instead of waiting
     * for onPageSelected. This way the views are correct even if the pager is already on page 0.
     * It needs onCreateView to have run first, because it uses the views found there.
     */
    public final void refresh() {
        mViewPager.setCurrentItem(0);
        mSwipeText.setVisibility(View.VISIBLE);
        mButtonClose.setVisibility(View.GONE);
        mDot1.setImageResource(R.drawable.dot_filled);
        // Each dot also works as a shortcut: tapping it jumps to its page, and onPageSelected then
        // updates the indicators.
        mDot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        mDot2.setImageResource(R.drawable.dot_empty);
        mDot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
        mDot3.setImageResource(R.drawable.dot_empty);
        mDot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });
        mDot4.setImageResource(R.drawable.dot_empty);
        mDot4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(3);
            }
        });
    }
}
