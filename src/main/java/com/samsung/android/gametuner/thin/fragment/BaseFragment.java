package com.samsung.android.gametuner.thin.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;

/**
 * Base for fragments that want AppListManager connection events; it registers only while its view
 * exists, so no callbacks arrive after onDestroyView.
 */
public class BaseFragment extends Fragment implements AppListManager.GameServiceCallback {

	@TargetApi(23) @Override
	public void onAttach(Context context) {
		super.onAttach(context);

		AnalyticsLogger.initAnalytics(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppListManager.getInstance(getActivity().getApplicationContext()).registerCallback(this);
	}

	@Override
	public void onDestroyView() {
		// Unregister before super so the manager drops this fragment while the activity is still
		// attached.
		AppListManager.getInstance(getActivity().getApplicationContext()).unregisterCallback(this);
		super.onDestroyView();
	}

	@Override
	public void onConnected() {
		// Reconnection reruns onResume so subclasses refresh with the same code they use on
		// resume; a fragment that is not resumed refreshes at its next resume instead.
		if (isResumed()) {
			onResume();
		}
	}

	@Override
	public void onDisconnected() {

	}

	protected void logEvent(String msg, Bundle params) {
		AnalyticsLogger.logEvent(msg, params);
	}
}
