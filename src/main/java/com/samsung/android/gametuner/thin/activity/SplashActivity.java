/*
 * Plays a muted intro video full screen at launch, then sends the user to the intro screens, the
 * EULA update screen or the main screen. Messages on a main-thread handler drive the flow. A
 * EULA-check message queued in onCreate restarts the pulling service. A wait-interval message,
 * sent when the video completes or at once on a start after recreation, sets a flag and attempts
 * the transition, which is skipped while the activity is stopped. onCreate also checks the
 * manufacturer, saves a snapshot of the configuration with the restart flag cleared, counts
 * launches and starts the availability and update checks. The EULA state used to pick the next
 * screen is kept in the "SP_FILE" preferences.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.gametuner.thin.GameServiceConfig;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.MutedVideoView;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.network.GameTunerPullingService;
import com.samsung.android.gametuner.thin.network.GosAvailabilityChecker;
import com.samsung.android.gametuner.thin.network.GosUpdateChecker;
import com.samsung.android.gametuner.thin.network.PullingServiceLauncher;

import java.util.Date;
import java.util.Locale;

public class SplashActivity extends Activity {
    public static final String TAG = "GSS " + SplashActivity.class.getSimpleName();

    /*
     * constant
     */
    private final static int MSG_WHAT_WAIT_INTERVAL = 0;
    /**
     * Message codes handled by the handler below; onStop removes both of them.
     */
    private final static int MSG_WHAT_CHECK_EULA = 1;

    /*
     * views
     */
    View coverView = null;
    MutedVideoView videoView;

    /*
     * internal
     */
    private SharedPreferences prefs = null;
    /**
     * Set in onStop and cleared in onStart and onCreate, so tryTransition never leaves this screen
     * while it is not visible.
     */
    private boolean isStopped = false;

    /**
     * Read once in onCreate from "SP_KEY_IS_EULA_AGREED"; doTransition uses this cached value.
     */
    boolean eulaAgreed = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, so these messages run on the main thread after the current callback returns.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_WHAT_WAIT_INTERVAL:
                    GameTunerLog.debug(TAG, "SplashActivity.mHandler: MSG_WHAT_WAIT_INTERVAL");
                    waitIntervalElapsed = true;
                    tryTransition();
                    break;
                case MSG_WHAT_CHECK_EULA:
                    GameTunerLog.debug(TAG, "SplashActivity.mHandler: MSG_WHAT_CHECK_EULA");
                    eulaChecked = true;

                    // restart the pulling service if it is already running
                    if (GameTunerPullingService.isPullingServiceOn()) {
                        // Stops the service first when it reports it is already running, so the
                        // start call below launches a fresh run.
                        PullingServiceLauncher.stop(getApplicationContext(), 4096);
                    }
                    PullingServiceLauncher.start(getApplicationContext(), 4096);
                    GameTunerLog.debug(TAG, "start GameTunerPullingService");
                    break;
            }
        }
    };

    boolean waitIntervalElapsed = false;
    boolean eulaChecked = false;

    /**
     * These ids are static, so they are shared by every instance; doTransition reloads the latest
     * id before comparing them.
     */
    static long lastAgreedEulaId = 0L;
    static long latestEulaId = 0L;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(TAG, "onSaveInstanceState()");

        // Saves the playback position, so a recreated activity can tell that the video was already
        // playing.
        outState.putInt("Video_Position", videoView.getCurrentPosition());

        super.onSaveInstanceState(outState);
    }

    /**
     * A value of 0 makes onStart play the video from the beginning; any other value makes it skip
     * straight to the transition.
     */
    int savedVideoPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 and 0 turns off the enter and exit animations, so the splash appears without a
        // transition.
        overridePendingTransition(0, 0);

        AnalyticsLogger.initAnalytics(this);

        // The window feature has to be requested before setContentView, which is why this line
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // check Samsung device or not. Non-samsung device cannot run this app.
        checkSamsungDevice();
        // Calling finish from checkSamsungDevice does not return early, so the rest of onCreate
        // still runs on a non-Samsung device.
        isStopped = false;

        prefs = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // Clears the restart flag that BaseActivity checks, and stores the current density, font
        // scale and locale.
        saveConfigurationState(prefs);
        eulaAgreed = prefs.getBoolean("SP_KEY_IS_EULA_AGREED", false);
        lastAgreedEulaId = prefs.getLong("SP_KEY_LAST_AGREED_EULA_ID", 0);
        latestEulaId = prefs.getLong("SP_KEY_LATEST_EULA_ID", 0);
        GameTunerLog.debug(TAG, "onCreate(): lastAgreedEulaId(" + lastAgreedEulaId
                + "), latestEulaId(" + latestEulaId + ")");

        // Queued rather than handled directly, so the pulling-service restart runs after onCreate
        // returns.
        handler.sendEmptyMessage(MSG_WHAT_CHECK_EULA);

        coverView = findViewById(R.id.fl_cover);
        videoView = (MutedVideoView) findViewById(R.id.videoView);
        Uri uri = Uri.parse("android.resource://com.samsung.android.gametuner.thin/2131099648");

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                GameTunerLog.debug(TAG, "vv onCompletion()");
                // Reaching the end of the video is what normally allows the transition to happen.
                handler.sendEmptyMessage(MSG_WHAT_WAIT_INTERVAL);
            }
        });

        // A missing bundle means this is a fresh launch, so the position is 0 and the video plays.
        savedVideoPosition = null == savedInstanceState ? 0 : savedInstanceState.getInt("Video_Position");
        GameTunerLog.debug(TAG, "saved video position: " + savedVideoPosition);

        videoView.setVideoURI(uri);
        GameTunerLog.debug(TAG, "vv.setVideoURI(uri);");
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                GameTunerLog.debug(TAG, "onPrepared()");
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        GameTunerLog.debug(TAG, "onInfo()");

                        // When the first video frame renders, the cover is hidden 200 ms later;
                        // returning true marks that event as handled, and every other event
                        // returns false.
                        if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                            coverView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    coverView.setVisibility(View.GONE);
                                }
                            }, 200);
                            return true;
                        }

                        return false;
                    }
                });
            }
        });

        // Counts every onCreate, including those caused by recreating the activity.
        recordLaunch();
        // The first checks GameService availability, the second checks for GameService updates,
        // and the third checks the availability of the gamebox package; each is passed null and
        // given this activity to run with.
        new GosAvailabilityChecker(null, GameServiceConfig.GAME_SERVICE_PACKAGE).execute(this);
        new GosUpdateChecker(null).execute(this);
        new GosAvailabilityChecker(null, "com.samsung.android.game.gamebox").execute(this);
    }

    // save configuration to preference
    private void saveConfigurationState(SharedPreferences prefs) {
        // The values saved here are the density, font scale and locale of the configuration that
        // is current at launch.
        Configuration configuration = getResources().getConfiguration();
        Locale locale;
        // From API 24 onward the configuration holds a list of locales and the first one is used;
        // older releases use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }

        prefs.edit()
            .putBoolean("sp_key_configuration_changed_need_to_restart", false)
            .putInt("sp_key_saved_densitydpi", configuration.densityDpi)
            .putFloat("sp_key_saved_fontscale", configuration.fontScale)
            .putString("sp_key_saved_locale", locale.toString())
            .apply();
    }

    // record launch
    private void recordLaunch() {
        SharedPreferences shared = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // 1. first launch time
        long firstLaunch = shared.getLong("sp_key_app_first_launch_time", 0);
        // A stored 0 means no launch has been recorded yet, so the current time in milliseconds is
        // written once and kept on later launches.
        if (0 == firstLaunch) {
            shared.edit()
                    .putLong("sp_key_app_first_launch_time", new Date().getTime())
                    .apply();
        }
        // 2. number of launches
        int launchTimes = shared.getInt("sp_key_app_launch_count", 0);
        // The count is read and then written back plus one, so a stored 4 becomes 5.
        shared.edit()
                .putInt("sp_key_app_launch_count", launchTimes + 1)
                .apply();
    }

    @Override
    protected void onPause() {
        GameTunerLog.debug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        GameTunerLog.debug(TAG, "onStop()");
        // The cover is shown again while the activity is stopped, and the onInfo listener removes
        // it after rendering starts.
        coverView.setVisibility(View.VISIBLE);

        isStopped = true;

        if (handler != null) {
            // Dropping pending messages means a completion that arrives while stopped is lost; in
            // that case onStart either plays the video again or posts the wait message itself.
            handler.removeMessages(MSG_WHAT_WAIT_INTERVAL);
            handler.removeMessages(MSG_WHAT_CHECK_EULA);
        }

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameTunerLog.debug(TAG, "onStart()");

        isStopped = false;

        // After a recreation the saved position is nonzero, so the video is not replayed and the
        // transition is attempted at once.
        if (0 == savedVideoPosition) {
            GameTunerLog.debug(TAG, "vv.requestFocus()");
            videoView.start();
            GameTunerLog.debug(TAG, "vv.start()");
        } else {
            handler.sendEmptyMessage(MSG_WHAT_WAIT_INTERVAL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameTunerLog.debug(TAG, "onResume()");

    }

    @Override
    protected void onDestroy() {
        GameTunerLog.debug(TAG, "onDestroy()");

        super.onDestroy();
    }

    private void tryTransition() {
        GameTunerLog.debug(TAG, "tryTransition()");

        // Both conditions must hold: an elapsed wait that arrives while the activity is stopped
        // only sets the flag, and the next wait message tries the transition again.
        if (!isStopped && waitIntervalElapsed) {
            doTransition();
        }
    }

    private void checkSamsungDevice() {
        // The manufacturer name is compared without regard to case, so "Samsung" and "SAMSUNG"
        // both pass.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            GameTunerLog.debug(TAG, "Samsung device");
        } else {
            GameTunerLog.error(TAG, "Not a Samsung device:"
                    + Build.MANUFACTURER + " - " + Build.MODEL);
            Intent intent = new Intent(this, NonSamsungActivity.class);
            // The NonSamsungActivity is opened with CLEAR_TOP, and this splash then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void doTransition() {
        GameTunerLog.debug(TAG, "doTransition()");

        // Reloads the latest EULA id from preferences instead of using the value read in onCreate,
        // so a value stored since then is the one compared.
        latestEulaId = prefs.getLong("SP_KEY_LATEST_EULA_ID", 0);

        Intent nextIntent;
        if (eulaAgreed) {
            // For example, a last agreed id of 3 with a latest id of 5 leads to the EULA update
            // screen, while equal ids lead to the main screen.
            if (lastAgreedEulaId < latestEulaId) {
                GameTunerLog.debug(TAG, "tryTransition(): lastAgreedEulaId(" + lastAgreedEulaId
                        + "), latestEulaId(" + latestEulaId + ")");
                nextIntent = new Intent(SplashActivity.this, EulaUpdateActivity.class);
                AnalyticsLogger.logEvent("Splash_GotoEulaUpdate", null);
            } else {
                nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                AnalyticsLogger.logEvent("Splash_GotoMain", null);
            }
        } else {
            // A user who has never agreed to the EULA is sent to the intro screens, whatever the
            // ids are.
            nextIntent = new Intent(SplashActivity.this, IntroActivity.class);
            AnalyticsLogger.logEvent("Splash_GotoTutorial", null);
        }
        // Clearing the task removes the splash from the back stack, so pressing back on the next
        // screen does not return here.
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nextIntent);
        overridePendingTransition(0, 0);
        finish();
    }

}
