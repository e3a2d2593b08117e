/*
 * Hosts a mode-selection app whose first screen depends on a saved "EULA agreed" flag: a
 * PlaceholderFragment shows either the agreement page or the main page. The main page holds a
 * ViewFlipper with five ModeFragment cards, one per AppListManager.ALL_MODE. Users move between
 * cards by swiping, by arrow buttons or by mode-select buttons. Tapping the shown card applies its
 * mode through the AppListManager singleton, after a yes/no dialog when a listed game is running.
 * Card index, flipper child index, button index and ALL_MODE ordinal are treated as the same
 * number throughout. Fragments are found by a base id plus that index, and the static
 * ModeFragment.showingMode must be set before a card resumes so that it loads its image.
 */
package com.samsung.android.gametuner.thin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * Picks the starting page from the stored agreement flag and checks service readiness on each
 * resume.
 */
public class MainActivity extends Activity {

    private static final String LOG_TAG = "GSS MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        GameTunerLog.debug(LOG_TAG, "onCreate()");

        // Called only for its side effect here; the returned instance is dropped, and every later
        // use fetches it again with the same application context.
        AppListManager.getInstance(getApplicationContext());

        SharedPreferences sp = getSharedPreferences("SP_FILE", MODE_PRIVATE);
        // The default of false means a first run, or cleared app data, lands on the agreement
        // page.
        boolean isEulaAgreed = sp.getBoolean("SP_KEY_IS_EULA_AGREED", false);

        FragmentManager fragmentManager = getFragmentManager();
        if (isEulaAgreed == true) {
            final Fragment frag;
            // On recreation the framework has already restored the fragment tagged "main", so it
            // is looked up and reused rather than replaced by a fresh instance that would lose its
            // state.
            if (savedInstanceState!=null) {
                frag = fragmentManager.findFragmentByTag(PlaceholderFragment.TAG_MAIN);
            } else {
                frag = PlaceholderFragment.newInstance(PlaceholderFragment.PAGE_MAIN);
            }

            fragmentManager.beginTransaction()
                    .replace(R.id.container, frag, PlaceholderFragment.TAG_MAIN)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, PlaceholderFragment.newInstance(PlaceholderFragment.PAGE_EULA), PlaceholderFragment.TAG_EULA)
                    .commit();
        }

        // Done after the transaction so the bar matches the same flag that chose the page.
        restoreActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameTunerLog.debug(LOG_TAG, "onResume()");

        // This checks isServiceBinded, while the fragments check isServiceConnected. A failed
        // check shows the unsupported-device dialog on resume unless it is already showing.
        boolean isServiceReady = AppListManager.getInstance(getApplicationContext()).isServiceBinded();
        if (isServiceReady == false
                && getFragmentManager().findFragmentByTag("SupportedDeviceDialogFragment") == null) {
            DialogFragment dialog = new SupportedDeviceDialogFragment();
            dialog.show(getFragmentManager(), "SupportedDeviceDialogFragment");
        }
    }

    @Override
    protected void onDestroy() {
        GameTunerLog.debug(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Reads the flag fresh on each call, so after agreement the new main fragment's onCreateView
     * can call this and the bar appears with the app label as its title; before agreement the bar
     * is hidden.
     */
    private void restoreActionBar() {
        SharedPreferences sp = getSharedPreferences("SP_FILE", MODE_PRIVATE);
        final boolean isEulaAgreed = sp.getBoolean("SP_KEY_IS_EULA_AGREED", false);
        final ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            if(isEulaAgreed) {
                actionBar.show();
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(getString(getApplicationInfo().labelRes));
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * One fragment class serves both pages, chosen by the section number in its arguments; only
     * the main page registers for AppListManager service callbacks.
     */
    public static class PlaceholderFragment extends Fragment implements AppListManager.Callback {

        public final static int PAGE_EULA = 0;
        public final static int PAGE_MAIN = 1;

        private static final int SELECT_BUTTON_COUNT = 5;
        /**
         * These indices double as ViewFlipper child positions, container offsets and ALL_MODE
         * ordinals, because the code converts with ALL_MODE.values()[index] and ordinal() in both
         * directions.
         */
        private static final int HIGH_BUTTON = 0, MID_BUTTON = 1, LOW_BUTTON = 2, EXTREME_LOW_BUTTON = 3, CUSTOM_BUTTON = 4;

        public static final String TAG_MAIN = "main", TAG_EULA = "eula";
        public static final String LOG_TAG = "GSS " + PlaceholderFragment.class.getSimpleName();

        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String STATE_SHOWING_MODE = "showingMode";

        /**
         * -1 means no saved page; onResume then shows the card of the currently applied mode
         * instead.
         */
        private int idx_showing = -1;

        private final View[] modeSelectButtons = new View[SELECT_BUTTON_COUNT];
        private final ImageView[] modeSelectMarkers = new ImageView[SELECT_BUTTON_COUNT];

        /**
         * Static, so one flag is shared by every PlaceholderFragment instance and outlives a
         * fragment's recreation within the process; it stops a second confirmation dialog from
         * opening and is cleared by every dialog outcome.
         */
        private static boolean showingDialog = false;
        /**
         * Index of the card waiting for confirmation; set just before the dialog opens, or
         * restored in onCreate from the saved displayed child.
         */
        int showingMode;
        /**
         * Only onYes applies the pending mode; all three outcomes clear the shared flag so a later
         * tap can open a new dialog.
         */
        YesNoDialogFragment.YesNoCallback callback = new YesNoDialogFragment.YesNoCallback() {
            public void onYes() {
                setMode(getFragmentManager(), showingMode);
                showingDialog = false;
            }

            public void onNo() {
                showingDialog = false;
            }

            public void onCancel() {
                showingDialog = false;
            }
        };

        /**
         * The section number travels in the arguments bundle, so a fragment the framework rebuilds
         * after recreation still knows which page to build.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            GameTunerLog.debug(LOG_TAG, "newInstance(" + sectionNumber + ")");
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Both service callbacks rerun onResume so the curtain and selection state follow the
         * connection.
         */
        @Override
        public void onServiceDisconnected() {
            onResume();
        }

        @Override
        public void onServiceConnected() {
            onResume();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // When a confirmation was open at save time, any restored copy is dismissed and a new
            // dialog is shown with this instance's callback, so the answer reaches this fragment
            // and applies the saved card index.
            if (savedInstanceState!=null && savedInstanceState.getBoolean("showingDialog")){
                DialogFragment preDialog =
                        (DialogFragment) getFragmentManager().findFragmentByTag("YesNoDialogFragment");
                if(preDialog!=null)
                    preDialog.dismiss();
                showingMode = savedInstanceState.getInt(STATE_SHOWING_MODE);
                final YesNoDialogFragment dialog =
                        YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO, R.string.msg_set_terminate, R.string.action_apply, R.string.action_discard_changes);

                dialog.setCallback(callback);
                dialog.show(getFragmentManager(), "YesNoDialogFragment");
            }
        }

        /**
         * Converts the index to an ALL_MODE, applies it, then refreshes the text colour of that
         * one card and moves the marker; for example index 2 applies ALL_MODE.values()[2] and
         * updates the fragment at base id plus 2.
         */
        private void setMode(FragmentManager fragmentManager, int index) {
            final AppListManager.ALL_MODE mode = AppListManager.ALL_MODE.values()[index];
            AppListManager.getInstance(getActivity().getApplicationContext()).setMode(mode);
            // the mode fragment containers have consecutive ids starting at 2131427378
            ModeFragment fragment = (ModeFragment)fragmentManager.findFragmentById(2131427378 + index);
            fragment.updateTextColor();
            initModeSelectButtonImages();
            checkModeSelectButtonImage(index);
        }

        private View onCreateMainView(LayoutInflater inflater, ViewGroup container) {

            final View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            // The main page follows the user's rotation setting, while the agreement page is
            // locked to portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            // Paired with removeOnServiceCallback in onDestroy.
            AppListManager.getInstance(getActivity().getApplicationContext()).addOnServiceCallback(this);

            final FragmentManager fragmentManager = getFragmentManager();
            // The five cards are added in ALL_MODE order, so a card's container offset equals its
            // mode ordinal.
            fragmentManager.beginTransaction()
                    .replace(R.id.container_00, ModeFragment.newInstance(AppListManager.ALL_MODE.HIGH), "HIGH")
                    .replace(R.id.container_01, ModeFragment.newInstance(AppListManager.ALL_MODE.MID), "MID")
                    .replace(R.id.container_02, ModeFragment.newInstance(AppListManager.ALL_MODE.LOW), "LOW")
                    .replace(R.id.container_03, ModeFragment.newInstance(AppListManager.ALL_MODE.EXTREME_LOW), "EXT_LOW")
                    .replace(R.id.container_04, ModeFragment.newInstance(AppListManager.ALL_MODE.CUSTOM), "CUSTOM")
                    .commit();

            final ViewFlipper vf = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
            // Down records the start x, any move marks a drag, and up decides: a drag of more than
            // 50 pixels left goes to the next card, more than 50 right goes to the previous one,
            // and anything else counts as a tap. For example down at x 300 and up at x 220 after a
            // move gives -80, which is below -50, so showNext runs.
            vf.setOnTouchListener(new View.OnTouchListener() {
                float x1, x2, y2;
                boolean isMoved;

                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        isMoved = false;
                        x1 = motionEvent.getX();
                        GameTunerLog.debug(LOG_TAG, "onDrag: x1 " + x1);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        isMoved = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        x2 = motionEvent.getX();
                        y2 = motionEvent.getY();
                        GameTunerLog.debug(LOG_TAG, "onDrag: x2 " + x2);
                        // Only horizontal distance is compared; vertical travel never blocks a
                        // swipe.
                        if (isMoved && x2 - x1 < -50) {
                            showNext(vf, fragmentManager);
                        } else if (isMoved && x2 - x1 > 50) {
                            showPrevious(vf, fragmentManager);
                        } else {
                            // Taps and drags of 50 pixels or less both reach this branch.
                            int index = vf.getDisplayedChild();
                            ModeFragment fragment = (ModeFragment)fragmentManager.findFragmentById(2131427378 + index);
                            Rect r = fragment.getCardRect();
                            // The tap counts only inside the shown card's hit rectangle, with all
                            // four edges inclusive.
                            if(x2 >= r.left && x2 <= r.right && y2 >= r.top && y2 <= r.bottom) {
                                final AppListManager.ALL_MODE mode = AppListManager.ALL_MODE.values()[index];
                                GameTunerLog.debug(LOG_TAG, "onClick(" + mode.toString() + ")");
                                vf.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                                AppListManager.ALL_MODE currentMode = AppListManager.getInstance(getActivity().getApplicationContext()).getMode();
                                // Tapping the card of the mode already applied does nothing.
                                if(currentMode != mode) {
                                    List<String> gameAppList = AppListManager.getInstance(getActivity().getApplicationContext()).getGameAppList();
                                    // When any app in the game list is running, the change waits
                                    // for confirmation; otherwise it is applied at once.
                                    if(Util.isRunningTheseApps(getActivity(), gameAppList) == true) {
                                        if (showingDialog == false) {
                                            final YesNoDialogFragment dialog =
                                                    YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO, R.string.msg_set_terminate, R.string.action_apply, R.string.action_discard_changes);

                                            // Recorded before the dialog opens so that onYes
                                            // applies this index.
                                            showingMode = index;
                                            dialog.setCallback(callback);
                                            dialog.show(getFragmentManager(), "YesNoDialogFragment");
                                            showingDialog = true;
                                        }
                                    } else {
                                        setMode(fragmentManager, index);
                                    }
                                }
                            }
                        }
                    }
                    // Consuming every event keeps the down/move/up sequence coming to this
                    // listener.
                    return true;
                }
            });

            final ImageButton ib_left = (ImageButton) rootView.findViewById(R.id.imageButton_left);
            final ImageButton ib_right = (ImageButton) rootView.findViewById(R.id.imageButton_right);
            ib_left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showPrevious(vf, fragmentManager);
                }
            });
            ib_right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showNext(vf, fragmentManager);
                }
            });

            // Jumps straight to the chosen card; the slide direction comes from comparing indices,
            // so going from 1 to 3 slides in from the right and going from 3 to 1 slides in from
            // the left.
            final View.OnClickListener modeSelectButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int target_id;
                    switch(view.getId()) {
                        case R.id.button_high:
                            target_id = HIGH_BUTTON;
                            break;
                        case R.id.button_medium:
                            target_id = MID_BUTTON;
                            break;
                        case R.id.button_low:
                            target_id = LOW_BUTTON;
                            break;
                        case R.id.button_extreme_low:
                            target_id = EXTREME_LOW_BUTTON;
                            break;
                        // Any other id, including the custom button, selects the last card.
                        case R.id.imageButton_custom:
                        default:
                            target_id = CUSTOM_BUTTON;
                            break;
                    }

                    final ViewFlipper vf = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
                    int current_id = vf.getDisplayedChild();
                    if(current_id != target_id) {
                        if(current_id < target_id) {
                            vf.setInAnimation(getActivity(), R.anim.slide_in_right);
                            vf.setOutAnimation(getActivity(), R.anim.slide_out_left);
                        } else {
                            vf.setInAnimation(getActivity(), R.anim.slide_in_left);
                            vf.setOutAnimation(getActivity(), R.anim.slide_out_right);
                        }

                        // Must be set before the target's onResume, since ModeFragment.onResume
                        // loads an image only for the card equal to showingMode.
                        ModeFragment.setShowingMode(AppListManager.ALL_MODE.values()[target_id]);
                        // The old card is paused and the target resumed by direct calls, because
                        // all five fragments stay attached inside the flipper.
                        fragmentManager.findFragmentById(vf.getDisplayedChild() + 2131427378).onPause();
                        fragmentManager.findFragmentById(target_id + 2131427378).onResume();
                        vf.setDisplayedChild(target_id);
                        // Cleared so later setDisplayedChild calls, such as the one in onResume,
                        // switch without animation.
                        vf.setInAnimation(null);
                        vf.setOutAnimation(null);

                        // The selected highlight moves from the old button to the new one, so
                        // exactly one stays selected.
                        modeSelectButtons[current_id].setSelected(false);
                        modeSelectButtons[target_id].setSelected(true);
                    }
                }
            };

            modeSelectButtons[HIGH_BUTTON] = rootView.findViewById(R.id.button_high);
            modeSelectButtons[MID_BUTTON] = rootView.findViewById(R.id.button_medium);
            modeSelectButtons[LOW_BUTTON] = rootView.findViewById(R.id.button_low);
            modeSelectButtons[EXTREME_LOW_BUTTON] = rootView.findViewById(R.id.button_extreme_low);
            modeSelectButtons[CUSTOM_BUTTON] = rootView.findViewById(R.id.imageButton_custom);

            // All five buttons share one listener that tells them apart by view id.
            for (int i=0; i<SELECT_BUTTON_COUNT; i++) {
                modeSelectButtons[i].setOnClickListener(modeSelectButtonListener);
            }

            modeSelectMarkers[HIGH_BUTTON] = (ImageView) rootView.findViewById(R.id.imageView_sel_high);
            modeSelectMarkers[MID_BUTTON] = (ImageView) rootView.findViewById(R.id.imageView_sel_mid);
            modeSelectMarkers[LOW_BUTTON] = (ImageView) rootView.findViewById(R.id.imageView_sel_low);
            modeSelectMarkers[EXTREME_LOW_BUTTON] = (ImageView) rootView.findViewById(R.id.imageView_sel_ext_low);
            modeSelectMarkers[CUSTOM_BUTTON] = (ImageView) rootView.findViewById(R.id.imageView_sel_custom);

            return rootView;
        }

        /**
         * Moves one card forward with wrap-around: from child 4 the target is (4+5+1)%5 = 0. The
         * target is given showingMode and resumed before the flip so its image is in place as it
         * slides in, and the old card is paused after.
         */
        private void showNext(ViewFlipper vf, FragmentManager fm) {
            vf.setInAnimation(getActivity(), R.anim.slide_in_right);
            vf.setOutAnimation(getActivity(), R.anim.slide_out_left);
            int displayedChildId = vf.getDisplayedChild();
            int id = displayedChildId + 2131427378;
            int target_id = (displayedChildId+SELECT_BUTTON_COUNT+1)%SELECT_BUTTON_COUNT + 2131427378;
            ModeFragment.setShowingMode(AppListManager.ALL_MODE.values()[(displayedChildId+SELECT_BUTTON_COUNT+1)%SELECT_BUTTON_COUNT]);

            GameTunerLog.debug(LOG_TAG, "next id: " + (id - 2131427378));
            GameTunerLog.debug(LOG_TAG, "next target_id: " + (target_id - 2131427378));
            fm.findFragmentById(target_id).onResume();
            vf.showNext();
            fm.findFragmentById(id).onPause();
            vf.setInAnimation(null);
            vf.setOutAnimation(null);

            modeSelectButtons[displayedChildId].setSelected(false);
            modeSelectButtons[target_id-2131427378].setSelected(true);
        }

        private void showPrevious(ViewFlipper vf, FragmentManager fm) {
            vf.setInAnimation(getActivity(), R.anim.slide_in_left);
            vf.setOutAnimation(getActivity(), R.anim.slide_out_right);
            int displayedChildId = vf.getDisplayedChild();
            int id = displayedChildId + 2131427378;
            // The added SELECT_BUTTON_COUNT keeps the dividend non-negative, since Java's % would
            // give -1 for child 0; here (0+5-1)%5 = 4 wraps to the last card.
            int target_id = (displayedChildId+SELECT_BUTTON_COUNT-1)%SELECT_BUTTON_COUNT + 2131427378;
            ModeFragment.setShowingMode(AppListManager.ALL_MODE.values()[(displayedChildId+SELECT_BUTTON_COUNT-1)%SELECT_BUTTON_COUNT]);

            GameTunerLog.debug(LOG_TAG, "prev id: " + (id - 2131427378));
            GameTunerLog.debug(LOG_TAG, "prev target_id: " + (target_id - 2131427378));
            fm.findFragmentById(target_id).onResume();
            vf.showPrevious();
            fm.findFragmentById(id).onPause();
            vf.setInAnimation(null);
            vf.setOutAnimation(null);

            modeSelectButtons[displayedChildId].setSelected(false);
            modeSelectButtons[target_id-2131427378].setSelected(true);
        }

        /**
         * Builds the agreement page: tapping the bottom bar records agreement and swaps in the
         * main page, and the terms text opens the licence screen.
         */
        private View onCreateIntroPageView(LayoutInflater inflater, ViewGroup container) {
            View rootView = inflater.inflate(R.layout.fragment_intro, container, false);

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            View view_agree = rootView.findViewById(R.id.rl_bottom_bar);
            view_agree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", MODE_PRIVATE);
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so restoreActionBar called from the new main fragment already reads
                    // true.
                    sp.edit().putBoolean("SP_KEY_IS_EULA_AGREED", true).apply();

                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, PlaceholderFragment.newInstance(PlaceholderFragment.PAGE_MAIN), TAG_MAIN)
                            .commit();
                }
            });

            View view_terms = rootView.findViewById(R.id.textView_terms_and_conditions);
            view_terms.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LicenseViewActivity.class);
                    // The title is passed as a string resource id, not as text.
                    intent.putExtra("INTENT_KEY_TITLE", R.string.text_terms_and_conditions);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            return rootView;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            GameTunerLog.debug(LOG_TAG, "onCreateView():" + this.toString());

            View rootView;
            // Arguments are always set by newInstance; any section number other than PAGE_EULA
            // builds the main page.
            if(getArguments().getInt(ARG_SECTION_NUMBER) == PAGE_EULA) {
                rootView = onCreateIntroPageView(inflater, container);
            } else {
                rootView = onCreateMainView(inflater, container);
            }

            // Restores the card that was shown so onResume can show it again instead of the
            // applied mode's card.
            if(savedInstanceState != null) {
                idx_showing = savedInstanceState.getInt(STATE_SHOWING_MODE);
                GameTunerLog.debug(LOG_TAG, "onCreateView(): savedInstanceState. idx_showing: " + idx_showing);
            } else {
                idx_showing = -1;
                GameTunerLog.debug(LOG_TAG, "onCreateView(): no savedInstanceState. idx_showing: " + idx_showing);
            }

            ((MainActivity) getActivity()).restoreActionBar();

            return rootView;
        }

        /**
         * Only the main page has a flipper, so the agreement page saves nothing of its own.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
            View view = getView();
            if(view != null) {
                ViewFlipper vf = (ViewFlipper) getView().findViewById(R.id.viewFlipper);
                if(vf != null) {
                    if(outState!=null) {
                        outState.putInt(STATE_SHOWING_MODE, vf.getDisplayedChild());
                        // Also kept in the field, so a resume without recreation returns to the
                        // same card.
                        idx_showing = vf.getDisplayedChild();
                        if (showingDialog) {
                            outState.putBoolean("showingDialog", true);
                            outState.putInt(STATE_SHOWING_MODE, vf.getDisplayedChild());
                        }
                    }
                }
            }
            super.onSaveInstanceState(outState);
        }

        /**
         * Also invoked directly from the service callbacks. The agreement page does nothing here;
         * the main page hides its curtain only while the service is connected, then sets the
         * marker and the shown card.
         */
        @Override
        public void onResume() {
            GameTunerLog.debug(LOG_TAG, "onResume()");
            super.onResume();

            View view = getView();
            // Read before the branch because the arguments decide which page this instance is.
            final int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            if(sectionNumber == PAGE_EULA) {
            } else if(sectionNumber == PAGE_MAIN) {
                boolean isServiceReady = AppListManager.getInstance(getActivity().getApplicationContext()).isServiceConnected();

                if (isServiceReady) {
                    view.findViewById(R.id.curtain).setVisibility(View.GONE);
                    ViewFlipper vf = (ViewFlipper) view.findViewById(R.id.viewFlipper);

                    AppListManager.ALL_MODE allMode = AppListManager.getInstance(getActivity().getApplicationContext()).getMode();

                    initModeSelectButtonImages();
                    // The marker shows the applied mode, which can differ from the card being
                    // shown.
                    checkModeSelectButtonImage(allMode.ordinal());
                    // All buttons are cleared first so exactly one ends up selected below.
                    for (int i=0; i<SELECT_BUTTON_COUNT; i++) {
                        modeSelectButtons[i].setSelected(false);
                    }

                    // A saved card position takes priority over the applied mode.
                    if (idx_showing > -1) {
                        vf.setDisplayedChild(idx_showing);
                        ModeFragment.setShowingMode(AppListManager.ALL_MODE.values()[idx_showing]);
                        modeSelectButtons[idx_showing].setSelected(true);
                    } else {
                        GameTunerLog.debug(LOG_TAG, "allMode: " + allMode);
                        ModeFragment.setShowingMode(allMode);
                        // Each known mode maps to its card index; any value not matched here falls
                        // through to the custom card.
                        if (allMode == AppListManager.ALL_MODE.HIGH) {
                            vf.setDisplayedChild(HIGH_BUTTON);
                            modeSelectButtons[HIGH_BUTTON].setSelected(true);
                        } else if (allMode == AppListManager.ALL_MODE.MID) {
                            vf.setDisplayedChild(MID_BUTTON);
                            modeSelectButtons[MID_BUTTON].setSelected(true);
                        } else if (allMode == AppListManager.ALL_MODE.LOW) {
                            vf.setDisplayedChild(LOW_BUTTON);
                            modeSelectButtons[LOW_BUTTON].setSelected(true);
                        } else if (allMode == AppListManager.ALL_MODE.EXTREME_LOW) {
                            vf.setDisplayedChild(EXTREME_LOW_BUTTON);
                            modeSelectButtons[EXTREME_LOW_BUTTON].setSelected(true);
                        } else {
                            vf.setDisplayedChild(CUSTOM_BUTTON);
                            modeSelectButtons[CUSTOM_BUTTON].setSelected(true);
                        }
                    }
                } else {
                    // While the service is not connected, the curtain covers the page.
                    view.findViewById(R.id.curtain).setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Hides every marker; callers follow with checkModeSelectButtonImage so exactly one is
         * visible.
         */
        private void initModeSelectButtonImages() {
            for (int i=0; i<SELECT_BUTTON_COUNT; i++) {
                modeSelectMarkers[i].setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The index must be below SELECT_BUTTON_COUNT, and it is used as an ALL_MODE ordinal.
         */
        private void checkModeSelectButtonImage(int selectedModeNumber) {
            modeSelectMarkers[selectedModeNumber].setVisibility(View.VISIBLE);
        }

        @Override
        public void onPause() {
            GameTunerLog.debug(LOG_TAG, "onPause()");
            super.onPause();
        }

        @Override
        public void onDestroy() {
            GameTunerLog.debug(LOG_TAG, "onDestroy():" + this.toString());
            // Unregisters the callback added when the main view was built.
            AppListManager.getInstance(getActivity().getApplicationContext()).removeOnServiceCallback(this);
            super.onDestroy();
        }
    }

    /**
     * One card per ALL_MODE, showing its name, description, resolution and frame rate, with a
     * configure button only on the custom card.
     */
    public static class ModeFragment extends Fragment implements AppListManager.Callback {

        private static final String ARG_ALL_MODE = "ARG_ALL_MODE";
        /**
         * Static and shared by all five cards, so only the card whose mode matches loads its image
         * on resume.
         */
        private static AppListManager.ALL_MODE showingMode;

        public static final String LOG_TAG = "GSS " + ModeFragment.class.getSimpleName();

        private AppListManager.ALL_MODE mode;
        /**
         * These hold resource ids chosen in onCreate from the mode, later passed to
         * setImageResource and setText.
         */
        private int
                imageId, screenOrientation, modeName, modeDesc, res
                ,fps;
        private ImageView iv;
        private TextView tv_name;

        public static ModeFragment newInstance(AppListManager.ALL_MODE mode) {
            ModeFragment fragment = new ModeFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_ALL_MODE, mode.ordinal());
            fragment.setArguments(args);
            return fragment;
        }

        public static void setShowingMode(AppListManager.ALL_MODE mode) {
            showingMode = mode;
        }

        /**
         * Maps each box drawable to its wide variant; an id not listed is returned unchanged.
         */
        private int getWideImageId(int imageBoxId) {
            switch (imageBoxId) {
                case R.drawable.box_high:
                    imageBoxId = R.drawable.wide_high;
                    break;
                case R.drawable.box_mid:
                    imageBoxId = R.drawable.wide_mid;
                    break;
                case R.drawable.box_low:
                    imageBoxId = R.drawable.wide_low;
                    break;
                case R.drawable.box_ext_low:
                    imageBoxId = R.drawable.wide_ext_low;
                    break;
                case R.drawable.box_custom:
                    imageBoxId = R.drawable.wide_custom;
                    break;
            }

            return imageBoxId;
        }

        /**
         * Colours the name blue on the card of the applied mode and dark on the others; while the
         * service is disconnected the colour is left as it was.
         */
        public void updateTextColor() {
            boolean isServiceReady = AppListManager.getInstance(getActivity().getApplicationContext()).isServiceConnected();
            if(isServiceReady) {
                if (AppListManager.getInstance(getActivity().getApplicationContext()).getMode() == mode) {
                    tv_name.setTextColor(getResources().getColor(R.color.text_blue));
                } else {
                    tv_name.setTextColor(getResources().getColor(R.color.text_dark));
                }
            }
        }

        @Override
        public void onResume() {
            GameTunerLog.debug(LOG_TAG, "mode(" + this.mode + "), onResume()");
            super.onResume();

            // Only the card being shown sets its image; in landscape the box image is then
            // replaced by the wide one.
            if(mode == showingMode) {
                iv.setImageResource(imageId);
                if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    iv.setImageResource(getWideImageId(imageId));
                }
            }
            updateTextColor();

        }

        @Override
        public void onPause() {
            GameTunerLog.debug(LOG_TAG, "mode(" + this.mode + "), onPause()");
            super.onPause();
        }

        @Override
        public void onDestroy() {
            GameTunerLog.debug(LOG_TAG, "onDestroy():" + this.toString());
            AppListManager.getInstance(getActivity().getApplicationContext()).removeOnServiceCallback(this);
            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Configuration config = getActivity().getResources().getConfiguration();
            // The orientation is captured once, when the fragment is created.
            screenOrientation = config.orientation;
            final int iMode = getArguments().getInt(ARG_ALL_MODE);
            // Rebuilds the mode from the ordinal stored by newInstance.
            mode = AppListManager.ALL_MODE.values()[iMode];

            switch(mode) {
                case HIGH:
                    imageId = R.drawable.box_high;
                    modeName = R.string.mode_high;
                    modeDesc = R.string.mode_high_desc;
                    res = R.string.mode_res_high;
                    fps = R.string.mode_fps_60;
                    break;
                case MID:
                    imageId = R.drawable.box_mid;
                    modeName = R.string.mode_mid;
                    modeDesc = R.string.mode_mid_desc;
                    res = R.string.mode_res_mid;
                    fps = R.string.mode_fps_60;
                    break;
                case LOW:
                    imageId = R.drawable.box_low;
                    modeName = R.string.mode_low;
                    modeDesc = R.string.mode_low_desc;
                    res = R.string.mode_res_low;
                    fps = R.string.mode_fps_30;
                    break;
                case EXTREME_LOW:
                    imageId = R.drawable.box_ext_low;
                    modeName = R.string.mode_ext_low;
                    modeDesc = R.string.mode_ext_low_desc;
                    res = R.string.mode_res_extreme_low;
                    fps = R.string.mode_fps_30;
                    break;
                case CUSTOM:
                    imageId = R.drawable.box_custom;
                    modeName = R.string.mode_custom;
                    modeDesc = R.string.mode_custom_desc;
                    res = R.string.mode_res_high;
                    fps = R.string.mode_fps_60;
                    break;
            }
        }

        /**
         * Both service callbacks rerun onResume so the name colour follows the connection.
         */
        @Override
        public void onServiceDisconnected() {
            onResume();
        }

        @Override
        public void onServiceConnected() {
            onResume();
        }

        /**
         * Returns the card layout's hit rectangle in its parent's coordinates; it needs the view
         * to exist, so it is valid only between onCreateView and view destruction.
         */
        public Rect getCardRect() {
            Rect r = new Rect();
            getView().findViewById(R.id.ll_mode).getHitRect(r);
            GameTunerLog.debug(LOG_TAG, "HitRect: " + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom);
            return r;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_mode, container, false);
            // Registered here and removed in onDestroy.
            AppListManager.getInstance(getActivity().getApplicationContext()).addOnServiceCallback(this);

            iv = (ImageView) rootView.findViewById(R.id.imageView_example);

            tv_name = (TextView) rootView.findViewById(R.id.textView_name);
            final TextView tv_desc = (TextView) rootView.findViewById(R.id.textView_desc);
            final TextView tv_res = (TextView) rootView.findViewById(R.id.textView_res);
            final TextView tv_fps = (TextView) rootView.findViewById(R.id.textView_fps);
            final Button btn_configure = (Button) rootView.findViewById(R.id.button_configure);

            tv_name.setText(modeName);
            tv_desc.setText(modeDesc);
            tv_res.setText(res);
            tv_fps.setText(fps);
            btn_configure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GameListActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            // Only the custom card hides the info block and shows the configure button; the other
            // cards keep the layout's own visibility.
            if(mode == AppListManager.ALL_MODE.CUSTOM) {
                rootView.findViewById(R.id.ll_info).setVisibility(View.GONE);
                btn_configure.setVisibility(View.VISIBLE);
            }

            return rootView;
        }
    }
}
