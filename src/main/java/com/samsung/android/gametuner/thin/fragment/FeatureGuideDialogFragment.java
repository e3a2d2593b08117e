/*
 * Shows a full-screen, undimmed feature guide dialog with a close control and a collapsible DSS
 * table. A more button expands the table and a close button inside collapses it again. The
 * initialShown flag collapses the table only on this instance's first onStart, so later restarts
 * of the same dialog keep whatever state the user left.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;

public class FeatureGuideDialogFragment extends DialogFragment {
	/**
	 * Held only in memory and not saved to the bundle, so a recreated fragment starts false and
	 * collapses the table again.
	 */
	boolean initialShown = false;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		GameTunerLog.debug("FeatureGuideDialogFragment", "onCreateDialog(): " + this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
		builder.setView(R.layout.v3_dialog_feature_guide);
		return builder.create();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		GameTunerLog.debug("FeatureGuideDialogFragment", "onDismiss(): " + this);
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		GameTunerLog.debug("FeatureGuideDialogFragment", "onCancel(): " + this);
		super.onCancel(dialog);
	}

	@Override
	public void onStart() {
		GameTunerLog.debug("FeatureGuideDialogFragment", "onStart(): " + this);
		super.onStart();

		final Dialog dialog = getDialog();
		final Window window = dialog.getWindow();

		if(window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		dialog.setCanceledOnTouchOutside(true);

		final View closeRootView = dialog.findViewById(R.id.rl_btn_close);
		closeRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls this class's onDismiss directly, which logs and then hands the dialog to
				// DialogFragment's own dismiss handling.
				onDismiss(dialog);
			}
		});

		final View button = dialog.findViewById(R.id.btn_dss_more);
		final View dssTable = dialog.findViewById(R.id.ll_dss_table);

		// Example: first start shows the more button and hides the table; after the user expands
		// it, a later onStart skips this block and the table stays visible.
		if (!initialShown) {
			button.setVisibility(View.VISIBLE);
			dssTable.setVisibility(View.GONE);
			initialShown = true;
		}

		// Handle DSS more menu
		final View button2 = dialog.findViewById(R.id.btn_dss_close);
		// The two listeners mirror each other: more hides itself and shows the table, close
		// restores the button and hides the table.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button.setVisibility(View.GONE);
				dssTable.setVisibility(View.VISIBLE);
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button.setVisibility(View.VISIBLE);
				dssTable.setVisibility(View.GONE);
			}
		});
	}
}
