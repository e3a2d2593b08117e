/*
 * Builds a two-button confirmation dialog whose message and button labels are string resource ids
 * stored in the fragment arguments by newInstance. onCreateDialog picks one of two layouts from
 * the stored type, and onStart, which runs after it, looks up the views in that layout and fills
 * and wires them. Button presses and touches outside the dialog area dismiss it and report the
 * choice to the callback given to setCallback, which is held only in a field and not in the
 * arguments.
 */
package com.samsung.android.gametuner.thin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class YesNoDialogFragment extends DialogFragment {
    private static final String LOG_TAG = "GSS YesNoDialogFragment";

    /**
     * Optional: every use checks for null, so a dialog with no callback still dismisses without
     * reporting anything.
     */
    private YesNoCallback cb;

    public interface YesNoCallback {
        public void onYes();
        public void onNo();
        public void onCancel();
    }

    public enum TYPE {
        YESNO,
        OK,
    }

    public static YesNoDialogFragment newInstance(TYPE type, int resid_msg, int resid_yes, int resid_no) {
        GameTunerLog.debug(LOG_TAG, "newInstance()");
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        Bundle args = new Bundle();
        // The enum is stored by its ordinal, which onCreateDialog turns back into a TYPE with
        // values(); OK is stored as 1 and read back as values()[1].
        args.putInt("type", type.ordinal());
        args.putInt("msg", resid_msg);
        args.putInt("yes", resid_yes);
        args.putInt("no", resid_no);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(YesNoCallback cb) {
        this.cb = cb;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateDialog()");
        Bundle b = getArguments();
        // Relies on the arguments set by newInstance; a fragment built with the plain constructor
        // would have no arguments here.
        TYPE type = TYPE.values()[b.getInt("type")];
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
        if (type == TYPE.OK) {
            // Both layouts must hold bg_area, dialog_area, textView, btn_discard and btn_apply,
            // because onStart looks up every one of them whatever the type.
            builder.setView(R.layout.dialog_request_sent);
        } else {
            builder.setView(R.layout.dialog_terminate_games);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        GameTunerLog.debug(LOG_TAG, "onDismiss()");
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        GameTunerLog.debug(LOG_TAG, "onCancel()");
        if (cb != null) cb.onCancel();
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Bundle b = getArguments();
        final Dialog dialog = getDialog();
        // Touching outside the dialog area cancels the dialog
        dialog.findViewById(R.id.bg_area).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Calls onCancel directly so the callback's onCancel runs, then dismisses;
                    // returning false leaves the touch unconsumed.
                    onCancel(dialog);
                    dismiss();
                }
                return false;
            }
        });
        // Consume touches inside the dialog so they don't reach the background
        dialog.findViewById(R.id.dialog_area).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                return true;
            }
        });
        ((TextView) dialog.findViewById(R.id.textView)).setText(b.getInt("msg"));
        ((Button) dialog.findViewById(R.id.btn_discard)).setText(b.getInt("no"));
        dialog.findViewById(R.id.btn_discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismisses before notifying, so the callback runs with the dialog already
                // closing.
                dismiss();
                if (cb != null)
                    cb.onNo();
            }
        });
        ((Button) dialog.findViewById(R.id.btn_apply)).setText(b.getInt("yes"));
        dialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (cb != null) cb.onYes();
            }
        });
    }
}
