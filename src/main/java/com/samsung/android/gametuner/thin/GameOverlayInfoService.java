/*
 * Shows a small floating window over other apps with a frame-rate readout while a game runs.
 * OverlayInfoReceiver turns a broadcast into a start command whose "action" extra chooses the
 * path. "startKeyListener" adds the window and starts a background task, and "stopKeyListener"
 * removes it, saves its position and orientation, and stops the service. Two feature bits in
 * shared preferences decide whether the service runs at all and which fps source it reads. The
 * background task polls AppListManager every 500 ms on a single-thread executor and publishes
 * rounded values to the window's TextView. The shared AtomicBoolean running keeps that loop going.
 */
package com.samsung.android.gametuner.thin;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameOverlayInfoService extends Service {
    private WindowManager windowManager = null;
    /**
     * Tracks whether overlayView is attached to windowManager, so the view is added and removed at
     * most once per attachment.
     */
    private boolean overlayAdded = false;
    private View overlayView = null;
    private boolean hasFpsCounter;
    private boolean hasStatsMeter;
    /**
     * An AsyncTask can run only once, so this field is nulled after cancel and updateFpsCounter
     * builds a new one.
     */
    private AsyncTask<View, Integer, Void> fpsTask = null;
    /**
     * Single worker thread that runs fpsTask; it is shut down when the counter stops or the
     * service is destroyed.
     */
    private ExecutorService executor = null;
    private TextView fpsText = null;
    /**
     * Written on the main thread and read by the background loop; false ends the polling loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Shared by showOverlay, the drag listener and hideOverlay as the window's current position.
     */
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Assigned in onStartCommand only after the permission check; showOverlay and hideOverlay read
     * it.
     */
    private SharedPreferences prefs = null;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        executor = Executors.newSingleThreadExecutor();
        // The returned instance is discarded here; the fps task obtains it again through the same
        // call.
        AppListManager.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 a service started with startForegroundService must call startForeground
        // promptly, so this runs before any early return; startId serves as the notification id.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(startId, createForegroundNotification());
        }

        // Without an intent there is no action to perform, so the service removes its notification
        // and stops.
        if (intent == null) {
            GameTunerLog.error("GameOverlayInfoService", " onStartCommand null intent");
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // The window cannot be added without the draw-over-other-apps permission, so the service
        // stops here instead of failing later in addView.
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            GameTunerLog.error("GameOverlayInfoService", " No permission, cannotDrawOverlays");
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        prefs = getApplicationContext().getSharedPreferences("SP_FILE", MODE_PRIVATE);
        // Missing keys read as 0, which clears both feature bits and leads to the stop branch
        // below.
        long availableFlag = prefs.getLong("sp_key_available_feature_flag", 0);
        long enabledFlag = prefs.getLong("sp_key_enabled_feature_flag", 0);
        // FPS counter feature bit must be both available and enabled
        hasFpsCounter = true;
        if (((0x8000000L & availableFlag) == 0) ||
                ((0x8000000L & enabledFlag) == 0)) {
            GameTunerLog.debug("GameOverlayInfoService", "hasFpsCounter = false;");
            hasFpsCounter = false;
        }

        // stats meter feature bit must be both available and enabled
        hasStatsMeter = true;
        if (((0x10000000000000L & availableFlag) == 0) ||
                ((0x10000000000000L & enabledFlag) == 0)) {
            GameTunerLog.debug("GameOverlayInfoService", "hasStatsMeter = false;");
            hasStatsMeter = false;
        }

        // Only when neither fps source is usable is there nothing to display.
        if (!hasFpsCounter && !hasStatsMeter) {
            GameTunerLog.error("GameOverlayInfoService", " available/enabled flag: 0");
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Renames the thread that delivers onStartCommand, which for a service is the main thread.
        Thread.currentThread().setName("GOI");

        String action = intent.getStringExtra("action");
        GameTunerLog.info("GameOverlayInfoService", "onStartCommand, action=" + action + ", pkg=" + intent.getStringExtra("package"));
        // Actions match ignoring case; any other or missing action leaves the service running
        // without touching the window.
        if ("startKeyListener".equalsIgnoreCase(action)) {
            showOverlay();
        } else if ("stopKeyListener".equalsIgnoreCase(action)) {
            hideOverlay();
            stopForeground(true);
            stopSelf();
        }

        // If the process is killed, the system restarts the service and redelivers this intent,
        // which repeats the same action.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // removeView throws IllegalArgumentException for a view the window manager does not hold,
        // hence the check.
        if (overlayAdded) {
            windowManager.removeView(overlayView);
        }
        // Clearing running lets the polling loop exit on its next check; cancel and shutdownNow
        // interrupt its sleep.
        running.set(false);
        if (fpsTask != null) {
            fpsTask.cancel(true);
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @TargetApi(26)
    private Notification createForegroundNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a notification must name an existing channel, so the channel is
        // created before building; minimum importance keeps it silent and collapsed.
        notificationManager.createNotificationChannel(new NotificationChannel("GameTuner_ForegroundService", getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        return new Notification.Builder(this)
                .setDefaults(Notification.FLAG_FOREGROUND_SERVICE)
                .setContentTitle("GameOverlayInfoService")
                .setSmallIcon(R.drawable.v3_icon) /*setSmallIcon is mandatory*/
                .setContentIntent(null)
                .setChannelId("GameTuner_ForegroundService")
                .build();
    }

    private void showOverlay() {
        GameTunerLog.info("GameOverlayInfoService", "createOverlayView");
        // The view and its TextView are inflated once and reused across show and hide calls within
        // this service instance.
        if (overlayView == null) {
            overlayView = View.inflate(getApplicationContext(), R.layout.dialog_ingame_overlayinfo, null);
        }
        if (fpsText == null) {
            fpsText = (TextView) overlayView.findViewById(R.id.tv_ingame_overlayinfo);
        }
        // TYPE_APPLICATION_OVERLAY exists only from API 26; older releases use TYPE_PHONE.
        int layoutDef = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT < 26) {
            layoutDef = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable and not touch modal, so keys go to the game and touches outside the small
        // window pass through to it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutDef,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Restores the position saved by hideOverlay; on a first run the window starts at the
        // top-left corner (0, 0).
        layoutParams.x = prefs.getInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_X", 0);
        layoutParams.y = prefs.getInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_Y", 0);
        int prevOrientation = prefs.getInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_DISP_ORIENT", 0); // 0 as Surface.ROTATION_0.

        // Rotations are folded into two classes, ROTATION_0 for portrait-like and ROTATION_90 for
        // landscape-like, matching the value hideOverlay saves.
        int curOrientation = windowManager.getDefaultDisplay().getRotation();
        if (curOrientation == Surface.ROTATION_180) {
            curOrientation = Surface.ROTATION_0;
        } else if (curOrientation == Surface.ROTATION_270) {
            curOrientation = Surface.ROTATION_90;
        }
        Point disp = new Point();
        windowManager.getDefaultDisplay().getSize(disp);
        // After an orientation change a right-docked window moves to the new right edge and y is
        // scaled by height over width. Example: y = 300 on a 1080x2340 display gives 300 * 2340 /
        // 1080 = 650.
        if (curOrientation != prevOrientation) {
            if (layoutParams.x != 0) {
                layoutParams.x = disp.x - fpsText.getWidth();
            }
            layoutParams.y = (layoutParams.y * disp.y) / disp.x;
        }
        try {
            // WindowManager rejects adding a view that is already attached, so both flags are
            // checked and the permission is checked again.
            if (!overlayView.isShown() && !overlayAdded && Settings.canDrawOverlays(this)) {
                windowManager.addView(overlayView, layoutParams);
                overlayAdded = true;
                GameTunerLog.debug("GameOverlayInfoService", "OverlayView added ");
            }
        } catch (IllegalStateException e) {
            GameTunerLog.error("GameOverlayInfoService", "createOverlayView IllegalStateException," + e);
        } catch (Exception e) {
            GameTunerLog.error("GameOverlayInfoService", "createOverlayView Exception," + e);
        }
        // The drag listener and the fps counter are set up even when addView was skipped or
        // failed.
        overlayView.setOnTouchListener(dragListener);
        updateFpsCounter(true);
    }

    private void hideOverlay() {
        if (overlayView != null) {
            GameTunerLog.info("GameOverlayInfoService", "dismissOverlayView");
            // Stops the polling loop before the view is removed, so no further text updates target
            // it.
            updateFpsCounter(false);
            try {
                if (overlayView.isShown() && overlayAdded) {
                    windowManager.removeView(overlayView);
                    overlayAdded = false;
                }
            } catch (IllegalArgumentException e) {
                GameTunerLog.error("GameOverlayInfoService", "at removeView, e=" + e);
            }
            // layoutParams is null only if showOverlay never ran. The position, with x already
            // snapped to an edge by the drag listener, and the folded orientation are read by the
            // next showOverlay.
            if (layoutParams != null) {
                int currOrientation = windowManager.getDefaultDisplay().getRotation();
                if (currOrientation == Surface.ROTATION_180) {
                    currOrientation = Surface.ROTATION_0;
                } else if (currOrientation == Surface.ROTATION_270) {
                    currOrientation = Surface.ROTATION_90;
                }
                prefs.edit().putInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_X", layoutParams.x).apply();
                prefs.edit().putInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_Y", layoutParams.y).apply();
                prefs.edit().putInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_DISP_ORIENT", currOrientation).apply();
            }

            // Hiding also ends the service, so every later show needs a new start command.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Moves the window with the finger by adding the raw displacement since ACTION_DOWN to the
     * position the window had then. On release it snaps x to the nearer screen edge.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        int startX = 0;
        int startY = 0;
        int touchX = 0;
        int touchY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = layoutParams.x;
                    startY = layoutParams.y;

                    // Raw coordinates are screen-based, so the offset stays correct while the
                    // window moves under the finger.
                    touchX = (int) event.getRawX();
                    touchY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    Point disp = new Point();
                    windowManager.getDefaultDisplay().getSize(disp);

                    int displayWidth = disp.x;
                    // Example: on a 1080-wide display, x = 600 snaps to 1080 minus the text width,
                    // and x = 400 snaps to 0.
                    if (layoutParams.x >= (displayWidth / 2)) { // right
                        layoutParams.x = displayWidth - fpsText.getWidth();
                    } else if (layoutParams.x < (displayWidth / 2)) { // left
                        layoutParams.x = 0;
                    }
                    windowManager.updateViewLayout(overlayView, layoutParams);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: window at (0, 200), touch down at (50, 250), finger now at (80,
                    // 400) gives (30, 350).
                    layoutParams.x = startX + (int) event.getRawX() - touchX;
                    layoutParams.y = startY + (int) event.getRawY() - touchY;
                    windowManager.updateViewLayout(overlayView, layoutParams);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Builds the polling task but does not start it; updateFpsCounter runs it on executor with
     * fpsText as the view.
     */
    private void createFpsTask() {
        GameTunerLog.info("GameOverlayInfoService", "create new asyncTask");
        fpsTask = new AsyncTask<View, Integer, Void>() {

            TextView fpsView = null;

            @Override
            protected Void doInBackground(View... fpsViews) {

                Thread.currentThread().setName("GT-fpsCounter");
                // The view is only touched from onProgressUpdate on the main thread; the
                // background loop only stores it.
                fpsView = (TextView) fpsViews[0];

                AppListManager mm = AppListManager.getInstance(getApplicationContext());
                while (running.get()) {
                    try {
                        // Nothing is published while monitoring is off, so the last value stays on
                        // screen.
                        if (mm.isMonitoring() == true) {
                            // The stats meter wins when both features are on. Adding 0.5 before
                            // the cast rounds to nearest: 59.6 becomes 60 and 59.4 becomes 59.
                            if (hasStatsMeter) {
                                publishProgress((int) (mm.getStatsFps() + 0.5f));
                            } else if (hasFpsCounter) {
                                publishProgress((int) (mm.getFps() + 0.5f));
                            }
                        }
                        // Polls twice a second; cancel(true) or shutdownNow interrupts this sleep
                        // and ends the loop through the catch.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        GameTunerLog.error("GameOverlayInfoService", "Interrupted exception during getfps" + e);
                        running.set(false);
                        break;
                    }
                    if (isCancelled()) {
                        break;
                    }
                }
                // Progress updates handled after this point find fpsView null and are dropped by
                // showFps.
                fpsView = null;
                return null;
            }

            protected void onProgressUpdate(Integer... data) {
                showFps(data);
            }

            protected void showFps(Integer... fps) {
                if (fpsView == null) {
                    return;
                }
                // Values below 1 leave the old text in place, and values above 60 show as 60; for
                // example 75 displays as "60 fps".
                if (fps[0] < 1) {
                    return;
                }
                int fpsValue = fps[0];
                if (fps[0] > 60) {
                    fpsValue = 60;
                }
                // Locale.ENGLISH keeps ASCII digits whatever the device locale.
                fpsView.setText(String.format(Locale.ENGLISH, "%d fps", fpsValue));
            }
        };
    }

    /**
     * Starts or stops the polling task. running is set before execution, so a new loop does not
     * exit at once.
     */
    private void updateFpsCounter(boolean state) {
        if (fpsTask == null) {
            createFpsTask();
        }
        running.set(state);
        if (state) {
            // Only a PENDING task can be executed; a task that is running or done is left as it
            // is.
            if ((fpsTask != null) && (fpsTask.getStatus() == AsyncTask.Status.PENDING)) {
                fpsTask.executeOnExecutor(executor, fpsText);
            }
        } else {
            if (fpsTask != null) {
                GameTunerLog.info("GameOverlayInfoService", "GT-fpsCounter status=" + fpsTask.getStatus().toString());
                if (fpsTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // Cancelled and dropped, so the next start builds a fresh task.
                    fpsTask.cancel(true);
                    fpsTask = null;
                }
            }
            executor.shutdownNow();
        }
    }

    /**
     * Forwards the broadcast to the service as a start command, copying only the action and
     * package extras.
     */
    public static class OverlayInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            // The action is compared ignoring case; other broadcasts are ignored.
            if (intent.getAction().equalsIgnoreCase("gametuner.thin.GameKeyEventListener")) {
                Intent gameStart = new Intent(context, GameOverlayInfoService.class);
                if (intent.getStringExtra("action") != null) {
                    gameStart.putExtra("action", intent.getStringExtra("action"));
                }
                if (intent.getStringExtra("package") != null) {
                    gameStart.putExtra("package", intent.getStringExtra("package"));
                }
                gameStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                gameStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setPackage keeps the intent within this app.
                gameStart.setPackage(context.getPackageName());
                // From API 26 a service started from the background must use
                // startForegroundService, which onStartCommand answers by calling startForeground
                // first.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(gameStart);
                } else {
                    context.startService(gameStart);
                }
            }
        }
    }
}
