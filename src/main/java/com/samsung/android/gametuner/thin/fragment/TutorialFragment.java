/*
 * Builds a swipeable tutorial that ends in an EULA agreement page, hosted either at first launch
 * or from a navigation menu. The outer fragment reads its launch mode from its arguments into the
 * static flag mIsInitialChecked in onCreate, then wires a ViewPager, a circle indicator and a skip
 * button. The adapter and every page read that same static flag to pick the page count and to
 * shift page positions onto section numbers. Pressing agree on the EULA page records the
 * agreement, marks the tutorial as done and restarts MainActivity.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.data.FaLogger;

import me.relex.circleindicator.CircleIndicator;

public class TutorialFragment extends Fragment {
    public static final String TAG = "TutorialFragment";
    public static final String LOG_TAG = "GSS " + TutorialFragment.class.getSimpleName();


    public static final String BUNDLE_TUTORIAL_CHECKED = "tutorial_checked";

    /**
     * Static state shared by the outer fragment, the adapter and every page; true means opened
     * from the menu, and onCreate resets it before any view is inflated.
     */
    public static boolean mIsInitialChecked = true;

    /**
     * Supplies one new TutorialPageFragment per pager position; the page itself turns the position
     * into a section number.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem() is called to instantiate the fragment for the given page.
            // Return a PageFragment for pages.
            return TutorialPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // 6 pages when opened from the menu, otherwise 8.
            TutorialPageFragment.SECTION_COUNT = mIsInitialChecked ? 6 : 8;
            // getCount also overwrites the static SECTION_COUNT as a side effect, so the skip
            // button's target page follows the latest count the pager asked for.
            return TutorialPageFragment.SECTION_COUNT;
        }
    }

    /**
     * A single page of the tutorial.
     */
    public static class TutorialPageFragment extends Fragment {
        /**
         * The argument number.
         * zero(0) means the welcome section, seven(7) the EULA agreement
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Only an initial value taken when the class loads; the adapter's getCount recomputes it
         * from the current flag.
         */
        public static int SECTION_COUNT = mIsInitialChecked ? 6 : 8;
        private static final int SECTION_NUMBER_WELCOME = 0;
        private static final int SECTION_NUMBER_MAIN_GAME = 1;
        private static final int SECTION_NUMBER_NON_GAME_APP = 2;
        private static final int SECTION_NUMBER_MAIN_MODE = 3;
        private static final int SECTION_NUMBER_NEW_CUSTOM = 4;
        private static final int SECTION_NUMBER_CUSTOM_MODE_1 = 5;
        private static final int SECTION_NUMBER_CUSTOM_MODE_2 = 6;
        /**
         * Sections 1 to 6 are ordinary image pages; only sections 0 and 7 swap in a different
         * panel.
         */
        private static final int SECTION_NUMBER_EULA_AGREE = 7;

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static TutorialPageFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments Bundle, so the framework can restore it
            // when it recreates the page.
            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        int sectionNumber;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;


            // The stored value is the raw pager position. In menu mode positions 0 to 5 become
            // sections 1 to 6, so the welcome page (0) and the EULA page (7) never appear;
            // otherwise positions 0 to 7 map straight to sections.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            if (mIsInitialChecked) {
                sectionNumber++;    // we don't show Welcome Tutorial
            }
            rootView = inflater.inflate(R.layout.fragment_tutorial_page, container, false);

            // The agree button and the EULA text are bound on every page, but they are visible
            // only after setTutorialEulaAgree shows the EULA panel.
            btnEulaAgree = (LinearLayout) rootView.findViewById(R.id.ll_eula_agree);
            btnEulaAgree.setOnClickListener(mButtonClickListener);


            editTextEulaContents = (TextView) rootView.findViewById(R.id.editText_eula_contents);

            // EULA contents
            String content_html = Util.getEulaContentHtml(getActivity());
            editTextEulaContents.setText(Html.fromHtml(content_html));

            // Each layout holds three panels, and exactly one is made visible; any section from 1
            // to 6 goes to setTutorialPage.
            if (sectionNumber == 0) {
                setTutorialIntro(rootView);
            } else if (sectionNumber == SECTION_NUMBER_EULA_AGREE) {
                setTutorialEulaAgree(rootView);
            } else {
                setTutorialPage(rootView, sectionNumber);
            }
            return rootView;
        }

        @Override
        public void onResume() {
            GameTunerLog.debug(TAG, "TutorialPageFragment.onResume()");
            super.onResume();
        }

        LinearLayout btnEulaAgree;
        TextView editTextEulaContents;

        /**
         * The switch only reacts to the EULA agree panel, so clicks from any other view id do
         * nothing.
         */
        View.OnClickListener mButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_eula_agree:
                        GameTunerLog.debug(TAG, "Click eula agree and start");
                        agreeToAll();
                        break;
                }
            }
        };

        void setTutorialIntro(View rootView) {
            rootView.findViewById(R.id.ll_tutorial_intro).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ll_tutorial_page).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_tutorial_eula).setVisibility(View.GONE);
        }

        /**
         * Shows the image-and-text panel and fills the image, title and description for sections 1
         * to 6; any other section number leaves the layout's default content in place.
         */
        void setTutorialPage(View rootView, int sectionNumber) {
            rootView.findViewById(R.id.ll_tutorial_intro).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_tutorial_page).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ll_tutorial_eula).setVisibility(View.GONE);
            // In menu mode the padding on the page panel is cleared.
            if (mIsInitialChecked) {
                rootView.findViewById(R.id.ll_tutorial_page).setPadding(0, 0, 0, 0);
            }

            ImageView iv = (ImageView) rootView.findViewById(R.id.iv_tutorial_img);
            TextView page_title = (TextView) rootView.findViewById(R.id.tv_tutorial_page_title);
            TextView page_desc = (TextView) rootView.findViewById(R.id.tv_tutorial_page_desc);

            // Section 1 sets its drawable directly, while sections 2 to 6 load theirs through
            // Glide with a GlideDrawableImageViewTarget bound to this fragment.
            if (sectionNumber == SECTION_NUMBER_MAIN_GAME) {
                iv.setImageResource(R.drawable.v3_tutorial2);
                page_title.setText(R.string.tutorial_01_title);
                page_desc.setText(R.string.tutorial_01_desc);
            } else if (sectionNumber == SECTION_NUMBER_NON_GAME_APP) {
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(iv);
                Glide
                        .with(this)
                        .load(R.drawable.v3_tutorial3)
                        .into(target);
                page_title.setText(R.string.tutorial_02_title);
                page_desc.setText(R.string.tutorial_02_desc);
            } else if (sectionNumber == SECTION_NUMBER_MAIN_MODE) {
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(iv);
                Glide
                        .with(this)
                        .load(R.drawable.v3_tutorial4)
                        .into(target);
                page_title.setText(R.string.tutorial_03_title);
                page_desc.setText(R.string.tutorial_03_desc);
            } else if (sectionNumber == SECTION_NUMBER_NEW_CUSTOM) {
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(iv);
                Glide
                        .with(this)
                        .load(R.drawable.v3_tutorial5)
                        .into(target);
                page_title.setText(R.string.tutorial_04_title);
                page_desc.setText(R.string.tutorial_04_desc);
            } else if (sectionNumber == SECTION_NUMBER_CUSTOM_MODE_1) {
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(iv);
                Glide
                        .with(this)
                        .load(R.drawable.v3_tutorial6)
                        .into(target);
                page_title.setText(R.string.tutorial_04_title);
                page_desc.setText(R.string.tutorial_05_desc);
            } else if (sectionNumber == SECTION_NUMBER_CUSTOM_MODE_2) {
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(iv);
                Glide
                        .with(this)
                        .load(R.drawable.v3_tutorial7)
                        .into(target);
                page_title.setText(R.string.tutorial_06_title);
                page_desc.setText(R.string.tutorial_06_desc);
            }
        }

        void setTutorialEulaAgree(View rootView) {
            rootView.findViewById(R.id.ll_tutorial_intro).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_tutorial_page).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_tutorial_eula).setVisibility(View.VISIBLE);
        }

        /**
         * Runs only when the page is still attached; if there is no activity, the click is
         * silently ignored.
         */
        private void agreeToAll() {

            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences sp = activity.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                // The latest EULA id comes from the shared preferences file, with 0 when the key
                // has never been written, and is passed unchanged to Util.agreeEula.
                long latest_eula_id = sp.getLong("SP_KEY_LATEST_EULA_ID", 0);
                Util.agreeEula(activity, latest_eula_id);
                // The tutorial is marked as done before MainActivity starts, so the new activity
                // can read the updated flag.
                Util.setTutorialChecked(activity, true);
                FaLogger.logEvent("Tutorial_AgreeToAll", null);
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);
                // Finishing the current activity leaves MainActivity as the only screen left after
                // agreeing.
                getActivity().finish();
            }
        }

    }

    /**
     * Bundle key for the pager position, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String STATE_CURRENT_ITEM = "STATE_CURRENT_ITEM";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameTunerLog.debug(LOG_TAG, "onCreate()");

        // With no arguments, the fragment falls back to menu mode, which is also the default when
        // the key is absent.
        Bundle b = getArguments();
        if (b == null) {
            mIsInitialChecked = true;
        } else {
            mIsInitialChecked = b.getBoolean(BUNDLE_TUTORIAL_CHECKED, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GameTunerLog.debug(LOG_TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        View rootView = inflater.inflate(
                mIsInitialChecked ? R.layout.fragment_tutorial : R.layout.fragment_tutorial,
                container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The child fragment manager makes the pages belong to this fragment, so they are restored
        // together with it.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPagerListener);

        // Restore position
        if (savedInstanceState != null) {
            // Reading the saved position after the adapter is set lets setCurrentItem reach any
            // page; a missing key gives page 0.
            int current_item = savedInstanceState.getInt(STATE_CURRENT_ITEM);
            mViewPager.setCurrentItem(current_item);
        }

        mIndicator = (CircleIndicator) rootView.findViewById(R.id.vp_indicator);
        mIndicator.setViewPager(mViewPager);

        btnTutorialSkip = (Button) rootView.findViewById(R.id.btn_tutorial_skip);
        btnTutorialSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the last page: in first-launch mode 8 - 1 = 7, the EULA page.
                int target_page = TutorialPageFragment.SECTION_COUNT - 1;
                GameTunerLog.debug(TAG, "Click tutorial skip: " + target_page);
                mViewPager.setCurrentItem(target_page);
                btnTutorialSkip.setVisibility(View.GONE);
            }
        });

        // The skip button has to be hidden here for the starting page, because onPageSelected runs
        // only when the page changes.
        if (isDisabledSkipBtn(mViewPager.getCurrentItem())) {
            btnTutorialSkip.setVisibility(View.GONE);
        }
        // The shadow view is shown only in menu mode; otherwise it keeps its layout visibility.
        if (mIsInitialChecked) {
            rootView.findViewById(R.id.tutorial_shadow).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Shows the skip button only on pages where isDisabledSkipBtn is false; the null check covers
     * page events that arrive before onCreateView has bound the button.
     */
    ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            if (btnTutorialSkip != null) {
                if (isDisabledSkipBtn(position)) {
                    btnTutorialSkip.setVisibility(View.GONE);
                } else {
                    btnTutorialSkip.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        // In menu mode the host is cast to MainActivity to update the title and report the screen,
        // so this branch needs that activity as its host.
        if (mIsInitialChecked) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setTitleForItem(NavigationDrawerFragment.NavigationItem.TUTORIAL);
            FaLogger.setCurrentScreen(getActivity(), "Tutorial", this.getClass().toString());
        }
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

    ViewPager mViewPager;
    PagerAdapter mPagerAdapter;
    CircleIndicator mIndicator;
    Button btnTutorialSkip;

    /**
     * In menu mode this is always true, so skip never appears. In first-launch mode it is hidden
     * only on position 0 (welcome) and 7 (EULA), so positions 1 to 6 show it; this relies on
     * positions matching section numbers, which holds only when there is no shift.
     */
    public boolean isDisabledSkipBtn(int current_page) {
        return mIsInitialChecked
                || (current_page == TutorialPageFragment.SECTION_NUMBER_EULA_AGREE)
                || (current_page == TutorialPageFragment.SECTION_NUMBER_WELCOME);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // The pager is null if the view was never created, and then no position is saved.
        if (mViewPager != null) {
            outState.putInt(STATE_CURRENT_ITEM, mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    public ViewPager getViewPager() {
        GameTunerLog.info(LOG_TAG, "restore1");
        if (mViewPager == null) {
            GameTunerLog.debug(LOG_TAG, "getViewPager: View pager null");
            // Falls back to looking up the pager in the fragment's view, which must already exist;
            // before onCreateView, getView() returns null.
            mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        }
        return mViewPager;
    }

}
