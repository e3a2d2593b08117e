/*
 * Shows a full-screen, undimmed dialog built from a layout and closes its host activity however
 * the dialog ends. The apply button sets a flag and dismisses; onDismiss then asks Util to open a
 * store page for a fixed package, finishing the activity if that succeeds, or once a follow-up
 * alert is closed if it fails. Any other dismissal finishes the activity at once.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;

public class SupportedDevice30DialogFragment extends DialogFragment {

    private static final String LOG_TAG = SupportedDevice30DialogFragment.class.getSimpleName();

    /**
     * Set only by the apply button; onDismiss reads it to tell that button apart from other ways
     * of closing, such as the back key.
     */
    private boolean isGoingToGApps = false;

    public SupportedDevice30DialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyDialogStyle);

        builder.setView(R.layout.v3_dialog_supported_device);

        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and the layout given to the builder is attached only
        // then, so the window sizing and the button lookup must come after it.
        super.onStart();

        GameTunerLog.debug(LOG_TAG, "onDismiss()");

        final Dialog dialog = getDialog();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGoingToGApps = true;
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        GameTunerLog.debug(LOG_TAG, "onDismiss()");

        final Activity activity = getActivity();
        // Dismissal can happen after the fragment has lost its activity; then nothing is finished
        // and only the superclass handler runs.
        if (activity != null) {
            if (isGoingToGApps) {
                // When this returns false the activity stays open behind an alert whose own
                // dismissal finishes it, so the activity ends only after the user closes that
                // message.
                if (Util.goToGalaxyAppsForApp(getActivity(), "com.dorlerio.gameservice")) {
                    activity.finish();
                } else {
                    Dialog alert = new AlertDialog.Builder(activity)
                            .setMessage(R.string.msg_no_galaxy_apps)
                            .setTitle(R.string.text_disabled_galaxy_apps)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    activity.finish();
                                }
                            })
                            .create();
                    alert.show();
                }


            } else {
                activity.finish();
            }
        }
        super.onDismiss(dialogInterface);
    }
}
