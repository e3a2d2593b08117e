/*
 * Edits the tuning settings of one game: its resolution, frame rate and optional brightness. The
 * package and title come from the intent extras, and the settings are read from and written to
 * AppListManager. onResume loads the stored values when the game service is bound and nothing is
 * pending. It maps them to seek bar positions and attaches the change listeners only afterwards.
 * Every later control change updates a field, sets isDirty and refreshes the labels and menu.
 * Leaving by back or launch with pending changes asks through a YesNo dialog if the game is
 * running, otherwise it saves at once. The open dialog is tracked in showingDialog and re-shown
 * after the activity is recreated.
 */
package com.samsung.android.gametuner.thin.activity;

import android.support.v7.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.YesNoDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SetOneAppActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener {

    private final String LOG_TAG = "GSS SetOneAppActivity";
    /**
     * Set from the PACKAGE_NAME extra in onResume. The click handlers created in onCreate read it
     * later, so it is null until the first onResume.
     */
    private String pkgName;
    /**
     * Loaded only while the game service is bound; otherwise it keeps its default 0.0f, so every
     * version check below fails and the ratio path is used. At 1.1 and above the resolution is one
     * of four modes; below that it is a percentage picked from dssList.
     */
    private float API_VERSION;
    /**
     * When false, saveValues stores -1 as the brightness. On loading, any negative stored
     * brightness turns it off.
     */
    private boolean isBrightnessOn;
    private CheckBox cb_brightness;
    private SeekBar sb_res;
    private SeekBar sb_fps;
    private SeekBar sb_brightness;
    private View layout_brightness;

    /**
     * The per-game default ratio from AppListManager. onPrepareOptionsMenu compares against it,
     * and makeDefault resets to it, only on the pre-1.1 path.
     */
    private static int resDef;
    private static final int resModeDef = 1; // default resolution mode
    /**
     * Set to 60 in onCreate, which is seek bar position (60 - 15) / 5 = 9.
     */
    private static int fpsDef;
    /**
     * Working values shown by the controls: resRatio is a percentage, fps is 15 + 5 * progress,
     * and brightness is 0-255 taken directly from its seek bar.
     */
    private int resRatio = 100;
    private int fps = 60;
    private int brightness = 255;
    private int resMode = 1;
    /**
     * Set by every control listener and cleared by saveValues and by a discard choice. While it is
     * true, onResume keeps the in-memory values instead of reloading the stored ones.
     */
    private boolean isDirty = false;
    /**
     * Resolution ratio steps selectable with the resolution seek bar.
     */
    private int[] dssList = {30, 40, 50, 60, 70, 75, 80, 90, 100};




    /**
     * Bundle keys for the editing state; CUR_DIALOG carries showingDialog across recreation.
     */
    private static final String CUR_ISDIRTY = "CUR_ISDIRTY";
    private static final String CUR_RESOLUTION = "CUR_RESOLUTION";
    private static final String CUR_RESOLUTION_MODE = "CUR_RESOLUTION_MODE";
    private static final String CUR_FPS = "CUR_FPS";
    private static final String CUR_BRIGHTNESS = "CUR_BRIGHTNESS";
    private static final String CUR_IS_BRIGHTNESS_ON = "CUR_IS_BRIGHTNESS_ON";
    private static final String CUR_DIALOG = "CUR_DIALOG";
    /**
     * Values of showingDialog, where 0 means no dialog is open.
     */
    static final int DIALOG_LAUNCH = 1;
    static final int DIALOG_BACK = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // After recreation, any YesNo fragment that came back with the fragment manager is
        // dismissed. A fresh dialog is then shown with this instance's callback, chosen by the
        // saved showingDialog value.
        if(savedInstanceState != null) {
            int curDialog = savedInstanceState.getInt(CUR_DIALOG);
            DialogFragment preDialog = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("YesNoDialogFragment");
            if(preDialog != null) {
                preDialog.dismiss();
            }
            if(curDialog == DIALOG_LAUNCH) {
                YesNoDialogFragment dialog =
                        YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO,
                                R.string.msg_set_launch, R.string.action_ok,
                                R.string.action_discard_changes);
                dialog.setCallback(launch_cb);
                dialog.show(getFragmentManager(), "YesNoDialogFragment");
                showingDialog = DIALOG_LAUNCH;
            } else if(curDialog == DIALOG_BACK) {
                YesNoDialogFragment dialog =
                        YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO,
                                R.string.msg_set_terminate, R.string.action_apply,
                                R.string.action_discard_changes);
                dialog.setCallback(back_cb);
                dialog.show(getFragmentManager(), "YesNoDialogFragment");
                showingDialog = DIALOG_BACK;
            }
        }

        setContentView(R.layout.activity_set_oneapp);

        getDefaultBrightnessValue();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.action_navigate_up);
        }

        // Reassigned on every create because the field is static.
        fpsDef = 60;        // 60 frames/sec

        sb_res = (SeekBar)findViewById(R.id.seekBar_dss);
        sb_fps = (SeekBar)findViewById(R.id.seekBar_dfs);
        sb_brightness = (SeekBar)findViewById(R.id.seekBar_brightness);
        // One touch listener serves all three bars and only swaps the thumb drawable.
        sb_res.setOnTouchListener(seekbar_onTouch);
        sb_fps.setOnTouchListener(seekbar_onTouch);
        sb_brightness.setOnTouchListener(seekbar_onTouch);

        cb_brightness = (CheckBox)findViewById(R.id.checkBox_brightness);
        layout_brightness = findViewById(R.id.layout_brightness);

        View rl_launch = findViewById(R.id.rl_bottom_bar);
        // With no pending changes the game launches straight away. With pending changes and no
        // open dialog, a running game gets a confirm dialog; a game that is not running gets its
        // values saved before launch. With pending changes and a dialog already open, the click
        // does nothing.
        rl_launch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameTunerLog.debug(LOG_TAG, "Launch button clicked.");
                if(isDirty == true) {
                    if(showingDialog == 0) {
                        List<String> list = new ArrayList<>();
                        list.add(pkgName);

                        if(Util.isRunningTheseApps(SetOneAppActivity.this, list)) {
                            YesNoDialogFragment dialog =
                                    YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO,
                                            R.string.msg_set_launch, R.string.action_ok,
                                            R.string.action_discard_changes);
                            dialog.setCallback(launch_cb);
                            dialog.show(getFragmentManager(), "YesNoDialogFragment");
                            showingDialog = DIALOG_LAUNCH;
                        } else {
                            saveValues();
                            launchGame();
                        }
                    }
                } else {
                    launchGame();
                }
            }
        });

        TextView tv_report = (TextView)findViewById(R.id.tv_report);
        tv_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reporting screen for the same package, using the forward slide
                // transition.
                Intent intent = new Intent(SetOneAppActivity.this, ReportingActivity.class);
                intent.putExtra("PACKAGE_NAME", pkgName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * In-place ascending bubble sort. After pass i the i largest values sit at the end, so the
     * inner loop stops i places earlier each pass. Ascending order lets seek bar progress index
     * dssList directly.
     */
    private void sortDssListAscend() {
        // simple bubble sort
        if(dssList.length >= 2) {
            for(int i = 1; i < dssList.length; i++) {
                for(int j = 0; j < dssList.length - i; j++) {
                    if(dssList[j] > dssList[j+1]) {
                        int temp = dssList[j];
                        dssList[j] = dssList[j+1];
                        dssList[j+1] = temp;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Title and logo are refreshed from the extras on every resume. The logo is the icon
            // of the first installed package whose name matches, ignoring case.
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                pkgName = extras.getString("PACKAGE_NAME");
                String appName = extras.getString("APP_NAME");
                actionBar.setTitle(appName);

                PackageManager pm = getPackageManager();
                if(pm != null) {
                    List<PackageInfo> packages = pm.getInstalledPackages(0);
                    for(PackageInfo pInfo : packages) {
                        if(pkgName.equalsIgnoreCase(pInfo.packageName)) {
                            Drawable icon = pInfo.applicationInfo.loadIcon(pm);
                            actionBar.setLogo(icon);
                            break;
                        }
                    }
                }
            }
        }

        // to prevent firing listener before real listener is attached.
        sb_res.setOnSeekBarChangeListener(null);
        sb_fps.setOnSeekBarChangeListener(null);
        sb_brightness.setOnSeekBarChangeListener(null);
        cb_brightness.setOnCheckedChangeListener(null);

        // Stored values are read only while the game service is bound. If it is not bound, the
        // controls show whatever the fields already hold.
        boolean isServiceReady = AppListManager.getInstance(getApplicationContext())
                .isGameServiceBound();
        if(isServiceReady) {
            API_VERSION = AppListManager.getInstance(getApplicationContext()).loadGameServiceVersion();

            // The screen closes if AppListManager does not know this package.
            if(!AppListManager.getInstance(getApplicationContext()).hasGame(pkgName)) {
                finish();
                return;
            }

            // This is an exact float comparison, so it matches only when loadGameServiceVersion returns
            // exactly 1.0f. The replacement list is sorted so that seek bar progress rises with
            // the ratio.
            if(API_VERSION == 1.0f && pkgName.contains("com.sundaytoz.mobile.anipang2")) {
                // only when APIv1.0 , for Anipang2
                GameTunerLog.debug(LOG_TAG, "for Anipang2");
                dssList = new int[]{40, 50, 75, 80, 100};
                sortDssListAscend();
            }
            // The maximum is length - 1, so positions map one to one onto dssList: 0..8 for the
            // nine default steps, and 0..4 for the five-step list.
            sb_res.setMax(dssList.length - 1);

            resDef = AppListManager.getInstance(getApplicationContext())
                    .getDefaultResolutionRatio(pkgName);
            // At 1.1 and above the same bar holds positions 0..3 for the four modes, replacing the
            // dssList range.
            if(API_VERSION >= 1.1f) {
                sb_res.setMax(3); // four resolution modes
            }
            // Values restored by onRestoreInstanceState, which runs before onResume, or left over
            // from an edit survive because isDirty is true.
            if(!isDirty) {
                resRatio = AppListManager.getInstance(getApplicationContext())
                        .getResolutionRatio(pkgName);
                if(API_VERSION >= 1.1f) {
                    // At 1.1 and above, the value read through getResolutionRatio is used as the
                    // mode.
                    resMode = resRatio;
                }
                fps = AppListManager.getInstance(getApplicationContext()).getFps(pkgName);
                brightness = AppListManager.getInstance(getApplicationContext())
                        .getBrightness(pkgName);
                if(brightness < 0) {
                    isBrightnessOn = false;
                } else {
                    isBrightnessOn = true;
                }
            }
            if(API_VERSION >= 2.0f) {
                findViewById(R.id.ll_brightness_area).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_report_area).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_brightness_area).setVisibility(View.GONE);
                findViewById(R.id.ll_report_area).setVisibility(View.GONE);
            }
        }
        // This runs whether or not the service is bound, so positions always match the current
        // fields.
        if(API_VERSION >= 1.1f) {
            sb_res.setProgress(modeToProgress(resMode));
        } else {
            sb_res.setProgress(getResRatioIndex(resRatio));
        }
        // Inverse of the fps listener: 60 fps gives (60 - 15) / 5 = 9. A value off the 5-step grid
        // truncates, for example 32 gives position 3, which reads back as 30.
        sb_fps.setProgress((fps - 15)/5);
        cb_brightness.setChecked(isBrightnessOn);
        sb_brightness.setProgress(brightness);

        // Attached only after all positions are set, so the loading above never marks the page
        // dirty. That is also why updateGUI is called explicitly next.
        sb_res.setOnSeekBarChangeListener(listener_sb_res);
        sb_fps.setOnSeekBarChangeListener(listener_sb_fps);
        sb_brightness.setOnSeekBarChangeListener(listener_sb_brightness);
        cb_brightness.setOnCheckedChangeListener(this);

        updateGUI();
    }

    /**
     * The mapping between mode and bar position is left to Features; the resolution listener
     * derives the mode as 3 - progress.
     */
    private int modeToProgress(int resMode) {
        return Features.shiftResolutionModeAndProgress(resMode);
    }

    /**
     * Picks the mode's label string resource by its bar position.
     */
    private int stringIdOfModeName(int resMode) {
        return Features.RESOLUTION_MODE_NAMES_FOR_PROGRESS[Features.shiftResolutionModeAndProgress(resMode)];
    }

    /**
     * Stores the pending edits and the open dialog. onRestoreInstanceState reads back everything
     * except CUR_DIALOG, which onCreate consumes.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");

        outState.putBoolean(CUR_ISDIRTY, isDirty);
        outState.putInt(CUR_RESOLUTION, resRatio);
        outState.putInt(CUR_RESOLUTION_MODE, resMode);
        outState.putInt(CUR_FPS, fps);
        outState.putInt(CUR_BRIGHTNESS, brightness);
        outState.putBoolean(CUR_IS_BRIGHTNESS_ON, isBrightnessOn);
        outState.putInt(CUR_DIALOG, showingDialog);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onRestoreInstanceState()");

        isDirty = savedInstanceState.getBoolean(CUR_ISDIRTY);
        resRatio = savedInstanceState.getInt(CUR_RESOLUTION);
        resMode = savedInstanceState.getInt(CUR_RESOLUTION_MODE);
        fps = savedInstanceState.getInt(CUR_FPS);
        brightness = savedInstanceState.getInt(CUR_BRIGHTNESS);
        isBrightnessOn = savedInstanceState.getBoolean(CUR_IS_BRIGHTNESS_ON);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns the position of 'resRatio' from "dssList"
     * by finding the nearest value.
     *
     * @param resRatio
     * @return position
     */
    private int getResRatioIndex(int resRatio) {
        // Only a step closer than 100 can win, and a strictly smaller difference is required, so
        // ties go to the lower index. Example: 65 against the default list gives 5 for both 60 and
        // 70, so index 3 (60) is returned. With no step within 99, 0 is returned.
        int minDif = 100; // initial difference value
        int minI = 0;

        for (int i = 0; i < dssList.length; i++) {
            int difference = resRatio >= dssList[i] ?
                    (resRatio - dssList[i]) : (dssList[i] - resRatio);
            if (difference < minDif) {
                minDif = difference;
                minI = i;
            }
        }

        return minI;
    }


    /**
     * Update all strings to the current configuration values.
     */
    private void updateGUI() {
        TextView tv_res = (TextView)findViewById(R.id.textView_res_value);
        TextView tv_fps = (TextView)findViewById(R.id.textView_fps_value);
        TextView tv_brightness = (TextView)findViewById(R.id.textView_brightness_value);

        if(API_VERSION >= 1.1f) {
            // At 1.1 and above the label shows the mode name; below that it shows the percentage.
            tv_res.setText(stringIdOfModeName(resMode));
        } else {
            tv_res.setText(Integer.toString(resRatio) + " %");
        }
        tv_fps.setText(Integer.toString(fps) + " fps");
        // Converts 0-255 to a percentage, multiplying before dividing so integer division keeps
        // precision: 200 gives 20000 / 255 = 78 %.
        tv_brightness.setText(Integer.toString(brightness * 100 / 255) + " %");
        // INVISIBLE, not GONE, so the brightness row keeps its space when hidden.
        if(isBrightnessOn) {
            layout_brightness.setVisibility(View.VISIBLE);
        } else {
            layout_brightness.setVisibility(View.INVISIBLE);
        }

        // Makes onPrepareOptionsMenu run again, so the default item's visibility follows every
        // change.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        GameTunerLog.info(LOG_TAG, "onPause()");
        super.onPause();
    }

    private final SeekBar.OnSeekBarChangeListener listener_sb_res = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(API_VERSION >= 1.1f) {
                // Positions 0..3 become modes 3..0.
                resMode = 3 - progress; // seek bar runs opposite to the mode numbering
            } else {
                // Valid because the bar maximum is dssList.length - 1.
                resRatio = dssList[progress];
            }
            updateGUI();
            isDirty = true;
        }
    };

    private final SeekBar.OnSeekBarChangeListener listener_sb_fps = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Position 0 is 15 fps and position 9 is 60 fps.
            fps = 15 + 5*progress;
            updateGUI();
            isDirty = true;
        }
    };

    private final SeekBar.OnSeekBarChangeListener listener_sb_brightness = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is stored directly as the 0-255 brightness.
            brightness = progress;
            updateGUI();
            isDirty = true;
        }
    };

    /**
     * Launch confirmation. Yes saves and launches. No drops the edits and calls onResume, which
     * reloads the stored values because isDirty is now false. Cancel only clears the open-dialog
     * marker.
     */
    YesNoDialogFragment.YesNoCallback launch_cb = new YesNoDialogFragment.YesNoCallback() {
        @Override
        public void onYes() {
            saveValues();
            launchGame();
            showingDialog = 0;
        }

        @Override
        public void onNo() {
            isDirty = false;
            GameTunerLog.debug(LOG_TAG, "launch-discard isDirty: " + isDirty);
            onResume(); // redraw

            showingDialog = 0;
        }

        @Override
        public void onCancel() {
            showingDialog = 0;
        }
    };

    /**
     * Back confirmation. Yes saves and then redraws through onResume. No discards the edits and
     * redraws the stored values. Every branch resets showingDialog so later clicks can open a
     * dialog again.
     */
    YesNoDialogFragment.YesNoCallback back_cb = new YesNoDialogFragment.YesNoCallback() {
        @Override
        public void onYes() {
            saveValues();
            onResume(); // redraw

            showingDialog = 0;
        }

        @Override
        public void onNo() {
            isDirty = false;
            GameTunerLog.debug(LOG_TAG, "back-discard isDirty: " + isDirty);
            onResume(); // redraw

            showingDialog = 0;
        }

        @Override
        public void onCancel() {
            showingDialog = 0;
        }
    };

    /**
     * Non-zero while a confirm dialog is open, which keeps the launch and back paths from stacking
     * a second dialog.
     */
    int showingDialog = 0;

    @Override
    public void onBackPressed() {
        GameTunerLog.info(LOG_TAG, "onBackPressed()");
        // Without pending changes the screen closes normally. With pending changes, a running game
        // gets the apply-or-discard dialog unless one is already open; a game that is not running
        // gets its values saved before closing.
        if(isDirty == true) {
            List<String> list = new ArrayList<>();
            list.add(pkgName);

            if (Util.isRunningTheseApps(SetOneAppActivity.this, list)) {
                if(showingDialog == 0) {
                    YesNoDialogFragment dialog =
                            YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO,
                                    R.string.msg_set_terminate, R.string.action_apply,
                                    R.string.action_discard_changes);
                    dialog.setCallback(back_cb);
                    dialog.show(getFragmentManager(), "YesNoDialogFragment");
                    showingDialog = DIALOG_BACK;
                }
            } else {
                saveValues();
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the forward slide transition used when opening the report screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game_page, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 is hidden when the values equal the defaults and brightness is off. Mode is
        // compared at 1.1 and above, the ratio below that, and fps in both cases.
        if(API_VERSION >= 1.1f) {
            if (resMode == resModeDef && fps == fpsDef && isBrightnessOn == false) {
                menu.getItem(0).setVisible(false);
            } else {
                menu.getItem(0).setVisible(true);
            }
        } else {
            if (resRatio == resDef && fps == fpsDef && isBrightnessOn == false) {
                menu.getItem(0).setVisible(false);
            } else {
                menu.getItem(0).setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        // The default item resets the controls, and the up arrow behaves exactly like back,
        // including its confirmation.
        if(item.getItemId() == R.id.action_default) {
            GameTunerLog.debug(LOG_TAG, "Default button clicked.");
            makeDefault();
        } else if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /**
     * Resets the controls rather than the fields. The attached listeners then update the fields
     * and set isDirty, and nothing is stored until a save. A control already at the target
     * position raises no callback, so its field stays as it was.
     */
    private void makeDefault() {
        GameTunerLog.debug(LOG_TAG, "makeDefault()");

        if(API_VERSION >= 1.1f) {
            // Before 1.1 the default ratio is snapped to its nearest dssList step.
            sb_res.setProgress(modeToProgress(resModeDef));
        } else {
            sb_res.setProgress(getResRatioIndex(resDef));
        }
        sb_fps.setProgress((fpsDef - 15)/5);
        cb_brightness.setChecked(false);

        updateGUI();
    }

    private void saveValues() {
        // A local copy, so the shown brightness field is untouched while -1 is stored for off.
        int brightness = this.brightness;
        if(isBrightnessOn == false) {
            brightness = -1;
        }

        GameTunerLog.debug(LOG_TAG, "saveValues() for " + pkgName + " to (" +
                resRatio + "(" + resMode +"), " + fps + ", " + brightness + ")");

        // At 1.1 and above the mode, fps and brightness are written by separate calls; below that
        // the ratio, fps and brightness go in one call.
        if(API_VERSION >= 1.1f) {
            AppListManager alm = AppListManager.getInstance(getApplication().getApplicationContext());
            alm.setResolutionMode(pkgName, resMode);
            alm.setFps(pkgName, fps);
            alm.setBrightness(pkgName, brightness);
        } else {
            AppListManager.getInstance(getApplication().getApplicationContext())
                    .setGameValues(pkgName, resRatio, fps, brightness);
        }

        isDirty = false;
    }

    private void launchGame() {
        PackageManager pm = getPackageManager();

        if(pm != null) {
            // The launch intent is null when the package has no launchable entry, and then nothing
            // starts.
            Intent appIntent = pm.getLaunchIntentForPackage(pkgName);
            if (appIntent != null) {
                // NEW_TASK starts the game in its own task rather than on top of this screen.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Any failure to start the game is only printed, and the user stays on this
                    // screen.
                    startActivity(appIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get current system's brightness value.
     * @return current system's brightness value 0-255
     */
    private int getDefaultBrightnessValue() {
        int brightness_system; // 0-255

        // Reads the system brightness, 0-255. If the setting is missing, 200 is used instead.
        try {
            brightness_system = Settings.System.getInt(getContentResolver(),
                    "screen_brightness");
        } catch (Settings.SettingNotFoundException e) {
            GameTunerLog.error(LOG_TAG, "Reading system settings values failed.");
            e.printStackTrace();
            brightness_system = 200;
        }

        return brightness_system;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Turning brightness on seeds it from the current system brightness, and the brightness
        // listener fires on the new position. Turning it off keeps the last value, but saveValues
        // stores -1 in its place.
        isBrightnessOn = isChecked;
        if(isBrightnessOn) {
            brightness = getDefaultBrightnessValue();
            sb_brightness.setProgress(brightness);
        }

        updateGUI();
        isDirty = true;
    }

    /**
     * Shows the checked thumb while a bar is pressed and the normal thumb on release. Returning
     * false lets the seek bar still handle the touch itself.
     */
    View.OnTouchListener seekbar_onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            SeekBar sb = (SeekBar) v;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    sb.setThumb(getResources().getDrawable(R.drawable.radio_checked, null));
                    break;
                case MotionEvent.ACTION_UP:
                    sb.setThumb(getResources().getDrawable(R.drawable.slider_picker, null));
                    break;
                default:
                    break;
            }
            return false;
        }
    };

}
