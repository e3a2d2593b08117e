/*
 * Shows a swipeable series of guide pages: the outer fragment hosts a ViewPager and a circle
 * indicator, and its adapter creates one GuidePageFragment per position, passing the position as
 * the section number. The pager's current index is written to the saved-state bundle and
 * re-applied in onCreateView when the fragment is re-created. Each page sets its title from its
 * section number when its view is built. On every resume it builds the body text from string
 * resources in a background AsyncTask and hands the result back to the main looper, which also
 * hides the progress bar.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.activity.MainActivity;

import me.relex.circleindicator.CircleIndicator;

/**
 * 'Guide' Fragment(s).
 */
public class GuideFragment extends Fragment {

    public static final String TAG = "GuideFragment";
    /**
     * Log tag of the form "GSS " plus the simple class name, giving "GSS GuideFragment".
     */
    public static final String LOG_TAG = "GSS " + GuideFragment.class.getSimpleName();

    /**
     * Bundle key that onSaveInstanceState writes the pager index under and onCreateView reads
     * back.
     */
    private static final String STATE_CURRENT_ITEM = "STATE_CURRENT_ITEM";

    /**
     * Set in onCreateView and null until then, which is why onSaveInstanceState checks it before
     * use.
     */
    ViewPager mViewPager;
    PagerAdapter mPagerAdapter;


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

        View rootView = inflater.inflate(R.layout.fragment_guide, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The child fragment manager makes the page fragments children of this fragment, so they
        // are saved and destroyed with it rather than with the activity.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // The bundle is non-null only when the fragment is being re-created; if the key is absent,
        // getInt returns 0 and the first page is shown.
        if (savedInstanceState != null) {
            int pageNumber = savedInstanceState.getInt(STATE_CURRENT_ITEM);
            mViewPager.setCurrentItem(pageNumber);
        }

        // The indicator is bound after setAdapter so that it finds the pager's adapter and page
        // count when it draws its dots.
        CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.vp_indicator);
        indicator.setViewPager(mViewPager);

        return rootView;
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        // After the superclass call, the title is set for the GUIDE navigation item; the cast
        // requires the host activity to be MainActivity, or it throws ClassCastException.
        super.onResume();
        ((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.GUIDE);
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
        // State can be saved without a view ever having been created, so the index is stored only
        // when the pager exists; otherwise restoration falls back to page 0.
        if (mViewPager != null) {
            outState.putInt(STATE_CURRENT_ITEM, mViewPager.getCurrentItem());
        }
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
     * FragmentPagerAdapter keeps created pages in the fragment manager and calls getItem only for
     * a position that has no fragment yet; the position doubles as the section number.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {  // position is 0 base index
            return GuidePageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // With a count of 4, the pager reaches positions 0 to 3 only.
            return GuidePageFragment.SECTION_COUNT;
        }
    }


    /**
     * A single guide page showing the text for one section.
     */
    public static class GuidePageFragment extends Fragment {

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Page count reported to the pager; section numbers at or above this value are not reached
         * through the pager.
         */
        public static final int SECTION_COUNT = 4;

        /**
         * Bound to the main looper so that view updates posted from the AsyncTask callback run on
         * the UI thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());


        TextView tv_guideText;
        /**
         * The progress bar is shown at the start of onResume and hidden once the text has been
         * set.
         */
        View v_res_table, progressBar;

        /**
         * Read from the arguments in onCreateView and passed to the background task in onResume,
         * which runs later.
         */
        int sectionNumber;

        /**
         * Section numbers correspond to pager positions and choose both the page title and the
         * text builder.
         */
        private static final int SECTION_NUMBER_GENERAL = 0;
        private static final int SECTION_NUMBER_RESOLUTION = 1;
        private static final int SECTION_NUMBER_FPS = 2;
        private static final int SECTION_NUMBER_TEXTURE = 3;
        private static final int SECTION_NUMBER_SMART_DIMMING = 4;
        private static final int SECTION_NUMBER_COLOR_FORMAT = 5;
        private static final int SECTION_NUMBER_INGAME_POPUP = 6;
        private static final int SECTION_NUMBER_DBQ = 7;

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static GuidePageFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, which the framework keeps when
            // it re-creates the fragment, unlike a constructor parameter.
            GuidePageFragment fragment = new GuidePageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * An empty public constructor is needed so that the framework can re-instantiate the
         * fragment; the state comes from the arguments instead.
         */
        public GuidePageFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The arguments are present only when the fragment was made through newInstance;
            // otherwise getArguments returns null and this line throws.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            View rootView = inflater.inflate(R.layout.fragment_guide_page, container, false);

            tv_guideText = (TextView) rootView.findViewById(R.id.tv_guide_text);
            v_res_table = rootView.findViewById(R.id.tl_resolution);
            progressBar = rootView.findViewById(R.id.progressBar);

            // The resolution table is hidden by default; only the resolution section makes it
            // visible again.
            v_res_table.setVisibility(View.GONE);

            // A section number that matches no branch keeps whatever title the layout defines.
            if (sectionNumber == SECTION_NUMBER_GENERAL) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.app_name);
            } else if (sectionNumber == SECTION_NUMBER_RESOLUTION) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.text_resolution_ratio);
                v_res_table.setVisibility(View.VISIBLE);
            } else if (sectionNumber == SECTION_NUMBER_FPS) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.text_framerate);
            } else if (sectionNumber == SECTION_NUMBER_TEXTURE) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.text_texture);
            } else if (sectionNumber == SECTION_NUMBER_SMART_DIMMING) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.text_dimming);
            } else if (sectionNumber == SECTION_NUMBER_DBQ) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.text_graphic_memory_saving);
            } else if (sectionNumber == SECTION_NUMBER_INGAME_POPUP) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.text_custom_popup);
            } else if (sectionNumber == SECTION_NUMBER_COLOR_FORMAT) {
                ((TextView)rootView.findViewById(R.id.textView_guide_title)).setText(R.string.text_color_format);
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Visible again on each resume because the text is rebuilt every time the page
            // resumes.
            progressBar.setVisibility(View.VISIBLE);

            // Builds the page text off the UI thread; the section number is the task's only
            // parameter, and the result string goes to onPostExecute.
            AsyncTask<Integer, Void, String> asyncTask = new AsyncTask<Integer, Void, String>() {
                @Override
                protected String doInBackground(Integer... params) {
                    int sectionNumber = params[0];
                    String text = "";

                    try {
                        // getString needs an attached fragment, so the lookups run only while the
                        // activity is alive; otherwise text stays empty.
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {

                            if (sectionNumber == SECTION_NUMBER_GENERAL) {
                                text = getText_general();
                            } else if (sectionNumber == SECTION_NUMBER_RESOLUTION) {
                                text = getText_resolution();
                            } else if (sectionNumber == SECTION_NUMBER_FPS) {
                                text = getText_fps();
                            } else if (sectionNumber == SECTION_NUMBER_TEXTURE) {
                                text = getText_Texture();
                            } else if (sectionNumber == SECTION_NUMBER_SMART_DIMMING) {
                                text = getText_SmartDimming();
                            } else if (sectionNumber == SECTION_NUMBER_DBQ) {
                                text = getText_Dbq();
                            } else if (sectionNumber == SECTION_NUMBER_INGAME_POPUP) {
                                text = getText_ingame_popup();
                            } else if (sectionNumber == SECTION_NUMBER_COLOR_FORMAT) {
                                text = getText_color_format();
                            }
                        }
                    } catch (IllegalStateException e) {
                        // The fragment detached during the lookups, so text is still empty.
                    }
                    // Empty when the activity was gone, when the fragment detached during the
                    // lookups, or when no section branch matched.
                    return text;
                }

                @Override
                protected void onPostExecute(final String text) {
                    super.onPostExecute(text);
                    // Checks the activity again, since it may have finished while the background
                    // work ran; in that case the progress bar stays visible.
                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        // onPostExecute already runs on the main thread, so posting only defers
                        // the update to a later message on the same looper.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_guideText.setText(text);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            asyncTask.execute(sectionNumber);
        }

        /**
         * Every text builder joins string resources with blank lines between paragraphs and calls
         * getString, so it needs the fragment to be attached.
         */
        private String getText_general() {
            // Gives three paragraphs: the intro description, then parts 01 and 02 joined by a
            // space, then parts 03 and 04 joined by a space.
            String text = getString(R.string.msg_intro_desc) + "\n\n"
                    + getString(R.string.guide_general_01) + " " + getString(R.string.guide_general_02) + "\n\n"
                    + getString(R.string.guide_general_03) + " " + getString(R.string.guide_general_04) + "\n\n";

            return text;
        }

        private String getText_ingame_popup() {
            String text = getString(R.string.text_custom_popup_description) + "\n\n"
                    + getString(R.string.guide_ingame_popup_01) + "\n\n"
                    + getString(R.string.guide_ingame_popup_02) + " "
                    + getString(R.string.guide_ingame_popup_03) + "\n\n";
            return text;
        }

        private String getText_resolution() {
            // The "\n\n \n" separator leaves a line holding a single space between the second and
            // third paragraphs.
            String text = getString(R.string.guide_resolution_01) + "\n\n"
                    + getString(R.string.guide_resolution_02) + "\n\n \n"
                    + getString(R.string.guide_resolution_03) + "\n";
            return text;
        }

        private String getText_fps() {
            String text = getString(R.string.guide_fps_01) + "\n\n"
                    + getString(R.string.guide_fps_02) + "\n\n";
            return text;
        }

        private String getText_Texture() {
            String text = getString(R.string.guide_texture_01) + "\n\n"
                    + getString(R.string.guide_texture_02) + "\n\n";
            return text;
        }

        private String getText_SmartDimming() {
            // A single paragraph followed by a blank line.
            String text = getString(R.string.guide_dimming_01) + "\n\n";
            return text;
        }

        private String getText_color_format() {
            // Parts 02 and 03 are separated by one newline, so they appear on consecutive lines
            // rather than as separate paragraphs.
            String text = getString(R.string.guide_color_format_01) + "\n\n"
                    + getString(R.string.guide_color_format_02) + "\n" + getString(R.string.guide_color_format_03) + "\n";
            return text;
        }

        private String getText_Dbq() {
            // As in the resolution text, "\n\n \n" puts a line holding a single space after the
            // first paragraph.
            String text = getString(R.string.guide_dbq_01) + "\n\n \n"
                    + getString(R.string.guide_dbq_02) + "\n\n"
                    + getString(R.string.guide_dbq_03) + "\n\n";
            return text;
        }
    }
}
