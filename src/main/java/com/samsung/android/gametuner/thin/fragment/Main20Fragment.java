/*
 * Shows the main screen as two tabs, Games and Modes, over a ViewPager whose adapter returns
 * MainTab1Fragment at position 0 and MainTab2Fragment at any other position. Clicking a tab header
 * moves the pager to that tab. Page selection and onResume both call setTabActive, which sends a
 * report code for the tab and recolours the two headers. The pager index is saved and restored
 * through the bundle as in the guide screen. The adapter also keeps the live page fragments in an
 * array, filled in instantiateItem and cleared in destroyItem.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.activity.MainActivity;

public class Main20Fragment extends BaseFragment {

    public static final String TAG = "Main20Fragment";
    public static final String LOG_TAG = "GSS " + Main20Fragment.class.getSimpleName();

    /**
     * Bundle key for the pager's current index, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private static final String STATE_CURRENT_ITEM = "STATE_CURRENT_ITEM";

    ViewPager mViewPager;
    PagerAdapter mPagerAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        GameTunerLog.debug(LOG_TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_nongame_tabbed, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // The page is restored before initTabComponents adds the page listener, so the restore
        // fires no onPageSelected; onResume applies the tab highlight instead.
        if (savedInstanceState != null) {

            int pageNumber = savedInstanceState.getInt(STATE_CURRENT_ITEM);
            mViewPager.setCurrentItem(pageNumber);
        }

        // The tab headers come from the same inflated root, so this must run after the pager has
        // been assigned, because the listeners use it.
        initTabComponents(rootView);

        return rootView;
    }

    private void initTabComponents(View rootView) {

        View tab1 = rootView.findViewById(R.id.tab_1st);
        View tab2 = rootView.findViewById(R.id.tab_2nd);

        ((TextView) tab1.findViewById(R.id.textView_tab_title)).setText(R.string.text_games);
        ((TextView) tab2.findViewById(R.id.textView_tab_title)).setText(R.string.text_modes);

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the Games page and index 1 is the Modes page, matching the adapter's
                // getItem.
                mViewPager.setCurrentItem(0);
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        // Only onPageSelected is used; it fires for both swipes and the tab clicks above, so the
        // headers follow both.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                setTabActive(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Sends a report only for 0 or 1, but treats any number other than 0 as the second tab when
     * styling the headers.
     */
    private void setTabActive(int activeTabNumber) {

        GameTunerLog.debug(LOG_TAG, "setTabActive(" + activeTabNumber + ")");

        if (activeTabNumber == 0) {
            // The report codes are passed as they stand, with null as the second argument.
            AppListManager.sendReport("TNGM", null);
        } else if (activeTabNumber == 1) {
            AppListManager.sendReport("TNMD", null);
        }

        // getView is null before the view exists or after it is destroyed; the report is still
        // sent, but the styling is skipped.
        View rootView = getView();
        if (rootView != null) {
            View tab1 = rootView.findViewById(R.id.tab_1st);
            View tab2 = rootView.findViewById(R.id.tab_2nd);
            if (activeTabNumber == 0) {
                ((TextView)tab1.findViewById(R.id.textView_tab_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)tab2.findViewById(R.id.textView_tab_title)).setTextColor(getResources().getColor(R.color.tab_title));
                tab1.findViewById(R.id.fl_accent).setVisibility(View.VISIBLE);
                tab2.findViewById(R.id.fl_accent).setVisibility(View.INVISIBLE);
            } else {
                ((TextView)tab1.findViewById(R.id.textView_tab_title)).setTextColor(getResources().getColor(R.color.tab_title));
                ((TextView)tab2.findViewById(R.id.textView_tab_title)).setTextColor(getResources().getColor(R.color.white));
                tab1.findViewById(R.id.fl_accent).setVisibility(View.INVISIBLE);
                tab2.findViewById(R.id.fl_accent).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        ((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.MAIN);

        // Highlights the current page on each resume, including a page restored in onCreateView;
        // as a result, each resume also sends a report.
        if (mViewPager != null) {
            setTabActive(mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        if (mViewPager != null) {
            outState.putInt(STATE_CURRENT_ITEM, mViewPager.getCurrentItem());
        }
    }

    public static class PagerAdapter extends FragmentPagerAdapter {

        public static final String LOG_TAG = "GSS PagerAdapter";

        /**
         * Holds one slot for each of the two positions that getCount reports; a slot is null while
         * that page is not instantiated.
         */
        Fragment[] registeredFragments = new Fragment[2];

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            // Position 0 is MainTab1Fragment; any other position is MainTab2Fragment.
            if (position == 0) {
                frag = new MainTab1Fragment();
            } else {
                frag = new MainTab2Fragment();
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment that the manager already holds for this position
            // when there is one, so the array records the instance actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The slot is cleared before the superclass detaches the fragment, so
            // getRegisteredFragment no longer returns it.
            registeredFragments[position] = null;
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position that is not currently instantiated; a position outside 0 to
         * 1 throws ArrayIndexOutOfBoundsException.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments[position];
        }
    }
}
