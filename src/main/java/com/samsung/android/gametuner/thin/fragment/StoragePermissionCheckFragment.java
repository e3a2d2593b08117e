/*
 * A fragment with two storage-permission buttons, one for the separate game service package and
 * one for this app, that hides its whole layout once the permission check passes for both
 * packages. onCreateView binds the views, labels the service button with that package's installed
 * name and wires the clicks. The service button either asks AppListManager to grant the permission
 * through the bound service or opens the service's settings screen, and the tuner button asks for
 * the permission at runtime. onResume redraws the granted state through updateAdmitViews, and
 * onDestroyView unbinds, so the bound view fields are valid only between those two calls.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.PermissionRequestingActivity;

import java.util.ArrayList;
import java.util.List;

public class StoragePermissionCheckFragment extends BaseFragment {
	private static final String logTag = StoragePermissionCheckFragment.class.getSimpleName();

	@BindView(R.id.ll_gamemode_permission) View btn_gos;
	@BindView(R.id.ll_gametuner_permission) View btn_tuner;
	@BindView(R.id.tv_gamemode) TextView tv_gos;
	@BindView(R.id.ll_parent) View wholeLayout;

	private Unbinder unbinder;

	public static StoragePermissionCheckFragment newInstance() {
		return new StoragePermissionCheckFragment();
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.v3_fragment_storage_permission_check, container, false);
		unbinder = ButterKnife.bind(this, v);

		final PackageManager packageManager = getContext().getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo("com.dorlerio.gameservice", 0);
			// Newlines in the installed label become spaces so the name shows on a single line.
			String text = applicationInfo.loadLabel(packageManager).toString().replace('\n', ' ');
			tv_gos.setText(text);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback text used when the service package is not installed.
			tv_gos.setText("GameOptimizingService");
		}

		btn_gos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays 0 when the package is missing, which always leads to the settings branch
				// below.
				int versionCode = 0;
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo("com.dorlerio.gameservice", 0);
					versionCode = packageInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				boolean supportPermissionForGos = false;
				// The threshold depends on the platform level: on API 24 and up, a versionCode of
				// exactly 113700000 qualifies; below 24 it must exceed 115100000, so exactly
				// 115100000 still goes to settings.
				if (Build.VERSION.SDK_INT >= 24) {
					if (versionCode >= 113700000) {
						supportPermissionForGos = true;
					}
				} else {
					if (versionCode > 115100000) {
						supportPermissionForGos = true;
					}
				}
				if (supportPermissionForGos) {
					AppListManager alm = AppListManager.getInstance(getContext());
					// When the service is not bound, the click does nothing at all.
					if(alm.isGameServiceBound()) {
						List<String> permissionList = new ArrayList<>();
						permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");

						if (alm.requestPermissionsForGos(permissionList)) {
							GameTunerLog.info(logTag, "alm.requestPermissionsForGos(): success");
						} else {
							GameTunerLog.error(logTag, "alm.requestPermissionsForGos(): failed");
						}
					}
				} else {
					// Older service versions: open the service's settings instead
					Util.goToAppSettingForPermissions(getContext(), "com.dorlerio.gameservice");
				}
			}
		});
		btn_tuner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestStoragePermission("com.samsung.android.gametuner.thin");
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawn on each resume so that a grant made in a permission dialog or the settings
		// screen shows on return.
		updateLayoutVisibility();
	}

	public static boolean hasStoragePermission(Context context, String packageName) {
		return Util.checkPermissions(context,
				packageName,
				new String[] {
						"android.permission.READ_EXTERNAL_STORAGE",
						"android.permission.WRITE_EXTERNAL_STORAGE"});
	}

	/**
	 * Does nothing when the permission check already passes; otherwise it starts the requesting
	 * activity from any Context.
	 */
	public static void requestPermissionIfNeeded(Context context, String packageName) {
		if (!hasStoragePermission(context, packageName)) {
			Intent intent = new Intent(context, PermissionRequestingActivity.class);
			intent.addFlags(402653184);
			context.startActivity(intent);
		}
	}

	/**
	 * packageName is used only for the check; the runtime request always asks for this app's own
	 * permission, and the activity receives the result under request code 14.
	 */
	private void requestStoragePermission(String packageName) {
		if (!hasStoragePermission(this.getContext(), packageName)) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 14);
		}
	}

	/**
	 * admitted and admit are view ids looked up inside button. A granted row shows the admitted
	 * icon and is disabled so it cannot be clicked again, while a missing permission shows the
	 * admit icon and keeps the row clickable.
	 */
	public static boolean updateAdmitViews(Context context, String packageName, View button, int admitted, int admit) {
		boolean hasPermission = hasStoragePermission(context, packageName);
		if (hasPermission) {
			button.findViewById(admitted).setVisibility(View.VISIBLE);
			button.findViewById(admit).setVisibility(View.GONE);
		} else {
			button.findViewById(admitted).setVisibility(View.GONE);
			button.findViewById(admit).setVisibility(View.VISIBLE);
		}
		button.setEnabled(!hasPermission);
		return hasPermission;
	}

	public void updateLayoutVisibility() {
		Context context = getContext();
		boolean gos = updateAdmitViews(context, "com.dorlerio.gameservice", btn_gos, R.id.iv_gos_admitted, R.id.iv_gos_admit);
		boolean tuner = updateAdmitViews(context, "com.samsung.android.gametuner.thin", btn_tuner, R.id.iv_tuner_admitted, R.id.iv_tuner_admit);

		// The whole panel hides only when both packages pass; if either one fails, it stays
		// visible.
		if (gos && tuner) {
			wholeLayout.setVisibility(View.GONE);
		} else {
			wholeLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unbinding sets the view fields to null, so updateLayoutVisibility must not run after
		// this.
		unbinder.unbind();
	}
}
