/*
 * Hosts a three-page tab screen with a current-mode header above the pager. onCreateView inflates
 * the layout, attaches an adapter that builds the games, non-games and modes pages, fills the
 * header from the performance mode, restores the saved page, and then links tab clicks to the
 * pager and page changes back to setTabActive. setTabActive sends a report for the chosen tab,
 * shows the header only on the first tab and dims the other tabs. onResume measures the header to
 * set the negative limit that scrollCurrentModeScreen uses when it moves the header through its
 * top margin. The mode is held in a static field that all instances share.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.Mode;
import com.samsung.android.gametuner.thin.NonScrollViewPager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.data.FaLogger;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.util.HashMap;

public class Main30Fragment extends BaseFragment {
    public static final String LOG_TAG = "GSS " + Main30Fragment.class.getSimpleName();
    public static final String TAG = Main30Fragment.class.getSimpleName();

    PagerAdapter mPagerAdapter;
    NonScrollViewPager mViewPager;
    /**
     * Shared by every instance; it starts as MID and keeps the last mode read whenever the game
     * service is not bound.
     */
    public static AppListManager.PerformanceMode currentMode = AppListManager.PerformanceMode.MID;
    View mainView = null;
    /**
     * Indexed 0 to TOTAL_TAP - 1 by setTabActive's loop, so its length must equal TOTAL_TAP.
     */
    View[] tab = new View[3];
    static final int TOTAL_TAP = 3;
    /**
     * Lowest top margin the header may take, as a negative number; -500 holds only until onResume
     * swaps in a measured height.
     */
    private int currentModeAreaOriginalHeight = -500;

    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.v3_fragment_main, container, false);
        mainView = view;

        // ViewPager and its adapter
        mViewPager = (NonScrollViewPager) view.findViewById(R.id.viewPager);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);


        // The header is filled before the saved page is restored.
        setCurrentModeScreen(view);

        // The page is restored before initTabComponents adds the page-change listener, so no
        // onPageSelected fires for it; onResume calls setTabActive with the current item instead.
        if (savedInstanceState != null) {
            int currentPage = savedInstanceState.getInt(STATE_CURRENT_ITEM);
            mViewPager.setCurrentItem(currentPage);
        }

        initTabComponents(view);
        return view;
    }

    private void setCurrentModeScreen(View view) {
        AppListManager alm = AppListManager.getInstance(getActivity());
        // If the service is not bound, the static currentMode from an earlier read or the MID
        // default is shown.
        if(alm.isGameServiceBound()) {
            currentMode = alm.getPerformanceMode();
        }

        ImageView image = (ImageView) view.findViewById(R.id.current_mode_image);
        TextView name = (TextView) view.findViewById(R.id.current_mode_name);
        TextView desc = (TextView) view.findViewById(R.id.current_mode_desc);

        image.setImageResource(Mode.getSelectedModeImageDrawableId(currentMode));

        // In custom mode the name and description come from the last applied custom config, with
        // id 1 if none was stored. If that id is not in the list, the mode's own name and
        // description are shown.
        GtDbHelper.CustomConfigInfo info = null;
        if (currentMode == AppListManager.PerformanceMode.CUSTOM) {
            int lastSetCustomId = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
            HashMap<Integer, GtDbHelper.CustomConfigInfo> map = GtDbHelper.getInstance(getActivity()).getCustomConfigList();
            info = map.get(lastSetCustomId);
        }
        if (info != null) {
            name.setText(info.name);
            desc.setText(info.description);
        } else {
            name.setText(Mode.getModeNameStrId(currentMode));
            desc.setText(Mode.getModeDescriptionStrId(currentMode));
        }
    }

    private void initTabComponents(View rootView) {
        tab[0] = rootView.findViewById(R.id.tab_1st);
        tab[1] = rootView.findViewById(R.id.tab_2nd);
        tab[2] = rootView.findViewById(R.id.tab_3rd);

        ((TextView)tab[0].findViewById(R.id.textView_tab_title)).setText(R.string.text_games);
        ((TextView)tab[1].findViewById(R.id.textView_tab_title)).setText(R.string.navi_menu_no_games);
        ((TextView)tab[2].findViewById(R.id.textView_tab_title)).setText(R.string.text_modes);

        tab[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        tab[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
        tab[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });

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
     * Shifts the current mode area up or down by a damped part of dy,
     * keeping its top margin between the original height and zero.
     */
    public void scrollCurrentModeScreen(int dy) {
        // Uses mainView, so it must run after onCreateView has set it.
        LinearLayout ll_currentMode = (LinearLayout) mainView.findViewById(R.id.layout_current_mode);
        LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams)ll_currentMode.getLayoutParams();

        // Clamps dy to the range from the limit to its negation; with a limit of -300, a dy of 450
        // becomes 300 and -450 becomes -300.
        if(dy < currentModeAreaOriginalHeight)
            dy = currentModeAreaOriginalHeight;
        else if(dy > -currentModeAreaOriginalHeight)
            dy = -currentModeAreaOriginalHeight;

        int dt;
        // Damps the step: positive dy moves about a third, negative about half, and Java's
        // remainder keeps the sign of dy. For example, dy 7 gives 2 + 1 = 3, and dy -7 gives -3 +
        // -1 = -4.
        if(dy >= 0)
            dt = dy/3 + dy%3;
        else
            dt = dy/2 + dy%2;
        // A positive dy lowers the margin and slides the header up out of view; a negative dy
        // brings it back.
        layoutParams.topMargin -= dt;

        // Keeps the margin between the limit and 0, so the header never goes below its rest
        // position or past its full height.
        if(layoutParams.topMargin > 0 )
            layoutParams.topMargin = 0;

        if(layoutParams.topMargin < currentModeAreaOriginalHeight)
            layoutParams.topMargin = currentModeAreaOriginalHeight;

        ll_currentMode.setLayoutParams(layoutParams);
        mainView.invalidate();
    }

    private void setTabActive(int activeTabNumber) {
        GameTunerLog.debug(LOG_TAG, "setTabActive(" + activeTabNumber + ")");
        if(activeTabNumber == 0) {
            AppListManager.sendReport("TNGM", null);
            FaLogger.setCurrentScreen(getActivity(), "GameTab", MainTabGameFragment.class.toString());
        } else if(activeTabNumber == 1) {
            AppListManager.sendReport("TNNG", null);
            FaLogger.setCurrentScreen(getActivity(), "NonGameTab", MainTabNonGameFragment.class.toString());
        } else if(activeTabNumber == 2) {
            AppListManager.sendReport("TNMD", null);
            FaLogger.setCurrentScreen(getActivity(), "ModeTab", MainTabModeFragment.class.toString());
        }

        // getView is null when no view exists, and then only the report and screen logging run.
        View rootView = getView();
        if (rootView != null) {
            // Re-reads the cached root and tab views, so later scrolling and styling act on the
            // current view.
            mainView = rootView;
            tab[0] = rootView.findViewById(R.id.tab_1st);
            tab[1] = rootView.findViewById(R.id.tab_2nd);
            tab[2] = rootView.findViewById(R.id.tab_3rd);

            if (activeTabNumber == 0) {
                // The header is refreshed each time the games tab becomes active, so a mode change
                // made on another tab shows up.
                setCurrentModeScreen(rootView);
                rootView.findViewById(R.id.layout_current_mode).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.layout_current_mode).setVisibility(View.GONE);
            }

            // The active tab gets full opacity and a visible accent; the others get half opacity
            // and a hidden accent that still keeps its space.
            for (int i = 0; i < TOTAL_TAP; i++) {
                if (i == activeTabNumber) {
                    tab[i].findViewById(R.id.textView_tab_title).setAlpha(1.0f);
                    tab[i].findViewById(R.id.fl_accent).setVisibility(View.VISIBLE);
                } else {
                    tab[i].findViewById(R.id.textView_tab_title).setAlpha(0.5f);
                    tab[i].findViewById(R.id.fl_accent).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        ((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.MAIN);

        // The page-change listener fires only on changes, so tab styling and the header are synced
        // here for the page that is already showing.
        if(mViewPager != null){
            setTabActive(mViewPager.getCurrentItem());
        }
        //get original height of current mode screen image
        View  view = mainView.findViewById(R.id.current_mode_image);
        // Starting limit is the negated layout height of the mode image.
        currentModeAreaOriginalHeight= -(view.getLayoutParams().height);

        final View info = mainView.findViewById(R.id.current_mode_info);
        // Posting defers the read until after layout, so getHeight returns a measured size. The
        // limit only grows in size; for example, an image height of 200 and an info height of 260
        // give a limit of -260.
        info.post(new Runnable() {
            @Override
            public void run() {
                int infoHeight = info.getHeight();
                GameTunerLog.debug(LOG_TAG, "onResume: infoHeight: " + infoHeight);
                if (infoHeight > -currentModeAreaOriginalHeight) {
                    currentModeAreaOriginalHeight = -infoHeight;
                }
            }
        });

    }
    /**
     * Bundle key for the pager's current page, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private static final String STATE_CURRENT_ITEM = "STATE_CURRENT_ITEM";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        if (mViewPager != null) {
            // The saved value is read back in onCreateView and passed to the pager.
            outState.putInt(STATE_CURRENT_ITEM, mViewPager.getCurrentItem());
        }
    }

    /**
     * Supplies the three tab fragments and tracks which ones are currently instantiated.
     */
    public static class PagerAdapter  extends FragmentPagerAdapter {
        public static final String LOG_TAG = "GSS PagerAdapter";

        Fragment[] registeredFragments  = new Fragment[3];
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is games, 1 is non-games, and any other position falls to modes.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            if (position == 0) {
                frag = new MainTabGameFragment();
            } else if (position == 1) {
                frag = new MainTabNonGameFragment();
            } else {
                frag = new MainTabModeFragment();
            }

            return frag;
        }

        @Override
        public int getCount() {
            return TOTAL_TAP;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment the manager already holds and calls getItem only
            // when none exists, so the array records the fragment actually in use.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cleared before the superclass detaches the fragment, so getRegisteredFragment
            // returns null for a destroyed page.
            registeredFragments[position] =null;
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            // Returns null for a page that is not instantiated; a position outside 0 to 2 throws.
            return registeredFragments[position];
        }
    }
}
