/*
 * Hosts GameSettingFragment for one game package. onCreate resolves the package name and custom
 * mode id from intent extras, falls back to the last custom mode id kept in preferences, looks up
 * the app's display label, and passes package and id to the fragment as arguments. start() fills
 * those extras and plays a slide-in transition, and finish() plays the mirrored slide-out.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.fragment.GameSettingFragment;

public class GameSettingActivity extends BaseActivity {

	private String packageName;
	/**
	 * Begins as this app's own name and is replaced by the target app's label when the package is
	 * found.
	 */
	private String appName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);

		String TAG = "GSS GameSettingActivity";
		GameTunerLog.debug(TAG, "onCreate()");

		Bundle intentExtra = getIntent().getExtras();

		appName = getString(R.string.app_name);
		
		SharedPreferences prefs = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
		// Falls back to 1 when the key is absent; a "KEY_customId" extra overrides it.
		int customId = prefs.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);

		if (intentExtra != null) {
			// Two extra keys are accepted for the package; when both are present,
			// "KEY_package_name" wins because it is read second.
			if (intentExtra.containsKey("PACKAGE_NAME")) {
				packageName = intentExtra.getString("PACKAGE_NAME");
			}
			if (intentExtra.containsKey("KEY_package_name")) {
				packageName = intentExtra.getString("KEY_package_name");
			}
			if (intentExtra.containsKey("KEY_customId")) {
				customId = intentExtra.getInt("KEY_customId");
			}
		}
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			appName = pm.getApplicationLabel(applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		GameTunerLog.debug(TAG, "pkgName: " + packageName);
		GameTunerLog.debug(TAG, "appName: " + appName);
		GameTunerLog.debug(TAG, "customId: " + customId);

		FragmentManager fragmentManager = getFragmentManager();

		Bundle args = new Bundle();
		args.putString("KEY_package_name", packageName);
		args.putInt("KEY_customId", customId);

		// After a configuration change, the fragment manager has already restored the fragment
		// under this tag; reusing it keeps its state, and arguments are set only on a new
		// instance.
		Fragment fragment = fragmentManager.findFragmentByTag("GameSettingFragment");
		if(fragment == null) {
			fragment = new GameSettingFragment();
			fragment.setArguments(args);
		}
		
		fragmentManager.beginTransaction().replace(R.id.container, fragment, "GameSettingFragment").commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.setToolbarTitle(getString(R.string.title_custom_game_setting));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
		// Treats the toolbar's home button like the back key and reports the item as handled.
		if (item.getItemId() == android.R.id.home) {
			// 왼쪽상단 버튼 눌렸을 때
			onBackPressed();
            ret = true;
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}
        return ret;
	}
	
	@Override
	protected void onResume() {
		String TAG = "GSS GameSettingActivity";
		GameTunerLog.debug(TAG, "onResume()");

		super.onResume();
	}

	@Override
	public void finish() {
		String TAG = "GSS GameSettingActivity";
		GameTunerLog.debug(TAG, "finish()");

		super.finish();
		// Runs after super.finish() so the slide-out replaces the default exit animation; it
		// mirrors the transition in start().
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Fills the same extra keys that onCreate reads; overridePendingTransition has to follow
	 * startActivity to apply to this launch.
	 */
	public static void start(Activity activity, String packageName, int customId) {
		Intent intent = new Intent(activity, GameSettingActivity.class);
		intent.putExtra("KEY_package_name", packageName);
		intent.putExtra("KEY_customId", customId);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
