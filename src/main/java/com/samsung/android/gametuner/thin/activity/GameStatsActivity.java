/*
 * Shows usage statistics for one installed game and lets the user launch or uninstall it. The
 * package name arrives as an intent extra, usually set by open(). onCreate resolves the label,
 * icon and uninstall state through PackageManager and wires the two buttons. Each onResume
 * rechecks usage-stats access, prompting with a dialog that leads to the usage-access settings if
 * it is missing. Once the game service is bound, onResume fills play time and battery from
 * AppListManager and loads storage size in LoadSizeTask. A confirmed uninstall closes the screen
 * after a short delay, and open() and finish() use mirrored slide animations.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.PkgData;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.fragment.YesNoDialogFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameStatsActivity extends BaseActivity {

    private static final String TAG = "GSS GameStatsActivity";

    /**
     * Tags the uninstall confirmation result; it is the only request code matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_UNINSTALL_CONFIRMATION = 1;
    /**
     * Tags the settings launch from the permission dialog; its result is not matched, so the
     * returning onResume performs the recheck.
     */
    private static final int REQUEST_CODE_USAGE_STATS = 2;

    /**
     * The bound views are assigned by ButterKnife.bind in onCreate through
     * GameStatsActivity_ViewBinding and set back to null by its unbind.
     */
    @BindView(R.id.tv_app_name) TextView tv_title;
    @BindView(R.id.tv_storage_usage) TextView tv_storage;
    @BindView(R.id.tv_time) TextView tv_time;
    @BindView(R.id.tv_battery_usage) TextView tv_battery;
    @BindView(R.id.btn_launch) View btn_launch;
    @BindView(R.id.btn_uninstall) View btn_uninstall;
    @BindView(R.id.iv_icon) ImageView iv_icon;
    @BindView(R.id.progressBar) View progressBar;

    SharedPreferences prefs;

    /**
     * Taken from the intent extras and used by every click handler, by onResume and by
     * LoadSizeTask.
     */
    private String packageName;
    /**
     * Starts as this app's own name and is replaced by the game's label once PackageManager finds
     * the package.
     */
    private String appName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        ButterKnife.bind(this);

        GameTunerLog.debug(TAG, "onCreate()");

        prefs = getSharedPreferences("SP_FILE", MODE_PRIVATE);
        long availableFeatureFlag = prefs.getLong("sp_key_available_feature_flag", -1L);
        long enabledFeatureFlag = prefs.getLong("sp_key_server_allowed_feature_flag", -1L);
        // Both reads default to -1, which has all bits set, so a missing key does not clear bits;
        // for example 0b0110 & 0b0011 gives 0b0010.
        availableFeatureFlag &= enabledFeatureFlag;

        Bundle extras = getIntent().getExtras();
        appName = getString(R.string.app_name);
        if ( extras != null ) {
            if ( extras.containsKey("PACKAGE_NAME")) {
                packageName = extras.getString("PACKAGE_NAME");
            }
            // This key is read after "PACKAGE_NAME", so if both are present it wins; open() uses
            // this key.
            if ( extras.containsKey("KEY_package_name") ) {
                packageName = extras.getString("KEY_package_name");
            }
        }

        // get app label
        PackageManager pm = getPackageManager();
        // If the package is missing, finish() only schedules the close, and the rest of onCreate
        // still runs with the default appName.
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            appName = pm.getApplicationLabel(info).toString();
            // This must run after ButterKnife.bind because it changes btn_uninstall.
            applyUninstallState(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            GameTunerLog.error(TAG, "Package ["+packageName+"] not found.");
            finish();
        }

        GameTunerLog.debug(TAG,"pkgName: "+packageName);
        GameTunerLog.debug(TAG,"appName: "+appName);

        // app icon
        Drawable icon = loadIcon(packageName);
        // loadIcon returns null when the package is missing, which leaves the layout's default
        // image in place.
        if ( icon != null ) {
            iv_icon.setImageDrawable(icon);
        }

        tv_title.setText(appName);

        // The report and the analytics event are both sent before the game is started.
        btn_launch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<>();
                params.put("packageName", packageName);
                params.put("name", appName);
                AppListManager.sendReport("GTGL", params);

                Bundle bundle = new Bundle();
                bundle.putString("item_id", packageName);
                bundle.putString("item_name", appName);
                logEvent("GameStats_LaunchGame", bundle);

                GssUtil.launchApp(GameStatsActivity.this, packageName);
            }
        });

        btn_uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DELETE with a package: URI asks the system to confirm the uninstall, and
                // EXTRA_RETURN_RESULT makes it send back the result code read in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + packageName));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

                Bundle bundle = new Bundle();
                bundle.putString("item_id", packageName);
                bundle.putString("item_name", appName);
                logEvent("GameStats_UninstallGame", bundle);

                startActivityForResult(intent, REQUEST_CODE_UNINSTALL_CONFIRMATION);
            }
        });
        // Looks up the same id that the binding already assigned before the loading animation is
        // started on it.
        progressBar = findViewById(R.id.progressBar);
        GssUtil.showLoadingAnimation(this, progressBar);
    }

    private void applyUninstallState(ApplicationInfo info) {
        // Apps flagged FLAG_SYSTEM cannot be uninstalled here, so the button is disabled and
        // dimmed to one third opacity.
        boolean uninstallable = (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        if (uninstallable) {
            btn_uninstall.setEnabled(true);
            btn_uninstall.setAlpha(1.0f);
        }
        else {
            btn_uninstall.setEnabled(false);
            btn_uninstall.setAlpha(0.33f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameTunerLog.debug(TAG, "onActivityResult()");

        switch (requestCode) {
            case REQUEST_CODE_UNINSTALL_CONFIRMATION: {
                // Only acceptance closes the screen; after a cancel or a failure the screen stays
                // open and the result is only logged.
                if (resultCode == Activity.RESULT_OK) {
                    // user accepted the uninstall.
                    GameTunerLog.debug("TAG", "onActivityResult: user accepted the uninstall");

                    // waits three seconds, then closes this screen
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void s) {
                            super.onPostExecute(s);
                            Activity activity = GameStatsActivity.this;
                            // Skips finish() if the activity is already closing or was destroyed
                            // during the wait.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                activity.finish();
                            } else {
                                GameTunerLog.debug(TAG, "onResume.onPostExecute(): getActivity() == null");
                            }
                        }
                    };
                    progressBar.setVisibility(View.VISIBLE);
                    task.execute();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // user canceled the uninstall.
                    GameTunerLog.debug("TAG", "onActivityResult: user canceled the uninstall");
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    // failed to uninstall.
                    GameTunerLog.debug("TAG", "onActivityResult: failed to uninstall");
                }
                break;
            }
        }
    }

    /**
     * Looks the package up again; an OutOfMemoryError while decoding the icon falls back to a
     * placeholder, and a missing package is logged and yields null.
     */
    private Drawable loadIcon(String pkgName) {
        Drawable appIcon = null;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            try {
                appIcon = info.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                appIcon = getDrawable(R.drawable.v3_non_loading);
            }
        } catch (PackageManager.NameNotFoundException e) {
            GameTunerLog.error(TAG, "getIcon(): " + e.toString() + ", pkgName[" + pkgName + "]");
        }
        return appIcon;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs after onCreate, so appName already holds the resolved label here.
        setToolbarTitle(appName);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        // The Up button behaves like Back, which ends in the finish() override and its slide-out
        // animation.
        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean hasUsageStatsAccess() {
        // From API 26 (O) only an app-op mode of MODE_ALLOWED counts as access; below that the
        // check is skipped and access is assumed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameTunerLog.debug(TAG, "onResume()");

        // Rechecked on every resume, so returning from the usage-access settings updates the
        // storage display.
        boolean hasUsageStatsPermission = hasUsageStatsAccess();
        if ( !hasUsageStatsPermission ) {
            showUsageStatsPopup();
        }

        AppListManager mm = AppListManager.getInstance(this);
        // Nothing is filled in until the game service is bound. If it has no data for this package,
        // the screen closes.
        if (mm.isGameServiceBound()) {
            PkgData pkg = mm.getPkgData(this, packageName);
            // A bound service with no data for this package closes the screen.
            if ( pkg == null ) {
                finish();
            } else {
                // Without usage-stats access the size is not queried, and storage shows as
                // unknown.
                if ( !hasUsageStatsPermission ) {
                    tv_storage.setText(R.string.mode_unknown);
                } else {
                    new LoadSizeTask(packageName, tv_storage).execute();
                }
                long duration = pkg.getPlayTime_total();
                // Play time is in milliseconds and both parts truncate; 5,430,000 ms gives 5430 s,
                // so hour is 1 and minute is (5430 % 3600) / 60 = 30, shown as "1h:30m".
                long hour = duration / 1000 / 3600;
                long minute = duration / 1000 % 3600 / 60;
                int percent = pkg.getBattery_consumed();
                // "%%" prints a literal percent sign, so 12 becomes "12 %", and Locale.ENGLISH
                // keeps the digits ASCII.
                tv_battery.setText(String.format(Locale.ENGLISH, "%d %%", percent));
                tv_time.setText(String.format(Locale.ENGLISH, "%dh:%02dm", hour, minute));
                tv_battery.setText(String.format(Locale.ENGLISH, "%d %%", percent));
            }

        }
    }

    /**
     * Being static, the task holds only the TextView and not the activity, and it drops that
     * reference after showing the size.
     */
    static class LoadSizeTask extends AsyncTask<Object, Void, Long> {

        String packageName;
        TextView sizeView;

        LoadSizeTask(String packageName, TextView textView) {
            this.packageName = packageName;
            this.sizeView = textView;
        }

        @Override
        protected Long doInBackground(Object[] objects) {
            return loadSize(objects);
        }

        @Override
        protected void onPostExecute(Long size) {
            showSize(size);
        }

        protected Long loadSize(Object...objects) {
            // Returns -1 when there is no view, and showSize renders any negative size as unknown.
            return this.sizeView != null ? Util.getPackageStorageSize(this.sizeView.getContext(), this.packageName) : -1l;
        }

        protected void showSize(Long size) {
            super.onPostExecute(size);
            if (this.sizeView != null) {
                if ( size < 0) {
                    this.sizeView.setText(R.string.mode_unknown);
                } else {
                    // Formatter picks the unit from the byte count, for example about 2.5 MB for
                    // 2,500,000 bytes.
                    this.sizeView.setText(Formatter.formatFileSize(this.sizeView.getContext(), size));
                }
            }
            // Clearing the view makes the task single-use; a later showSize changes nothing.
            this.sizeView = null;
        }
    };

    YesNoDialogFragment usageStatsPopup;

    /**
     * Confirm opens the usage-access settings, while discard and cancel only log, leaving the
     * prompt to reappear on the next onResume.
     */
    YesNoDialogFragment.ConfirmListener permissionListener = new YesNoDialogFragment.ConfirmListener() {
        @Override
        public void onConfirm() {
            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_CODE_USAGE_STATS);
        }

        @Override
        public void onDiscard() {
            GameTunerLog.error(TAG, "USAGE_STATS_PERMISSION not present and ignored");
        }

        @Override
        public void onCancel() {
            GameTunerLog.error(TAG, "USAGE_STATS_PERMISSION not present and cancelled");
        }
    };

    private void showUsageStatsPopup() {
        FragmentManager fm = getFragmentManager();
        // The tag lookup stops a second dialog from stacking when onResume runs again while one is
        // still attached.
        Fragment usageStatsPopup = fm.findFragmentByTag("tag_usage_stats_permission_popup");
        if ( usageStatsPopup == null ) {
            this.usageStatsPopup = YesNoDialogFragment.newInstance(YesNoDialogFragment.DialogType.YESNO, R.string.msg_request_usage_stats_permission_settings, R.string.action_ok, R.string.action_discard_changes);
            this.usageStatsPopup.setCallback(permissionListener);
            this.usageStatsPopup.show(fm,"tag_usage_stats_permission_popup");
        }
    }

    @Override
    public void finish() {
        GameTunerLog.debug(TAG, "finish()");
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Starts the screen for pkgName under the "KEY_package_name" extra with a slide-in-from-right
     * animation.
     */
    public static void open(Activity activity, String pkgName) {
        Intent intent = new Intent(activity, GameStatsActivity.class);
        intent.putExtra("KEY_package_name", pkgName);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
