/*
 * Shows a full-screen, undimmed dialog about device support, and every way of dismissing it
 * finishes the host activity. The apply button sets confirmed before dismissing, so onDismiss can
 * tell a confirmation apart from other dismissals. On confirmation, if the game service package is
 * installed the activity finishes at once. If it is not installed, an alert is shown first and the
 * activity finishes when that alert is dismissed.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.gametuner.thin.GameServiceConfig;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;

public class SupportedDeviceDialogFragment extends DialogFragment {
    private static final String logTag = SupportedDeviceDialogFragment.class.getSimpleName();
    private boolean confirmed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GameTunerLog.debug(logTag, "onCreateDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);

        builder.setView(R.layout.v3_dialog_supported_device);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        GameTunerLog.debug(logTag, "onDismiss()");


        // After super.onStart() the dialog has been shown, so the views from its layout can be
        // looked up.
        final Dialog dialog = getDialog();

        Window window = dialog.getWindow();
        if (window != null) {
            // Filling the screen and clearing the dim flag leaves the whole window under the
            // dialog's own layout, with no darkened backdrop.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // This blocks only outside taps. Back still cancels the dialog, which reaches onDismiss
        // with confirmed false and finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag must be set before dismiss(), because dismissing leads to onDismiss,
                // which reads it.
                confirmed = true;
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        GameTunerLog.debug(logTag, "onDismiss()");
        Activity activity = getActivity();
        // If the fragment is no longer attached, getActivity() returns null and nothing is
        // finished.
        if (activity != null) {
            if (confirmed) {
                if (GssUtil.isAppInstalled(getActivity(), GameServiceConfig.GAME_SERVICE_PACKAGE)) {
                    activity.finish();
                } else {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.msg_no_galaxy_apps)
                            .setTitle(R.string.text_disabled_galaxy_apps)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    activity.finish();
                                }
                            })
                            .create()
                            .show();
                }
            } else {
                activity.finish();
            }
        }
        super.onDismiss(dialog);
    }
}
