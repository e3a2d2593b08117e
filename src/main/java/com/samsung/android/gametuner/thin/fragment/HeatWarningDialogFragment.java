/*
 * Runs a three-page confirmation dialog: a warning page, then two pages where the user must type
 * text that matches a shown hint before the next or approval button enables. The page fragments
 * sit in a pager and send text-match results and keyboard actions to a process-wide singleton
 * broadcaster. The broadcaster forwards them to every registered dialog's listener, which enables
 * or dims that dialog's buttons and can press them. The checkbox state is kept in a static field
 * shared by all instances and pages and is handed to the callback on approval. Each button
 * advances only from its own page, and onResume returns the flow to the first page.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.NonScrollViewPager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.widget.SingleLineTextView;

import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

public class HeatWarningDialogFragment extends DialogFragment {
    private final static String LOG_TAG = HeatWarningDialogFragment.class.getSimpleName();

    /**
     * Static, so one value is shared by every dialog instance and page. The page-2 checkbox sets
     * it, it keeps its value after dismissal, and onApproved reports it.
     */
    public static boolean nsaChecked = false;

    /**
     * onCancelClicked comes from the cancel button, onApproved from the approval button on the
     * last page, and onDismissed from onCancel, which runs for outside touches and a cancelled
     * dialog.
     */
    public interface HeatWarningCallback {
        void onCancelClicked();
        void onApproved(boolean nsaChecked);
        void onDismissed();
    }
    private HeatWarningCallback listener;

    /**
     * Only one of these three buttons is shown at a time: continue on page 0, next on page 1 and
     * approval on page 2.
     */
    public Button continueButton;
    public Button nextButton;
    public Button approvalButton;
    NonScrollViewPager viewPager;
    HeatWarningPagerAdapter pagerAdapter;
    CircleIndicator indicator;

    public static HeatWarningDialogFragment newInstance() {
        HeatWarningDialogFragment fragment = new HeatWarningDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        GameTunerLog.debug(LOG_TAG, "newInstance(): " + fragment);
        return fragment;
    }

    /**
     * Registers at construction, before onCreateView assigns the buttons, so the listener below
     * null-checks every button it touches. Registration is undone in onDestroy.
     */
    public HeatWarningDialogFragment() {
        TextInputBroadcaster.getInstance().addListener(this.toString(), textInputListener);
    }

    public void setListener(HeatWarningDialogFragment.HeatWarningCallback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.v3_dialog_heat_warning, container);
        Dialog dialog = getDialog();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // A transparent window background lets the layout draw its own background and dialog
            // area.
            dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        }
        dialog.setCanceledOnTouchOutside(true);

        View bgArea = view.findViewById(R.id.bg_area);
        bgArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching outside the dialog cancels and dismisses. onCancel notifies
                // onDismissed once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onCancel(getDialog());
                    dismiss();
                }
                // Returning false leaves the touch unconsumed after the cancel has run.
                return false;
            }
        });

        View dialogArea = view.findViewById(R.id.dialog_area);
        dialogArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the dialog area is consumed, so parent views do not handle it.
                return true;
            }
        });

        ((Button)view.findViewById(R.id.btn_cancel)).setText(android.R.string.cancel);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path calls dismiss without onCancel, so only onCancelClicked fires and
                // onDismissed does not.
                dismiss();
                if (listener != null)
                    listener.onCancelClicked();
            }
        });

        continueButton = (Button)view.findViewById(R.id.btn_continue1);
        nextButton = (Button)view.findViewById(R.id.btn_continue2);
        approvalButton = (Button)view.findViewById(R.id.btn_approval_ok);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button acts only when the pager is on that button's page, so a call
                // forwarded from the keyboard while another page shows does nothing. For example,
                // continue on page 0 hides itself, shows next and moves the pager to page 1.
                if (viewPager != null && viewPager.getCurrentItem() == 0) {
                    continueButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                    approvalButton.setVisibility(View.GONE);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null && viewPager.getCurrentItem() == 1) {
                    continueButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    approvalButton.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });
        approvalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null && viewPager.getCurrentItem() == 2) {
                    dismiss();
                    // The dialog is dismissed first, then the shared static checkbox value is
                    // passed to the callback.
                    if (listener != null) listener.onApproved(nsaChecked);
                }
            }
        });

        // The click listeners above read viewPager only when clicked, so assigning it here after
        // they are set is fine.
        viewPager = (NonScrollViewPager) view.findViewById(R.id.viewPager);
        viewPager.initialize();
        // The child fragment manager ties the page fragments to this dialog's lifecycle.
        pagerAdapter = new HeatWarningPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        indicator = (CircleIndicator)view.findViewById(R.id.vp_indicator);
        indicator.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        GameTunerLog.debug(LOG_TAG, "onDismiss(): " + this);
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        GameTunerLog.debug(LOG_TAG, "onCancel(): " + this);
        // Notifies the callback before the framework's cancel handling. The cancel button does not
        // pass through here.
        if (listener != null) listener.onDismissed();
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        // Removal is by listener value, because the key, the dialog's toString(), is not kept.
        TextInputBroadcaster.getInstance().removeListener(textInputListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // On every resume the flow restarts at page 0, with only the continue button visible.
        super.onResume();
        GameTunerLog.debug(LOG_TAG, "onResume(): " + this.toString());
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
            if (continueButton != null) continueButton.setVisibility(View.VISIBLE);
            if (nextButton != null) nextButton.setVisibility(View.GONE);
            if (approvalButton != null) approvalButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh page fragment for each position, and that position becomes the page's section
     * number.
     */
    public static class HeatWarningPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

        public HeatWarningPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GameTunerLog.debug(LOG_TAG, "getItem(): " + (position + 1));

            return HeatWarningPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Writes 3 into the static pageCount on every call, then returns it.
            HeatWarningPageFragment.pageCount = 3;
            return HeatWarningPageFragment.pageCount;
        }
    }

    /**
     * One page of the dialog. setPageSection decides which views it shows based on its section
     * number.
     */
    public static class HeatWarningPageFragment extends Fragment {
        public static int pageCount = 3;

        View titleView;
        View warningView;
        View approvalGuideView;
        View approvalInputArea;
        SingleLineTextView hintView;
        EditText inputView;
        CheckBox nsaCheckBox;

        int sectionNumber;

        public static HeatWarningPageFragment newInstance(int sectionNumber) {
            HeatWarningPageFragment fragment = new HeatWarningPageFragment();
            Bundle args = new Bundle();

            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Needs the arguments bundle that newInstance sets. A fragment made any other way has
            // no section number to read here.
            sectionNumber = this.getArguments().getInt("section_number");
            GameTunerLog.debug(LOG_TAG, "HeatWarningPageFragment:onCreateView(" + sectionNumber + ")");

            View view = inflater.inflate(R.layout.v3_dialog_heat_warning_page, container, false);

            titleView = view.findViewById(R.id.tv_page_title);
            warningView = view.findViewById(R.id.tv_hwperformance_warning);
            approvalGuideView = view.findViewById(R.id.tv_approval_guide);
            approvalInputArea = view.findViewById(R.id.rl_input_approval);
            hintView = (SingleLineTextView)view.findViewById(R.id.tv_hint);
            inputView = (EditText)view.findViewById(R.id.et_input);
            nsaCheckBox = (CheckBox)view.findViewById(R.id.cb_nsa);

            hintView.setAllCaps(true);

            // Has to run after the view lookups above because it sets their visibility, hint text
            // and filters. It runs before the text watcher is added, so clearing the input inside
            // it sends no broadcast.
            setPageSection();

            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The match ignores case, so with a hint of "ABC" the input "abc" counts as a
                    // match. The page number tells each listener which button to update.
                    TextInputBroadcaster.getInstance().notifyTextChanged(sectionNumber,
                            s.toString().equalsIgnoreCase(hintView.getText().toString()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // DONE and NEXT are passed to the broadcaster, which may press the approval or next
            // button. UNSPECIFIED returns true and so is consumed without forwarding. Any other
            // action returns false.
            inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    TextInputBroadcaster broadcaster = TextInputBroadcaster.getInstance();
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE:
                            GameTunerLog.debug(LOG_TAG, "IME_ACTION_DONE");
                            broadcaster.notifyEditorAction(actionId);
                            break;
                        case EditorInfo.IME_ACTION_NEXT:
                            GameTunerLog.debug(LOG_TAG, "IME_ACTION_NEXT");
                            broadcaster.notifyEditorAction(actionId);
                            break;
                        case EditorInfo.IME_ACTION_UNSPECIFIED:
                            return true;
                    }
                    return handled;
                }
            });
            // Set before the change listener is attached, so restoring the shared value does not
            // write it back.
            nsaCheckBox.setChecked(nsaChecked);
            nsaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    nsaChecked = isChecked;
                }
            });
            // Once the hint has been measured, the input takes the hint's pixel text size, so
            // typed text matches the hint's size.
            hintView.setOnMeasureCompleteListener(new SingleLineTextView.OnMeasureCompleteListener() {
                @Override
                public void onMeasureComplete() {
                    if (inputView != null) {
                        inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintView.getTextSize());
                        GameTunerLog.debug(LOG_TAG, "HeatWarningPageFragment:onMeasureComplete(" + sectionNumber + "): applied text size(px): " + hintView.getTextSize());
                    }
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            GameTunerLog.debug(LOG_TAG, "HeatWarningPageFragment.onResume(" + sectionNumber + "): " + this.toString());

            super.onResume();
            // Sends the current match state on resume so the dialog's button state matches the
            // text already in the field. Page 0 also sends this, but the listener ignores page 0.
            TextInputBroadcaster.getInstance().notifyTextChanged(
                    sectionNumber,
                    inputView.getText().toString().equalsIgnoreCase(hintView.getText().toString())
            );
        }

        @Override
        public void onPause() {
            GameTunerLog.debug(LOG_TAG, "HeatWarningPageFragment.onPause(" + sectionNumber + "): - tv_inputHint.height: " + hintView.getHeight());
            super.onPause();
        }

        /**
         * Section 0 shows only the title and warning. Section 1 shows the guide and input area and
         * uses the NEXT keyboard action. Section 2 adds the checkbox and uses DONE.
         */
        void setPageSection() {
            if (sectionNumber == 0) {
                GameTunerLog.debug(LOG_TAG, "setPageSection: SECTION_NUMBER_GUIDE");
                titleView.setVisibility(View.VISIBLE);
                warningView.setVisibility(View.VISIBLE);
                approvalGuideView.setVisibility(View.GONE);
                approvalInputArea.setVisibility(View.GONE);
                nsaCheckBox.setVisibility(View.GONE);
            } else if (sectionNumber == 1) {
                GameTunerLog.debug(LOG_TAG, "setPageSection: SECTION_NUMBER_PERFORMANCE");
                titleView.setVisibility(View.GONE);
                warningView.setVisibility(View.GONE);
                approvalGuideView.setVisibility(View.VISIBLE);
                approvalInputArea.setVisibility(View.VISIBLE);
                nsaCheckBox.setVisibility(View.GONE);

                hintView.setText(R.string.text_approval_performance);
                // AllCaps upper-cases typed characters. The length cap is the hint length plus
                // two, so a 10-character hint allows 12 characters.
                inputView.setFilters(new InputFilter[] {
                        new InputFilter.AllCaps(),
                        new InputFilter.LengthFilter(hintView.getText().length() + 2)
                });
                inputView.setText("");
                inputView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else if (sectionNumber == 2) {
                GameTunerLog.debug(LOG_TAG, "setPageSection: SECTION_NUMBER_HEATING");
                titleView.setVisibility(View.GONE);
                warningView.setVisibility(View.GONE);
                approvalGuideView.setVisibility(View.VISIBLE);
                approvalInputArea.setVisibility(View.VISIBLE);
                nsaCheckBox.setVisibility(View.VISIBLE);

                hintView.setText(R.string.text_approval_heat);
                inputView.setFilters(new InputFilter[] {
                        new InputFilter.AllCaps(),
                        new InputFilter.LengthFilter(hintView.getText().length() + 2)
                });
                inputView.setText("");
                inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    /**
     * Receives events from every page fragment through the broadcaster and updates this dialog's
     * buttons.
     */
    TextInputListener textInputListener = new TextInputListener() {

        @Override
        public void onEditorAction(int actionId) {
            GameTunerLog.debug(LOG_TAG, "onEditorAction(" + actionId + ")");
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    GameTunerLog.debug(LOG_TAG, "IME_ACTION_DONE");
                    // The enabled check means a keyboard action presses the button only after the
                    // typed text matched. callOnClick runs the click listener, which also checks
                    // the page index.
                    if (approvalButton != null && approvalButton.isEnabled())
                        approvalButton.callOnClick();
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    GameTunerLog.debug(LOG_TAG, "IME_ACTION_NEXT");
                    if (nextButton != null && nextButton.isEnabled())
                        nextButton.callOnClick();
                    break;

            }
        }

        @Override
        public void onTextChanged(int pageNo, boolean isEnabled) {
            GameTunerLog.debug(LOG_TAG, "onTextChanged(" + pageNo + ", " + isEnabled + ")");
            // Page 1 controls the next button and page 2 the approval button; any other page
            // number changes nothing. A disabled button is dimmed to alpha 0.7.
            if (pageNo == 1) {
                if (isEnabled) {
                    if (nextButton != null) {
                        nextButton.setEnabled(true);
                        nextButton.setAlpha(1.0f);
                    }
                } else {
                    if (nextButton != null) {
                        nextButton.setEnabled(false);
                        nextButton.setAlpha(0.7f);
                    }
                }
            } else if (pageNo == 2) {
                if (isEnabled) {
                    if (approvalButton != null) {
                        approvalButton.setEnabled(true);
                        approvalButton.setAlpha(1.0f);
                    }
                } else {
                    if (approvalButton != null) {
                        approvalButton.setEnabled(false);
                        approvalButton.setAlpha(0.7f);
                    }
                }
            }
        }
    };

    interface TextInputListener {
        public void onEditorAction(int actionId);
        public void onTextChanged(int pageNo, boolean isEnabled);
    }

    // Relays input events from the page fragments to every registered dialog.
    static class TextInputBroadcaster {

        private static TextInputBroadcaster instance;
        /**
         * Keyed by each dialog's toString(); entries are added in the constructor and removed
         * when the dialog is destroyed.
         */
        private Map<String, TextInputListener> listeners = new HashMap<String, TextInputListener>();

        /**
         * Created lazily without synchronization; every shown caller is a view or lifecycle
         * callback.
         */
        public static TextInputBroadcaster getInstance() {
            if (instance == null) {
                instance = new TextInputBroadcaster();
            }
            return instance;
        }

        private TextInputBroadcaster() { }

        /**
         * A second registration under the same key replaces the earlier listener.
         */
        public void addListener(String key, TextInputListener listener) {
            listeners.put(key, listener);
        }

        /**
         * values().remove drops only one mapping whose value equals this listener.
         */
        public void removeListener(TextInputListener listener) {
            listeners.values().remove(listener);
        }

        /**
         * Every registered dialog gets every event, including dialogs other than the one hosting
         * the page that sent it.
         */
        public void notifyEditorAction(int actionId) {
            for (TextInputListener listener : listeners.values()) {
                if (listener != null)
                    listener.onEditorAction(actionId);
            }
        }

        public void notifyTextChanged(int pageNo, boolean isEnabled) {
            for (TextInputListener listener : listeners.values()) {
                if (listener != null)
                    listener.onTextChanged(pageNo, isEnabled);
            }
        }
    }
}
