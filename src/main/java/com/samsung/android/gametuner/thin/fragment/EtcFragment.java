/*
 * Inflates the fragment_etc layout as its view and, on attach, tells the hosting MainActivity to
 * show the title for the ETC navigation item.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.MainActivity;

public class EtcFragment extends Fragment {
	public static final String TAG = "GSS " + EtcFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false lets the fragment manager add the returned view to the container itself.
		return inflater.inflate(R.layout.fragment_etc, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a MainActivity; any other host throws
		// ClassCastException here.
		super.onAttach(activity);
		((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.ETC);
	}
}
