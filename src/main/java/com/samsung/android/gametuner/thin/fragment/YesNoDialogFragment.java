/*
 * Builds a reusable full-screen confirmation dialog whose type, message and button labels come
 * from arguments. newInstance stores the type's ordinal and three string resource ids.
 * onCreateDialog picks the layout from the type, and onStart fills in the text and wires the touch
 * areas and buttons. Results reach the ConfirmListener given to setCallback. That listener is a
 * plain field, not part of the arguments, so it has to be set on the instance that is actually
 * shown.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;

public class YesNoDialogFragment extends DialogFragment {
    /**
     * The type is stored by ordinal. Reordering these constants therefore changes how arguments
     * that were already saved are read.
     */
    public enum DialogType {
        YESNO, OK
    }
    /**
     * onConfirm follows the apply button, onDiscard follows the discard button, and onCancel
     * follows a background touch or a framework cancel such as back.
     */
    public interface ConfirmListener {
        void onConfirm();
        void onDiscard();
        void onCancel();
    }

    private ConfirmListener callback;

    /**
     * msg, positive and negative are string resource ids that onStart passes to setText. Whichever
     * layout the type selects must contain textView, btn_discard, btn_apply, bg_area and
     * dialog_area.
     */
    public static YesNoDialogFragment newInstance(DialogType type, int msg, int positive, int negative) {
        YesNoDialogFragment frg = new YesNoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type.ordinal());
        args.putInt("msg", msg);
        args.putInt("yes", positive);
        args.putInt("no", negative);

        frg.setArguments(args);
        GameTunerLog.debug("GSS YesNoDialogFragment", "newInstance(): " + frg);
        return frg;
    }

    public YesNoDialogFragment() {}

    public void setCallback(ConfirmListener callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GameTunerLog.debug("GSS YesNoDialogFragment", "onCreateDialog(): " + this);
        Bundle args = this.getArguments();
        // The arguments must come from newInstance. An instance built only with the constructor
        // has no arguments and fails here.
        DialogType type = DialogType.values()[args.getInt("type")];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);

        if (type == DialogType.OK) {
            // OK selects the request-sent layout; every other type uses the terminate-games
            // layout. Both layouts still get two labelled buttons.
            builder.setView(R.layout.v3_dialog_request_sent);
        } else {
            builder.setView(R.layout.v3_dialog_terminate_games);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        GameTunerLog.debug("GSS YesNoDialogFragment", "onDismiss(): " + this);
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        GameTunerLog.debug("GSS YesNoDialogFragment", "onCancel(): " + this);
        if (callback != null) {
            callback.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = this.getArguments();

        final Dialog dialog = getDialog();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Because the window fills the screen there is little or no area outside it. The bg_area
        // touch listener below therefore stands in for an outside tap.
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.bg_area).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // This calls the override in this class, so the callback's onCancel runs
                    // before the dialog is dismissed.
                    onCancel(dialog);
                    YesNoDialogFragment.this.dismiss();
                }
                // Returning false leaves the touch unconsumed. dialog_area consumes its own
                // touches, so presses inside the dialog never count as background taps.
                return false;
            }
        });

        // Consume touches inside the dialog so they do not reach the background area
        dialog.findViewById(R.id.dialog_area).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The lookup yields null if the layout has no cb_nsa, and every later use of the checkbox
        // checks for that.
        final CheckBox nsaCb = (CheckBox)dialog.findViewById(R.id.cb_nsa);
        // "nsaKey" is never set by newInstance, so the never-show-again box stays hidden unless
        // the caller adds it to the arguments.
        final String nsaStr = args.getString("nsaKey",null);
        if(nsaCb != null) {
            if(nsaStr == null) {
                nsaCb.setVisibility(View.GONE);
            } else {
                nsaCb.setVisibility(View.VISIBLE);
            }
        }

        ((TextView) dialog.findViewById(R.id.textView)).setText(args.getInt("msg"));
        ((Button) dialog.findViewById(R.id.btn_discard)).setText(args.getInt("no"));
        dialog.findViewById(R.id.btn_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard dismisses the dialog first and then notifies the callback. It never
                // writes the never-show-again preference, even if the box is checked.
                YesNoDialogFragment.this.dismiss();
                if(callback!=null) callback.onDiscard();
            }
        });
        ((Button) dialog.findViewById(R.id.btn_apply)).setText(args.getInt("yes"));
        dialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written only when the box exists, is checked and has a key.
                // The value true is stored in "SP_FILE" under the caller's key.
                if(nsaCb!=null && nsaCb.isChecked() && nsaStr != null) {
                    YesNoDialogFragment.this.getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(nsaStr, true)
                            .apply();
                    GameTunerLog.debug("GSS YesNoDialogFragment", "NeverShowAgain for [" + nsaStr + "]");
                }

                YesNoDialogFragment.this.dismiss();
                if(callback!=null) callback.onConfirm();
            }
        });
    }
}
