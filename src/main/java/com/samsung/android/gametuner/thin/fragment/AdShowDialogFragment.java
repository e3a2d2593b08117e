/*
 * Shows a full-screen dialog offering to watch a video ad and reports the choice through
 * AdShowCallback. onCreateDialog only builds the dialog from its layout. onStart resizes the
 * window, removes the dim and wires the views once the dialog exists. A press on the background
 * cancels the dialog, while touches on the panel are consumed. The two buttons dismiss the dialog
 * and call onNo or onYes.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;

import java.util.Locale;

public class AdShowDialogFragment extends DialogFragment {

    private static final String LOG_TAG = AdShowDialogFragment.class.getSimpleName();
    /**
     * May stay null, so every call to it is guarded.
     */
    private AdShowCallback cb;

    public interface AdShowCallback {
        void onYes();

        void onNo();

        void onCancel();
    }

    public void setCallback(AdShowCallback cb) {
        this.cb = cb;
    }

    /**
     * Runs when the framework cancels the dialog, such as by back press or outside touch, and is
     * also called directly from the background touch listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cb != null) {
            cb.onCancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateDialog(): " + this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
        builder.setView(R.layout.v3_dialog_ad_show);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        GameTunerLog.debug(LOG_TAG, "onStart(): " + this);

        // let the dialog fill the whole screen
        final Dialog dialog = getDialog();
        // Done in onStart because the window size is only applied once the dialog window has been
        // created.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // clear dim
        dialog.setCanceledOnTouchOutside(true);

        // On ACTION_DOWN the dialog is cancelled and then dismissed. Returning false leaves the
        // event unconsumed.
        dialog.findViewById(R.id.bg_area).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    AdShowDialogFragment.this.onCancel(dialog);
                    AdShowDialogFragment.this.dismiss();
                }
                return false;
            }
        });

        // Returns true for every touch, so touches inside the panel are consumed here.
        dialog.findViewById(R.id.dialog_area).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // set max accu time
        long totalSeconds = 43200L;
        // formatElapsedTime turns 43200 seconds into 12 hours, shown as "12:00:00", which fills
        // the format argument of the description string.
        String maxAccuTime = DateUtils.formatElapsedTime(totalSeconds);
        ((TextView) dialog.findViewById(R.id.tv_max_accu_time))
                .setText(String.format(Locale.getDefault(),
                        getString(R.string.text_ad_show_description02), maxAccuTime));

        ((TextView) dialog.findViewById(R.id.tv_watch_video))
                .setText(String.format(Locale.getDefault(), "%s %s",
                        getString(R.string.text_ad_show_description03),
                        getString(R.string.text_ad_show_description04)));

        // Dismisses before notifying, so the callback runs with the dialog already closing.
        dialog.findViewById(R.id.btn_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdShowDialogFragment.this.dismiss();
                if (cb != null) {
                    cb.onNo();
                }
            }
        });

        dialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with discard, the dialog is dismissed before onYes is called.
                AdShowDialogFragment.this.dismiss();
                if (cb != null) {
                    cb.onYes();
                }
            }
        });
    }
}
