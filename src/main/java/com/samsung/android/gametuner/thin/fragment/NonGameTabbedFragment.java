/*
 * Hosts two tab fragments in a ViewPager and draws a tab strip whose two headers switch pages and
 * are highlighted for the current page. PagerAdapter creates NonGameTab1Fragment at position 0 and
 * NonGameTab2Fragment at position 1 as child fragments, and keeps track of the live instances. The
 * two callback methods let each tab ask the host to refresh the other tab's list after it changes
 * the app lists. The selected page is saved in the instance state and restored when the view is
 * created again, and onResume reapplies the tab highlight.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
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

public class NonGameTabbedFragment extends Fragment
        implements NonGameTab1Fragment.NonGameTab1Callback,
        NonGameTab2Fragment.NonGameTab2Callback {

    /**
     * Bundle key for the selected page index.
     */
    private static final String STATE_CURRENT_ITEM = "STATE_CURRENT_ITEM";
    public static final String TAG = "NonGameTabbedFragment";
    public static final String LOG_TAG = "GSS " + NonGameTabbedFragment.class.getSimpleName();

    ViewPager mViewPager;
    PagerAdapter mPagerAdapter;

    public NonGameTabbedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameTunerLog.debug(LOG_TAG, "onCreate()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GameTunerLog.debug(LOG_TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nongame_tabbed, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Using the child fragment manager makes the tab fragments children of this fragment, so
        // their getParentFragment returns this callback host.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // The page is restored before initTabComponents adds the page listener, so onPageSelected
        // does not fire for it; onResume applies the highlight instead.
        if (savedInstanceState != null) {
            int currentPage = savedInstanceState.getInt(STATE_CURRENT_ITEM);
            mViewPager.setCurrentItem(currentPage);
        }

        initTabComponents(view);

        return view;
    }

    /**
     * Sets the tab titles, makes each header select its page, and keeps the highlight in step with
     * page changes.
     */
    private void initTabComponents(View rootView) {
        View tab1 = rootView.findViewById(R.id.tab_1st);
        View tab2 = rootView.findViewById(R.id.tab_2nd);

        TextView title = (TextView) tab1.findViewById(R.id.textView_tab_title);
        title.setText(R.string.section_applied);

        title = (TextView) tab2.findViewById(R.id.textView_tab_title);
        title.setText(R.string.section_not_applied);

        tab1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mViewPager.setCurrentItem(0);
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mViewPager.setCurrentItem(1);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setTabActive(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Sends a usage report for the selected tab, then styles the titles and accent bars. In the
     * styling, any index other than 0 counts as the second tab, while a report is sent only for
     * index 0 or 1.
     */
    private void setTabActive(int activeTabNumber) {
        GameTunerLog.debug(LOG_TAG, "setTabActive(" + activeTabNumber + ")");

        if (activeTabNumber == 0) {
            AppListManager.sendReport("NGAT", null);
        } else if (activeTabNumber == 1) {
            AppListManager.sendReport("NGAL", null);
        }

        // Returns early when the view does not exist yet or is gone; the report above has already
        // been sent.
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        View tab1 = rootView.findViewById(R.id.tab_1st);
        View tab2 = rootView.findViewById(R.id.tab_2nd);

        if (activeTabNumber == 0) {
            TextView title = (TextView) tab1.findViewById(R.id.textView_tab_title);
            title.setTextColor(getResources().getColor(R.color.white));
            title = (TextView) tab2.findViewById(R.id.textView_tab_title);
            title.setTextColor(getResources().getColor(R.color.tab_title));

            tab1.findViewById(R.id.fl_accent).setVisibility(View.VISIBLE);
            tab2.findViewById(R.id.fl_accent).setVisibility(View.INVISIBLE);
        } else {
            TextView title = (TextView) tab1.findViewById(R.id.textView_tab_title);
            title.setTextColor(getResources().getColor(R.color.tab_title));
            title = (TextView) tab2.findViewById(R.id.textView_tab_title);
            title.setTextColor(getResources().getColor(R.color.white));

            tab1.findViewById(R.id.fl_accent).setVisibility(View.INVISIBLE);
            tab2.findViewById(R.id.fl_accent).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        ((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.NO_GAMES);
        // Brings the highlight in line with the current page, including a page restored from saved
        // state.
        setTabActive(mViewPager.getCurrentItem());
    }

    @Override
    public void onPause() {
        GameTunerLog.debug(LOG_TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        GameTunerLog.debug(LOG_TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDetach() {
        GameTunerLog.debug(LOG_TAG, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // Only a page that exists is saved; onCreateView reads it back, and getInt gives 0 when
        // the key is missing.
        if (mViewPager != null)
            outState.putInt(STATE_CURRENT_ITEM, mViewPager.getCurrentItem());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        GameTunerLog.debug(LOG_TAG, "onAttach()");
        super.onAttach(activity);
    }

    /**
     * Called by the first tab after it removes an app, so the second tab reloads. Index 1 is null
     * when that fragment is not currently instantiated.
     */
    @Override
    public void onRemovingNonGameApp() {
        Fragment frag = ((PagerAdapter)mViewPager.getAdapter()).getRegisteredFragment(1);
        ((NonGameTab2Fragment)frag).refreshListView();
    }

    /**
     * Called by the second tab after a batch of apps is added, so the first tab at index 0 reloads
     * its list.
     */
    @Override
    public void onAddingNonGameApp() {
        Fragment frag = ((PagerAdapter)mViewPager.getAdapter()).getRegisteredFragment(0);
        ((NonGameTab1Fragment)frag).refreshListView();
    }

    /**
     * Supplies exactly two pages and records each live fragment by position so the callbacks can
     * reach it.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        public static final String LOG_TAG = "GSS PagerAdapter";
        /**
         * One slot per page. A slot is filled in instantiateItem and cleared in destroyItem, so it
         * holds a fragment only while the pager has it instantiated.
         */
        Fragment[] registeredFragments = new Fragment[2];
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            if (position == 0) {
                frag = new NonGameTab1Fragment();
            } else {
                frag = new NonGameTab2Fragment();
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // super.instantiateItem may return an existing fragment rather than one from getItem,
            // so the fragment is recorded here rather than in getItem.
            registeredFragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments[position] = null;
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position whose fragment is not instantiated.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments[position];
        }

    }

}
