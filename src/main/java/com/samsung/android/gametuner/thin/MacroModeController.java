/*
 * Shows floating overlay windows that drive macro recording and playback for one game package, and
 * passes each macro command to AppListManager. getInstance keeps one controller per package, and
 * createController shows either a draggable floating stop button (record, play, replay) or a
 * full-screen chooser list of saved macros. The chooser stores the picked macro in shared
 * preferences under keys prefixed with the package name, and the stop view reads them back when it
 * is added after a short delay. A CountDownTimer shows elapsed or remaining seconds; when it
 * finishes a recording it clicks the stop button, and onClick stops the macro, saves a recording
 * and dismisses the views. State changes are reported as empty messages to InGamePopupService's
 * static handler.
 */
package com.samsung.android.gametuner.thin;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The same instance is the drag listener of the floating stop view and the click listener of its
 * stop image, so onTouch and onClick both read the shared fields below.
 */
public class MacroModeController implements View.OnTouchListener, View.OnClickListener {
	private static final String TAG = "MacroModeController";
	/**
	 * Chooses which overlay createController builds: CHOOSE shows the macro list, and the other
	 * three show the floating stop view.
	 */
	public enum ControllerUiMode {
		MACRO_CONTROLLER_UI_RECORD		// 0
		, MACRO_CONTROLLER_UI_PLAY		// 1
		, MACRO_CONTROLLER_UI_REPLAY	// 2
		, MACRO_CONTROLLER_UI_CHOOSE	// 3
	}

	/**
	 * Passed to startFakeTimer as a count of seconds; startFakeTimer multiplies it by 1000 to get
	 * the CountDownTimer's milliseconds.
	 */
	private static final long MAXTIME_RECORD = 1000 * 60 * 60;

	private static final int MACRO_REPLAY_REPEAT_DELAY = 1;

    /**
     * In dp; showAnimationFloatingStopView converts it to pixels and starts the stop view that far
     * left of its resting x so it slides in.
     */
    private static final int MACRO_VIEW_SIZE = 130;
    /**
     * Delay in ms before the stop view is added and its macro command is sent.
     */
    private static final int DELAY_ADD_VIEW = 100;
    /**
     * Fade length in ms, used for both overlays and for the delayed chooser removal, so the
     * removal runs when the fade ends.
     */
    private static final int ANIMATION_DURATION = 100;
    private static final float ANIMATION_INITIAL_ALPHA = 0.5f;

    /**
     * Static state shared by every call to getInstance; only getInstance reads and writes it under
     * synchronizingVariable.
     */
    private static MacroModeController mMacroModeController = null;
    private static Context mContext = null;
    private static String mPackageName = null;
    static final Object synchronizingVariable = new Object();

    /**
     * Holds at most one timer: startFakeTimer cancels the previous one before replacing it, and
     * restartFakeCountDownTimer reuses it.
     */
    private CountDownTimer mCountDownTimer = null;

    /**
     * Created lazily by getContextForApplistManager; stays null if the package lookup fails, and
     * the lookup is then tried again on the next call.
     */
    private Context mContextForApplistManager = null;

    private final WindowManager windowmanager;
    /**
     * Kept as a field because onTouch changes its x and y and passes it back to updateViewLayout
     * while dragging.
     */
    private WindowManager.LayoutParams mFloatingStopViewParams = null;
    private final SharedPreferences sharedpreferences;

    private View mFloatingStopView = null;
    private View macroChooserView = null;
    private ImageView mImageViewStop = null;
    private TextView mTvCountdownTimer = null; // used both for countup and countdown
    private ImageView mImageViewRecIndicator = null;
    /**
     * Non-null only between createMacroChooserView and the next dismissMacroViewChooser;
     * loadImageFromFile submits its decode tasks here.
     */
    private ExecutorService mExecutorForBitmaps = null;

    /**
     * Null means no controller is active. dismissFloatingStopView reads it to choose between
     * saving and a completion toast, so where it is cleared decides whether a save happens.
     */
    private ControllerUiMode mCurrentViewMode = null;
    /**
     * Null when AppListManager returns a null or empty string; otherwise the entries parsed by
     * parseMacroResult.
     */
    private List<MacroData> mMacroDatas = null;


    /**
     * Set only when a replay starts, to the chosen macro's play time plus one second.
     */
    private long mCountDownTimerDuration = -1;

    /**
     * Bound to the main looper, so the delayed add and remove runnables run on the UI thread that
     * owns the overlay views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Relies on getInstance having set the static mContext first, because getAppListManager builds
	 * its context from mContext and not from the argument.
	 */
	private MacroModeController(final Context context){
		windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		sharedpreferences = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
		getAppListManager();
		mMacroDatas = null;
		Util.clearBitmapMemCache();
	}

	/**
	 * A null context or package returns null and leaves all state unchanged. A package different
	 * from the stored one drops the cached instance, so getInstance(c, "a") then getInstance(c,
	 * "b") builds a new controller. The context is replaced on every valid call, even when the
	 * package matches.
	 */
	public static MacroModeController getInstance(final Context context, final String pkg){
		synchronized(synchronizingVariable){
			if(context != null && pkg != null){
				if(!pkg.equals(mPackageName)){
					mMacroModeController = null;
				}

				mContext = context;
				mPackageName = pkg;

				if(mMacroModeController == null){
					mMacroModeController = new MacroModeController(context);
				}
				return mMacroModeController;
			}
		}
		return null;
	}



    private AppListManager getAppListManager() {
		return AppListManager.getInstance(getContextForApplistManager());
    }

    /**
     * Builds a restricted context for this app's own package; on NameNotFoundException it logs and
     * returns null.
     */
    private Context getContextForApplistManager() {
		try {
			if (mContextForApplistManager == null) {
				mContextForApplistManager = mContext.createPackageContext(mContext.getPackageName(), Context.CONTEXT_RESTRICTED);
			}
		} catch (final PackageManager.NameNotFoundException e) {
			GameTunerLog.debug(TAG, "getContextForApplistManager, package not found, " + e);
		}
		return mContextForApplistManager;
    }

	/**
	 * Re-reads the macro list first so the chooser and getSelectedMacroDataById see current data.
	 * Each mode removes the other kind of overlay before building its own. The stop-view branch
	 * always returns true, even if its delayed runnable later gives up; the chooser branch returns
	 * false when no macros exist.
	 */
	public boolean createController(final ControllerUiMode controller_ui_code){
		boolean returnValue = false;
		mCurrentViewMode = controller_ui_code;
		updateMacroDataList();
		switch(controller_ui_code){
		case MACRO_CONTROLLER_UI_RECORD:
		case MACRO_CONTROLLER_UI_PLAY:
		case MACRO_CONTROLLER_UI_REPLAY:
			dismissMacroViewChooser(false);
			returnValue = createFloatingStopView(controller_ui_code);
			break;
		case MACRO_CONTROLLER_UI_CHOOSE:
			dismissFloatingStopView();
			returnValue = createMacroChooserView();
			break;
		}
		return returnValue;
	}

	/**
	 * macroStop is sent only while a mode is active. It runs before dismissFloatingStopView, which
	 * then saves a recording or shows the completion toast according to the mode, and clears the
	 * mode.
	 */
	public void dismissControllers(final boolean forceRemove){
		if(mPackageName != null && mCurrentViewMode != null){
			getAppListManager().macroStop(mPackageName);
		}
		dismissFloatingStopView();
		dismissMacroViewChooser(forceRemove);
	}

	private boolean createMacroChooserView(){
		if(mExecutorForBitmaps == null){
			// Five threads decode chooser thumbnails in parallel. The pool is created on demand
			// and shut down by any dismiss of the chooser.
			mExecutorForBitmaps = Executors.newFixedThreadPool(5);
		}

		boolean returnValue = false;
		final List<MacroData> dataList = getMacroDataList();
		// A null or empty list only shows a toast; no view is added and the method returns false.
		if(dataList == null || dataList.size() < 1){
			Util.showToast(mContext,mContext.getString(R.string.msg_macro_not_found), Toast.LENGTH_SHORT);
		} else {
	        // Full-screen window that dims what is behind it by 0.1. FLAG_NOT_FOCUSABLE keeps key
	        // focus away from this window, and FLAG_NOT_TOUCH_MODAL lets touches outside it pass
	        // to windows behind.
	        final WindowManager.LayoutParams param_chooser_view = new WindowManager.LayoutParams(
	                LayoutParams.MATCH_PARENT,
	                LayoutParams.MATCH_PARENT,
	                LayoutParams.TYPE_PHONE,
	                LayoutParams.FLAG_DIM_BEHIND
	                | LayoutParams.FLAG_NOT_FOCUSABLE
	                | LayoutParams.FLAG_NOT_TOUCH_MODAL
	                | LayoutParams.FLAG_LAYOUT_NO_LIMITS
	                | LayoutParams.FLAG_FULLSCREEN
	                | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
	                PixelFormat.OPAQUE);
	        param_chooser_view.dimAmount = 0.1f;
	        param_chooser_view.gravity = Gravity.CENTER;

			// The chooser view is inflated once and reused, and the isShown check keeps it from
			// being added to the window manager twice.
			if (macroChooserView == null) {
				macroChooserView = View.inflate(mContext, R.layout.macro_mode_chooser_dialog, null);
			}

			if (!macroChooserView.isShown()) {
				windowmanager.addView(macroChooserView, param_chooser_view);
			}

			// Fades in from 0.5 to full alpha over 100 ms.
			macroChooserView.setAlpha(ANIMATION_INITIAL_ALPHA);
			macroChooserView.animate()
							.alpha(1)
							.setDuration(ANIMATION_DURATION)
							.setInterpolator(new LinearInterpolator());

			// A touch on the background closes the chooser with a fade and calls
			// createInGameSettingsDialog.
			macroChooserView.findViewById(R.id.iv_bg).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					GameTunerLog.debug(TAG, "onTouch() iv_bg");
					dismissMacroViewChooser(false);
					createInGameSettingsDialog();
					return true;
				}
			});

			// Returning true consumes every touch on the popup panel, so these touches are not
			// handled any further.
			macroChooserView.findViewById(R.id.rl_popup).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View view, final MotionEvent motionEvent) {
					return true;
				}
			});

	        final View view_close = macroChooserView.findViewById(R.id.tv_macro_mode_chooser_dialog_close);
			view_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dismissMacroViewChooser(false);
					createInGameSettingsDialog();
				}
			});

			// Passes mMacroDatas, which getMacroDataList filled just above if it was still null.
			updateMacroListView(macroChooserView, mMacroDatas);

			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * A forced dismiss removes the view at once, without the fade. A normal dismiss fades to 0.5
	 * alpha over 100 ms and removes the view after the same delay. Both stop the thumbnail
	 * executor.
	 */
	private void dismissMacroViewChooser(final boolean forceRemove){
		GameTunerLog.info(TAG, "dismissMacroViewChooser forceRemove=" + forceRemove);
		// A forced dismiss of a view that is not shown falls into the else branch, which also does
		// nothing because of its own isShown check.
		if(forceRemove && macroChooserView != null && macroChooserView.isShown()){
			macroChooserView.setOnTouchListener(null);
			windowmanager.removeView(macroChooserView);
		} else {
			if(macroChooserView != null && macroChooserView.isShown()){
				macroChooserView.animate()
				.alpha(ANIMATION_INITIAL_ALPHA)
				.setDuration(ANIMATION_DURATION)
				.setInterpolator(new LinearInterpolator());
				// The delayed removal checks isShown again because removing a view that is no
				// longer attached to the window manager throws.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(windowmanager != null && macroChooserView != null && macroChooserView.isShown()){
							windowmanager.removeView(macroChooserView);
						}
					}
                }, ANIMATION_DURATION);
			}
		}
		// Setting the field to null makes the next createMacroChooserView build a new pool after
		// shutdownNow.
		if(mExecutorForBitmaps != null){
			mExecutorForBitmaps.shutdownNow();
			mExecutorForBitmaps = null;
		}
	}

	/**
	 * Parses only when nothing is cached; updateMacroDataList always parses again.
	 */
	private List<MacroData> getMacroDataList(){
		if(mMacroDatas == null){
			mMacroDatas = parseMacroResult(getAppListManager().macroList(mPackageName));
		}
		return mMacroDatas;
	}

	private void updateMacroDataList(){
		mMacroDatas = parseMacroResult(getAppListManager().macroList(mPackageName));
	}

	/**
	 * Entries are separated by commas and fields by semicolons as id;name;playTime. For example,
	 * "3;run;45,7;jump;12" gives two entries, and an entry with other than three fields is
	 * skipped. A null or empty input returns null, and a non-numeric id or play time throws
	 * NumberFormatException.
	 */
	private List<MacroData> parseMacroResult(final String csvResult){
		List<MacroData> returnValue = null;
		if(csvResult != null && csvResult.length() != 0){
			GameTunerLog.info(TAG, "csvResult = " + csvResult);
			returnValue =  new ArrayList<MacroData>();
			final String[] macroDataList = csvResult.split(",");
			for(final String s : macroDataList){
				final String[] dataPerMacro = s.split(";");
				if(dataPerMacro != null && dataPerMacro.length == 3){
					MacroData macroData = new MacroData(Long.parseLong(dataPerMacro[0]),
							dataPerMacro[1],
							Long.parseLong(dataPerMacro[2]));
					returnValue.add(macroData);
				}
			}
		}
		return returnValue;
	}

	private void updateMacroListView(final View macroChooserView, final List<MacroData> macroDatas) {
		// The adapter sorts the list by id as it is built; the click listener below uses position
		// to index macroDatas.
		final ListView listview = (ListView) macroChooserView.findViewById(R.id.lv_macro_mode_chooser_dialog);
		final MacroChooserAdapter adapter = new MacroChooserAdapter(mContext, macroDatas);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				GameTunerLog.info(TAG, "onItemSelected, position=" + position);

				final MacroData macroData = macroDatas.get(position);
				// Keys are prefixed with the package name so each game keeps its own choice. The
				// name is written under two keys; createFloatingStopView reads the ID and NAME
				// keys.
				sharedpreferences.edit()
					.putString(mPackageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO", macroData.name)
					.putLong(mPackageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_ID", macroData.macroId)
					.putString(mPackageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_NAME", macroData.name)
					.putLong(mPackageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_LENGTH", macroData.playTime)
					.apply();

				dismissMacroViewChooser(false);
				createInGameSettingsDialog();
			}
		});
	}

	/**
	 * The tag is captured before the task starts. onProgressUpdate applies the bitmap only if the
	 * view still has that tag, because getView may have reused the row for another macro while the
	 * decode was running. Bitmaps are cached by the file's absolute path. A missing file or a
	 * failed decode publishes null, which is ignored. mExecutorForBitmaps must be non-null when
	 * this runs; createMacroChooserView creates it before the list is filled.
	 */
	private void loadImageFromFile(final ImageView screenshot, final File filePath) {
		Util.initBitmapMemCache(); 
		final Object tag = screenshot.getTag();

		final AsyncTask<File, Bitmap, Void> task = new AsyncTask<File, Bitmap, Void>() {
			@Override
			protected Void doInBackground(final File... filePath) {
				Bitmap myBitmap = null;
				if(filePath[0].exists()){
					myBitmap = Util.getBitmapFromMemCache(filePath[0].getAbsolutePath());
					if(myBitmap == null){
						// Decodes at the macro thumbnail size and caches only a non-null result.
						myBitmap = Util.decodeSampledBitmapFromFile(filePath[0] , Util.getMacroThumbnailSize(mContext).x, Util.getMacroThumbnailSize(mContext).y);
						publishProgress(myBitmap);
						if(myBitmap != null){
							Util.addBitmapToMemCache(filePath[0].getAbsolutePath(), myBitmap);
						}
					} else {
						publishProgress(myBitmap);
					}
				} else {
					publishProgress(myBitmap);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(final Bitmap... bitmap) {
				if(bitmap[0] != null && tag != null && tag.equals(screenshot.getTag())){
		            screenshot.setImageBitmap(bitmap[0]);
				}
				return;
			}
		};
		task.executeOnExecutor(mExecutorForBitmaps, new File[]{filePath});
	}

	/**
	 * Builds a wrap-content window at the left edge, halfway down the screen, then posts the rest
	 * 100 ms later. If the view is already shown, nothing is posted and no macro command is sent.
	 * The method returns true in every case.
	 */
	private boolean createFloatingStopView(final ControllerUiMode controller_ui_code) {
		final int flag = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mFloatingStopViewParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                flag,
                PixelFormat.TRANSLUCENT);

		mFloatingStopViewParams.gravity = Gravity.LEFT | Gravity.TOP;
		mFloatingStopViewParams.x = getFloatingStopViewCoordinates().x;
		mFloatingStopViewParams.y = getFloatingStopViewCoordinates().y;

        mFloatingStopViewParams.setTitle(MacroModeController.class.getPackage().getName() + "/" + MacroModeController.class.getSimpleName());

        if (mFloatingStopView == null) {
            mFloatingStopView = View.inflate(mContext, R.layout.v3_macro_mode_floating_stop, null);
        }
        // Looked up on every call so these fields always refer to the inflated stop view.
        mImageViewStop = (ImageView)mFloatingStopView.findViewById(R.id.iv_stop_macro_mode_floating);
        mTvCountdownTimer = (TextView)mFloatingStopView.findViewById(R.id.tv_macro_mode_floating);
        mImageViewRecIndicator = (ImageView)mFloatingStopView.findViewById(R.id.iv_macro_mode_floating_rec_indicator);
        if (!mFloatingStopView.isShown()) {
        	mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Missing preferences give id 0 and a null name; a null name, or an id that
					// matches no listed macro, stops play and replay below.
					final long selected_macro_id = sharedpreferences.getLong(
							mPackageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_ID", 0);
					final String selected_macro_name = sharedpreferences.getString(
							mPackageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_NAME", null);
					// Searches the list that createController has just refreshed.
					final MacroData selectedMacroData = getSelectedMacroDataById(selected_macro_id);
					switch(controller_ui_code){
					case MACRO_CONTROLLER_UI_RECORD:
						dismissInGameSettingsDialog();
						InGamePopupService.sMsgHandler.sendEmptyMessage(2001);
	                    getAppListManager().macroRecord(mPackageName);
	                    // Recording counts up from zero toward MAXTIME_RECORD, and the red
	                    // indicator is shown.
	                    startFakeTimer(mTvCountdownTimer, "countup", MAXTIME_RECORD);
	                    mImageViewRecIndicator.setVisibility(View.VISIBLE);
	                    Util.showToast(mContext, mContext.getString(R.string.msg_macro_start_recording), Toast.LENGTH_SHORT);
						break;
					case MACRO_CONTROLLER_UI_PLAY:
						// With no usable choice, the runnable clears the mode and returns before
						// the view is added.
						if(selected_macro_name == null || selectedMacroData == null){
							Util.showToast(mContext, mContext.getString(R.string.msg_macro_please_choose_before_playing), Toast.LENGTH_SHORT);
				            InGamePopupService.sMsgHandler.sendEmptyMessage(2000);
				            mCurrentViewMode = null;
				            return;
						} else {
							dismissInGameSettingsDialog();
							if(getAppListManager().macroPlay(mPackageName, selected_macro_name)){
								Util.showToast(mContext,
										mContext.getString(R.string.msg_macro_name_playing_xx, selected_macro_name),
										Toast.LENGTH_SHORT);
								InGamePopupService.sMsgHandler.sendEmptyMessage(2002);
								mImageViewRecIndicator.setVisibility(View.GONE);
								// The extra second makes the first tick show the full length. For
								// a 45 s macro the timer runs 46000 ms; CountDownTimer ticks at
								// once with about 45999 ms left, and 45999 / 1000 shows 45.
								startFakeTimer(mTvCountdownTimer, "countdown", selectedMacroData.playTime + 1);
							} else {
								Util.showToast(mContext, R.string.msg_macro_play_fail, Toast.LENGTH_SHORT);
								InGamePopupService.sMsgHandler.sendEmptyMessage(2000);
								mCurrentViewMode = null;
								return;
							}
						}
						break;
					case MACRO_CONTROLLER_UI_REPLAY:
						if(selected_macro_name == null || selectedMacroData == null){
							Util.showToast(mContext, mContext.getString(R.string.msg_macro_please_choose_before_playing), Toast.LENGTH_SHORT);
				            InGamePopupService.sMsgHandler.sendEmptyMessage(2000);
				            mCurrentViewMode = null;
				            return;
						} else {
							dismissInGameSettingsDialog();
							if(getAppListManager().macroReplay(mPackageName, selected_macro_name, MACRO_REPLAY_REPEAT_DELAY)){
								// Stored so the same duration is used for this replay countdown.
								mCountDownTimerDuration = selectedMacroData.playTime + 1;
								startFakeTimer(mTvCountdownTimer, "countdown", mCountDownTimerDuration);
					            InGamePopupService.sMsgHandler.sendEmptyMessage(2002);
								Util.showToast(mContext,
										mContext.getString(R.string.msg_macro_name_playing_xx, selected_macro_name), Toast.LENGTH_SHORT);
								mImageViewRecIndicator.setVisibility(View.GONE);
							} else {
								Util.showToast(mContext, R.string.msg_macro_replay_fail, Toast.LENGTH_SHORT);
					            InGamePopupService.sMsgHandler.sendEmptyMessage(2000);
					            mCurrentViewMode = null;
								return;
							}
						}
						break;
					default:
						GameTunerLog.error(TAG, "No valid state");
					}
					GameTunerLog.info(TAG, "windowmanager.addView mFloatingStopView");
					// Reached only when the mode's command succeeded, or in the default case,
					// which only logs and still adds the view.
					windowmanager.addView(mFloatingStopView, mFloatingStopViewParams);
		            showAnimationFloatingStopView();
		            mFloatingStopView.setOnTouchListener(MacroModeController.this);

		            mImageViewStop.setOnClickListener(MacroModeController.this);
					// Only recording shows the indicator, so the blinking starts only for that
					// mode.
					if(mImageViewRecIndicator.getVisibility() == View.VISIBLE){
					    animateRecFlickerView();
					}
				}
        	}, DELAY_ADD_VIEW);
        }
		return true;
	}

	/**
	 * Slides the view in from MACRO_VIEW_SIZE dp left of x 0 while fading from 0 to 1 over 100 ms.
	 */
	private void showAnimationFloatingStopView() {
		mFloatingStopView.clearAnimation();
		mFloatingStopView.setAlpha(0);
		mFloatingStopView.setX(-Util.getDpToPix(mContext, MACRO_VIEW_SIZE));
		mFloatingStopView.animate()
						   .alpha(1)
						   .x(0)
						   .setDuration(ANIMATION_DURATION)
						   .setInterpolator(new LinearInterpolator());
	}

	/**
	 * Removes the view only if it is shown. A recording is saved with the current timestamp; play
	 * or replay shows a completion toast. The mode is cleared last in every case.
	 */
	public void dismissFloatingStopView() {
		if(windowmanager != null){
			if(mFloatingStopView != null && mFloatingStopView.isShown()){
				windowmanager.removeView(mFloatingStopView);
				GameTunerLog.info(TAG, "dismissFloatingStopView removing mFloatingStopView");
			}
		}
		if(mCurrentViewMode == ControllerUiMode.MACRO_CONTROLLER_UI_RECORD){
			getAppListManager().macroSave(mPackageName, getCurrentTimeStamp());
		} else if(mCurrentViewMode == ControllerUiMode.MACRO_CONTROLLER_UI_PLAY || mCurrentViewMode == ControllerUiMode.MACRO_CONTROLLER_UI_REPLAY){
			Util.showToast(mContext, R.string.msg_macro_playback_completed, Toast.LENGTH_LONG);
		}
		mCurrentViewMode = null;
	}

	/**
	 * Returns the first macro with that id, or null when the list is null or no id matches.
	 */
	private MacroData getSelectedMacroDataById(final long selected_macro){
		MacroData returnValue = null;
		final List<MacroData> dataList = getMacroDataList();
		if(dataList != null){
			for(MacroData data : dataList){
				if(data.macroId == selected_macro){
					returnValue = data;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Acts only during replay: cancel followed by start makes the existing timer count down again
	 * from its full duration.
	 */
	private void restartFakeCountDownTimer(){
		if (mTvCountdownTimer != null) {
			if(mCurrentViewMode == ControllerUiMode.MACRO_CONTROLLER_UI_REPLAY){
				if(mCountDownTimer != null){
					mCountDownTimer.cancel();
					mCountDownTimer.start();
				}
			}
		}
	}

	/**
	 * playTime is in seconds and the timer ticks every 1000 ms. In countup mode it shows playTime
	 * minus the whole seconds left: with playTime 60 and 59999 ms left, 60 - 59 shows 1. Mode
	 * strings other than countup and countdown show nothing during ticks.
	 */
	private void startFakeTimer(final TextView tview, final String mode, final long playTime) {
		GameTunerLog.info(TAG, "startFakeTimer mode=" + mode + ", playTime" + playTime);
		if(mCountDownTimer != null){
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		mCountDownTimer = new CountDownTimer(playTime*1000, 1000) {
			@Override
			public void onTick(final long millisUntilFinished) {
				if(mode.equalsIgnoreCase("countup")){
					tview.setText(Util.convertMacroTimeToString(playTime - (millisUntilFinished/1000)));
				} else if(mode.equalsIgnoreCase("countdown")){
					tview.setText(Util.convertMacroTimeToString(millisUntilFinished / 1000));
				}
			}

			@Override
			public void onFinish() {
				// When a recording reaches its maximum time, a click is performed on the stop
				// button; stopping is handled by the click listener on mImageViewStop.
				if(mode.equalsIgnoreCase("countup")){
					if(mImageViewStop != null){
						mImageViewStop.performClick();
					}
				} else {
					// The countdown ends on an explicit 0, because the last tick usually shows a
					// value above 0.
					tview.setText(Util.convertMacroTimeToString(0));
				}
			}
		};
		mCountDownTimer.start();
	}

	/**
	 * Cancels and forgets the timer so it neither ticks nor clicks stop later.
	 */
	private void stopTimer(){
		if(mCountDownTimer != null){
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}

	// in pixels
    Point getFloatingStopViewCoordinates() {
        final Point size = new Point();
        windowmanager.getDefaultDisplay().getSize(size);
        // x is the left edge and y is half the display height in pixels; a 2400 px tall display
        // gives y 1200.
        return new Point(0, size.y / 2);
    }

	/**
	 * Play ends by dismissing everything, which stops the macro and shows the completion toast.
	 * Replay restarts the countdown instead. Any other mode, including null, is ignored.
	 */
	public void setMacroReplayDone(){
		if(mCurrentViewMode == ControllerUiMode.MACRO_CONTROLLER_UI_PLAY){
			dismissControllers(false);
		} else if(mCurrentViewMode == ControllerUiMode.MACRO_CONTROLLER_UI_REPLAY){
			restartFakeCountDownTimer();
		}
	}

    private void animateRecFlickerView(){
    	// Starts fully hidden and at zero scale, then pops in with an overshoot over 500 ms.
    	mImageViewRecIndicator.setAlpha(0);
    	mImageViewRecIndicator.setScaleX(0);
    	mImageViewRecIndicator.setScaleY(0);
    	mImageViewRecIndicator
    	.animate()
    	.alpha(1)
    	.scaleX(1)
    	.scaleY(1)
    	.setDuration(500)
    	.setInterpolator(new OvershootInterpolator())
    	.setListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(final Animator animation) {}
			@Override
			public void onAnimationEnd(final Animator animation) {
				if(mImageViewRecIndicator.getAlpha() == 1){
			    	mImageViewRecIndicator
			    	.animate()
			    	.alpha(0)
			    	.setDuration(100)
			    	.setStartDelay(400)
			    	.setInterpolator(new LinearInterpolator());
				} else if(mImageViewRecIndicator.getAlpha() == 0){
			    	mImageViewRecIndicator
			    	.animate()
			    	.alpha(1)
			    	.setDuration(100)
			    	.setStartDelay(400)
			    	.setInterpolator(new LinearInterpolator());
				}
			}
			@Override
			public void onAnimationCancel(final Animator animation) {}
			@Override
			public void onAnimationRepeat(final Animator animation) {}
    	});
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // On ACTION_DOWN the window and finger start positions are recorded. On ACTION_MOVE the
        // window moves by the raw finger delta: starting at y 1200 and moving the finger from 500
        // to 650 gives y 1350.
        if (v.getId() == mFloatingStopView.getId()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = mFloatingStopViewParams.x;
                    initialY = mFloatingStopViewParams.y;
                    initialTouchX = (int) event.getRawX();
                    initialTouchY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    final Point p = new Point();
                    windowmanager.getDefaultDisplay().getSize(p);

                    // On release the current params are applied once more.
                    windowmanager.updateViewLayout(mFloatingStopView, mFloatingStopViewParams);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mFloatingStopViewParams.x = initialX + ((int)event.getRawX() - initialTouchX);
                    mFloatingStopViewParams.y = initialY + ((int)event.getRawY() - initialTouchY);

                    windowmanager.updateViewLayout(mFloatingStopView, mFloatingStopViewParams);
                    break;
            }
        }
        // Returning false leaves the event unconsumed.
        return false;
    }

	@Override
	public void onClick(final View v) {
		if(v.getId() == mImageViewStop.getId()){
			// A recording is saved here, and the mode is then cleared before dismissControllers.
			// dismissControllers therefore sends no second macroStop, and dismissFloatingStopView
			// neither saves again nor shows the playback toast.
			getAppListManager().macroStop(mPackageName);
			switch(mCurrentViewMode){
                case MACRO_CONTROLLER_UI_RECORD:
                    if(getAppListManager().macroSave(mPackageName, getCurrentTimeStamp())){
                    	Util.showToast(mContext,
                    		   mContext.getString(R.string.msg_macro_save_success, getCurrentTimeStamp()), 
                    		   Toast.LENGTH_SHORT);
                    } else {
                		Util.showToast(mContext, mContext.getString(R.string.msg_macro_save_fail), Toast.LENGTH_SHORT);
                    }
                    mImageViewRecIndicator.clearAnimation();
                    mCurrentViewMode = null;
                    break;
                case MACRO_CONTROLLER_UI_PLAY:
                case MACRO_CONTROLLER_UI_REPLAY:
                default:
                    break;
			}
			dismissControllers(false);
			// Stops the timer so a countup cannot finish later and click stop again.
			stopTimer();

            InGamePopupService.sMsgHandler.sendEmptyMessage(2000);
		}
	}

	/**
	 * Uses a fixed pattern with the US locale, so the text does not depend on the device locale;
	 * it is passed to macroSave and shown in the save toast.
	 */
	private String getCurrentTimeStamp(){
	    final SimpleDateFormat dateFormat = new SimpleDateFormat(
	    		"yyyy-MM-dd HH:mm:ss", Locale.US);
	    final String currentTimeStamp = dateFormat.format(new Date());
	    return currentTimeStamp;
	}

	private void createInGameSettingsDialog(){
		InGamePopupService.sMsgHandler.sendEmptyMessage(2004);
	}

	private void dismissInGameSettingsDialog(){
		InGamePopupService.sMsgHandler.sendEmptyMessage(2005);
	}



    /**
     * One parsed chooser entry; playTime is in seconds, as used by startFakeTimer and the list's
     * play time text.
     */
    private static class MacroData{
    	public long macroId = 0;
    	public String name = null;
    	public long playTime = 0;
    	MacroData(final long macroId, final String name, final long playTime){
    		this.macroId = macroId;
    		this.name = name;
    		this.playTime = playTime;
    	}
    }

	private class MacroChooserAdapter extends  ArrayAdapter<MacroData>{

		public MacroChooserAdapter(final Context mContext, final List<MacroData> mMacroDatas) {
			// The resource ids are -1 because getView inflates its own row layout and never uses
			// them. The list is sorted by ascending macro id when the adapter is built.
			super(mContext, -1, -1, mMacroDatas);
			sort(new Comparator<MacroData>(){
				@Override
				public int compare(final MacroData lhs, final MacroData rhs) {
					return (int)(lhs.macroId - rhs.macroId);
				}

            });
		}

		@Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Rows are reused when possible. The screenshot's tag is set to the new path before
            // loading, so a decode that finishes for the row's earlier macro is ignored.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.v3_listitem_macro_popup, null);
            }

            final ImageView screenshot = (ImageView) convertView.findViewById(R.id.image_listitem_manage_macros);
            final TextView tv_name = (TextView) convertView.findViewById(R.id.tv_macroname_listitem_manage_macros);
            final TextView tv_playtime = (TextView) convertView.findViewById(R.id.tv_playtime_listitem_manage_macros);

            screenshot.setTag(Util.getMacroScreenshotFilePath(super.getItem(position).name));
     
            final MacroData macroData = super.getItem(position);
            tv_name.setText(macroData.name);
            tv_playtime.setText(Util.convertMacroTimeToString(macroData.playTime));

            loadImageFromFile(screenshot, new File(Util.getMacroScreenshotFilePath(macroData.name)));

            return convertView;
        }
	}


	/**
	 * Drag state: ACTION_DOWN sets these, and ACTION_MOVE offsets the window from them.
	 */
	int	initialX =0;
	int	initialY =0;
	int	initialTouchX =0;
	int	initialTouchY =0;
}
