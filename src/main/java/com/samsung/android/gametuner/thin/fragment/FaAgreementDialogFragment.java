/*
 * Shows a full-screen, undimmed agreement dialog and stores the user's answer in the private
 * "SP_FILE" preferences. Agree and disagree each set the answered flag, store agree version 1 or
 * 0, then dismiss. Cancelling by back key or an outside tap writes only the cancel time and leaves
 * the answered flag unset. Buttons are wired in onStart, after the dialog exists and has been
 * shown.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;

public class FaAgreementDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		GameTunerLog.debug("FaAgreementDialogFragment", "onCreateDialog(): " + this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
		builder.setView(R.layout.v3_dialog_firebase_agreement);
		return builder.create();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		GameTunerLog.debug("FaAgreementDialogFragment", "onDismiss(): " + this);
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		GameTunerLog.debug("FaAgreementDialogFragment", "onCancel(): " + this);

		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
		// Stores wall-clock milliseconds; apply() writes to disk asynchronously, so the value is
		// readable in memory at once.
		sharedPreferences.edit().putLong("sp_key_last_canceled_time", System.currentTimeMillis()).apply();

		super.onCancel(dialog);
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		final Window window = dialog.getWindow();
		if(window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// An outside tap counts as a cancel, so it goes through onCancel and records the cancel
		// time.
		dialog.setCanceledOnTouchOutside(true);

		// These lookups run after super.onStart has shown the dialog; AlertDialog installs the
		// view set with setView only when first shown, so earlier lookups would return null.
		final View button = dialog.findViewById(R.id.btn_apply);
		final View button2 = dialog.findViewById(R.id.btn_discard);
		final SharedPreferences sharedPreferences = dialog.getContext().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameTunerLog.debug("FaAgreementDialogFragment", "onClick()-agree");
				// Both keys go through one editor, so a single apply commits them together.
				sharedPreferences.edit()
					.putBoolean("sp_key_fa_agreement_answered", true)
					.putInt("sp_key_usage_log_agree_version", 1)
					.apply();
				dismiss();
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameTunerLog.debug("FaAgreementDialogFragment", "onClick()-disagree");
				sharedPreferences.edit()
					.putBoolean("sp_key_fa_agreement_answered", true)
					.putInt("sp_key_usage_log_agree_version", 0)
					.apply();
				dismiss();
			}
		});
	}
}
